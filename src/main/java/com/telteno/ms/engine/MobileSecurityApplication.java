/*
 * Application subclass that sets up logging, crash handling and a data-version check as soon as
 * the base context is attached, then runs the main initialization either on the calling thread or
 * on a background thread. Initialization can stop early with a negative status for a device
 * filter, driver incompatibility or background restriction. Otherwise it applies a fixed sequence
 * of upgrade handlers, checks for conflicting installed packages and registers a locale receiver.
 * Observers learn the outcome through setInitStatus, and an observer added later is told the
 * current state at once. Work that only the main process needs is gated by isMainProcess.
 */
package com.telteno.ms.engine;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.core.ActivationHelper;
import app.core.AdminChecks;
import app.core.AppNotifier;
import app.core.ComponentHelper;
import app.core.Clock;
import app.core.CrashLogger;
import app.core.DeviceCipherProvider;
import app.core.DeviceIdProvider;
import app.core.LearnMoreConfig;
import app.core.PrefStore;
import app.core.ProcessBootstrap;
import app.core.ProtectionFeature;
import app.core.SubscriptionManager;
import app.core.TimeSpan;

public class MobileSecurityApplication extends Application implements java.lang.Runnable {

    /**
     * Set at the end of initialize. The background-restriction exit path unregisters it and clears
     * it before exiting.
     */
    public static BroadcastReceiver localeReceiver;

    /**
     * Both statics are set in attachBaseContext, so getAppContext and getInstance return null
     * before that call.
     */
    private static Context appContext;
    private static volatile Application instance = null;
    /**
     * When a conflict is found, a two-element CharSequence array holding the conflicting package
     * name and its label; it is passed to observers as data.
     */
    private Object conflictingApp = null;

    /**
     * 0 means not yet decided and 1 means the conflict check passed. Negative values are failure
     * codes: -2 driver check, -3 device filter, -4 background restriction, -101 conflicting app.
     */
    private volatile int initState = 0;

    private LinkedList<IApplicationInitObserver> initObservers = new LinkedList<IApplicationInitObserver>();

    public static Application getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        appContext = this;

        boolean mainProcess = isMainProcess(base);

        String version = "Not available";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        CrashLogger.loggingEnabled = true;
        CrashLogger.debugMode = "release".equals("release");
        CrashLogger.versionName = version;
        CrashLogger.buildNumber = "F-Safe";

        // When the dump file for index 1 has reached 5 MiB (5242880 bytes), the logs are rotated
        // and device info is written to the fresh log.
        if (new File(String.format(Locale.US, CrashLogger.dumpPathPattern, 1)).length() >= 5242880L) {
            CrashLogger.rotateLogs();
            CrashLogger.writeDeviceInfo();
        }
        CrashLogger.writeDeviceInfo();

        if (mainProcess) {
            if (!getPackageManager().hasSystemFeature("com.google.android.tv")) {
                // Native libraries load only in the main process and only on devices that do not
                // report the TV feature.
                System.loadLibrary("b");
                System.loadLibrary("d");
            }

            CrashLogger.enabled = true;
            CrashLogger.supportEmail = "diagnostics@mail.example";
            if ("W;V;I;D;E".length() == 0) {
                CrashLogger.allowedTags = null;
            } else {
                // Splitting on semicolons yields the tags W, V, I, D and E, each trimmed.
                String[] allowedTagsArray = "W;V;I;D;E".split(";");
                CrashLogger.allowedTags = new HashSet<String>();
                for (String tag : allowedTagsArray) {
                    CrashLogger.allowedTags.add(tag.trim());
                }
            }

            registerActivityLifecycleCallbacks(SecurityCodeCache.getInstance());

            // Crash logs go to the root of external storage, and the new handler chains to
            // whatever default handler was installed before it.
            File crashLogDir = Environment.getExternalStorageDirectory();
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            DefaultExceptionHandler uncaughtExceptionHandler = new DefaultExceptionHandler(crashLogDir.getAbsolutePath(), defaultHandler);
            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        }

        if (isMainProcess(base)) {
            ApplicationDataState state = new ApplicationDataState(MobileSecurityApplication.this, DeviceCipherProvider.getInstance(this));
            int appVersionCode = AdminChecks.getAppVersionCode(this);
            // A stored APP_VERSION higher than the installed version code means a downgrade; for
            // example, stored 120 against installed 110 gives true.
            boolean wasDowngraded = ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.APP_VERSION) > appVersionCode;
            String versionCheck = state.loadVersion();
            // If the decrypted marker is not "1", or the app was downgraded, every database, the
            // PrefStore settings and ApplicationSettings are wiped. The marker is then rewritten
            // so the next start does not wipe again.
            if (!"1".equals(versionCheck) || wasDowngraded) {
                String[] dbNames = databaseList();
                for (String dbName : dbNames) {
                    deleteDatabase(dbName);
                }

                PrefStore.clearSettings(base);

                ApplicationSettings.getInstance().clear();

                state.saveVersion();
            }
        }
    }

    /**
     * Finds this pid among the running app processes and compares that process's name with the
     * package name. If the pid is not listed, it assumes the main process.
     */
    private static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == pid) {
                return context.getPackageName().equals(processInfo.processName);
            }
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        boolean webProcessEmpty = ":web".equals("");
        // The two literals differ, so webProcessEmpty is false. A secondary process is
        // bootstrapped and returns here, while the main process goes on to initialization.
        if (webProcessEmpty || !isMainProcess(this)) {
            ProcessBootstrap.bootstrap(this);
            if (!webProcessEmpty) {
                return;
            }
        }

        Date lastUpdated = ApplicationSettings.getInstance().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
        // When no LAST_UPDATE_DATE is stored (null or the epoch value), initialization runs on a
        // new thread through run(). Otherwise it runs synchronously inside onCreate.
        boolean shouldDeferInit = lastUpdated == null || lastUpdated.equals(ApplicationSettings.epoch);
        if (shouldDeferInit) {
            new Thread(MobileSecurityApplication.this).start();
        } else {
            initialize();
        }
    }

    @Override
    public void run() {
        initialize();
    }

    /**
     * Runs the startup sequence and reports its result through setInitStatus. Each early return
     * leaves initState at its negative code and skips the upgrade handlers and the locale
     * receiver.
     */
    private void initialize() {
        TrackingHelper.getInstance().onEvent(25);

        Context context = MobileSecurityApplication.getAppContext();
        final UpgradeInformation upgradeInformation = new UpgradeInformation(context);

        // With empty patterns both checks yield true, so no model or manufacturer is filtered out.
        boolean matchesDevice = "".length() > 0 ? Build.MODEL.replace(' ', '_').matches("".replace(' ', '_')) : true;
        boolean matchesManufacturer = "".length() > 0 ? Build.MANUFACTURER.matches("") : true;

        if (!matchesDevice || !matchesManufacturer) {
            setInitStatus(-3);
            return;
        }

        // Below Android M, the device-ID compatibility check runs with an empty driver number, and
        // a failure ends initialization with -2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String driverNumber = "";
            if (!DeviceIdProvider.checkCompatibility(this, driverNumber)) {
                setInitStatus(-2);
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ComponentHelper.trackDeviceState(this, "init");

            ActivityManager activityManager = null;
            boolean isBackgroundRestricted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
                // Boolean.TRUE.equals treats a null result as not restricted.
                isBackgroundRestricted = Boolean.TRUE.equals(LearnMoreConfig.Companion.isBackgroundRestricted(activityManager));
            }
            if (isBackgroundRestricted == true) {
                CrashLogger.log("E", "MobileSecurityApplic", "Background Restriction is active");
                setInitStatus(-4);
                Date lastNotifiedAt = ApplicationSettings.getInstance().getDate(ApplicationSettings.Key.BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN);
                Clock clock = Clock.getInstance();
                Date now;
                if (clock.overrideTime != -1000L) {
                    now = new Date(clock.overrideTime);
                } else {
                    now = new Date();
                }
                // The elapsed time is divided by 86400000 ms, one day, so 30 hours since the last
                // notice gives 1 and allows another notification.
                long daysFromLastNotification = new TimeSpan(now.getTime() - lastNotifiedAt.getTime()).millis / 86400000L;
                if (ProtectionFeature.ANTI_VIRUS.isEnabled(context)) {
                    if (lastNotifiedAt == null || lastNotifiedAt.equals(ApplicationSettings.epoch) || daysFromLastNotification >= 1) {
                        AppNotifier appNotifier = new AppNotifier(context);
                        appNotifier.createBrowsingNotification(-52);
                        ApplicationSettings.getInstance().putDate(ApplicationSettings.Key.BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN, now);
                    }
                }

                final Context applicationContext = MobileSecurityApplication.this;
                // After 2000 ms on the main looper, the process exits unless SecurityCodeCache
                // shows started activities and an empty paused set. Before exiting, the locale
                // receiver is unregistered, and any exception while doing so is swallowed.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SecurityCodeCache cache = SecurityCodeCache.getInstance();
                        // exit only when no activity is still being paused
                        if (!(cache.startedCount > 0 && cache.pausedActivities.isEmpty())) {
                            if (localeReceiver != null) {
                                try {
                                    applicationContext.unregisterReceiver(localeReceiver);
                                    localeReceiver = null;
                                } catch (Exception e) {
                                }
                            }
                            System.exit(0);
                        }
                    }
                }, 2000);

                return;
            } else {
                final AppNotifier appNotifier = new AppNotifier(this);
                // When not restricted, any earlier restriction notification with id -52 is
                // cancelled.
                appNotifier.notificationManager.cancel(-52);
            }
        }

        // Upgrade handlers run in this fixed order. The conflict check and status report fall
        // between FEATURE_INIT and BROWSER_HISTORY, so observers hear 1 or -101 before the
        // remaining handlers finish.
        UpgradeInformationHandler.APPLICATION_CONTROL.applyUpgrade(context, upgradeInformation);

        UpgradeInformationHandler.SAFE_BROWSER.applyUpgrade(context, upgradeInformation);

        UpgradeInformationHandler.FEATURE_INIT.applyUpgrade(context, upgradeInformation);

        checkForConflicts();
        // Passing initState re-broadcasts the value that checkForConflicts just stored.
        setInitStatus(initState);

        UpgradeInformationHandler.BROWSER_HISTORY.applyUpgrade(context, upgradeInformation);

        UpgradeInformationHandler.SETTINGS.applyUpgrade(context, upgradeInformation);

        UpgradeInformationHandler.SAFE2_TO_SAFE3.applyUpgrade(context, upgradeInformation);

        UpgradeInformationHandler.ACCESSIBILITY_FOR_PC.applyUpgrade(context, upgradeInformation);

        UpgradeInformationHandler.CHECK_DIGIPARENTING_LOGIN.applyUpgrade(context, upgradeInformation);

        UpgradeInformationHandler.PARENTAL_CONTROL_SETTINGS.applyUpgrade(context, upgradeInformation);

        ActivationHelper.getInstance();
        if (!"".isEmpty()) {
            AppNotifier appNotifier = new AppNotifier(appContext);
            appNotifier.createBrowsingNotification(-50);
        }

        // On each locale change, the notification channels are created again with the flag true.
        MobileSecurityApplication.localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                    AppNotifier.createNotificationChannels(context, true);
                }
            }
        };
        registerReceiver(MobileSecurityApplication.localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * A new observer is notified at once if a state is already known. A state of -100 or lower is
     * recomputed first: for example, -101 is reset to 1 and set to -101 again only if a
     * conflicting package is still found.
     */
    public final synchronized void addInitObserver(IApplicationInitObserver initAdapter) {
        initObservers.add(initAdapter);
        if (initState != 0) {
            if (initState <= -100) {
                initState = 1;
                if (findConflictingApp()) {
                    initState = -101;
                }
            }
            initAdapter.onInitStatusChanged(initState, conflictingApp);
        }
    }

    public final synchronized void removeInitObserver(IApplicationInitObserver initAdapter) {
        initObservers.remove(initAdapter);
    }

    private synchronized void setInitStatus(int value) {
        initState = value;
        // Observers are notified from a copy, so an observer that adds or removes observers during
        // its callback does not break the loop.
        List<IApplicationInitObserver> copy = new LinkedList<IApplicationInitObserver>(initObservers);
        for (IApplicationInitObserver observer : copy) {
            observer.onInitStatusChanged(initState, conflictingApp);
        }
    }

    /**
     * True for any decided state, including the failure codes.
     */
    public final synchronized boolean isInitialized() {
        return initState != 0;
    }

    public final boolean findConflictingApp() {
        // The package scan runs only while the subscription's service state is Undefined; any
        // other state reports no conflict.
        if (SubscriptionManager.getInstance().updateInformation.getServiceState() != ServiceState.Undefined) {
            return false;
        }
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        String myPackageName = this.getPackageName();
        for (ApplicationInfo packageInfo : packages) {
            // A conflict is any installed package matching the listed names or prefix, other than
            // this app's own package; the first match found is stored and ends the scan.
            if ((packageInfo.packageName.equals("com.telteno.browser") || packageInfo.packageName.startsWith("com.telteno.ms.") ||
                 packageInfo.packageName.equals("com.telteno.tablet.security")) && !packageInfo.packageName.equals(myPackageName)) {
                conflictingApp = new CharSequence[]{packageInfo.packageName, packageInfo.loadLabel(pm)};
                return true;
            }
        }
        return false;
    }

    public final void checkForConflicts() {
        // Stores 1, or -101 on a conflict, but does not notify observers itself; initialize
        // follows it with setInitStatus.
        initState = 1;
        if (findConflictingApp()) {
            initState = -101;
            return;
        }
    }

    /**
     * Callback that receives the initState code and, for a conflict, the array of package name and
     * label.
     */
    public interface IApplicationInitObserver {

        abstract void onInitStatusChanged(int status, Object data);
    }
}
