/*
 * Gives NetworkSettingsHolder the device's configured Wi-Fi networks, read through the WifiManager
 * of the application context.
 */
package app.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The Wi-Fi networks configured on the device.
 */
final class ScannerImpl implements NetworkSettingsHolder.WifiConfigSource {
    private final Context context;

    ScannerImpl(Context context) {
        this.context = context;
    }

    @Override
    @SuppressWarnings("deprecation")
    public List<WifiConfiguration> getConfiguredNetworks() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Null when the Wi-Fi service is unavailable; otherwise the platform's list is returned as
        // it is.
        return wifi == null ? null : wifi.getConfiguredNetworks();
    }
}
