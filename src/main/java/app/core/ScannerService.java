/*
 * Serves the scanner's Binder interface and spreads requests across worker tasks that share its
 * callback lists and settings. The full constructor resets unfinished jobs in the database and
 * starts three worker threads: two ScanTask instances and a DnsCheckService. It creates a
 * CleanupWorker only when one is first needed. The queue calls run checkCredentials first, which
 * throws when the account or server settings are missing, and then hand each request to a task
 * under a numeric scan type. Setting calls check their input and write to Settings2, and the
 * notification calls switch the foreground notification between a caller-supplied one and the
 * default.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.telteno.ufo.ScannerModuleInfo;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ScannerService extends ScannerInterface.Stub {

    /**
     * Static and set by the full constructor. getContext and markScanTime read it, so it is null
     * until a ScannerService has been built that way.
     */
    private static Context appContext;

    static boolean initialized = false;

    /* Threads for ScanTask */
    ScanTask scanner, updater;
    List<ScanDefinition> pendingJobs;

    DnsCheckService reporter;

    private CleanupWorker cleanupTask;

    /* Object used to store settings */
    private Settings2 settings;

    /* Wrapper for notifications */
    final UltralightNotifier notifier;

    /* List of callback for ScanTask */
    RemoteCallbackList<ScanStatusCallback> statusCallbacks;

    /* Callbacks handed to CleanupWorker */
    RemoteCallbackList<ScanListener> scanCallbacks;

    /* Callbacks handed to DnsCheckService */
    RemoteCallbackList<ScanCallback> moduleCallbacks;

    /* Scanner busy flag, guarded by lock */
    boolean busy = false;
    /**
     * setBusy and isBusy both lock on it, so the flag stays consistent between binder threads and
     * internal callers.
     */
    Object lock = new Object();

    /**
     * Gives each outcome a fixed integer code from 1 to 13, so the value sent across processes or
     * stored does not depend on the enum's ordinal.
     */
    public static enum ScanResult {

        ERROR(1),

        UNKNOWN(2),

        CLEAN(3),

        INFECTED(4),

        INFECTED_PUA(5),

        CANCELLED(6),

        EXPIRED(7),

        UNKNOWN_PARTIAL(8),

        AUTHENTICATION_ERROR(9),

        USE_SKELETON(10),

        UNKNOWN_SKIPPED(11),

        IDLE_SCAN_SIZE_LIMIT_EXCEEDED(12),

        ERROR_NO_NETWORK(13);

        public final int code;

        ScanResult(int code) {
            this.code = code;
        }
    }

    /**
     * Leaves settings, notifier and every worker null, so the methods that reach them need an
     * instance built by the other constructor.
     */
    protected ScannerService() {
        settings = null;
        notifier = null;
        scanner = null;
        updater = null;
        reporter = null;
    }

    /**
     * The callback lists are created before the tasks because each task receives a reference to a
     * list rather than a list of its own. Clients that register later are therefore seen by the
     * workers already running.
     */
    protected ScannerService(Context context, BaseForegroundService foregroundService) throws CertificateException {
        /* Start all worker threads */
        appContext = context;
        this.notifier = new UltralightNotifier(context, foregroundService);
        DownloadManager.init(appContext, IoUtils.config.get(), new RetryPolicy());
        settings = Settings2.getInstance();
        statusCallbacks = new RemoteCallbackList<ScanStatusCallback>();
        scanCallbacks = new RemoteCallbackList<ScanListener>();
        moduleCallbacks = new RemoteCallbackList<ScanCallback>();
        scanner = new ScanTask(statusCallbacks, notifier, DatabaseManager.getInstance(appContext));
        updater = new ScanTask(statusCallbacks, notifier, DatabaseManager.getInstance(appContext));
        reporter = new DnsCheckService(notifier, DatabaseManager.getInstance(appContext), moduleCallbacks);

        DatabaseManager dbManager = DatabaseManager.getInstance(appContext);
        // Jobs left with c2 = 0 or 1 by the previous run get c2 = 3 and c5 = 100 (resetScanState).
        // Runs before the workers start, so no worker sees a job still marked 0 or 1 from the
        // previous run. count is the number of rows changed.
        final int count = resetScanState();
        // For example, two interrupted jobs give count 2, set the job-table state to -1 and log "2
        // jobs were not completed properly last time service was running."
        if (count > 0) {
            dbManager.setJobState(dbManager.jobTable, -1L);
            String message = String.format(Locale.US, "%d jobs were not completed properly last time service"
                    + " was running.", count);
            if (message != null) {
                Log2.log("Ultralight", message);
            }
        }
        final List<ScanDefinition> list = new ArrayList<ScanDefinition>();
        if (list.size() > 0) {
            pendingJobs = list;
            pendingJobs.size();
        } else {
            pendingJobs = null;
        }
        // The cleanup worker is not started here. scanPath, removeFiles, quarantineFiles and
        // scanAt each create and start it on first use.
        cleanupTask = null;
        // Worker threads start only after all shared state above has been assigned.
        scanner.worker.getId();
        scanner.worker.start();
        updater.worker.getId();
        updater.worker.start();
        reporter.worker.getId();
        reporter.worker.start();
    }

    public static Context getContext() {
        return appContext;
    }

    protected final void scanPath(String dir, boolean includeNestedDirectories, boolean quickScan) {
        if (cleanupTask == null) {
            cleanupTask = new CleanupWorker(notifier, DatabaseManager.getInstance(appContext), scanCallbacks);
            cleanupTask.worker.getId();
            cleanupTask.worker.start();
        }
        cleanupTask.queuePath(dir, includeNestedDirectories, quickScan);
    }

    @Override
    public final boolean removeFiles(List<String> filenames) {
        // A null or empty list returns false without creating the cleanup worker. Otherwise the
        // result is true when runFileAction reports a count above zero.
        if (filenames != null && !filenames.isEmpty()) {
            if (cleanupTask == null) {
                cleanupTask = new CleanupWorker(notifier, DatabaseManager.getInstance(appContext), scanCallbacks);
                cleanupTask.worker.getId();
                cleanupTask.worker.start();
            }
            return cleanupTask.runFileAction(false, filenames) > 0;
        }
        return false;
    }

    @Override
    public final boolean quarantineFiles(List<String> filenames) {
        // Unlike removeFiles, this passes the list on without checking for null or empty, and the
        // true flag selects quarantine over removal.
        if (cleanupTask == null) {
            cleanupTask = new CleanupWorker(notifier, DatabaseManager.getInstance(appContext), scanCallbacks);
            cleanupTask.worker.getId();
            cleanupTask.worker.start();
        }
        return cleanupTask.runFileAction(true, filenames) > 0;
    }

    @Override
    public final long queueFileScan(String path) {
        /* Check for credentials */
        checkCredentials();

        // checkCredentials above throws IllegalStateException before anything is queued. A null
        // path returns 0 and queues nothing, while a valid path goes to scanner as scan type 1.
        if (path != null) {
            return scanner.enqueue(1, path, false, false, false, null);
        }
        return 0L;
    }

    @Override
    public final long queueDirectoryScan(String path, boolean recursive) {
        /* Check for credentials */
        checkCredentials();

        if (path != null) {
            // Scan types 2 to 5 go to updater. The third argument carries recursive here and
            // low_priority in the quick and memory scans.
            return updater.enqueue(2, path, recursive, false, false, pendingJobs);
        }
        return 0L;
    }

    @Override
    public final long queueSystemScan() {
        /* Check for credentials */
        checkCredentials();

        return updater.enqueue(3, null, false, false, false, pendingJobs);
    }

    @Override
    public final long queueQuickScan(boolean low_priority) {
        /* Check for credentials */
        checkCredentials();

        return updater.enqueue(4, null, low_priority, false, false, pendingJobs);
    }

    @Override
    public final long queueMemoryScan(boolean low_priority) {
        /* Check for credentials */
        checkCredentials();

        return updater.enqueue(5, null, low_priority, false, false, pendingJobs);
    }

    @Override
    public final ScannerModuleInfo getModuleInfo() {
        return new ScannerModuleInfo("1.3.244500");
    }

    @Override
    public final void scheduleScan(long milliseconds) {
        // Only a positive value starts a ScannerCancelThread, which passes the value as the job id
        // to cancel on both scanner and updater. Zero or a negative value does nothing.
        if (milliseconds > 0) {
            Thread cancelThread = new ScannerCancelThread(this, milliseconds);
            cancelThread.start();
        }
    }

    /**
     * <p>Register given callback to receive status updates.</p>
     */
    @Override
    public final boolean registerStatusCallback(ScanStatusCallback scanStatusCallback) {
        // A null callback returns false without touching the list.
        if (scanStatusCallback != null) {
            return statusCallbacks.register(scanStatusCallback);
        }
        return false;
    }

    /**
     * <p>Unregisters given callback.</p>
     */
    @Override
    public final void unregisterStatusCallback(ScanStatusCallback scanStatusCallback) {
        if (scanStatusCallback != null) {
            statusCallbacks.unregister(scanStatusCallback);
        }
    }

    /**
     * Changes a boolean setting to a given value.
     */
    @Override
    public final boolean setBooleanSetting(String key, boolean value) {
        if (key == null) {
            return false;
        }
        // The ULSETT_a4 key can be written without credentials. Every other key runs
        // checkCredentials first, which can throw.
        if (!key.equals("ULSETT_a4")) {
            /* Check for credentials */
            checkCredentials();
        }
        return settings.setBoolean(key, value);
    }

    @Override
    public final boolean hasSetting(String key) {
        try {
            // A CacheException from the lookup is swallowed and reported as false.
            return settings.cache.containsKey(key);
        } catch (CacheException e) {
        }
        return false;
    }

    @Override
    public final void scanAt(long UnixEpochTime, boolean repeats) {
        if (cleanupTask == null) {
            cleanupTask = new CleanupWorker(notifier, DatabaseManager.getInstance(appContext), scanCallbacks);
            cleanupTask.worker.getId();
            cleanupTask.worker.start();
        }
        cleanupTask.scheduleAt(UnixEpochTime, repeats);
    }

    @Override
    public final boolean setToken(String token) {
        /* Returns whether setting succeeded */
        return settings.setString("ULSETT_z19", token);
    }

    @Override
    public final boolean setCredentials(String mail, String password) {
        // Rejects null or empty values. Because of &&, the password is written only if storing the
        // mail succeeded, so a failure on the second write can leave only the mail stored.
        if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(password)) {
            return false;
        }
        try {
            /* Returns whether setting of both fields succeeded */
            return settings.setString("ULSETT_z13", mail) && settings.setString("ULSETT_z14", password);
        } catch (CacheException e) {
            return false;
        }
    }

    @Override
    public final void cancelAllScans() {
        // Cancelling runs on a new thread so the binder call returns at once, with scanner
        // cancelled before updater.
        final ScannerService service = this;
        Thread cancelThread = new Thread() {
            @Override
            public final void run() {
                service.scanner.cancelAll();
                service.updater.cancelAll();
            }
        };
        cancelThread.start();
    }

    final void checkCredentials() {
        if (!TextUtils.isEmpty("https://tokens.example/v1/tokens")) {
            String baDummy = settings.getString("ULSETT_z13");
            String baDummy2 = settings.getString("ULSETT_z14");
            String baDummy3 = settings.getString("ULSETT_z36");

            // Passes when both ULSETT_z13 and ULSETT_z14 are non-empty, or when ULSETT_z36 is
            // non-empty. For example, a mail with no password and an empty ULSETT_z36 throws.
            boolean fail = (baDummy.equals("") || baDummy2.equals(""));
            if (fail && baDummy3.equals("")) {
                throw new IllegalStateException("Username or password " + "for the service not set.", null);
            }
        }
    }

    /**
     * Sets the Intent which opens the host application UI from the notification.
     */
    @Override
    public final void setLaunchIntent(Intent intent) {
        // The intent is kept in memory for the notifier and stored as a URI string, or as an empty
        // string when it is null.
        this.notifier.contentIntent = intent;
        settings.setString("ULSETT_z16", (intent == null) ? "" : intent.toUri(0));
    }

    @Override
    public final boolean registerScanCallback(ScanListener scanListener) {
        if (scanListener != null) {
            boolean ret = scanCallbacks.register(scanListener);
            // An already-running cleanup worker is told about the listener directly. A worker
            // created later gets the whole scanCallbacks list in its constructor instead.
            if (ret && cleanupTask != null) {
                cleanupTask.addListener(scanListener);
            }
            return ret;
        }
        return false;
    }

    /**
     * <p>Remove a scan callback.</p>
     */
    @Override
    public final void unregisterScanCallback(ScanListener scanListener) {
        if (scanListener != null) {
            scanCallbacks.unregister(scanListener);
        }
    }

    @Override
    public final boolean setIntSetting(int value) {
        // Only 0, 1 and 2 are accepted. Any other value returns false without writing.
        if (value == 0 || value == 1 || value == 2) {
            return settings.setInt("ULSETT_z27", value);
        }
        return false;
    }

    @Override
    public final boolean setLongSetting(long maxSize) {
        // Only 0 and 1 are accepted. Any other value returns false without writing.
        if (maxSize != 0 && maxSize != 1) {
            return false;
        }
        return settings.setLong("ULSETT_z29", maxSize);
    }

    @Override
    public final boolean setServerAddress(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Writes 2 under the same key that setIntSetting uses, then stores the address. The
        // address is not stored if the first write fails.
        return settings.setLong("ULSETT_z27", 2L) && settings.setString("ULSETT_z36", url);
    }

    @Override
    public final boolean registerLogger(Logger logger) {
        if (logger == null) {
            return false;
        }
        Log2.setLogger(logger);
        return true;
    }

    /**
     * <p>Register given callback to receive scanner messages.</p>
     */
    @Override
    public final boolean registerModuleCallback(ScanCallback callback) {
        if (callback != null) {
            return moduleCallbacks.register(callback);
        }
        return false;
    }

    /**
     * <p>Unregisters given callback.</p>
     */
    @Override
    public final void unregisterModuleCallback(ScanCallback callback) {
        if (callback != null) {
            moduleCallbacks.unregister(callback);
        }
    }

    @Override
    public final long getScanCount() {
        checkCredentials();
        // Returns whatever reporter.stopWorker() gives back, after the credential check.
        return reporter.stopWorker();
    }

    @Override
    public final void scheduleFileScan(long jobId) {
        // Zero is accepted here, unlike scheduleScan. The cancel on reporter runs on its own
        // thread.
        if (jobId >= 0) {
            Thread cancelThread = new Thread() {
                @Override
                public void run() {
                    reporter.cancel(jobId);
                }
            };
            cancelThread.start();
        }
    }

    @Override
    public final void setBusy(boolean b) {
        synchronized (lock) {
            busy = b;
        }
    }

    @Override
    public final boolean showNotification(Notification notif, int id) {
        UltralightNotifier instance = this.notifier;
        // A null notification or an id of 0 or less returns false and changes nothing. Otherwise
        // the notification is remembered, ULSETT_z33 is set to true and the service goes to the
        // foreground with it.
        if (notif != null && id > 0) {
            instance.notification = notif;
            Settings2.getInstance().setBoolean("ULSETT_z33", true);

            /* Show created notification */
            instance.notifier.startForegroundCompat(id, notif);
            // From API 26 on, channels exist, so the old channel id is deleted if it is still
            // present.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager notificationManager =
                        (NotificationManager) instance.context.getSystemService(Context.NOTIFICATION_SERVICE);

                /* If notification channel persists, remove it */
                if (notificationManager.getNotificationChannel("com.telteno.ufo.2") != null) {
                    notificationManager.deleteNotificationChannel("com.telteno.ufo.2");
                }
                if (Build.VERSION.SDK_INT >= 28) {
                    if (Build.VERSION.SDK_INT >= 28) {
                        final String cChannelID = notif.getChannelId();
                        final String cChannelNotifID = "ULSETT_z39";
                        // Stores the channel id of the caller's notification when it has one.
                        if (!TextUtils.isEmpty(cChannelID) && id > 0) {
                            Settings2 cache = Settings2.getInstance();
                            cache.setString(cChannelNotifID, cChannelID);
                            /* A cached notification id that differs from the given one is replaced */
                            final String cNotifNotifID = "ULSETT_z38";
                            // The cached id is updated only when a value is already cached and
                            // differs from this id. The preference is committed before the
                            // in-memory cache is updated, so a failed commit leaves the cache
                            // unchanged.
                            if (cache.cache.containsKey(cNotifNotifID) && cache.getInt(cNotifNotifID) != id) {
                                SharedPreferences.Editor editor = cache.prefs.edit();
                                editor.putInt(cNotifNotifID, id);
                                if (editor.commit()) {
                                    cache.cacheValue(cNotifNotifID, Integer.valueOf(id));
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void refreshNotification() {
        UltralightNotifier instance = this.notifier;
        // Clears ULSETT_z33 and the caller's notification. If the notifier is visible, the default
        // notification is rebuilt and shown under id 342424; otherwise the service leaves the
        // foreground.
        Settings2.getInstance().setBoolean("ULSETT_z33", false);
        instance.notification = null;
        if (instance.visible) {
            UltralightNotifier.createChannel(instance.context);
            Notification notif = instance.buildNotification(instance.appLabel, instance.builder);
            instance.notifier.startForegroundCompat(342424, notif);
            return;
        }
        instance.notifier.stopForegroundCompat();
    }

    public final boolean isBusy() {
        synchronized (lock) {
            return busy;
        }
    }

    @Override
    public final boolean setServerAddressOrKey(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return settings.setString("ULSETT_z37", value);
    }

    public static void markScanTime() {
        /* Mark last scan time to storage */
        DatabaseManager db = DatabaseManager.getInstance(appContext);
        // Stores wall-clock milliseconds through the static appContext, so it depends on the full
        // constructor having run.
        db.setScanTime(System.currentTimeMillis());
    }

    /**
     * <p>Returns whether all workers are idle.</p>
     */
    public final boolean isReady() {
        // The cleanup worker is not part of this check; only the three workers started by the
        // constructor are.
        return scanner.isIdle() && updater.isIdle() && reporter.isIdle();
    }

    /** Real-time protection on or off: the busy flag and the service's notification follow it. */
    final void setActive(boolean active) {
        // The flag is set first because updateActiveNotification reads it through isBusy.
        setBusy(active);
        updateActiveNotification();
    }

    /** Shows the service's notification while protection is on, and hides it otherwise. */
    final void updateActiveNotification() {
        if (isBusy()) {
            notifier.showActive();
        } else {
            notifier.hideActive();
        }
    }

    /** A client came or went: the notification is brought in line with the protection state. */
    final void idle() {
        updateActiveNotification();
    }

    /** Stops every worker (ScannerStopThread). */
    final void destroy() {
        // Stopping runs on its own thread, so this returns before the workers have stopped.
        new ScannerStopThread(this).start();
    }

    /** Scans a package that was just installed or updated. */
    final void scanAddedPackage(String packageName, boolean isUpdate) {
        // The package name goes through queueFileScan, so checkCredentials can throw here too.
        queueFileScan(packageName);
    }

    /** Scans a mounted volume with its subfolders. */
    final void sysScanPath(String mountPoint) {
        queueDirectoryScan(mountPoint, true);
    }

    /**
     * Forgets a removed package (its application data and infections) or an unmounted volume
     * (the infections stored under it).
     */
    final void removeTarget(String target, boolean isPackage, boolean isVolume) {
        DatabaseManager db = DatabaseManager.getInstance(appContext);
        if (isPackage) {
            // Deletes the t3 rows whose cad1 equals the package, then removes each record that
            // queryByPackages returns, by its _id. The cursor is closed even if it returned no
            // rows.
            db.db.deleteRows("t3", "cad1 = ?", new String[]{target});
            Cursor cursor = db.queryByPackages(java.util.Collections.singletonList(target));
            while (cursor != null && cursor.moveToNext()) {
                db.removeById(cursor.getLong(cursor.getColumnIndex("_id")));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (isVolume) {
            // A volume is handed to the cleanup worker as a recursive quick scan of its mount
            // point.
            scanPath(target, true, true);
        }
    }

    /** Marks the jobs left unfinished as interrupted; returns how many there were. */
    final int resetScanState() {
        ContentValues v = new ContentValues();
        v.put("c2", 3);
        v.put("c5", 100);
        // Returns the number of rows the update changed, which is 0 when no job was left
        // unfinished.
        return DatabaseManager.getInstance(appContext).db.updateRows("t1", v, "c2 = 1 OR c2 = 0", null);
    }

    /** Runs the cleanup every day from the given delay on. */
    final void startPeriodicJob(long delay) {
        // Turns the relative delay into an absolute time, so a delay of 60000 schedules the first
        // run one minute from now, with repeats enabled.
        scanAt(System.currentTimeMillis() + delay, true);
    }

}
