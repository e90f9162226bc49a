package app.core;

/**
 * What an update check found: the offered version (kept as the file name of the package), its size
 * in bytes and whether installing it is forced. A null name and size 0 mean nothing is offered.
 */
public final class UpdateInfo {
    public final String fileName;
    public final int fileSize;
    public final boolean fileFlag;

    public UpdateInfo(String fileName, int fileSize, boolean fileFlag) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileFlag = fileFlag;
    }
}
