/*
 * Watches Android connectivity broadcasts and tells registered listeners when the connected state
 * or the active link properties change. The constructor registers the receiver itself, so creating
 * one is enough to start getting broadcasts. onReceive compares the new state with what it kept
 * from the previous broadcast. On a difference it calls every listener with the connected flag, a
 * network type string and the operator name. Link properties are fetched and compared through
 * reflection; any failure there is logged and treated as null or as a difference.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "Upstream.UpstreamBroadcastReceiver";

    abstract static class ConnectionListener {
        public abstract void onConnectionChanged(
                boolean connected, String networkType, String carrier);
    }

    /**
     * Synchronized so that other threads can add listeners while broadcasts arrive. Iterating a
     * synchronized list is not guarded by the list itself, so onReceive holds the list's lock
     * while it loops. Listeners are called in the order they were added.
     */
    final List<ConnectionListener> listeners = Collections.synchronizedList(new LinkedList<ConnectionListener>());
    /**
     * Null until the first broadcast, so the first broadcast always counts as a change and
     * notifies listeners.
     */
    private Boolean lastConnected = null;
    final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    /**
     * Link properties read at the previous broadcast, or null when none were read. Comparing them
     * with the fresh value catches changes that leave the connected flag as it was.
     */
    private Object linkProperties;

    public ConnectivityReceiver(Context context) {
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From here on, broadcasts reach onReceive on the main thread, because no handler is
        // given.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            return;
        }
        NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        boolean connected = (info != null && info.isConnected());

        // Notify listeners if there's a change.
        boolean connectionUpdated = false;
        // Example: a previous value of true and a current value of false marks an update; a
        // previous value of null marks one whatever the current value is.
        if (lastConnected == null || lastConnected != connected) {
            connectionUpdated = true;
        }
        lastConnected = connected;

        boolean linkPropertiesUpdated = false;
        Object linkProperties = getLinkProperties();
        if (!linkPropertiesEqual(this.linkProperties, linkProperties)) {
            linkPropertiesUpdated = true;
        }

        // Either kind of change gives one call per listener. The network type and operator name
        // are read fresh at that point rather than taken from the info above.
        if (connectionUpdated || linkPropertiesUpdated) {
            synchronized (listeners) {
                for (ConnectionListener listener : listeners) {
                    listener.onConnectionChanged(
                            connected, networkTypeString(), telephonyManager.getNetworkOperatorName());
                }
            }
        }

        lastConnected = connected;
        this.linkProperties = linkProperties;
    }

    /**
     * @return a String describing the current network type.
     */
    private String networkTypeString() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Returns null while nothing is connected or connecting. Types other than Wi-Fi and mobile
        // also give null.
        if (info == null || !info.isConnectedOrConnecting()) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getSubtypeName();
        }
        return null;
    }

    private Object getLinkProperties() {
        Object linkProperties = null;
        try {
            // The method is looked up by name on the manager's runtime class. If it is absent or
            // the call throws, the exception is logged and null is returned, which
            // linkPropertiesEqual treats as having no link properties.
            Method method = this.connectivityManager.getClass().getMethod("getActiveLinkProperties");
            linkProperties = method.invoke(this.connectivityManager);
        } catch (Exception ex) {
            Logger2.error(TAG, ex.toString());
            Logger2.error(TAG, android.util.Log.getStackTraceString(ex));
        }
        return linkProperties;
    }

    private static boolean linkPropertiesEqual(Object linkProperties1, Object linkProperties2) {
        if (linkProperties1 == null && linkProperties2 == null) {
            return true;
        } else if (linkProperties1 == null || linkProperties2 == null) {
            return false;
        }
        // Stays false if the reflective equals call fails, so an error counts as a change and
        // listeners are notified.
        boolean result = false;
        try {
            Class c = linkProperties1.getClass();
            Method m = c.getMethod("equals", Object.class);
            result = (Boolean) m.invoke(linkProperties1, linkProperties2);
        } catch (Exception ex) {
            Logger2.error(TAG, ex.toString());
            Logger2.error(TAG, android.util.Log.getStackTraceString(ex));
        }
        return result;

    }

}
