package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.ProtectionService;

/**
 * After boot, brings the protection service (and with it the app's start) back up.
 */
public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ProtectionService.startProtection(context, true);
        }
    }
}
