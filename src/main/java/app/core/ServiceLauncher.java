package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/**
 * Starts the app's services, as foreground services where the platform requires it.
 */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    public static void launch(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
