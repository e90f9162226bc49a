/*
 * Wraps a file as a scan target that is verified from construction, carrying SHA-1, SHA-256 and
 * size values supplied by the caller.
 */
package app.core;

import java.io.File;

public final class ExtractedFile extends ApkFile {
    public String sha1;
    public String sha256;
    public long size;

    public ExtractedFile(File file, String sha1, String sha256, long size) {
        super(file);
        verified = true;
        this.sha1 = sha1;
        this.sha256 = sha256;
        this.size = size;
    }
}
