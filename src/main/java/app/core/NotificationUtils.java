package app.core;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.R;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

/**
 * Icon, colour and launch intent of AppNotifier's notifications: alerts (harmful items, expiry,
 * errors) red, warnings amber, the rest the app's colour.
 */
public final class NotificationUtils {
    public static final int DEFAULT_ICON = R.drawable.ic_notify_ok;

    private NotificationUtils() {
    }

    private static int level(int notificationId) {
        switch (notificationId) {
            case -52:
            case -51:
            case -47:
            case -43:
            case -20:
            case -5:
                return 2;
            case -50:
            case -49:
            case -46:
            case -45:
            case -44:
            case -42:
            case -2:
                return 1;
            default:
                return 0;
        }
    }

    public static int getColor(Context context, int notificationId, Object... args) {
        int[] colors = {R.color.notify_ok, R.color.notify_warning, R.color.notify_alert};
        return context.getColor(colors[level(notificationId)]);
    }

    public static int getIconRes(Context context, int notificationId) {
        int[] icons = {R.drawable.ic_notify_ok, R.drawable.ic_notify_warning, R.drawable.ic_notify_alert};
        return icons[level(notificationId)];
    }

    /** Opens the app at its start screen. */
    public static Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Opens where the given notification leads: the activation notification (-20) the activation
     * portal's sign-in, any other the app (extra "notification_id").
     */
    public static Intent createIntent(Context context, int notificationId) {
        if (notificationId == -20) {
            return new Intent(context, SafeLoginActivity.class);
        }
        Intent intent = getLaunchIntent(context);
        if (intent == null) {
            intent = new Intent().setPackage(context.getPackageName());
        }
        return intent.putExtra("notification_id", notificationId);
    }
}
