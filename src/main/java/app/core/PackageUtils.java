package app.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Small questions about installed packages.
 */
public final class PackageUtils {
    private PackageUtils() {
    }

    /** The application label, or null when it has none. */
    public static String getLabel(PackageManager pm, PackageInfo info) {
        if (info.applicationInfo == null) {
            return null;
        }
        CharSequence label = pm.getApplicationLabel(info.applicationInfo);
        return label != null ? label.toString() : null;
    }

    public static boolean isSystemApp(PackageInfo info) {
        return info.applicationInfo != null
                && (info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /** Signed with the platform key, or installed by the Play Store. */
    public static boolean isTrusted(PackageManager pm, String packageName) {
        try {
            if (pm.checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH) {
                return true;
            }
            return "com.android.vending".equals(pm.getInstallerPackageName(packageName));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
