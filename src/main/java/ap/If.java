package ap;

import android.app.Notification;
import android.app.PendingIntent;

/**
 * An action button of the app's notification builder.
 */
public class If {
    final Notification.Action action;

    @SuppressWarnings("deprecation")
    public If(int icon, CharSequence title, PendingIntent intent) {
        action = new Notification.Action.Builder(icon, title, intent).build();
    }
}
