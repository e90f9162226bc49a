/*
 * Lists the installed packages behind a queued task on a background thread and reports each one
 * through the scanner's reporter. For every package it works out a label, the later of install and
 * update time, and several flags, then passes them to addInfection. The flags are fromMarket (set
 * when firstInstallTime is positive), system app, external storage and trusted. For modes 3 and 6
 * it then asks the reporter to remove the entry keyed by the thread's start time.
 */
package app.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.TextUtils;

import java.util.List;

final class PackageListThread extends Thread {

    private ScanTask scanner;
    private int mode;
    private Task2 task;

    PackageListThread(ScanTask scanner, Task2 task, int mode) {
        this.scanner = scanner;
        this.task = task;
        this.mode = mode;
    }

    @Override
    public final void run() {
        long id = System.currentTimeMillis();
        List<PackageInfo> packageInfos = ScanTask.queryPackages(task);
        // When the task yields no packages, nothing is reported and the removal step is skipped as
        // well.
        if(packageInfos == null || packageInfos.isEmpty()) return;

        for(PackageInfo info : packageInfos) {
            String packageName = info.packageName;
            String apkPath = info.applicationInfo.publicSourceDir;
            String appName = PackageUtils.getLabel(ScannerService.getContext().getPackageManager(), info);

            if(TextUtils.isEmpty(appName)) {
                // If there is no label, the name falls back to the last path segment; for example,
                // /data/app/x/base.apk gives base.apk.
                String[] split = apkPath.split("/");
                appName = split[split.length - 1];
            }

            long timestamp = info.lastUpdateTime > info.firstInstallTime ? info.lastUpdateTime : info.firstInstallTime;
            boolean fromMarket = info.firstInstallTime > 0;
            boolean isSystem =  PackageUtils.isSystemApp(info);
            boolean isMoveToSDCard = (info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            // If none of the three flags is set, an APK path under the external storage root still
            // counts as moved to the SD card.
            if(!fromMarket && !isMoveToSDCard && !isSystem) {
                String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                if(!TextUtils.isEmpty(sdcard) && !TextUtils.isEmpty(apkPath)) {
                    isMoveToSDCard = apkPath.startsWith(sdcard);
                }
            }
            boolean trusted = PackageUtils.isTrusted(ScannerService.getContext().getPackageManager(), info.packageName);
            scanner.reporter.addInfection(packageName, apkPath, appName, timestamp, isMoveToSDCard, fromMarket, isSystem, trusted);
        }

        if(mode == 3 || mode == 6) {
            scanner.reporter.removeById(id);
        }
    }
}
