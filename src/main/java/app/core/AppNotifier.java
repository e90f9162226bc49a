/*
 * Turns a negative integer notification ID into a posted Android notification, and sets up the
 * notification channels those notifications use on Android 8.0 (Oreo) and newer. The constructor
 * stores the context, gets the NotificationManager and makes sure the channels exist.
 * showNotification calls createNotificationData, which passes the ID to one of the private factory
 * methods; each fills a NotificationData with texts, a channel ID and sometimes actions.
 * showNotification then sets the icon, the default sub-text, the colour, the flags and the
 * priority, builds the notification with buildNotification and posts it under the same ID, so
 * posting an ID again replaces the earlier notification. getChannelId separately maps
 * FsmsNotification values to channel IDs.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.ui.PasswordVerificationActivity;

/**
 * App notification operations.
 */
public final class AppNotifier
{
    /**
     * Null when the object was built with a null context; the factories that check it then return
     * null, so showNotification returns false.
     */
    public Context context = null;
    /**
     * Set only when a context was given; showNotification posts through it.
     */
    public NotificationManager notificationManager = null;

    /** Constructor. */
    public AppNotifier(final Context context)
    {
        // Stored before the channel setup below, which needs a context.
        this.context = context;
        if (this.context != null)
        {
            // Fetched once here and reused for every post.
            this.notificationManager =
            (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Passes false, so channels are only created when they are missing; an existing set of
            // channels is left as it is.
            createNotificationChannels(this.context, false);
        }
    }

    /** 
     * Method to create all notification channels.
     * <p>
     * Channels are created for Android Oreo and newer.
     */
    public static void createNotificationChannels(final Context context, final boolean forceRecreation)
    {
        // Create only for Android Oreo and newer,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Notification manager,
            NotificationManager nm =
                (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // Old Channels exists?
            boolean isOldChannelDefaultExists = (nm.getNotificationChannel("com.f-secure.safe.notification.channel.default") != null);
            // Either of these two IDs counts as an older channel layout.
            boolean isOldChannelHighExists = (nm.getNotificationChannel("com.telteno.z.safe.notification.channel.010.harmful_items") != null);
            // If any older channel exists, every channel of the app is deleted, including newer
            // ones; the marker channel checked next is then missing, so the whole current set is
            // recreated in one pass.
            if (isOldChannelDefaultExists || isOldChannelHighExists)
            {
                // Clean old channels,
                for (NotificationChannel channel : nm.getNotificationChannels())
                    nm.deleteNotificationChannel(channel.getId());
            }

            // New Channels exists?
            if ( (nm.getNotificationChannel("com.telteno.z2.nc.020.family_rules_service") == null) ||
                  forceRecreation )
            {
                // Create all notification channels,
                NotificationChannel channel = null;
                // The family rules service channel is the marker: if it exists, all channels are
                // taken as present and nothing is created unless forceRecreation is true.
                String channelName = "";

                // General,
                channelName = context.getString(2131690014);
                // These inner SDK checks repeat the outer one and are always true here, so channel
                // is never null when it is passed to createNotificationChannel.
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // General channel at low importance; createGenericNotification and
                    // createDefaultNotification post here unless a case overrides the channel.
                    channel = new NotificationChannel("com.telteno.ufo.2", channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }
                // Creating a channel ID that already exists does not reset the user's own settings
                // for it, so forceRecreation is safe to repeat.
                nm.createNotificationChannel(channel);

                // Harmful items,
                channelName = context.getString(2131690010);
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // One of only two channels created at default importance (the other is family
                    // rules alerts); all the rest are low.
                    channel = new NotificationChannel("com.telteno.z2.nc.010.harmful_items",
                                                      channelName,
                                                      NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(false);
                }
                nm.createNotificationChannel(channel);

                // Family rules service,
                channelName = context.getString(2131690008);
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Creating this channel is the marker the check above looks for, so any later
                    // call with forceRecreation false does nothing.
                    channel = new NotificationChannel("com.telteno.z2.nc.020.family_rules_service",
                                                      channelName,
                                                      NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }
                nm.createNotificationChannel(channel);

                // Family rules alerts,
                channelName = context.getString(2131690007);
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Family rules alerts at default importance; the -45 curfew and add-time
                    // messages and -47 post here.
                    channel = new NotificationChannel("com.telteno.z2.nc.030.family_rules_alerts",
                                                      channelName,
                                                      NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(false);
                }
                nm.createNotificationChannel(channel);

                // Installed app is safe,
                channelName = context.getString(2131689616);
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Used by -26, -10 and -7 after their generic data is built.
                    channel = new NotificationChannel("com.telteno.z2.nc.040.installed_app_safe",
                                                      channelName,
                                                      NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }
                nm.createNotificationChannel(channel);

                // Category of Find,
                if ( context.getResources().getBoolean(ProtectionFeature.FINDER.titleResId) ||
                     context.getResources().getBoolean(ProtectionFeature.FINDER.descriptionResId) )
                {
                    // Created only when either boolean resource referenced by
                    // ProtectionFeature.FINDER is true; otherwise no finder channel exists.
                    channelName = context.getString(2131690009);
                    channel = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        channel = new NotificationChannel("com.telteno.z2.nc.050.finder",
                                                          channelName,
                                                          NotificationManager.IMPORTANCE_LOW);
                        channel.setShowBadge(false);
                    }
                    nm.createNotificationChannel(channel);
                }

                // Browsing,
                channelName = context.getString(2131690006);
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Receives -13 and -14 from createBrowsingData and -44 from
                    // createDetailedNotification.
                    channel = new NotificationChannel("com.telteno.z2.nc.060.browsing",
                                                      channelName,
                                                      NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }
                nm.createNotificationChannel(channel);

                MobileSecurityApplication.getInstance();

                // Banking,
                channelName = context.getString(2131690005);
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Receives the banking notification (-41).
                    channel = new NotificationChannel("com.telteno.z2.nc.080.banking",
                                                      channelName,
                                                      NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }
                nm.createNotificationChannel(channel);

                // Type Lifecycle,
                channelName = context.getString(2131690012);
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Lifecycle channel; most of the plain informational factories below post
                    // here.
                    channel = new NotificationChannel("com.telteno.z2.nc.090.lifecycle",
                                                      channelName,
                                                      NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }
                nm.createNotificationChannel(channel);

                // Type Subscription,
                channelName = context.getString(2131690013);
                channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Subscription channel for activation, days-left, renewal, purchase, upgrade,
                    // promotion and expiry messages.
                    channel = new NotificationChannel("com.telteno.z2.nc.100.subscription",
                                                      channelName,
                                                      NotificationManager.IMPORTANCE_LOW);
                    // The only channel created with a badge shown.
                    channel.setShowBadge(true);
                }
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Maps each listed FsmsNotification to a channel ID by a plain switch; SHOW_APP_NOTIFICATIONS
     * and any constant not listed yield null.
     */
    public static String getChannelId(final FsmsNotification id)
    {
        String channelId = null;
        switch (id)
        {
            case SHOW_APP_NOTIFICATIONS:
                channelId = null;
                break;

            case SHOW_IN_APP_PUSH_NOTIFICATION:
                channelId = "com.telteno.z2.nc.090.lifecycle";
                break;
            case SHOW_TRUSTED_BANKING_SITE_NOTIFICATION:
                channelId = "com.telteno.z2.nc.080.banking";
                break;
            case SHOW_BROWSER_ENFORCEMENT_NOTIFICATION:
                channelId = "com.telteno.z2.nc.060.browsing";
                break;
            case SHOW_WIFI_WARN_NOTIFICATION:
                channelId = "com.telteno.z2.nc070.wifi";
                break;
            case SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION:
                channelId = "com.telteno.z2.nc.040.installed_app_safe";
                break;

            default:
                channelId = null;
        }

        // Done,
        return channelId;
    }

    /** Show notification. */
    public final boolean showNotification(final int notificationId, final Object... args)
    {
        // Null when the ID has no case in createNotificationData or the factory rejects its args
        // or finds no context; nothing is posted then.
        final NotificationData nData = createNotificationData(notificationId, args);
        if (nData == null)
            return false;

        // ID -5 gets a fixed icon; every other ID keeps whatever icon NotificationData already
        // holds.
        if (notificationId == -5) // Harmful items?
        {
            nData.icon = 2131165436;
        }

        // Sub-text not in use?
        if ( (nData.subText == null) ||
             (nData.subText.length() == 0) )
        {
            // Applied after the factory, so factories that leave the sub-text null or empty, such
            // as a push message with an empty title, still show the fixed app label.
            nData.subText = "F-Safe";
        }

        // Colour depends on both the ID and the args, so the same ID can be coloured differently
        // per call.
        nData.color = NotificationUtils.getColor(this.context, notificationId, args);

        // Flags,
        applyNotificationFlags(nData, notificationId);

        // Build initial notification,
        Notification notification = buildNotification(nData);

        // Replaces the flags the builder computed with exactly the set chosen by
        // applyNotificationFlags; setting them before build would have no effect on the built
        // object.
        notification.flags = nData.flags;

        // Notify,
        this.notificationManager.notify(notificationId, notification);

        // Done,
        return true;
    }

    /**
     * The two-argument Builder constructor ties the notification to nData.channelId, so this path
     * needs Android 8.0 or newer.
     */
    public final Notification buildNotification(final NotificationData nData)
    {
        // Builder,
        final Notification.Builder builder = new Notification.Builder(this.context, nData.channelId);

        // Icon and title,
        builder.setSmallIcon(nData.icon);
        // A null title, which several factories set on purpose, leaves the title line empty.
        builder.setContentTitle(nData.title);

        // Uses the colour showNotification computed; callers that go straight here get
        // NotificationData's default colour.
        builder.setColor(nData.color);

        // Second line of the drop-down,
        builder.setSubText(nData.subText);

        // Collapsed line; when bigText is also set it is replaced by bigText once the notification
        // is expanded.
        builder.setContentText(nData.text);

        // Timestamp,
        builder.setWhen(System.currentTimeMillis());

        // Priority only matters below Android 8.0; on newer versions the channel importance
        // decides how the notification shows.
        builder.setPriority(nData.priority);

        // Play notification based on user defaults,
        builder.setDefaults(Notification.DEFAULT_ALL);

        // Message text in drop-down, expandable,
        if (nData.bigText != null)
        {
            // Added only when bigText is non-null; createDetailedNotification and
            // composeMessage-based factories set it.
            builder.setStyle(new Notification.BigTextStyle().bigText(nData.bigText));
        }

        // Actions,
        for (Notification.Action action : nData.actions)
            builder.addAction(action);

        // Build notification,
        return builder.build();
    }

    /**
     * 1-based argument positions; callers subtract argOne to get an array index, e.g. argFive -
     * argOne = 4.
     */
    public static final class ArgPosition
    {
        public static final int argOne = 1;
        public static final int argTwo = argOne + 1;
        public static final int argThree = argTwo + 1;
        public static final int argFour = argThree + 1;
        public static final int argFive = argFour + 1;

        // Hide Constructor
        @SuppressWarnings("UnusedDeclaration")
        protected ArgPosition() {}

        private static final int[] positions = {argOne, argTwo, argThree, argFour, argFive};

        public static int[] values()
        {
            // Returns a copy so callers cannot change the shared positions array.
            return positions.clone();
        }
    }

    /**
     * Assigns, not ORs, the flags, so any flags a factory set are replaced; priority is only set
     * for -47, -5 and unlisted IDs, others keep NotificationData's priority.
     */
    private static void applyNotificationFlags(final NotificationData nData, final int notificationId)
    {
        switch (notificationId)
        {
            case -51:
            case -50:
            case -49:
                // FLAG_NO_CLEAR alone: "clear all" does not remove it and a tap does not cancel
                // it.
                nData.flags = Notification.FLAG_NO_CLEAR;
                break;

            case -47:
            case -5:
                // Survives "clear all" but is removed when the user taps it; also raised to high
                // priority.
                nData.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
                nData.priority = Notification.PRIORITY_HIGH;
                break;

            case -41:
            case -30:
            case -27:
            case -10:
            case -7:
                // Removed on tap and clearable, at NotificationData's own priority.
                nData.flags = Notification.FLAG_AUTO_CANCEL;
                break;

            case -18:
                // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
                // shade is opened.
                nData.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                break;

            case -14:
            case -13:
                // Ongoing: shown as a running event that the user cannot swipe away.
                nData.flags = Notification.FLAG_ONGOING_EVENT;
                break;
            
            case -9:
            case -6:
                nData.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
                break;

            default:
                // Covers every ID without its own case, e.g. -48 push messages and -23, -44, -45,
                // -46.
                nData.flags = Notification.FLAG_AUTO_CANCEL;
                nData.priority = Notification.PRIORITY_HIGH;
                break;
        }
    }

    /**
     * Returns null for IDs without a case, e.g. -1, -16, -17, -21, -28, -34 to -40 and any
     * positive value.
     */
    public final NotificationData createNotificationData(final int notificationId, final Object... args)
    {
        NotificationData nData = null;

        switch (notificationId)
        {
            case -52:
                nData = createErrorNotification();
                break;

            case -51:
                nData = createAlertNotification();
                break;

            case -50:
                nData = createNoticeNotification();
                break;

            case -49:
                nData = createPromotionNotification();
                break;

            // Push message,
            case -48:
                // Push messages must come with exactly two args; the first is the
                // PushNotificationMessage.
                nData = createPushNotification(args);
                break;

            case -47:
            case -46:
            case -45:
            case -44:
            case -23:
                // These five IDs share one factory that switches on the ID again to pick sub-text,
                // text, channel and actions.
                nData = createDetailedNotification(notificationId, args);
                break;

            case -43:
                nData = createSubscriptionExpiredNotification();
                break;

            case -42:
                nData = createWarningNotification();
                break;

            case -41:
                nData = createBankingNotification();
                break;

            case -33:
                nData = createUpgradeNotification();
                break;

            case -32:
                nData = createPurchaseNotification();
                break;

            case -31:
                nData = createRenewalNotification();
                break;

            case -30:
                nData = createStatusNotification();
                break;

            case -29:
                nData = createFinderNotification(args);
                break;

            case -27:
                nData = createDefaultNotification();
                break;

            case -26:
                // Passes no args, so the string is read without formatting whatever args the
                // caller gave.
                nData = createGenericNotification(2131689745, new Object[0]);
                // Overrides the general channel that createGenericNotification set.
                nData.channelId = "com.telteno.z2.nc.040.installed_app_safe";
                break;

            case -25:
                nData = createGenericNotification(2131690152, new Object[0]);
                break;

            case -24:
                nData = createGenericNotification(2131690156, new Object[0]);
                break;

            case -22:
                nData = createSubscriptionNotification();
                break;

            case -20:
                nData = createActivationNotification();
                break;

            case -19:
                nData = createReminderNotification();
                break;

            case -18:
                nData = createTitledNotification(args);
                break;

            case -15:
                nData = createLifecycleNotification();
                break;

            case -14:
            case -13:
                nData = createBrowsingData(notificationId);
                break;

            case -12:
                // Forwards the caller's args; createGenericNotification accepts zero or one, so
                // two or more make this return null.
                nData = createGenericNotification(2131689931, args);
                break;

            case -11:
                nData = createGenericNotification(2131689974, new Object[0]);
                break;

            case -10:
                // Same string and channel as -7 and the same flags, so the two differ only by ID
                // and can be shown side by side.
                nData = createGenericNotification(2131689847, args);
                nData.channelId = "com.telteno.z2.nc.040.installed_app_safe";
                break;

            case -9:
                nData = createGenericNotification(2131690147, new Object[0]);
                break;

            case -8:
                nData = createGenericNotification(2131690256, args);
                break;

            case -7:
                nData = createGenericNotification(2131689847, args);
                nData.channelId = "com.telteno.z2.nc.040.installed_app_safe";
                break;

            case -6:
                nData = createGenericNotification(2131690144, args);
                break;

            // Harmful items,
            case -5:
                // Uses the generic text but the harmful items channel; showNotification also gives
                // this ID its own icon and high priority.
                nData = createGenericNotification(2131689929, new Object[0]);
                nData.channelId = "com.telteno.z2.nc.010.harmful_items";
                break;

            case -4:
                nData = createMessageNotification(args);
                break;

            case -3:
                nData = createDeviceNotification(args);
                break;

            case -2:
                nData = createDaysLeftNotification();
                break;

            default:
                break;
        }

        return nData;
    }

    /**
     * Appends a footer after a blank line, e.g. message "M" and footer "F" give "M\n\nF". The
     * footer string is chosen by debug mode or a non-empty stored activation code and formatted
     * with a fixed service name.
     */
    private String composeMessage(final String message)
    {
        // Notice footer,
        ActivationHelper.getInstance();
        int footerId = (ActivationHelper.isDebugMode() ||
                        !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)))
                       ? 2131690124
                       : 2131690129;
        String footer = context.getString(footerId, "F-Safe Security Service");

        return String.format("%s\n\n%s", message, footer);
    }

    /**
     * Besides building the data, this may start the app's launch activity once when the
     * subscription is not active.
     */
    private NotificationData createActivationNotification()
    {
        if (this.context == null) return null;

        // Subscription not in active state?
        final boolean isSubscriptionActive = ProductState.getInstance(this.context).isActive();
        if (!isSubscriptionActive)
        {
            // Counts how often the UI was opened on expiry; only the value 0 triggers the launch.
            final int launchedCnt = ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT);
            if (launchedCnt == 0) // One time only,
            {
                final Intent notificationIntent = NotificationUtils.getLaunchIntent(this.context);
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(notificationIntent);

                PrefStore prefStore = ApplicationSettings.getInstance();
                Integer storedValue = 1;
                // Stores 1 as JSON through the store's serializer so later calls skip the launch.
                prefStore.putValue(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, prefStore.serializer.toJson(storedValue, int.class));
            }
        }

        // Need to fill in only texts,
        final NotificationData nData = new NotificationData();

        nData.title = this.context.getString(2131690170);
        nData.subText = "F-Safe";

        ActivationHelper.getInstance();
        if ("https://portal.example/activate/v2/".isEmpty())
        {
            nData.text = this.context.getString(2131690165);
            nData.bigText = null;
        } else
        {
            String text = this.context.getString(2131690125);
            nData.text = text;
            // The collapsed line shows the bare text; the expanded view adds the footer from
            // composeMessage.
            nData.bigText = composeMessage(text);
        }
        nData.channelId = "com.telteno.z2.nc.100.subscription";

        // Done,
        return nData;
    }

    private NotificationData createDaysLeftNotification()
    {
        // Whole days from the subscription info, truncated by the cast to int.
        final int daysLeft = (int)SubscriptionManager.getInstance().getSubscriptionInfo().daysSince();

        // Format the string to be passed as the header,
        final String header = this.context.getString(2131690170);

        // Compose localized notification message,
        String bigText = null;
        ActivationHelper.getInstance();
        final String text;
        if ("https://portal.example/activate/v2/".isEmpty())
        {
            // Exactly one day picks the singular string; any other count is formatted into the
            // plural string.
            text = (daysLeft == 1
                ? this.context.getString(2131690169)
                : this.context.getString(2131690168, daysLeft));
        } else {
            text = this.context.getString(2131690126, daysLeft);
            bigText = composeMessage(text);
        }

        final NotificationData nData = new NotificationData();
        nData.title   = header;
        nData.subText = "F-Safe";
        nData.text    = text;
        nData.bigText = bigText;
        nData.channelId = "com.telteno.z2.nc.100.subscription";

        // Done,
        return nData;
    }

    /**
     * Requires exactly two args: args[0] is formatted as given and args[1] must be an Integer or
     * the cast throws.
     */
    private NotificationData createDeviceNotification(final Object... args)
    {
        if ( (this.context == null) ||
             (args.length != 2) )
        {
            return null;
        }

        final String header = this.context.getString(2131690196);

        final NotificationData nData = new NotificationData();
        nData.title   = header;
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131689998,
                                                         args[0],
                                                         (Integer)args[1]);
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    /**
     * Requires exactly one arg, formatted into the message string.
     */
    private NotificationData createMessageNotification(final Object... args)
    {
        if ( (this.context == null) ||
             (args.length != 1) )
        {
            return null;
        }

        final String header = this.context.getString(2131690196);

        final NotificationData nData = new NotificationData();
        nData.title   = header;
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131689999,
                                               args[0]);
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    /**
     * Accepts zero or one arg; with one, args[0] is formatted into the string. Title and text are
     * the same string, on the general channel.
     */
    private NotificationData createGenericNotification(final int stringId, final Object... args)
    {
        if (this.context == null) return null;
        if ( (args.length != 0) &&
             (args.length != 1) )
        {
            return null;
        }

        final String text;
        if (args.length == 0) text = this.context.getString(stringId);
        else                  text = this.context.getString(stringId, args[0]);

        final NotificationData nData = new NotificationData();
        nData.title   = text;
        nData.subText = "F-Safe";
        nData.text    = text;
        nData.channelId = "com.telteno.ufo.2";

        // Done,
        return nData;
    }

    /**
     * Title and text come from the same string resource.
     */
    private NotificationData createDefaultNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        nData.title   = this.context.getString(2131689889);
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131689889);
        nData.channelId = "com.telteno.ufo.2";

        // Done,
        return nData;
    }

    /**
     * Requires exactly one arg, which must be a String (or null) because it is cast and used as
     * the text.
     */
    private NotificationData createFinderNotification(final Object... args)
    {
        if ( (this.context == null) ||
             (args.length != 1) )
        {
            return null;
        }

        final NotificationData nData = new NotificationData();
        nData.title   = this.context.getString(2131689957);
        nData.subText = "F-Safe";
        nData.text    = (String)args[0];
        nData.channelId = "com.telteno.z2.nc.050.finder";

        // Done,
        return nData;
    }

    private NotificationData createStatusNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        nData.title   = this.context.getString(2131690173);
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131690173);
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    /** Shows notification notificationId, as showNotification does without args. */
    public final boolean createBrowsingNotification(final int notificationId)
    {
        // Despite the name, posts any ID; -13 and -14 are the IDs that reach createBrowsingData.
        return showNotification(notificationId);
    }

    private NotificationData createBrowsingData(final int notificationId)
    {
        if (this.context == null) return null;

        // Only -13 and -14 reach this method; -13 picks one string, anything else the other.
        final int strId = (notificationId == -13 ? 2131689663
                                                 : 2131689662);

        final NotificationData nData = new NotificationData();
        nData.title   = null; // No use for it
        nData.subText = "F-Safe";
        // The string is formatted with a fixed browser name.
        nData.text    = this.context.getString(strId, "F-Safe Browser");
        nData.channelId = "com.telteno.z2.nc.060.browsing";

        // Done,
        return nData;
    }

    private NotificationData createLifecycleNotification()
    {
        if (this.context == null) return null;

        // The fixed app label serves as both the title and the sub-text.
        final String header = "F-Safe";
        final String text   = this.context.getString(2131690069);

        final NotificationData nData = new NotificationData();
        nData.title   = header;
        nData.subText = "F-Safe";
        nData.text    = text;
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    private NotificationData createReminderNotification()
    {
        if (this.context == null) return null;

        // Title and text come from two separate string resources.
        final String subject = this.context.getString(2131689922);
        ActivationHelper.getInstance();
        final String note    = this.context.getString(2131689709);

        final NotificationData nData = new NotificationData();
        nData.title   = subject;
        nData.subText = "F-Safe";
        nData.text    = note;
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    private NotificationData createSubscriptionNotification()
    {
        if (this.context == null) return null;

        final String header = "F-Safe";
        // The string is formatted with the fixed app label.
        final String text   = this.context.getString(2131690071, "F-Safe");

        final NotificationData nData = new NotificationData();
        nData.title   = header;
        nData.subText = "F-Safe";
        nData.text    = text;
        nData.channelId = "com.telteno.z2.nc.100.subscription";

        // Done,
        return nData;
    }

    private NotificationData createRenewalNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        // Shares its title resource with createUpgradeNotification; only the text differs.
        nData.title   = this.context.getString(2131689905);
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131689904);
        nData.channelId = "com.telteno.z2.nc.100.subscription";

        // Done,
        return nData;
    }

    private NotificationData createPurchaseNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        // Separate title and text resources, on the subscription channel.
        nData.title   = this.context.getString(2131689907);
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131689906);
        nData.channelId = "com.telteno.z2.nc.100.subscription";

        // Done,
        return nData;
    }

    private NotificationData createUpgradeNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        // Same title resource as createRenewalNotification.
        nData.title   = this.context.getString(2131689905);
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131689908);
        nData.channelId = "com.telteno.z2.nc.100.subscription";

        // Done,
        return nData;
    }

    private NotificationData createBankingNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        // Title and text come from the same string resource.
        nData.title   = this.context.getString(2131689654);
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131689654);
        nData.channelId = "com.telteno.z2.nc.080.banking";

        // Done,
        return nData;
    }

    private NotificationData createPushNotification(final Object... args)
    {
        if ( (this.context == null) ||
             (args.length != 2) )
        {
            return null;
        }

        // The push title becomes the sub-text and the body the text; no title is set, and an empty
        // push title is replaced by the default sub-text in showNotification.
        final PushNotificationMessage pushMessage = (PushNotificationMessage)args[0];

        final NotificationData nData = new NotificationData();
        nData.subText = pushMessage.title;
        nData.text    = pushMessage.body;
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    private NotificationData createPromotionNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();

        nData.title   = null; // No use for it
        // The sub-text is a formatted string rather than the plain app label.
        nData.subText = this.context.getString(2131690128, "F-Safe");
        nData.text    = this.context.getString(2131690127);
        nData.channelId = "com.telteno.z2.nc.100.subscription";

        // Done,
        return nData;
    }

    private NotificationData createNoticeNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        nData.title   = null; // No use for it
        nData.subText = "F-Safe";
        // No title; the message is formatted with the app label.
        nData.text    = this.context.getString(2131689887, "F-Safe");
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    private NotificationData createAlertNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        nData.title   = null; // No use for it
        // Both the sub-text and the text come from resources.
        nData.subText = this.context.getString(2131689948);
        nData.text    = this.context.getString(2131689952, "F-Safe");
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    private NotificationData createErrorNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        nData.title   = null; // No use for it
        nData.subText = this.context.getString(2131689632);
        // Only bigText is set, so the message appears through the BigTextStyle added in
        // buildNotification.
        nData.bigText = this.context.getString(2131689630, "F-Safe");
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    /**
     * Requires exactly two args; the title and the text are both args[0], which must be a String
     * or null.
     */
    private NotificationData createTitledNotification(final Object... args)
    {
        if ( (this.context == null) ||
             (args.length != 2) )
        {
            return null;
        }

        final NotificationData nData = new NotificationData();
        nData.title   = (String)args[0];
        nData.subText = "F-Safe";
        nData.text    = (String)args[0];
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    /**
     * Starts with a shared default message and a null channel; each case may replace the sub-text,
     * message and channel and may add actions, and the result is copied into nData at the end.
     */
    private NotificationData createDetailedNotification(final int notificationId, final Object... args)
    {
        final NotificationData nData = new NotificationData();

        String nSubtext = null;
        // Default message kept by -46, by -23 and -44, and by -45 when none of its branches
        // applies.
        String nBigtext = this.context.getString(2131690017);
        String channelId = null;
        switch (notificationId)
        {
            case -23:
                // The sub-text comes from its own resource; the channel is chosen below.
                nSubtext = this.context.getString(2131689898);
                ActivationHelper.getInstance();
                if (!"https://portal.example/iframe/-sso/fsafe/".isEmpty()) {
                    channelId = "com.telteno.z2.nc.050.finder";
                } else {
                    channelId = "com.telteno.z2.nc.020.family_rules_service";
                }
                break;

            case -44:
            {
                // Action opening the app's details in system settings,
                final Intent notificationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // FLAG_ACTIVITY_CLEAR_TASK clears the task that the settings screen opens in.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                final Uri uri = Uri.fromParts("package", this.context.getPackageName(), null);
                notificationIntent.setData(uri);
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 and
                // an equal intent; the -45 intent names a component instead of this action, so the
                // two do not clash.
                final PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                final int iconId = 2131165448;
                final CharSequence actionItemTitle = this.context.getText(2131690003);
                final Notification.Action action = new Notification.Action(iconId, actionItemTitle, pendingIntent);

                // The action button opens this app's details page in system settings.
                nData.actions.add(action);

                nSubtext  = this.context.getString(2131689845);
                channelId = "com.telteno.z2.nc.060.browsing";
                break;
            }

            case -45:
            {
                channelId = "com.telteno.z2.nc.020.family_rules_service";
                // Whether the user has signed in picks between two sub-texts here and two sets of
                // time-left strings below.
                final boolean isActivated = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
                nSubtext = isActivated ? this.context.getString(2131689484) : this.context.getString(2131690041);

                // Expected args for -45: [0] Integer time left in ms, [1] Boolean device on, [2]
                // Boolean curfew on, [3] String time the curfew ends, [4] Boolean time-limit
                // notifications on. Index 4 is read unconditionally, so fewer than five args
                // throws.
                int argIdx = ArgPosition.argOne; // 1'
                // argOne - argOne gives index 0.
                final int timeLeftMs = (Integer)args[argIdx - ArgPosition.argOne];

                argIdx = ArgPosition.argTwo; // 2'
                final boolean hasDeviceOn = (Boolean)args[argIdx - ArgPosition.argOne];

                argIdx = ArgPosition.argThree; // 3'
                final boolean hasAlertMessageOn = (Boolean)args[argIdx - ArgPosition.argOne];

                argIdx = ArgPosition.argFive; // 5'
                // Reads index 4, skipping index 3, which only the curfew branch reads.
                final boolean hasTimeLimitNotificationsOn = (Boolean)args[argIdx - ArgPosition.argOne];

                // The curfew message takes precedence over the time-left texts. Its end time is
                // read only in this branch (ProtectionService puts it only then).
                if (isActivated && hasDeviceOn && hasAlertMessageOn)
                {
                    argIdx = ArgPosition.argFour; // 4'
                    final String childName = (String)args[argIdx - ArgPosition.argOne];
                    nBigtext = this.context.getString(2131689786, childName);
                    channelId = "com.telteno.z2.nc.030.family_rules_alerts";
                    // Ends the case, so no time-left text is built when the curfew message
                    // applies.
                    break;
                }

                // Time-left text needs the device on, time-limit notifications on and more than
                // zero ms left.
                if (hasDeviceOn && hasTimeLimitNotificationsOn && timeLeftMs > 0)
                {
                    // Time left in whole minutes,
                    final int minutes = timeLeftMs / 60000;
                    // Integer division truncates: 5400000 ms is 90 minutes, which gives 1 h 30 min
                    // and the hours-and-minutes string; 3600000 ms gives 60, so the hours-only
                    // string; 1800000 ms gives 30, so the minutes-only string; 59999 ms gives 0
                    // minutes in the minutes-only string.
                    if (isActivated) {
                        if (minutes / 60 == 0) {
                            nBigtext = this.context.getString (2131689790, minutes % 60);
                        } else if (minutes % 60 == 0) {
                            nBigtext = this.context.getString (2131689789, minutes / 60);
                        } else {
                            nBigtext = this.context.getString (2131689787, minutes / 60, minutes % 60);
                        }
                    } else {
                        if (minutes / 60 == 0) {
                            nBigtext = this.context.getString (2131690241, minutes % 60);
                        } else if (minutes % 60 == 0) {
                            nBigtext = this.context.getString (2131690240, minutes / 60);
                        } else {
                            nBigtext = this.context.getString (2131690239, minutes / 60, minutes % 60);
                        }
                    }
                    // Ends the case with the time-left text on the family rules service channel.
                    break;
                }

                // No time left: offer adding time,
                ActivationHelper.getInstance();
                if ("https://%1$s.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty() &&
                    hasDeviceOn &&
                    timeLeftMs <= 0)
                {
                    final Intent notificationIntent = new Intent(this.context, PasswordVerificationActivity.class);
                    // CLEAR_TOP with NEW_TASK reuses an existing password screen instead of
                    // stacking a new one.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Extra that asks the password screen for extra time.
                    notificationIntent.putExtra("com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED", true);
                    final PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    String text = this.context.getString(2131690238);

                    // Add action to notification,
                    Notification.Action addTimeAction = new Notification.Action(2131165257, this.context.getText(2131690231), pendingIntent);

                    // The action button opens the password screen with the add-time request.
                    nData.actions.add(addTimeAction);
                    nBigtext = text;
                    channelId = "com.telteno.z2.nc.030.family_rules_alerts";
                }
                // If no branch above matched, the default message and the family rules service
                // channel stay.
                break;
            }

            case -46:
                // -46 keeps the default message and only changes the sub-text and the channel.
                nSubtext  = this.context.getString(2131690018);
                channelId = "com.telteno.z2.nc.090.lifecycle";
                break;

            case -47:
                // Sets the sub-text; the message and the family rules alerts channel are set
                // below.
                nSubtext  = this.context.getString(2131690066);
                ActivationHelper.getInstance();
                if (!"https://%1$s.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
                    nBigtext  = this.context.getString(2131689828);
                    channelId = "com.telteno.z2.nc.030.family_rules_alerts";
                } else {
                    nBigtext  = this.context.getString(2131690065);
                    channelId = "com.telteno.z2.nc.030.family_rules_alerts";
                }
                break;

            default:
                break;
        }

        // Text and bigText are the same string, so the collapsed and expanded views show the same
        // message; IDs without a case leave the sub-text null for showNotification to fill.
        nData.subText = nSubtext;
        nData.text    = nBigtext;
        nData.bigText = nBigtext;
        nData.channelId = channelId;

        // Done,
        return nData;
    }

    /**
     * No title; the text comes from a single resource, on the lifecycle channel.
     */
    private NotificationData createWarningNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        nData.title   = null; // No use for it
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131690162);
        nData.channelId = "com.telteno.z2.nc.090.lifecycle";

        // Done,
        return nData;
    }

    /**
     * No title; the text is formatted with the app label, on the subscription channel.
     */
    private NotificationData createSubscriptionExpiredNotification()
    {
        if (this.context == null) return null;

        final NotificationData nData = new NotificationData();
        nData.title   = null; // No use for it
        nData.subText = "F-Safe";
        nData.text    = this.context.getString(2131690023, "F-Safe");
        nData.channelId = "com.telteno.z2.nc.100.subscription";

        // Done,
        return nData;
    }

} // AppNotifier
