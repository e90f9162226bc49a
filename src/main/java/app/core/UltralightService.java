/*
 * Runs a background Android service that keeps a scanning engine alive and drives it from start
 * intents, setting changes and device state. onStartCommand maps integer command extras to engine
 * calls or to flag updates (charging, idle, Wi-Fi). updateTimers posts the data-usage and sync
 * tasks on the main-thread handler only while all three flags hold. Those tasks extend
 * ScheduledTask, which times each run against a timestamp kept in Settings2 and can post itself
 * again. The flags bound, active and foregroundActive decide in onStopped whether the service may
 * stop. Wake and Wi-Fi locks and the receivers are set up only while at least one of the features
 * read from ULSETT_a1 and ULSETT_a5 is on.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telteno.ufo.SystemEventListener;
import com.telteno.core.NetworkStateChangeReceiver;

import java.security.cert.CertificateException;
import java.util.Date;

public class UltralightService extends BaseForegroundService implements Settings2.SettingsListener {
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private BroadcastReceiver systemEventReceiver;
    private BroadcastReceiver networkReceiver;
    private NetworkState monitor;
    private TimeoutTask delayedTask;
    private DataUsageTask dataUsageTask;
    private SyncTask syncTask;
    private Handler handler;
    private ScannerService engine;
    private Settings2 settings;
    /**
     * Mirrors setting ULSETT_a1; onSettingChanged keeps it current and also passes it to
     * engine.setActive.
     */
    private boolean enabled;
    /**
     * Mirrors setting ULSETT_a5; together with enabled it decides whether locks and receivers are
     * needed and which tasks updateTimers posts.
     */
    private boolean scanEnabled;
    private boolean bound;
    /**
     * True while scheduled or delayed work is pending; onStopped will not stop the service while
     * it is set.
     */
    private boolean active = false;
    private boolean charging = false;
    private boolean idle = false;
    /**
     * Set true only when NetworkState reports WIFI; it is one of the three conditions updateTimers
     * needs.
     */
    private boolean lowPowerMode = false;
    /**
     * Delay returned by the periodic enqueue in DataUsageTask; it stays -1 until then, and
     * updateTimers forwards only positive values to engine.startPeriodicJob.
     */
    private long nextCheckDelay = -1;
    /**
     * Set once onStopped calls stopSelf; onStartCommand reads it to return START_NOT_STICKY.
     */
    private boolean stopped = false;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // A test extra on the binding intent sets the static ScannerService.initialized flag;
            // a bind without the extra resets it to false.
            ScannerService.initialized = intent.getBooleanExtra("extra_junit_test", false);
        }
        // While bound is true, onStopped will not stop the service.
        bound = true;
        active = false;
        if (enabled || scanEnabled) {
            setupLocks();
            registerReceivers();
        }
        engine.idle();
        return engine.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Receivers are dropped on unbind only while the engine reports busy.
        if (engine.isBusy()) {
            unregisterReceivers();
        }
        // Without a held wake lock, onStopped is asked to stop the service; it still checks the
        // foreground, bound and active flags.
        if (wakeLock == null || !wakeLock.isHeld()) {
            onStopped();
        }
        // Returning false asks the system not to call onRebind for later clients.
        return false;
    }

    @Override
    protected final void onStopped() {
        if (!foregroundActive && // Dont stop if explicitly configured to run in foreground
            !bound &&    // Dont stop if a client is bound to the service.
            !active) {   // Dont stop if scheduled tasks are ongoing.
            // A SecurityException from releasing the locks is printed, so stopSelf still runs.
            try {
                setWifiLock(false);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            stopSelf();
            stopped = true;
        }
    }

    /**
     * Method to schedule jobs based by checking the state flags.
     * @return true if any tasks were scheduled, false otherwise.
     */
    @SuppressLint("Wakelock")
    private boolean updateTimers() {
        // With both features off nothing is scheduled, and the false result lets onStartCommand
        // consider stopping.
        if (!enabled && !scanEnabled) {
            return false;
        }
        boolean result = false;

        // Only a positive delay from an earlier DataUsageTask run restarts the periodic job; the
        // initial -1 skips it.
        if (nextCheckDelay > 0) {
            engine.startPeriodicJob(nextCheckDelay);
        }

        // Remove previously scheduled tasks.
        if (handler != null && dataUsageTask != null) {
            // Removing pending posts first keeps repeated calls from queuing a second copy of each
            // task.
            handler.removeCallbacks(dataUsageTask);
        }
        if (handler != null && syncTask != null) {
            handler.removeCallbacks(syncTask);
        }

        // Start scheduled tasks only if the device state allows it.
        if (idle && charging && lowPowerMode) {
            result = true;
            // Ensure service will stay in memory while scheduled service works.
            active = true;
            // The partial wake lock from setupLocks keeps the CPU running until the posts fire:
            // data usage after 300000 ms (5 min), sync after 240000 ms (4 min).
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            if (enabled) {
                handler.postDelayed(dataUsageTask, 300000);
            }

            if (scanEnabled) {
                handler.postDelayed(syncTask, 240000);
            }
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
            active = false;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // If the engine fails on certificates, the service stops and the error is rethrown as
            // ScannerException, so onCreate never goes on with a null engine.
            engine = new ScannerService(getBaseContext(), this);
        } catch (CertificateException e) {
            stopSelf();
            throw new ScannerException("Certificate configuration error.", e);
        }
        settings = Settings2.getInstance();
        // These listeners keep enabled and scanEnabled in step through onSettingChanged.
        settings.addListener("ULSETT_a1", this);
        settings.addListener("ULSETT_a5", this);
        enabled = settings.getBoolean("ULSETT_a1");
        scanEnabled = settings.getBoolean("ULSETT_a5");
        if (enabled) {
            engine.setActive(enabled);
        }

        Log2.log("Ultralight", "Starting service.");
        // The check throws unless one of two setups holds: the token endpoint with neither key
        // set, or no endpoint with both ScanKeys set. For example, an endpoint plus lorspKey makes
        // the first clause true and throws.
        boolean usesReputationAPI =
                !TextUtils.isEmpty("https://auth.service.example/doorman/v1/tokens");
        boolean usesLorspAPI = !TextUtils.isEmpty(ScanKeys.lorspKey);
        boolean usesScanAPI = !TextUtils.isEmpty(ScanKeys.scanKey);
        if ((usesReputationAPI && (usesLorspAPI || usesScanAPI)) ||
                (!usesReputationAPI && (!usesLorspAPI || !usesScanAPI))) {
            throw new ScannerException("Configuration error.", null);
        }
        try {
            SecurityInit.init();
        } catch (CertificateException e) {
            throw new ScannerException("Certificate configuration error.", null);
        }

        monitor = NetworkState.getInstance();
        // refresh fills monitor.state, which registerReceivers reads for lowPowerMode, so it must
        // run before registerReceivers below.
        monitor.refresh(this);
        // Handler() binds to the current thread's looper; onCreate runs on the main thread, so
        // every posted task runs there.
        handler = new Handler();
        dataUsageTask = new DataUsageTask();
        syncTask = new SyncTask();
        // When both features are off here, onSettingChanged sets up locks and receivers once one
        // is switched on.
        if (enabled || scanEnabled) {
            setupLocks();
            registerReceivers();
        }
    }

    /**
     * Method to setup all lock features required by this service.
     */
    private synchronized void setupLocks() {
        WifiManager wifiManager = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The wake lock is created only inside this check, so a null WifiManager also leaves
        // wakeLock null.
        if (wifiManager != null) {
            if (wifiLock == null) {
                // Lock objects are created once and reused; later calls only acquire the Wi-Fi
                // lock again.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "FS_UL_wifilock");
            }
            setWifiLock(true);
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FS_UL_wakelock");
            }
        }
    }

    /**
     * Method to control acquired and released state of wifi lock.
     * @param enabled flag whether to lock or unlock the lock.
     */
    private synchronized void setWifiLock(boolean enabled) {
        // The isHeld checks keep acquire and release balanced, because WifiLock is reference
        // counted by default.
        if (enabled && wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!enabled && wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Method to register the system event and network receivers and read the charging state.
     */
    private synchronized void registerReceivers() {
        // One receiver object serves both filters; the null check keeps it from being registered
        // again on later calls.
        if (systemEventReceiver == null) {
            systemEventReceiver = new SystemEventListener();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // Power connect/disconnect actions are added only on Android O and newer. Package
            // add/remove events also need targetSdkVersion O or higher and their own filter with
            // the package data scheme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
                intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                    IntentFilter intentFilterPackageChanged = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                    intentFilterPackageChanged.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    intentFilterPackageChanged.addDataScheme("package");
                    registerReceiver(systemEventReceiver, intentFilterPackageChanged);
                }
            }
            registerReceiver(systemEventReceiver, intentFilter);
        }
        IntentFilter chargeUpdateFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky battery intent without registering anything.
        Intent power = getBaseContext().registerReceiver(null, chargeUpdateFilter);
        // A null intent gives BATTERY_STATUS_UNKNOWN and a missing extra gives -1; neither is
        // CHARGING or FULL, so charging becomes false.
        int state = power == null ? BatteryManager.BATTERY_STATUS_UNKNOWN :
                power.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Read the current charging state from the sticky battery broadcast.
        charging = state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL;

        if (networkReceiver == null) {
            networkReceiver = new NetworkStateChangeReceiver();
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Wi-Fi state is sampled here, so updateTimers has it before the first connectivity
        // command (-9) arrives.
        lowPowerMode = monitor.state == NetworkState.State.WIFI;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.log("Ultralight", "Stopping service.");
        settings.removeListener("ULSETT_a1", this);
        settings.removeListener("ULSETT_a5", this);
        // A null token removes every pending post, including the delayed task and both scheduled
        // tasks.
        handler.removeCallbacksAndMessages(null);
        monitor.clearForce();
        engine.destroy();
        // unregisterReceivers ignores receivers that were never registered, so this also works
        // when the features were off.
        unregisterReceivers();
        setWifiLock(false);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (system restart) maps to -2. An intent without the extra maps to -1, which
        // falls through to default.
        int command = intent == null ? -2 : intent.getIntExtra("extra_data_starttype", -1);
        boolean isInitializing = false;
        // On Android P and newer, the notification is refreshed on each start, and the service
        // leaves the foreground once the engine is ready and ULSETT_a1 is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            engine.updateActiveNotification();
            if (!settings.getBoolean("ULSETT_a1") && engine.isReady()) {
                stopForegroundCompat();
            }
        }
        switch (command) {
            case -9:
                // Connectivity changed.
                lowPowerMode = monitor.state == NetworkState.State.WIFI;
                // The result of updateTimers keeps the service from stopping while the tasks it
                // posted are pending.
                isInitializing = updateTimers();
                break;
            case -2:
                // Called with null intent when the system restarts the service.
                isInitializing = intent == null;
                break;
            case 1:
                isInitializing = true;
                active = true;
                // ULSETT_z30 is written when a delayed task is posted and ULSETT_z31 when one
                // fires, so z31 < z30 means an earlier delayed scan never ran. The task is also
                // scheduled while uptime is under 60000 ms.
                if (settings.getLong("ULSETT_z31") < settings.getLong("ULSETT_z30")
                        || SystemClock.elapsedRealtime() < 60000L) {
                    scheduleDelayedTask();
                }
                engine.idle();
                break;
            case 2: {
                // Start package install scan.
                String pkgname = intent.getStringExtra("extra_data_pkgname");
                // Package scans need ULSETT_a1; without it isInitializing stays false and the
                // service may stop.
                if (pkgname != null && settings.getBoolean("ULSETT_a1")) {
                    boolean isPackageUpdate = intent.getBooleanExtra("extra_data_is_update", false);
                    engine.scanAddedPackage(pkgname, isPackageUpdate);
                    isInitializing = true;
                }
                break;
            }
            case 3: {
                // Start filesystem mount scan.
                String mountPoint = intent.getStringExtra("extra_data_mountpoint");
                if (mountPoint != null) {
                    // Do not allow system scan to start before certain point in booting process.
                    if (SystemClock.elapsedRealtime() < 60000L) {
                        scheduleDelayedTask();
                    } else if (settings.getBoolean("ULSETT_a2")) {
                        engine.sysScanPath(mountPoint);
                        isInitializing = true;
                    }
                }
                break;
            }
            case -3: {
                String pkgname = intent.getStringExtra("extra_data_pkgname");
                // Removal commands carry only a name; a missing extra leaves isInitializing false.
                if (pkgname != null) {
                    engine.removeTarget(pkgname, true, false);
                    isInitializing = true;
                }
                break;
            }
            case -4: {
                String mountPoint = intent.getStringExtra("extra_data_mountpoint");
                if (mountPoint != null) {
                    engine.removeTarget(mountPoint, false, true);
                    isInitializing = true;
                }
                break;
            }
            case -7:
                // Charging started.
                charging = true;
                isInitializing = updateTimers();
                break;
            case -8:
                // Charging stopped.
                charging = false;
                // The result is ignored: updateTimers cannot schedule while charging is false, so
                // isInitializing stays false and the service may stop.
                updateTimers();
                break;
            case -5:
                // Idle mode entered.
                idle = true;
                isInitializing = updateTimers();
                break;
            case -6:
                // Idle mode left.
                idle = false;
                updateTimers();
                break;
            case -10:
                // This leaves isInitializing false, but when a task gets posted,
                // scheduleDelayedTask sets active, which keeps onStopped from stopping.
                scheduleDelayedTask();
                break;
            default:
                break;
        }
        // The stop check is skipped while the engine is not ready.
        if (!isInitializing && engine.isReady()) {
            // Nothing pending, check if service should be stopped.
            onStopped();
            if (stopped) {
                return START_NOT_STICKY;
            }
        }
        // START_STICKY lets the system recreate the service after a kill; it then arrives here
        // with a null intent as command -2.
        return START_STICKY;
    }

    /**
     * Listener for changes in configuration setting values.
     */
    @Override
    final public void onSettingChanged(String key, Object newValue) {
        // Track if any of the two features were enabled.
        boolean wereEnabled = enabled || scanEnabled;
        if ("ULSETT_a5".equals(key)) {
            // The cast expects a Boolean; a null value throws NullPointerException on unboxing.
            scanEnabled = (Boolean)newValue;
        } else if ("ULSETT_a1".equals(key)) {
            enabled = (Boolean)newValue;
            engine.setActive(enabled);
        } else if ("ULSETT_a13".equals(key)){
            if (!(Boolean)newValue) {
                // Turning ULSETT_a13 off records a scan time; turning it on does nothing here.
                ScannerService.markScanTime();
            }
        }
        // Only the change from both off to one on sets up locks and receivers; switching features
        // while one stays on changes nothing.
        if (!wereEnabled && (enabled || scanEnabled)) {
            setupLocks();
            registerReceivers();
        } else {
            // Check if any of the two features is still enabled.
            boolean isEnabled = enabled || scanEnabled;
            // With both off, the locks are released, and here only the system event receiver is
            // unregistered.
            if (!isEnabled) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                setWifiLock(false);
                try {
                    unregisterReceiver(systemEventReceiver);
                } catch (IllegalArgumentException e) {
                    // Receiver was not registered.
                }
                systemEventReceiver = null;
            }

        }
    }

    /**
     * Method to schedule delayed one time scan run.
     */
    private void scheduleDelayedTask() {
        // Does nothing unless ULSETT_a11 is on.
        if (settings.getBoolean("ULSETT_a11")) {
            // Nothing in this class clears delayedTask, so only the first qualifying call per
            // service instance posts a task.
            if (delayedTask == null) {
                active = true;
                // The delay is the time left until 60000 ms of uptime: at 45000 ms it is 15000 ms,
                // and after the first minute it is 0, so the task runs on the next handler turn.
                int timeLeft = (int) Math.max(0L, 60000L - SystemClock.elapsedRealtime());
                delayedTask = new TimeoutTask(timeLeft);
                handler.postDelayed(delayedTask, timeLeft);
                // The post time is stored in ULSETT_z30 and compared against ULSETT_z31 in case 1
                // of onStartCommand.
                settings.setLong("ULSETT_z30", new Date().getTime());
            }
        }
    }

    /**
     * Method to unregister all receivers.
     */
    private synchronized void unregisterReceivers() {
        // Each unregister is tried on its own, so a missing network receiver does not skip the
        // system one. Nulling the fields makes registerReceivers create fresh receivers next time.
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered.
        }
        try {
            unregisterReceiver(systemEventReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered.
        }
        networkReceiver = null;
        systemEventReceiver = null;
    }
    
    /**
     * Scheduled one time runnable
     */
    final class TimeoutTask extends ScheduledTask {

        TimeoutTask(int interval) {
            // With a null setting key, ScheduledTask.run uses 0 as the last time, so fromLast
            // always reaches the interval and execute runs at once.
            super(null, interval);
        }

        /**
         * Force scan to start.
         */
        @Override
        final void execute(long timePassed) {
            // Set timestamp to settings when timeout occurred.
            settings.setLong("ULSETT_z31", new Date().getTime());
            // The ULSETT_z31 stamp written above lets case 1 of onStartCommand see that the
            // delayed scan ran.
            engine.resetScanState();
            engine.updater.enqueue(7, null, false, false, false, engine.pendingJobs);
        }

        @Override
        final boolean shouldReschedule(long timePassed) {
            // One-shot: the task is never posted again, and delayedTask stays set.
            return false;
        }

    }

    /**
     * Scheduled task that records report data and starts the periodic job.
     */
    final class DataUsageTask extends ScheduledTask {
        DataUsageTask() {
            // The 24 h interval is measured from the time stored under ULSETT_z17.
            super("ULSETT_z17", 86400000);
        }
        @Override
        final void execute(long interval) {
            ReportStore.getInstance(getBaseContext()).record(interval);
            // updateTimers passes this delay to engine.startPeriodicJob on its next call.
            nextCheckDelay = engine.updater.
                    enqueue(6, null, false, true, false, engine.pendingJobs);
        }

        /**
         * Purge old records and determine rescheduling.
         */
        @Override
        final boolean shouldReschedule(long timePassed) {
            // Receives the delay computed in run, not the elapsed time, and reposts only for
            // delays up to 43200000 ms (12 h). For example, a last run 20 h ago gives 14400000 ms,
            // which is passed to purge before the task reposts.
            boolean result = !(timePassed > 43200000);
            if (result) {
                ReportStore.getInstance(getBaseContext()).purge(timePassed);
            }
            return result;
        }
    }

    /**
     * Scheduled task for uploading stored usage records.
     */
    final class SyncTask extends ScheduledTask {
        private Runnable syncRunnable;
        SyncTask() {
            super("ULSETT_z20", 86400000);
            final SyncTask task = this;
            syncRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on a new thread started by execute, so the upload does not block the
                    // main-thread handler.
                    ReportStore store = ReportStore.getInstance(task.getService().getBaseContext());
                    boolean result = false;
                    try {
                        UsageRecord report = store.getRecord();
                        // ULSETT_z20, the task's own timing key, is updated only after a
                        // successful upload, so after a failure the next run is timed from the
                        // last success.
                        if (report != null && (result = new UsageUploader(task.getService().getBaseContext()).upload(report))) {
                            task.getService().settings.setLong("ULSETT_z20", new Date().getTime());
                        }
                    } finally {
                        // finish always receives the outcome, and gets false when getRecord or
                        // upload throws.
                        store.finish(result);
                    }
                }
            };
        }
        @Override
        final void execute(long interval) {
            new Thread(syncRunnable).start();
        }

        /**
         * Determine rescheduling
         */
        @Override
        final boolean shouldReschedule(long timePassed) {
            // Uses the same 12 h limit as DataUsageTask on the delay passed from run, but does not
            // purge.
            return !(timePassed > 43200000);
        }

        final UltralightService getService() {
            return UltralightService.this;
        }
    }

    /**
     * Internal wrapper for scheduled runnables. Allows rescheduling
     * of scheduled task after it has been executed.
     */
    abstract class ScheduledTask implements Runnable {
        private final int intervalMs;
        private final String settingKey;
        /**
         * Outer instance whose settings and handler every subclass uses.
         */
        private UltralightService owner = UltralightService.this;
        ScheduledTask(String settingKey, int intervalMs) {
            this.settingKey = settingKey;
            this.intervalMs = intervalMs;
        }

        /**
         * Execution method to determine timing, calls abstract execute
         * method and determine possible rescheduling via abstract reschedule
         * method.
         */
        @Override
        public final void run() {
            long now = System.currentTimeMillis();
            long lastTime = settingKey != null ? owner.settings.getLong(settingKey) :
                    0;
            long fromLast = now - lastTime;
            long interval = intervalMs;

            // When the task is due, it executes with the elapsed time and keeps the full interval
            // as the next delay. Otherwise the delay becomes the time remaining: an interval of
            // 86400000 with a last run 36000000 ms ago gives 50400000.
            if (fromLast >= interval) {
                execute(fromLast);
            } else {
                interval = interval + lastTime - now;
            }
            // shouldReschedule sees that delay and decides whether this task is posted again on
            // the owner's handler.
            if (shouldReschedule(interval)) {
                owner.handler.postDelayed(this, interval);
            }
        }

        /**
         * execute receives the ms elapsed since the stored time; shouldReschedule receives the
         * next delay computed in run.
         */
        abstract void execute(long elapsedFromLast);
        abstract boolean shouldReschedule(long elapsedFromLast);
    }
}
