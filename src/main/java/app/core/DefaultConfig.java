package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Hands connectivity changes to the one attached listener: the Wi-Fi connection changes it is
 * registered for at run time (Android 8 and later hand them to no manifest receiver).
 */
final class DefaultConfig extends BroadcastReceiver implements NetworkSettingsHolder.Connector {
    private NetworkSettingsHolder.ChangeListener listener;

    DefaultConfig() {
        MobileSecurityApplication.getAppContext().registerReceiver(this, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    public synchronized boolean attach(NetworkSettingsHolder.ChangeListener listener) {
        this.listener = listener;
        return true;
    }

    @Override
    public void setConnected(boolean enabled) {
        NetworkSettingsHolder.ChangeListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.onChanged(enabled);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info != null) {
            setConnected(info.isConnected());
        }
    }
}
