package com.telteno.ms.antitheft;

import android.content.Intent;

import app.core.BaseIntentService;
import app.core.DeviceIdProvider;
import app.core.RemoteCommand;

/**
 * Remote anti-theft service. CHECK (at engine start with an active subscription) makes sure the
 * device id that remote commands are addressed to is registered.
 */
public class RemoteATService extends BaseIntentService {
    public static final String ACTION_CHECK = "com.telteno.ms.remote.at.CHECK";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CHECK.equals(intent.getAction()) && RemoteCommand.getInstance().getStoredId() == null) {
            RemoteCommand.getInstance().setStoredId(DeviceIdProvider.getDeviceId(this));
        } else if ("com.telteno.ms.remote.at.WIPE".equals(intent.getAction())) {
            new WipeCommand(getApplicationContext(), new ATCommandRequest()).start();
        }
    }
}
