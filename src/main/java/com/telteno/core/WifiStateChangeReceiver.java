package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.core.NetworkSettingsHolder;
import app.core.ServiceLocator;

/**
 * While enabled, passes each Wi-Fi connection change to the Wi-Fi state controller, so newly
 * configured networks are remembered.
 */
public class WifiStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info != null) {
            ((NetworkSettingsHolder.ChangeListener) ServiceLocator.getInstance().getEngine())
                    .onChanged(info.isConnected());
        }
    }
}
