/*
 * Receives scan engine callbacks as a ScanStatusCallback stub and turns them into app actions.
 * onInfection counts infections; onProgress stores the last full-scan date for completed on-demand
 * or app-install scans, then either posts an announcement for the scan type or, for regular scans
 * without infections, a toast, and resets the count. Posted messages run on the main thread in
 * handleMessage, which marks the infection status, posts a notification and may open MainActivity
 * to show infections. onStateChanged also resets the count when a scan changes state.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.toasts.FsmsToastSafeApp;
import com.telteno.ufo.Infection;

import java.util.Date;

import app.core.AppNotifier;
import app.core.Clock;
import app.core.TrialDateProvider;
import app.core.ProtectionManager;
import app.core.ScanStatusCallback;

public class ScanEventHandler extends ScanStatusCallback.Stub implements Handler.Callback {

    /**
     * Scan type codes as passed in scanType. Codes 3 and 4 get no handling here, and
     * PROGRESS_COMPLETED is the progress code that triggers storing the scan date.
     */
    private static final int SCAN_TYPE_REGULAR = 1;
    private static final int SCAN_TYPE_BOOT = 2;
    private static final int SCAN_TYPE_ON_DEMAND = 5;
    private static final int SCAN_TYPE_OTHER = 6;
    private static final int SCAN_TYPE_APP_INSTALL = 7;
    private static final int PROGRESS_COMPLETED = 2;

    /**
     * Built on the main looper with this object as callback, so handleMessage and all UI work run
     * on the main thread whichever thread delivers the scan callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    /**
     * Each state change restarts the infection count. An on-demand scan also resets the scan state
     * handler, then falls through to the same tracking event as regular, boot and app-install
     * scans; other types do nothing more.
     */
    @Override
    public final void onStateChanged(int scanType, long sessionId) {
        infectionCount = 0;
        switch (scanType) {

            case SCAN_TYPE_ON_DEMAND:
            {
                ProtectionManager.getInstance().getScanStateHandler().reset();
            }
            // falls through
            case SCAN_TYPE_REGULAR:
            case SCAN_TYPE_BOOT:
            case SCAN_TYPE_APP_INSTALL:
            {
                TrackingHelper.getInstance().onEvent(8, "on-demand");
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onProgress(int scanType, int progress, long progressValue) {
        // The last full scan date is stored only when an on-demand or app-install scan reports
        // progress code 2. A set Clock.overrideTime overrides the real date.
        if (((SCAN_TYPE_ON_DEMAND == scanType) || (SCAN_TYPE_APP_INSTALL == scanType)) && PROGRESS_COMPLETED == progress) {
            ApplicationSettings applicationSettings = ApplicationSettings.getInstance();
            Clock clock = Clock.getInstance();
            Context context = MobileSecurityApplication.getAppContext();
            // -1000 marks an unset fixed time
            Date currentDate = clock.overrideTime != -1000L
                    ? new Date(clock.overrideTime)
                    : TrialDateProvider.getInstance(context).getDate();
            applicationSettings.setLastFullScanDate(currentDate);
        }

        // infectionCount holds the onInfection calls since the last progress report or state
        // change. Any non-zero value posts the announcement message for the scan type.
        if (infectionCount > 0) {
            switch (scanType) {
                case SCAN_TYPE_REGULAR:
                    handler.sendMessage(handler.obtainMessage(MSG_ANNOUNCE_INFECTIONS_REFULAR));
                    break;
                case SCAN_TYPE_APP_INSTALL:
                    handler.sendMessage(handler.obtainMessage(MSG_ANNOUNCE_INFECTIONS_INSTALL));
                    break;
                case SCAN_TYPE_BOOT:
                    handler.sendMessage(handler.obtainMessage(MSG_ANNOUNCE_INFECTIONS_BOOT));
                    break;
                case SCAN_TYPE_OTHER:
                    handler.sendMessage(handler.obtainMessage(MSG_ANNOUNCE_INFECTIONS_OTHER));
                    break;
                case SCAN_TYPE_ON_DEMAND:
                    handler.sendMessage(handler.obtainMessage(MSG_ANNOUNCE_INFECTIONS_DEMAND));
                    break;
            }
        }
        else if (SCAN_TYPE_REGULAR == scanType) {
            // progressValue is boxed into a Long as message.obj and unboxed again in
            // handleMessage.
            Message message = handler.obtainMessage(MSG_SHOW_TOAST, progressValue);
            handler.sendMessage(message);
        }

        // Each progress report therefore announces only infections found since the previous one.
        // For example, two onInfection calls and then onProgress send one announcement, and a
        // second onProgress with no new infections sends none.
        this.infectionCount = 0;
    }

    private int infectionCount;

    /**
     * Counts every call, including a null infection, but only a non-null one is tracked. Severity
     * 2 switches the tracking event id from 13 to 14, and the infection details go along.
     */
    @Override
    public final void onInfection(Infection infection, long scanType) {
        infectionCount++;
        if(infection != null) {
            int infectionID = 13;
            if(infection.severity == 2) {
                infectionID = 14;
            }
            TrackingHelper.getInstance().onEvent(infectionID, infection.details);
        }
    }

    /**
     * These callbacks are accepted and ignored; announcements come from onProgress rather than
     * onCompleted.
     */
    @Override
    public final void onThreatFound(String threatName, int detailsID, long severity) {}

    @Override
    public final void onCompleted(int scanType, long sessionId) {}

    @Override
    public final void onFileScanned(String fileName, int fileRating, long sessionId) {}
    @Override
    public final void onFileStarted(String fileName, long sessionId) {}

    /**
     * Codes dispatched by handleMessage; they only need to differ from each other, and onProgress
     * maps each scan type to one of them.
     */
    private static final int MSG_ANNOUNCE_INFECTIONS_REFULAR = 0;
    private static final int MSG_ANNOUNCE_INFECTIONS_INSTALL = 1;
    private static final int MSG_ANNOUNCE_INFECTIONS_BOOT = 2;
    private static final int MSG_ANNOUNCE_INFECTIONS_OTHER = 4;
    private static final int MSG_ANNOUNCE_INFECTIONS_DEMAND = 3;
    private static final int MSG_SHOW_TOAST = 5;

    /**
     * Created when this object is constructed, so MobileSecurityApplication.getAppContext() is
     * read at that moment.
     */
    private final AppNotifier notifier = new AppNotifier(MobileSecurityApplication.getAppContext());


    @Override
    public boolean handleMessage(Message message) {
        boolean handled = true;

        switch (message.what) {
            case MSG_ANNOUNCE_INFECTIONS_DEMAND:
                ProtectionManager mgr = ProtectionManager.getInstance();

                // The local named handler is the scan state handler, shadowing the Handler field
                // within this case.
                ScanStateHandler handler = mgr.getScanStateHandler();

                // Without a current scan the handler counts as idle
                if (ScanStateHandler.getCurrentState() == null)
                    handler.scanningState = ScanStateHandler.ScanningState.IDLE;

                // An on-demand scan opens the infections screen only when the scan state handler
                // is idle; otherwise only the status and notification are updated.
                showScanResult(handler.scanningState == ScanStateHandler.ScanningState.IDLE);

                break;
            case MSG_ANNOUNCE_INFECTIONS_REFULAR:
            case MSG_ANNOUNCE_INFECTIONS_INSTALL:
            case MSG_ANNOUNCE_INFECTIONS_OTHER:
            case MSG_ANNOUNCE_INFECTIONS_BOOT:
                // These scan types always open the infections screen.
                showScanResult(true);
                break;

            case MSG_SHOW_TOAST:
                // The progress value from onProgress goes into the bundle the toast is built from.
                long time = (Long) message.obj;
                Bundle b = new Bundle();
                b.putLong("kjd jshuady", time);
                FsmsToastSafeApp toast = new FsmsToastSafeApp(b);
                toast.show();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Always records that infections exist and posts the notification. With
     * launchInfectionsActivity it also opens MainActivity with the extra asking it to show
     * infections.
     */
    private void showScanResult(boolean launchInfectionsActivity) {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.setInfectionStatus(true);
        notifier.createBrowsingNotification(-5);

        if (launchInfectionsActivity) {
            Context context = MobileSecurityApplication.getAppContext();

            Intent mainActivity = new Intent(context, MainActivity.class);
            mainActivity.putExtra("intent_show_infections", true);
            // NEW_TASK is required because the start comes from the application context, not an
            // activity. CLEAR_TOP closes activities above an existing MainActivity in its task.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            context.startActivity(mainActivity);
        }
    }
}
