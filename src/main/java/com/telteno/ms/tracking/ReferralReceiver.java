/*
 * Forwards each received broadcast intent unchanged to TrackingHelper as an
 * AFTER_INSTALL_REFERRER_RECEIVED event. There its "referrer" extra is saved and handed to every
 * tracker.
 */
package com.telteno.ms.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        TrackingHelper.getInstance().onEvent(TrackingHelper.AFTER_INSTALL_REFERRER_RECEIVED, intent);
    }
}
