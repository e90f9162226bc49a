package app.core;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * App-op checks behind runtime permissions.
 */
public final class PackageUtils2 {
    private PackageUtils2() {
    }

    /** The app op that guards the permission, or null. */
    public static String getOpForPermission(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    /** Notes the op on behalf of the package; 0 (MODE_ALLOWED) when allowed. */
    public static int checkOp(Context context, String op, String packageName) {
        return context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
    }
}
