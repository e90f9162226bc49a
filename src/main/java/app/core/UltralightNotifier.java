/*
 * Builds and shows the ongoing notification that keeps a foreground service running, in two modes:
 * a scanning notice and an active notice labelled with the app's name. showScanning raises a count
 * of running scans and release lowers it. While that count is above zero, showActive and
 * hideActive only record the visible flag. When the count drops to zero, release either brings
 * back the active notice or stops foreground mode. Every notice goes through buildNotification,
 * which reuses one builder on the channel made by createChannel. A stored boolean setting disables
 * it all: the channel is deleted, and showScanning, showActive, hideActive and release return at
 * once.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.telteno.ms.fsafe.R;


public final class UltralightNotifier {
    public Notification.Builder builder;
    public Context context;
    private int iconRes;
    private final int colorRes;
    private String scanningText;
    public String appLabel;
    public BaseForegroundService notifier;
    public Intent contentIntent;
    private int shownCount;
    public boolean visible;
    public Notification notification = null;

    /**
     * Does nothing below Android O. Otherwise the old channel id is always deleted, and the
     * current channel is deleted instead of created when notifications are disabled by setting or
     * the app targets an SDK below O.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Remove the old channel
        final String oldChannelId = "com.telteno.ufo";
        NotificationChannel oldChannel = notificationManager.getNotificationChannel(oldChannelId);
        if (oldChannel != null) {
            notificationManager.deleteNotificationChannel(oldChannelId);
        }
        // Check for disable notifications
        if (Settings2.getInstance().getBoolean("ULSETT_z33")) {
            NotificationManager notificationManager0 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "com.telteno.ufo.2";
            NotificationChannel c = notificationManager0.getNotificationChannel(channelId);
            if (c != null) {  // Delete potentially existing channel
                notificationManager0.deleteNotificationChannel(channelId);
            }
            return;
        }

        // Apps targeting below O get no channel
        int targetSdkVersion = getTargetSdk(context);
        // getTargetSdk returns 0 when the package lookup fails, so that case also removes the
        // channel.
        if (targetSdkVersion < Build.VERSION_CODES.O) {
            NotificationManager notificationManager0 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "com.telteno.ufo.2";
            NotificationChannel c = notificationManager0.getNotificationChannel(channelId);
            if (c != null) {  // Delete potentially existing channel
                notificationManager0.deleteNotificationChannel(channelId);
            }
            return;
        }

        NotificationManager notificationManager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "com.telteno.ufo.2";
        String channelDescription = "ScannerSDK";
        // Low importance keeps the ongoing notice silent, and the badge is turned off as well.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(channelId, "ultralight", importance);
        mChannel.setDescription(channelDescription);
        mChannel.setShowBadge(false);
        notificationManager1.createNotificationChannel(mChannel);
    }

    private static int getTargetSdk(Context context) {
        int targetSDK = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            targetSDK = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to 0
        }
        return targetSDK;
    }

    public UltralightNotifier(Context context, BaseForegroundService notifier) {
        // The channel is created before the builder that names it.
        createChannel(context);

        builder = new Notification.Builder(context, "com.telteno.ufo.2");
        this.context = context;
        this.iconRes = R.drawable.ultralight_notification_scanning_icon;
        this.notifier = notifier;
        this.shownCount = 0;

        Resources resources = context.getResources();
        // The scanning text and the icon color are looked up by name; a missing resource gives id
        // 0, which means empty text and no color.
        int textId = resources.getIdentifier("ultralight_notification_scanning", "string", context.getPackageName());
        this.scanningText = textId != 0 ? resources.getString(textId) : "";

        this.colorRes = context.getResources().getIdentifier("ultralight_notification_icon_color", "color", context.getPackageName());

        this.visible = false;

        // Uses the label string resource when labelRes is set, otherwise the literal label, which
        // may leave appLabel null.
        PackageItemInfo info = context.getApplicationInfo();
        try {
            if (info.labelRes == 0)
                this.appLabel = info.nonLocalizedLabel != null ? info.nonLocalizedLabel.toString() : null;
            else
                this.appLabel = context.getString(info.labelRes);
        } catch (Resources.NotFoundException ignore) {
            // app label stays unset
        }
    }

    /**
     * Each call raises shownCount, which release must lower once per call; it uses the same
     * notification id as showActive, so the scanning notice replaces the active one.
     */
    public final synchronized void showScanning() {
        if (Settings2.getInstance().getBoolean("ULSETT_z33"))
            return;
        Notification notification = buildNotification(scanningText, this.builder);
        shownCount++;
        notifier.startForegroundCompat(342424, notification);
    }

    /**
     * Repeated calls while visible do nothing; while a scan is running, only visible is set, and
     * release shows the active notice later.
     */
    public final synchronized void showActive() {
        if (Settings2.getInstance().getBoolean("ULSETT_z33"))
            return;

        if (visible)
            return;
        visible = true;

        // no notification if scanning is happening
        if (shownCount > 0)
            return;

        createChannel(context);
        Notification notification = buildNotification(appLabel, this.builder);
        notifier.startForegroundCompat(342424, notification);
    }

    /**
     * While a scan holds the notice, only visible is cleared, so release will then stop foreground
     * mode instead of showing the active notice.
     */
    public final synchronized void hideActive() {
        if (Settings2.getInstance().getBoolean("ULSETT_z33"))
            return;
        if (!visible)
            return;
        visible = false;

        if (shownCount > 0) {
            return;
        }
        notifier.stopForegroundCompat();
    }

    /**
     * Fills the single shared builder and builds from it, so its settings carry into later builds.
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so the newest
     * content intent is used.
     */
    public final Notification buildNotification(String text, Notification.Builder builder) {
        Intent intent = getContentIntent();
        builder.setSubText(text);
        this.builder.setSmallIcon(iconRes);
        if (colorRes != 0)
            this.builder.setColor(resolveColor());
        this.builder.setOngoing(true);
        this.builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        return this.builder.build();
    }

    private int resolveColor() {
        Resources resources = context.getResources();
        int resolved = 0;
        try {
            resolved = resources.getColor(colorRes);
        } catch (Resources.NotFoundException ignore) {
            // falls back to 0
        }
        return resolved;
    }

    /**
     * Parses the stored intent URI once and caches it; an unparsable value is erased from settings
     * so it is not parsed again, and without a usable URI an empty Intent is returned.
     */
    private Intent getContentIntent() {
        if (contentIntent == null) {
            try {
                String uri = Settings2.getInstance().getString("ULSETT_z16");
                if (!TextUtils.isEmpty(uri)) {
                    this.contentIntent = Intent.parseUri(uri, 0);
                }
            } catch (CacheException ignore) {
            } catch (Exception notNumber) {
                // if a wrong value is set, clear it so it does not fail again
                Settings2.getInstance().setString("ULSETT_z16", "");
                this.contentIntent = null;
            }
        }
        if (this.contentIntent != null) {
            return contentIntent;
        }
        return new Intent();
    }

    /**
     * Only the call that takes shownCount from 1 to 0 acts, and calls at 0 do nothing: after two
     * showScanning calls, the second release acts. If the active notice was requested, visible is
     * reset first so that showActive passes its repeat check and shows it.
     */
    public final synchronized void release() {
        if (Settings2.getInstance().getBoolean("ULSETT_z33"))
            return;
        boolean doRelease = false;
        if (shownCount > 0) {
            shownCount--;
            if (shownCount == 0)
                doRelease = true;
        }

        if (doRelease) {
            if (visible) {
                // scanning is over: bring back the app notification
                visible = false;
                showActive();
            } else {
                notifier.stopForegroundCompat();
            }
        }
    }
}
