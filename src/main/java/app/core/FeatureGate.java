package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App-level checks on the installed package.
 */
public final class FeatureGate {
    private FeatureGate() {
    }

    /** The installed version name; "" when the package cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
