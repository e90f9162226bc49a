package app.core;

import android.app.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of one notification, filled by AppNotifier's creators and built by buildNotification.
 */
public final class NotificationData {
    public int icon = NotificationUtils.DEFAULT_ICON;
    public int color;
    public int flags;
    public int priority;
    public String title;
    public String subText;
    public String text;
    public String bigText;
    public String channelId;
    public final List<Notification.Action> actions = new ArrayList<>();
}
