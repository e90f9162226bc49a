package ap;

import android.app.Notification;

/**
 * Expanded (big text) style of the app's notification builder.
 */
public class aux {
    final Notification.BigTextStyle style = new Notification.BigTextStyle();

    /** Big text. */
    public aux ˎ(CharSequence text) {
        style.bigText(text);
        return this;
    }
}
