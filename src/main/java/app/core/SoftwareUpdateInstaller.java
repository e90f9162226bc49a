package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.io.File;

/**
 * The downloaded software update package (ApplicationSettings SOFTWARE_UPDATE_PACKAGE_PATH) and
 * the installer sessions of this app.
 */
public final class SoftwareUpdateInstaller {
    private SoftwareUpdateInstaller() {
    }

    /** True while one of this app's installer sessions is active. */
    public static boolean isInstallerRunning() {
        Context context = MobileSecurityApplication.getAppContext();
        for (PackageInstaller.SessionInfo session : context.getPackageManager().getPackageInstaller().getMySessions()) {
            if (session.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the downloaded package, and forgets its path, when it is gone, unreadable, of
     * another package or not newer than the installed app.
     */
    public static void removeInvalidUpdatePackage(Context context) {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        String path = settings.getString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        PackageInfo info = file.isFile() ? context.getPackageManager().getPackageArchiveInfo(path, 0) : null;
        if (info == null || !context.getPackageName().equals(info.packageName)
                || info.getLongVersionCode() <= AdminChecks.getAppVersionCode(context)) {
            file.delete();
            settings.setSoftwareUpdatePackagePath("");
        }
    }
}
