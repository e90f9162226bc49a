package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The APK of one installed package. A package that is not installed gives nothing to scan.
 */
public final class NamedPackageRequest extends FileList {
    public final String packageName;

    public NamedPackageRequest(long taskId, String packageName, boolean detailed) {
        super(taskId, detailed);
        this.packageName = packageName;
    }

    @Override
    public final List<PackageInfo> collect() {
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        try {
            PackageInfo info = ScannerService.getContext().getPackageManager().getPackageInfo(packageName, 0);
            if (info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
                packages.add(info);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packages;
    }

    @Override
    public final int getType() {
        return 1;
    }
}
