/*
 * Keeps a foreground notification in step with subscription, activation and protection-feature
 * state. It also shows a one-time toast when today's time limit is close to running out, and
 * schedules a reset alarm for 00:01 the next day. Setting changes, listener callbacks and plain
 * start commands never rebuild the notification directly: each queues MSG_NOTIFY with a 2-second
 * delay, and handleMessage then computes a notification code and starts or stops foreground mode.
 * The reset alarm comes back through onStartCommand with the reset action. A package receiver
 * restarts the service when this app's own package changes.
 */
package com.telteno.ms.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.toasts.FsmsToastTimeLimits;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Calendar;

import app.core.ActivationHelper;
import app.core.AppControlListener;
import app.core.AppControlManager;
import app.core.AppControlSetting;
import app.core.AppNotifier;
import app.core.Clock;
import app.core.ComponentHelper;
import app.core.Listener;
import app.core.NotificationData;
import app.core.NotificationUtils;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ServiceLauncher;
import app.core.SubscriptionManager;
import app.core.Doorman;

public class ProtectionService extends Service implements AppControlListener, Listener, Handler.Callback, ProtectionManager.StateListener {
    /**
     * Only message this handler processes; any other `what` makes handleMessage return false so it
     * is not consumed.
     */
    private static final int MSG_NOTIFY = 1;
    private Handler handler;
    /**
     * Created once per service instance and reused, so later schedule and cancel calls target the
     * same alarm.
     */
    private PendingIntent resetIntent;
    /**
     * Latches after the toast is shown so it appears once per approach to the limit; it is cleared
     * whenever the remaining value leaves the (0, 300] window.
     */
    private boolean toastShown;
    private final BroadcastReceiver packageReceiver;

    /**
     * Snapshot of the inputs handleMessage uses to choose a notification code; built fresh for
     * each refresh and not kept.
     */
    public static class ProtectionServiceConfiguration {
        boolean restricted;
        boolean browsingEnabled;
        private boolean parentalEnabled;
        int state;
        private boolean pending;
        boolean featureEnabled;

        public ProtectionServiceConfiguration(boolean restricted, boolean browsingEnabled, boolean parentalEnabled, int state, boolean featureEnabled) {
            this.restricted = restricted;
            this.browsingEnabled = browsingEnabled;
            this.parentalEnabled = parentalEnabled;
            this.state = state;
            this.pending = false;
            this.featureEnabled = featureEnabled;
        }
    }

    public ProtectionService() {
        super();
        this.packageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The data URI is package:<name>, so the scheme-specific part is the changed
                // package's name.
                String packageName = intent.getData().getSchemeSpecificPart();
                String context2 = context.getPackageName();
                // Other packages' change broadcasts are ignored; only a change to this app's own
                // package triggers a restart.
                if (context2.equals(packageName)) {
                    ProtectionService.ensureStarted(context);
                }
            }
        };
    }

    @Override
    public final void onSettingChanged(Object setting) {
        AppControlSetting changed = (AppControlSetting) setting;
        // Only the two settings that affect the time-limit notification and toast trigger work;
        // other setting changes are ignored.
        if (changed == AppControlSetting.TIME_LIMITS_ENABLED || changed == AppControlSetting.APPLICATION_CONTROL_ENABLED) {
            // Skipping the send while a MSG_NOTIFY is pending collapses a burst of triggers within
            // 2 seconds into a single notification rebuild; handler is null until onCreate runs.
            if (this.handler != null && !this.handler.hasMessages(MSG_NOTIFY)) {
                this.handler.sendEmptyMessageDelayed(MSG_NOTIFY, 2000);
            }
            updateTimeLimitToast();
            scheduleDailyReset();
        }
    }

    /**
     * With alwaysNew false, the intent is always delivered through startService, even to a running
     * instance, so onStartCommand queues a refresh. With true, nothing is sent if the service is
     * already running; otherwise ServiceLauncher starts it.
     */
    public static void startProtection(Context context, boolean alwaysNew) {
        Intent intent = new Intent(context, ProtectionService.class);
        if (!alwaysNew) {
            context.startService(intent);
        } else if (!ComponentHelper.isServiceRunning(context, ProtectionService.class)) {
            ServiceLauncher.launch(context, intent);
        }
    }

    public static void ensureStarted(Context context) {
        startProtection(context, false);
    }

    /**
     * Runs on the handler's thread after the 2-second debounce, so it always sees the latest state
     * rather than the one that triggered it.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_NOTIFY /*1*/:
                SubscriptionManager manager = SubscriptionManager.getInstance();
                ActivationHelper activation = ActivationHelper.getInstance();
                // Restricted means licensed, or activation status 0, and parental control
                // disabled; any other combination gives false.
                boolean restricted = ActivationHelper.isLicensed(manager.getSubscriptionInfo(), manager.getServiceState()) || 0 == ActivationHelper.status;
                if (restricted) {
                    restricted = !ProtectionFeature.PARENTAL_CONTROL.isEnabled(activation.context);
                } else {
                    restricted = false;
                }
                boolean browsingEnabled = ProtectionFeature.BROWSING_PROTECTION.isEnabled(this);
                boolean parentalEnabled = ProtectionFeature.PARENTAL_CONTROL.isEnabled(this);
                int state = manager.getSubscriptionInfo().type;
                activation = ActivationHelper.getInstance();
                ProtectionServiceConfiguration pc = new ProtectionServiceConfiguration(restricted, browsingEnabled, parentalEnabled, state, ProtectionManager.getInstance().localStats.isEnabled());
                int notificationCode;
                // Cases are subscription type values
                switch (pc.state) {
                    case 2:
                    case 8:
                        notificationCode = computeStatusCode(pc);
                        break;
                    case 3:
                    case 4:
                        notificationCode = pc.restricted ? -2 : computeStatusCode(pc);
                        break;
                    case 5:
                    case 7:
                        notificationCode = pc.restricted ? -20 : computeStatusCode(pc);
                        break;
                    default:
                        notificationCode = -1;
                        break;
                }
                // Sized to the full ArgPosition list; each slot index is a position minus argOne,
                // so argOne maps to index 0.
                Object[] messageArgs = new Object[AppNotifier.ArgPosition.values().length];
                if (notificationCode == -45) {
                    AppControlManager appControl = ProtectionManager.getInstance().getScanStateStore();
                    int argPosition = AppNotifier.ArgPosition.argOne;
                    // AppNotifier reads argument one as the time left today: the day's limit with
                    // granted time, less today's use (getSettingsVersion).
                    Doorman.TimeLimitRule today = appControl.getDaySchedule(Clock.getCalendar(this).get(7));
                    // 86400000 ms is 24 hours, so a daily limit plus granted time can never count
                    // as more than a full day.
                    messageArgs[argPosition - AppNotifier.ArgPosition.argOne] = Math.min(today.dailyLimit + today.adHocTime, 86400000) - appControl.getSettingsVersion();
                    int ordinal = AppNotifier.ArgPosition.argTwo - AppNotifier.ArgPosition.argOne;
                    messageArgs[ordinal] = appControl.isUsageTracked();
                    Calendar now = Clock.getCalendar(this);
                    // The curfew flag and the formatted remaining time are filled in only when
                    // permissions are granted, usage is tracked and now falls within the curfew;
                    // otherwise only the false flag is set and argument four stays null.
                    if (appControl.checkPermissions(this) && appControl.isUsageTracked() && appControl.isWithinCurfew(now)) {
                        ordinal = AppNotifier.ArgPosition.argThree - AppNotifier.ArgPosition.argOne;
                        messageArgs[ordinal] = Boolean.TRUE;
                        argPosition = AppNotifier.ArgPosition.argFour;
                        messageArgs[argPosition - AppNotifier.ArgPosition.argOne] = DateUtils.formatDateTime(this, appControl.getRemainingTime(now) * 1000, 8193);
                    } else {
                        ordinal = AppNotifier.ArgPosition.argThree - AppNotifier.ArgPosition.argOne;
                        messageArgs[ordinal] = Boolean.FALSE;
                    }
                    Doorman.TimeLimitRule info = appControl.getDaySchedule(now.get(7));
                    int argFive = AppNotifier.ArgPosition.argFive - AppNotifier.ArgPosition.argOne;
                    messageArgs[argFive] = info.hasAdHoc;
                }
                // While the protection manager's state is below 32, a -1 code becomes -23, so a
                // notification is still shown instead of leaving foreground mode.
                if (notificationCode == -1 && ProtectionManager.getInstance().state < 32) {
                    notificationCode = -23;
                }
                if (notificationCode != -1) {
                    Context ctx = MobileSecurityApplication.getAppContext();
                    AppNotifier notifier = new AppNotifier(ctx);
                    NotificationData notificationData = notifier.createNotificationData(notificationCode, messageArgs);
                    notificationData.icon = NotificationUtils.getIconRes(notifier.context, notificationCode);
                    // The notification id passed to startForeground is fixed at -23, so each
                    // refresh replaces the same notification instead of adding one.
                    startForeground(-23, notifier.buildNotification(notificationData));
                } else {
                    // Passing true also removes the notification that the last startForeground
                    // call posted.
                    stopForeground(true);
                }
                return true;
            default:
                return false;
        }
    }

    private static int computeStatusCode(ProtectionServiceConfiguration pc) {
        ActivationHelper activation = ActivationHelper.getInstance();
        // The URL template is a non-empty constant, so the result depends only on the
        // child-profile flag. A non-child profile gets -46 when local stats are enabled, -44 for
        // browsing protection below API 23, else -1. A child profile gets -47 with parental
        // control off, else -45.
        if (("https://%1$s.service.example/client-api/v3/clients/me/products/app".isEmpty()) || !ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            activation = ActivationHelper.getInstance();
            if (!"https://%1$s.service.example/client-api/v3/clients/me/products/app".isEmpty() || !ParentalControlSettings.getInstance().isParentalControlEnabled()) {
                if (pc.featureEnabled) {
                    return -46;
                }
                if (pc.browsingEnabled && Build.VERSION.SDK_INT < 23) {
                    return -44;
                }
                return -1;
            }
        }
        if (!ParentalControlSettings.getInstance().isParentalControlEnabled()) {
            return -47;
        }
        return -45;
    }

    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(this);
        // Listens for PACKAGE_CHANGED with the package scheme; the scheme filter is required,
        // since these broadcasts carry a package URI and would not match without it.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_CHANGED");
        intentFilter.addDataScheme("package");
        registerReceiver(this.packageReceiver, intentFilter);
        AppControlManager appControl = ProtectionManager.getInstance().getScanStateStore();
        // Registers for setting changes (onSettingChanged) and, through supportsSettings, for
        // onChanged; onDestroy undoes both with the matching calls.
        appControl.registerListener(this);
        appControl.supportsSettings(this);
        scheduleDailyReset();

        // The state listener is added only while state is below 32; onStateChanged removes it once
        // 32 is reached.
        if (ProtectionManager.getInstance().state < 32) {
            ProtectionManager.getInstance().addListener(this);
        }
    }

    public void onDestroy() {
        // Undoes each onCreate registration and cancels the reset alarm, so no callback or alarm
        // targets a destroyed instance.
        unregisterReceiver(this.packageReceiver);
        AppControlManager appControl = ProtectionManager.getInstance().getScanStateStore();
        appControl.unregisterListener(this);
        appControl.hasAllSettings((Listener) this);
        ProtectionManager.getInstance().removeListener(this);
        cancelDailyReset();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // The reset alarm's intent carries this action; it triggers the store's isFirstRun call
        // and a reschedule for the following day. Any other start, including a null intent after a
        // sticky restart, only queues a refresh.
        if (!TextUtils.isEmpty(action) && action.equals("reset_daily_limit_action")) {
            ProtectionManager.getInstance().getScanStateStore().isFirstRun();
            scheduleDailyReset();
        } else if (this.handler != null && !this.handler.hasMessages(MSG_NOTIFY)) {
            this.handler.sendEmptyMessageDelayed(MSG_NOTIFY, 2000);
        }
        // 1 is START_STICKY, so the system recreates the service after killing it and may pass a
        // null intent.
        return 1;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onChanged(boolean isModified) {
        if (this.handler != null && !this.handler.hasMessages(MSG_NOTIFY)) {
            this.handler.sendEmptyMessageDelayed(MSG_NOTIFY, 2000);
        }
        updateTimeLimitToast();
        scheduleDailyReset();
    }

    /**
     * Shows the toast only when permissions are granted and usage is tracked; in any other case it
     * just clears the latch.
     */
    private void updateTimeLimitToast() {
        AppControlManager appControl = ProtectionManager.getInstance().getScanStateStore();
        if (appControl.checkPermissions(this) && appControl.isUsageTracked()) {
            boolean active;
            Calendar now = Clock.getCalendar(this);
            Doorman.TimeLimitRule todaySchedule = appControl.getDaySchedule(now.get(7));
            if (todaySchedule.hasAdHoc) {
                active = true;
            } else {
                active = false;
            }
            int dailyLimitMs = Math.min(todaySchedule.dailyLimit + todaySchedule.adHocTime, 86400000);
            int remainingMinutes = appControl.getRemainingMinutes();
            // The capped daily limit minus getRemainingMinutes(), divided by 1000, becomes the
            // value checked against the window. Example: limit 3600000 and 3420000 from
            // getRemainingMinutes give 180.
            int remainingSeconds = (dailyLimitMs - remainingMinutes) / 1000;
            int curfewMs = appControl.getCurfewMinutes(now);
            // A non-negative curfew value no larger than the computed value replaces it; a
            // negative curfew value leaves it unchanged.
            if (curfewMs >= 0 && remainingSeconds >= curfewMs) {
                remainingSeconds = curfewMs;
            }
            // No toast inside the curfew, with neither an ad hoc schedule nor a curfew, or when
            // the value is not in (0, 300]; the latch is cleared so a later approach can show it
            // again.
            if (appControl.isWithinCurfew(now) || (!active && curfewMs < 0) || remainingSeconds <= 0 || remainingSeconds > 300) {
                this.toastShown = false;
                return;
            } else if (!this.toastShown) {
                // Rounds to the nearest minute: 180 gives 210 / 60 = 3, and 89 gives 119 / 60 = 1.
                int minutes = (remainingSeconds + 30) / 60;
                new FsmsToastTimeLimits(minutes).show();
                this.toastShown = true;
                return;
            } else {
                return;
            }
        }
        this.toastShown = false;
    }

    private void scheduleDailyReset() {
        boolean z;
        long delay;
        AppControlManager appControl = ProtectionManager.getInstance().getScanStateStore();
        // The alarm is kept only for a child profile whose schedule for today (DAY_OF_WEEK) has ad
        // hoc time; in every other case any existing alarm is cancelled.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) && appControl.getDaySchedule(Calendar.getInstance().get(7)).hasAdHoc) {
            z = true;
        } else {
            z = false;
        }
        if (z) {
            Calendar now = Clock.getCalendar(this);
            Calendar nextMidnight = (Calendar) now.clone();
            // Next day at 00:01:00.000 using DAY_OF_YEAR, HOUR_OF_DAY, MINUTE, SECOND and
            // MILLISECOND. Example: at 22:30:00 the delay is 1 h 31 min, 5460000 ms.
            nextMidnight.add(6, 1);
            nextMidnight.set(11, 0);
            nextMidnight.set(12, 1);
            nextMidnight.set(13, 0);
            nextMidnight.set(14, 0);
            delay = nextMidnight.getTimeInMillis() - now.getTimeInMillis();
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService("alarm");
            if (this.resetIntent == null) {
                Intent intent = new Intent(getApplicationContext(), ProtectionService.class);
                intent.setAction("reset_daily_limit_action");
                // FLAG_UPDATE_CURRENT with the same request code and intent keeps one
                // PendingIntent, and AlarmManager.set replaces any alarm already set for it, so
                // repeated calls never stack alarms.
                this.resetIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (!(alarmManager == null || this.resetIntent == null)) {
                long trigger = SystemClock.elapsedRealtime() + delay;
                // The delay is measured from boot time, so wall-clock changes after scheduling do
                // not move it. The alarm does not wake the device; it fires when the device wakes.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, trigger, this.resetIntent);
            }
            return;
        }
        cancelDailyReset();
    }

    private void cancelDailyReset() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService("alarm");
        // Does nothing when this instance never built the reset intent, since there is no alarm it
        // could match.
        if (!(alarmManager == null || this.resetIntent == null)) {
            alarmManager.cancel(this.resetIntent);
        }
    }

    @Override
    public final void onStateChanged(int state) {
        // Once state reaches 32, the listener is removed so this runs once past that point, and a
        // refresh is queued so the -23 fallback from handleMessage no longer applies.
        if (ProtectionManager.getInstance().state >= 32) {
            ProtectionManager.getInstance().removeListener(this);
            if (this.handler != null && !this.handler.hasMessages(MSG_NOTIFY)) {
                this.handler.sendEmptyMessageDelayed(MSG_NOTIFY, 2000);
            }
        }
    }
}
