/*
 * Turns a Wi-Fi state change receiver on or off in response to connectivity events, and records
 * the SSIDs of configured networks when turning it on. The constructor registers this object as
 * the connector's change listener; onChanged then debounces events through a main-looper handler,
 * and handleMessage applies the last reported state through applyWifiState. onTrigger disables the
 * receiver directly without the delay. The recorded SSIDs are kept as a set in application
 * settings and are only ever added to here.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.core.WifiStateChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings$1;
import com.telteno.ms.settings.ApplicationSettings$2;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WifiStateController
        implements Handler.Callback,
                   NetworkSettingsHolder.TriggerListener,
                   NetworkSettingsHolder.ChangeListener
{
    private final Context context;
    private final Handler handler;
    /**
     * Source of configured networks, read only when enabling.
     */
    private final NetworkSettingsHolder.WifiConfigSource settingsSource;

    public WifiStateController(
            Context context,
            NetworkSettingsHolder.WifiConfigSource wifiConfigSource,
            NetworkSettingsHolder.Connector connector)
    {
        this.context = context;
        this.handler = new Handler( Looper.getMainLooper(), this );
        this.settingsSource = wifiConfigSource;
        if (connector != null) {
            connector.attach( this );
        }
    }

    /** Disables the Wi-Fi state change receiver. */
    @Override
    public final void onTrigger() {
        applyWifiState( false );
    }

    /**
     * Enabling first merges the configured networks' SSIDs into the stored set, then sets the
     * receiver component; disabling, or a null network list, skips the SSID step.
     */
    private void applyWifiState( boolean enabled )
    {
        // Remember the SSIDs of all configured Wi-Fi networks.

        if ( enabled ) {
            List<WifiConfiguration> configs
                    = this.settingsSource.getConfiguredNetworks();

            if ( configs != null ) {
                ApplicationSettings settings = ApplicationSettings.getInstance();

                // Load the known SSIDs.

                Type type
                        = new ApplicationSettings$1( settings ).getType();
                Set<String> knownNetworks
                        = (HashSet<String>) settings.get(
                                ApplicationSettings.Key
                                        .CONFIGURED_WIFI_NETWORK_SSIDS,
                                type);

                // With no stored set yet, an empty one is started.
                if ( knownNetworks == null ) {
                    knownNetworks = new HashSet<String>();
                }

                // Add the configured networks.

                boolean changed = false;
                for ( WifiConfiguration config : configs ) {
                    boolean updated
                            = knownNetworks.add(
                                    LearnMoreConfig.getPrintableSsid( config ) );
                    // Set.add returns false for a known SSID, so with stored {A} and configured A
                    // and B only B changes the set and triggers a save.
                    changed |= updated;
                }

                if ( changed ) {
                    settings = ApplicationSettings.getInstance();

                    // Save the updated set.
                    type = new ApplicationSettings$2( settings ).getType();

                    settings.put(
                            ApplicationSettings.Key
                                    .CONFIGURED_WIFI_NETWORK_SSIDS,
                            knownNetworks,
                            type);
                }
            }
        }

        // Enable or disable the Wi-Fi state change receiver.

        ComponentName name = new ComponentName( this.context,
                                                WifiStateChangeReceiver.class );
        PackageManager pm = this.context.getPackageManager();
        int setting = enabled
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // The component setting is written only when it differs; DONT_KILL_APP keeps the app
        // process running through the change.
        if ( pm.getComponentEnabledSetting( name ) != setting ) {
            pm.setComponentEnabledSetting(
                    name,
                    setting,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public final void onChanged( boolean connected ) {
        final int msgLinkUpStateChanged = 1;
        final long delay = 1 * 4000;

        // Dropping the pending message means only the last state in a burst is applied: connected
        // then disconnected within 4 s applies just disconnected, 4 s after the second event.
        handler.removeMessages( msgLinkUpStateChanged );
        // Apply the new state after a delay.
        Message msg = handler.obtainMessage(
                msgLinkUpStateChanged,
                connected ? 1 : 0, // arg1
                0); // arg2
        handler.sendMessageDelayed( msg, delay );
    }

    @Override
    public final boolean handleMessage( Message msg ) {
        final int msgLinkUpStateChanged = 1;

        switch ( msg.what ) {
            case msgLinkUpStateChanged:
                // arg1 carries the state set by onChanged, 1 for connected.
                applyWifiState( msg.arg1 == 1 );
                return true;

            default:
                return false;
        }
    }
}
