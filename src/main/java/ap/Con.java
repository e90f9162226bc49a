package ap;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * The app's notification builder, over the platform's Notification.Builder.
 */
public class Con {
    private final Notification.Builder builder;

    public Con(Context context, String channelId) {
        builder = channelId != null ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
    }

    /** Small icon. */
    public Con ˋ(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Title. */
    public Con ˊ(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** Text. */
    public Con ˎ(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** Sub-text. */
    public Con ˋ(CharSequence subText) {
        builder.setSubText(subText);
        return this;
    }

    /** Accent colour. */
    public Con ˊ(int color) {
        builder.setColor(color);
        return this;
    }

    /** Priority. */
    @SuppressWarnings("deprecation")
    public Con ˎ(int priority) {
        builder.setPriority(priority);
        return this;
    }

    /** Timestamp. */
    public Con ˏ(long when) {
        builder.setWhen(when);
        return this;
    }

    /** Defaults (sound, vibration, lights). */
    @SuppressWarnings("deprecation")
    public Con ˏ(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    /** Ongoing. */
    public Con ˋ(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /** Content intent. */
    public Con ˎ(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** Expanded text style. */
    public Con ˊ(aux style) {
        builder.setStyle(style.style);
        return this;
    }

    /** Action button. */
    public Con ˋ(If action) {
        builder.addAction(action.action);
        return this;
    }

    /** Builds the notification. */
    public Notification ˎ() {
        return builder.build();
    }
}
