/*
 * Compares stored and current OS API level and app version code, and records in a static flag
 * whether an app upgrade is detected. The flag is set only when an instance is constructed and
 * stays false until then.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telteno.ms.settings.ApplicationSettings;

import app.core.AdminChecks;
import app.core.PrefStore;

public final class UpgradeInformation {
    private static boolean upgradeDetected = false;
    final int currentApiVersion;
    final int currentClientVersion;
    final int lastApiVersion;
    final int lastClientVersion;

    UpgradeInformation(Context context) {
        PrefStore settings = ApplicationSettings.getInstance();
        this.lastApiVersion = settings.getInt(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION);
        this.currentApiVersion = Build.VERSION.SDK_INT;
        int storedClientVersion = settings.getInt(ApplicationSettings.Key.APP_VERSION);
        // Stored version 0 on an updated install counts as version 1, so an update from a build
        // that never stored the version is still an upgrade; a fresh install keeps 0, which never
        // counts.
        if (storedClientVersion != 0 || isFreshInstall(context)) {
            this.lastClientVersion = storedClientVersion;
        } else {
            this.lastClientVersion = 1;
        }
        this.currentClientVersion = AdminChecks.getAppVersionCode(context);
        // Example: stored 57, current 58 gives true; stored 0 on a fresh install gives false;
        // stored 0 after an update with current 58 gives last 1 and true.
        boolean z = this.lastClientVersion != 0 && this.lastClientVersion != this.currentClientVersion;
        upgradeDetected = z;
    }

    public static boolean isUpgradeDetected() {
        return upgradeDetected;
    }

    public final String toString() {
        return "UpgradeInformation{mCurrentApiVersion=" + this.currentApiVersion + ", mLastApiVersion=" + this.lastApiVersion + ", mLastClientVersion=" + this.lastClientVersion + ", mCurrentClientVersion=" + this.currentClientVersion + '}';
    }

    private static boolean isFreshInstall(Context mContext) {
        try {
            PackageInfo appInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // Equal first-install and last-update times mean the app has not been updated since
            // install; a missing package counts as not fresh.
            return appInfo.firstInstallTime == appInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
