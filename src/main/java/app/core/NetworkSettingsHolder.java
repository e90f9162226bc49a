package app.core;

import android.net.wifi.WifiConfiguration;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable value holder that also declares the listener and source interfaces
 * WifiStateController depends on.
 */
public final class NetworkSettingsHolder implements Serializable {
    /** Interface for network connection management.
     * 
     * Serves for attaching a listener of network connection state changes
     * as well as for enabling/disabling network connectivity.
     *
     */
    public interface Connector {
        /**  Sets listener for network connection state changes.
         
        @param listener  An object implementing the ChangeListener interface.
         
        @return New listener is set successfully.
         */
        boolean attach( ChangeListener listener );
        
        /** Enables or disables connectivity.
         
        @param enabled  Whether connectivity should be enabled.
         */
        void setConnected( boolean enabled );
    }
    
    /** Interface of a network connection change event listener.
     *
     */
    public interface ChangeListener {
        /** Called when the network connection state changes.
            
        @param connected  Whether the network is connected.
         */
        void onChanged( boolean connected );
    }
    
    /** Interface to a network configuration source.
     *
     */
    public interface WifiConfigSource {
        /** Returns configured Wi-Fi network configurations. */
        List<WifiConfiguration> getConfiguredNetworks();
    }

    private boolean enabled;
    private String secret;

    public String value;

    /** Creates an empty holder. */
    public NetworkSettingsHolder() {
        super();
        this.enabled = false;
        this.value = null;
        this.secret = null;
    }

    /** Creates a holder with the given value. */
    public NetworkSettingsHolder( String defaultValue ) {
        this.enabled = false;
        this.value = defaultValue;
        this.secret = null;
    }

    /** Interface to an arbitrary trigger event. */
    public interface TriggerListener {
        /**
         * WifiStateController reacts to this by disabling its Wi-Fi state change receiver.
         */
        void onTrigger();
    }
}
