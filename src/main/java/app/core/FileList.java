/*
 * Lists the installed packages that have an APK path and hands those paths out one at a time as
 * scan entries. scan() must run first: it fills entries, rewinds the cursor and sets totalSize to
 * the package count. Each later nextFileInfo() returns the next APK path until the list runs out
 * or cancel() marks the job finished.
 */
package app.core;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The APKs of all installed packages, in the order the package manager lists them.
 */
public class FileList extends ScanJob {
    protected List<PackageInfo> entries = new ArrayList<PackageInfo>();
    /**
     * Position of the next package in entries; each nextFileInfo call moves it on by one.
     */
    private int index = 0;

    public FileList(long taskId, boolean detailed) {
        super(taskId, null, false, detailed, null);
    }

    /** The packages to scan; only those with an APK path are kept. */
    public List<PackageInfo> collect() {
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        for (PackageInfo info : ScannerService.getContext().getPackageManager().getInstalledPackages(0)) {
            // Packages without application info or a source path have no file to scan, so they are
            // dropped here.
            if (info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
                packages.add(info);
            }
        }
        return packages;
    }

    @Override
    public boolean scan() {
        entries = collect();
        index = 0;
        totalSize = entries.size();
        return true;
    }

    @Override
    public final ScanJob.FileEntry nextFileInfo() {
        // After cancel the walk ends at once, even if packages remain.
        if (state == TaskState.finished || index >= entries.size()) {
            return null;
        }
        PackageInfo info = entries.get(index++);
        ScanJob.FileEntry entry = new ScanJob.FileEntry();
        entry.path = info.applicationInfo.sourceDir;
        entry.active = true;
        return entry;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public final void cancel() {
        state = TaskState.finished;
    }
}
