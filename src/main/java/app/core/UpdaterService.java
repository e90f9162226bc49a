/*
 * Android service that runs one update through a numbered step machine. 101 starts an update check
 * when created is set, 102 an application check, 103 chooses an online update or the end, 105 an
 * application update, and 106 and 107 wrap up. onStartCommand admits one run at a time via
 * startId. It reschedules and stops instead of calling runStep when the installer is busy, the
 * updater client cannot be acquired or the network is unsuitable. The client answers through the
 * ResultListener methods, which pass each id to handleEvent: ids 1 and -11 advance a step, and
 * others end the run.
 */
package app.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.updater.UpdaterManagerClient;

import java.util.Date;

public class UpdaterService extends Service implements ResultListener {

    private boolean created = false;
    /**
     * Created in onStartCommand before the first step. saveProgress and handleEvent post
     * notifications through it.
     */
    private AppNotifier updateStore = null;

    private int serviceType = 0;
    /**
     * Current step: 100 means idle and 101 to 107 are run stages. runStep throws for any value
     * without a case, such as 100 or 104.
     */
    private int step = 100;
    /**
     * fileName, fileSize and fileFlag are set by onResult with id 1. They decide whether
     * advanceStep starts an application update and whether saveProgress shows a notification.
     */
    private String fileName;
    private int fileSize;
    private boolean fileFlag;

    private boolean retryPending;
    /**
     * Non-zero while a run is active. It holds the latest start id so that stopSelfResult can stop
     * the service.
     */
    private Integer startId = 0;

    //start the updater service with the given request type
    public static synchronized void start(final int type) {
        final Context ctx = MobileSecurityApplication.getAppContext();

        final Intent i = new Intent(ctx, UpdaterService.class);
        i.putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", type);
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivationHelper.getInstance();
        created = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        ProtectionManager.getInstance();

        // Update already running?
        synchronized (this) {
            // A run is already active, so only the newer start id is kept. stopSelfResult stops
            // the service only when given the most recent id.
            if (this.startId != 0) {
                this.startId = startId;
                UpdateScheduler.getInstance().scheduleDefault();
                return Service.START_NOT_STICKY;
            }
            this.startId = startId;
        }

        // Installer is running?
        if (SoftwareUpdateInstaller.isInstallerRunning()) {
            UpdateScheduler.getInstance().scheduleAlarm(1800000L);
            stopService();
            return Service.START_NOT_STICKY;
        }

        serviceType = 1;
        // A null intent keeps type 1, while an intent without the extra reads 0.
        if (intent != null) {
            serviceType = intent.getIntExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE",
                    0); //default: do nothing
        }
        if (serviceType == 0) {
            stopService(); // Request none
            return Service.START_NOT_STICKY;
        }

        final ApplicationSettings settings = ApplicationSettings.getInstance();
        // The pending update is cleared here and set back to serviceType below only if the run
        // cannot start now.
        settings.setPendingUpdate(0);

        // Register with the updater client
        boolean freshStart = UpdaterManagerClient.getInstance().acquire(this);

        // If acquire fails, the run is retried by alarm rather than going on without the client.
        if (!freshStart) {
            UpdateScheduler.getInstance().scheduleAlarm(1800000L);
            stopService();
            return Service.START_NOT_STICKY;
        } else {
            UpdaterManagerClient.getInstance().addListener(this);
        }

        // Per-run state is reset so that values from a previous run cannot reach advanceStep or
        // saveProgress.
        step = 101;
        fileName = null;
        fileSize = 0;
        fileFlag = false;
        retryPending = false;
        updateStore = new AppNotifier(MobileSecurityApplication.getAppContext());

        ApplicationSettings.getInstance().setPendingUpdate(0);

        // Start update process?
        if (NetworkStateHelper.resolveNetworkMode(this, 105) == 1 &&
                SubscriptionManager.getInstance().getServiceState() != ServiceState.Undefined) {
            runStep();
            freshStart = true;
        } else {
            freshStart = false;
        }
        if (!freshStart) {
            settings.setPendingUpdate(serviceType);

            // Set alarm to check for updates if no network event
            UpdateScheduler.getInstance().scheduleAlarm(60000L);

            // Cannot update now, check again when the network state changes
            final NetworkListenerRegistry registry = NetworkListenerRegistry.getInstance();
            // UpdateManager is registered as a network listener before the service stops.
            registry.addListener(UpdateManager.getInstance());
            stopService();
            return Service.START_NOT_STICKY;
        } else {
            // While a run is active, a killed service is restarted with the same intent delivered
            // again.
            return START_REDELIVER_INTENT;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    //Reset step and stop the service
    private boolean resetAndStop() {
        step = 100;
        stopService();
        return true;
    }

    //Reset local states and stop the service
    private boolean clearAndStop() {
        step = 100;
        ApplicationSettings.getInstance().setScheduledUpdateTime((Date) null);
        UpdateScheduler.getInstance().scheduleDefault();
        stopService();
        return true;
    }

    /**
     * Runs the current step and returns whether it started work or ended normally. A false result
     * clears, stops and sends a tracking event with false. Steps that only move on call runStep
     * again: at 103 with no network the step becomes 107, progress is saved and the finish runs.
     */
    private boolean runStep() {
        boolean ret = false;
        switch (step) {
            case 101:
                step++;
                // With created false the update check is skipped and step 102 runs at once.
                if (created) {
                    UpdaterManagerClient.getInstance().startUpdateCheck();
                    ret = true;
                } else {
                    ret = runStep();
                }
                break;
            case 102:
                step++;
                UpdaterManagerClient.getInstance().startApplicationCheck(null, false);
                ret = true;
                break;
            case 103: // CHECK ONLINE MODE FOR ONLINE UPDATES
                // The network is checked again, with 104 as the second argument. If the result is
                // not 1, the online update is skipped.
                if (NetworkStateHelper.resolveNetworkMode(this, 104) == 1) {
                    step = 105;
                    UpdaterManagerClient.getInstance().startOnlineUpdate();
                    ret = true;
                } else {
                    step = 107;
                    saveProgress();
                    ret = runStep();
                }
                break;
            case 105:
                ret = advanceStep();
                break;
            case 106:
                step = 107;
                saveProgress();
                ret = runStep();
                break;
            case 107:
                ret = clearAndStop();
                TrackingHelper.getInstance().onEvent(6, "automatic", true);
                break;
            default:
                throw new IllegalArgumentException("unhandled step: " + step);
        }

        if (!ret) {
            clearAndStop();
            TrackingHelper.getInstance().onEvent(6, "automatic", false);
        }

        return ret;
    }

    //moves to the next step
    private boolean advanceStep() {
        step = 106;
        // The application update starts only when fileSize is positive, fileName is non-empty,
        // created is false and fileFlag is true. Otherwise step 106 runs immediately.
        if (fileSize <= 0 || fileName == null || fileName.length() <= 0 || created || !fileFlag) {
            return runStep();
        }

        UpdaterManagerClient.getInstance().startApplicationUpdate();
        return true;
    }

    //Dispatches updater events to the next step
    private void handleEvent(final int id) {
        // Ids 1 and -11 continue the step machine. The others stop it and differ in what they
        // reset and reschedule.
        switch (id) {
            case 1:
                runStep();
                break;
            case -11:
                runStep();
                break;
            case -4:
            case -2:
                // Unlike clearAndStop, this keeps the scheduled update time and sets a retry
                // alarm.
                step = 100;
                UpdateScheduler.getInstance().scheduleAlarm(900000L);
                stopService();
                break;
            case -28:
            case -27:
            case -26:
            case -25:
            case -24:
            case -21:
            case -18:
            case -17:
            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -10:
            case -9:
            case -8:
            case -7:
            case -6:
            case -5:
            case -1:
                clearAndStop();
                break;

            case -23:
            case -20:
            case -3:
                ProtectionManager.getInstance().reset(MobileSecurityApplication.getAppContext());
                clearAndStop();
                break;

            case -22:
                ProtectionManager.getInstance().reset(MobileSecurityApplication.getAppContext());
                final UpdaterService service = this;
                // The notification is posted from a background thread after a 10-second sleep,
                // while the service stops at once. An interrupt only cuts the wait short.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000);
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                        service.updateStore.createBrowsingNotification(-43);
                    }
                }).start();
                resetAndStop();
                break;

            case -29: {
                // Resets and saves the update information, shows notification -22 and launches the
                // review before ending the run.
                final Context context = getApplicationContext();
                final FsmsUpdateInformation upInfo = FsmsUpdateInformation.getInstance(context);
                upInfo.reset();
                upInfo.save();
                updateStore.createBrowsingNotification(-22);
                AdminChecks.launchReview(context);
                resetAndStop();
            }
            break;

            default:
                resetAndStop();
                break;
        }
    }

    /**
     * Detaches from the updater client first. It then stops with the stored start id and zeroes it
     * under the lock that onStartCommand checks, so the next start counts as a new run.
     */
    private void stopService() {
        final UpdaterManagerClient client = UpdaterManagerClient.getInstance();
        client.removeListener(this);
        client.release(this);
        synchronized (this) {
            stopSelfResult(startId);
            startId = 0;
        }
    }

    //clears current update information and notifies about an available update
    private void saveProgress() {
        // Discards the stored update and removes an invalid package before possibly notifying.
        final FsmsUpdateInformation upInfo = FsmsUpdateInformation.getInstance(this);
        upInfo.discardUpdate();
        SoftwareUpdateInstaller.removeInvalidUpdatePackage(this);
        // The size is passed divided by 1024 with integer division, so 5000 becomes 4.
        if (fileSize > 0 && fileName != null && fileName.length() > 0 && !created) {
            updateStore.showNotification(-3,
                    fileName,
                    fileSize / 1024);
        }
    }

    @Override
    public final void onProgress(final int id) {
        handleEvent(id);
    }

    @Override
    public final void onResult(final int id, final UpdateInfo info) {
        // File details are stored before dispatch, so the step that handles this result already
        // sees them.
        if (id == 1) {
            fileName = info.fileName;
            fileSize = info.fileSize;
            fileFlag = info.fileFlag;
        }

        handleEvent(id);
    }

    @Override
    public final void onFinish(final int id) {
        handleEvent(id);
    }

    @Override
    public final void onError(final TaskExecutors r) {
    }

    @Override
    public final void onStart(final int id) {
        handleEvent(id);
    }
}
