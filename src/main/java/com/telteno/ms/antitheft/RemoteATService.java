package com.telteno.ms.antitheft;

import android.content.Intent;

import app.core.AdminCommandTracker;
import app.core.BaseIntentService;
import app.core.DeviceIdProvider;
import app.core.RemoteCommand;

/**
 * Remote anti-theft service. CHECK (at engine start with an active subscription) makes sure the
 * device id that remote commands are addressed to is registered; COMMAND runs a signed command
 * that came by push while no admin command rule takes pushes (protection on); WIPE (from
 * ScanScheduler.saveCredentials) wipes.
 */
public class RemoteATService extends BaseIntentService {
    public static final String ACTION_CHECK = "com.telteno.ms.remote.at.CHECK";
    public static final String ACTION_COMMAND = "com.telteno.ms.remote.at.COMMAND";

    @Override
    public void onHandleIntent(Intent intent) {
        if (ACTION_CHECK.equals(intent.getAction()) && RemoteCommand.getInstance().getStoredId() == null) {
            RemoteCommand.getInstance().setStoredId(DeviceIdProvider.getDeviceId(this));
        } else if ("com.telteno.ms.remote.at.WIPE".equals(intent.getAction())) {
            new WipeCommand(getApplicationContext(), new ATCommandRequest()).start();
        } else if (ACTION_COMMAND.equals(intent.getAction())) {
            AdminCommandTracker.getInstance().check(this, intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
