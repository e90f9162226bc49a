/*
 * Classifies the device's connectivity into one of the State codes and decides from it whether
 * network use is allowed under the roaming rules. One shared instance, from getInstance, holds the
 * last computed state and a forced flag. getInstance also installs the default probe, so it must
 * run before refreshState, which calls through that probe. refreshState checks Wi-Fi, then mobile,
 * then the active network, and turns roaming results into MOBILE, ACTIVE or NONE using the data
 * roaming setting. isRoamingAllowed refreshes unless a forced refresh has pinned the state, then
 * maps the state to a yes or no.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public final class NetworkState {
    /**
     * Integer codes for connectivity, running from 1 to 8; once state is ERROR, refreshState
     * returns at once and leaves it there.
     */
    public static final class State {
        public final static int UNKNOWN = 1;
        public final static int NONE = 2;
        public final static int WIFI = 3;
        public final static int MOBILE = 4;
        public final static int ACTIVE = 5;
        /// Some internal error occured
        public final static int ERROR = 6;
        /// Mobile connection is available on roaming, resolved to MOBILE or NONE depending on the data roaming setting
        public final static int MOBILE_ROAMING = 7;
        /// Active network connection is available on roaming, resolved to ACTIVE or NONE depending on the data roaming setting
        public final static int ACTIVE_ROAMING = 8;

        private final static int[] VALUES = new int[] {
            UNKNOWN,
            NONE,
            WIFI,
            MOBILE,
            ACTIVE,
            ERROR,
            MOBILE_ROAMING,
            ACTIVE_ROAMING
        };

        /**
         * Returns a copy, so callers cannot change the shared VALUES array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    private final static NetworkState INSTANCE = new NetworkState();

    /**
     * Static and set lazily by getInstance to a probe tied to INSTANCE; instances made with the
     * public constructor use the same probe.
     */
    private static NetworkProbe probe = null;
    public int state;
    /**
     * Set by refresh so that isRoamingAllowed reuses the stored state instead of probing again;
     * cleared by clearForce, or when a forced refresh ends in ERROR.
     */
    private boolean forced = false;

    /**
     * Synchronized, so concurrent first calls create only one probe.
     */
    public static final synchronized NetworkState getInstance() {
        if (probe == null)
            probe = INSTANCE.new ConnectivityProbe();
        return INSTANCE;
    }

    public NetworkState() {
        this.state = State.UNKNOWN;
    }

    /**
     * Returns true when the new state differs from the previous one, e.g. NONE to WIFI gives true;
     * an ERROR state returns false without probing.
     */
    public final boolean refreshState(Context context) {
        if (state == State.ERROR)
            return false;
        int current = state;
        // type -100 queries the active network
        try {
            // Wi-Fi wins over mobile, and mobile wins over the active network; roaming is checked
            // only for mobile and active connections.
            state = probe.isConnected(context, ConnectivityManager.TYPE_WIFI) ? State.WIFI :
                (probe.isConnected(context, ConnectivityManager.TYPE_MOBILE) ?
                    (probe.isRoaming(context, ConnectivityManager.TYPE_MOBILE) ? State.MOBILE_ROAMING : State.MOBILE) :
                        (probe.isConnected(context, -100) ?
                            (probe.isRoaming(context, -100) ? State.ACTIVE_ROAMING : State.ACTIVE) : State.NONE));
        } catch (SecurityException e) {
            // Manifest.permission.ACCESS_NETWORK_STATE permission not provided
            state = State.ERROR;
        }

        // No roaming code survives this block: with data roaming off, both roaming states become
        // NONE; with it on, MOBILE_ROAMING becomes MOBILE and ACTIVE_ROAMING becomes ACTIVE.
        if (state == State.MOBILE_ROAMING || state == State.ACTIVE_ROAMING) {
            if (!probe.isDataRoamingEnabled(context)) {
                state = State.NONE;
            } else {
                if (state == State.MOBILE_ROAMING) {
                    state = State.MOBILE;
                } else if (state == State.ACTIVE_ROAMING) {
                    state = State.ACTIVE;
                }
            }
        }
        return current != state;
    }

    public final synchronized boolean isRoamingAllowed(Context context) {
        // Probes again unless a forced refresh is in effect and a state is already known.
        if (state == State.UNKNOWN || !isForced()) {
            refreshState(context);
        }

        // If failed to detect network state, default to true, assume any connection is allowed
        if (state == State.ERROR)
            return true;

        // After refreshState only WIFI, ACTIVE, MOBILE, NONE or ERROR can remain, so the final
        // branch covers NONE and an UNKNOWN state set elsewhere.
        if ((state == State.WIFI || state == State.ACTIVE)) {
            return true;
        } else if (state == State.MOBILE) {
            // Mobile use is left to the stored boolean setting under this key.
            return Settings2.getInstance().getBoolean("ULSETT_a3");
        } else {
            return false;
        }
    }

    /**
     * Pins the state for isRoamingAllowed; if the probe fails with ERROR, the pin is dropped
     * again.
     */
    public final synchronized void refresh(Context context) {
        forced = true;
        refreshState(context);
        if (state == State.ERROR)
            forced = false;
    }

    public final synchronized void clearForce() {
        forced = false;
    }

    public final synchronized boolean isForced() {
        return forced;
    }

    /**
     * type is a ConnectivityManager network type, or -100 for the active network.
     */
    public interface NetworkProbe {
        boolean isConnected(Context context, int type);
        boolean isRoaming(Context context, int type);
        boolean isDataRoamingEnabled(Context context);
    }

    /**
     * Caches the ConnectivityManager from the first context passed to either query method.
     */
    public final class ConnectivityProbe implements NetworkProbe {
        private ConnectivityManager connectivityManager = null;

        protected ConnectivityProbe() {
        }

        @Override
        public final boolean isConnected(Context context, int type) {
            if (connectivityManager == null)
                connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = null;
            // -100 selects the active network instead of a fixed type.
            if (type != -100)
                netInfo = connectivityManager.getNetworkInfo(type);
            else
                netInfo = connectivityManager.getActiveNetworkInfo();

            return netInfo != null && netInfo.isConnected();
        }

        @Override
        public final boolean isRoaming(Context context, int type) {
            if (connectivityManager == null)
                connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = null;
            if (type != -100) {
                netInfo = connectivityManager.getNetworkInfo(type);
            } else {
                netInfo = connectivityManager.getActiveNetworkInfo();
            }

            return netInfo != null && netInfo.isRoaming();
        }

        @Override
        public final boolean isDataRoamingEnabled(Context context) {
            int isRoamingEnabled = 0;
            try {
                // Reads the global data roaming flag; a missing setting counts as disabled, and
                // only the value 1 counts as enabled.
                isRoamingEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING);
            } catch (Settings.SettingNotFoundException ignore) {
                return false;
            }
            return isRoamingEnabled == 1;
        }
    };
}
