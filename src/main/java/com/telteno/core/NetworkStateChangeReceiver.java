/*
 * On each connectivity broadcast, reads the current network type once and passes that same value
 * to every registered network listener.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.core.NetworkListenerRegistry;
import app.core.NetworkStateHelper;

/**
 * Tells the registered network listeners the network type after each connectivity change.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int type = NetworkStateHelper.getNetworkType(context);
        ArrayList<NetworkListenerRegistry.NetworkListener> listeners;
        synchronized (NetworkListenerRegistry.lock) {
            // Copies the listener list under the registry lock and notifies outside it, so a
            // listener that registers or unregisters during its callback cannot break the
            // iteration or hold the lock.
            listeners = new ArrayList<>(NetworkListenerRegistry.getInstance().listeners);
        }
        for (NetworkListenerRegistry.NetworkListener listener : listeners) {
            listener.onNetworkTypeChanged(type);
        }
    }
}
