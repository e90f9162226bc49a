/*
 * Static helpers that turn tracking events into intents and start SafeBrowserTracker, which
 * unpacks them and forwards them to TrackingHelper. Each method sets one action constant and its
 * extras. The extra keys written here must match the keys SafeBrowserTracker reads, or those
 * values arrive there as null.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.push.PushNotificationMessage;

public final class BrowserTrackingHelper {

    public static void trackSafeBrowser(Context context, String packageName) {
        Intent serviceIntent = new Intent(context, SafeBrowserTracker.class);
        serviceIntent.setAction(SafeBrowserTracker.ACTION_TRACK_SAFE_BROWSER);
        // The package name travels under the "reason" key, which SafeBrowserTracker passes on as
        // the single ON_BROWSER_OPENED argument.
        serviceIntent.putExtra("reason", packageName);
        context.startService(serviceIntent);
    }

    public static void trackBlockPageShown(Context context, String blockType, String browserName) {
        Intent serviceIntent = new Intent(context, SafeBrowserTracker.class);
        serviceIntent.setAction(SafeBrowserTracker.ACTION_TRACK_BLOCK_PAGE_SHOWN);
        serviceIntent.putExtra("block.type", blockType);
        serviceIntent.putExtra("blocked.browser", browserName);
        context.startService(serviceIntent);
    }

    public static void trackToastShown(Context context, String toastType, String browserName) {
        Intent serviceIntent = new Intent(context, SafeBrowserTracker.class);
        serviceIntent.setAction(SafeBrowserTracker.ACTION_TRACK_TOAST_SHOWN);
        serviceIntent.putExtra("toast.type", toastType);
        serviceIntent.putExtra("blocked.browser", browserName);
        context.startService(serviceIntent);
    }

    public static void trackPushNotificationTapped(Context context, PushNotificationMessage message) {
        Intent serviceIntent = new Intent(context, SafeBrowserTracker.class);
        serviceIntent.setAction(SafeBrowserTracker.ACTION_TRACK_PUSH_NOTIFICATION_TAPPED);
        // SafeBrowserTracker reads this extra back with getParcelableExtra, and sends no event if
        // that returns null.
        serviceIntent.putExtra("push.message", message);
        context.startService(serviceIntent);
    }
}
