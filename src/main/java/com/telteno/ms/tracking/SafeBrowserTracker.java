/*
 * A started service that turns the intents built by BrowserTrackingHelper back into TrackingHelper
 * events. onStartCommand matches the action, reads the extras under the same keys, and calls
 * onEvent with arguments in the positions DataPipelineTracker expects. It returns
 * START_NOT_STICKY, so the system does not recreate it after killing it.
 */
package com.telteno.ms.tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;

public class SafeBrowserTracker extends Service {
    /**
     * Action strings shared with BrowserTrackingHelper. Each one selects one branch in
     * onStartCommand.
     */
    public static final String ACTION_TRACK_SAFE_BROWSER = "com.telteno.ms.tracking.TRACK_SAFE_BROWSER";
    public static final String ACTION_TRACK_BLOCK_PAGE_SHOWN = "com.telteno.ms.tracking.TRACK_BLOCK_PAGE_SHOWN";
    public static final String ACTION_TRACK_TOAST_SHOWN = "com.telteno.ms.tracking.TRACK_TOAST_SHOWN";
    public static final String ACTION_TRACK_PUSH_NOTIFICATION_TAPPED = "com.telteno.ms.tracking.TRACK_PUSH_NOTIFICATION_TAPPED";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an intent with no action, is ignored.
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            if (action.equals(ACTION_TRACK_SAFE_BROWSER)) {
                String reason = intent.getStringExtra("reason");
                TrackingHelper.getInstance().onEvent(TrackingHelper.ON_BROWSER_OPENED, reason);
            }
            else if (action.equals(ACTION_TRACK_BLOCK_PAGE_SHOWN)) {
                String blockType = intent.getStringExtra("block.type");
                String browserName = intent.getStringExtra("blocked.browser");
                // Adds the current HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING setting as a third
                // argument, read when the service runs, which DataPipelineTracker reports as
                // digiparenting_enabled.
                TrackingHelper.getInstance().onEvent(
                        TrackingHelper.ON_BROWSER_BLOCK_PAGE_SHOWN,
                        blockType,
                        browserName,
                        ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING).booleanValue());
            }
            else if (action.equals(ACTION_TRACK_TOAST_SHOWN)) {
                String toastType = intent.getStringExtra("toast.type");
                String browserName = intent.getStringExtra("blocked.browser");
                TrackingHelper.getInstance().onEvent(TrackingHelper.ON_BROWSER_BLOCK_TOAST_SHOWN, toastType, browserName);
            }
            else if (action.equals(ACTION_TRACK_PUSH_NOTIFICATION_TAPPED)) {
                PushNotificationMessage message = intent.getParcelableExtra("push.message");
                // If the message cannot be read back, the tap is not tracked.
                if (message != null) {
                    TrackingHelper.getInstance().onEvent(
                            TrackingHelper.ON_PUSH_NOTIFICATION_TAPPED,
                            message.type,
                            message.buttonUrl,
                            message.campaignId);
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by returning null; BrowserTrackingHelper reaches this service through
        // startService.
        return null;
    }
}
