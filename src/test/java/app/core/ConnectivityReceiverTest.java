/*
 * Checks that a ConnectivityReceiver reports to its listeners only when connectivity changes. Each
 * connectivity broadcast makes the receiver read the active network. It calls each listener with
 * the connected flag and the network type, but stays silent when neither changed since the last
 * report.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectivity for the upstream queue: the receiver the upstream init registers reports
 * connected state and network type on each change, and stays quiet when nothing changed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reportsChangesOnly() {
        // Building the receiver is enough for it to get the broadcasts sent below.
        ConnectivityReceiver receiver = new ConnectivityReceiver(context);
        final List<String> heard = new ArrayList<>();
        receiver.listeners.add(new ConnectivityReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected, String networkType, String carrier) {
                heard.add(connected + " " + networkType);
            }
        });
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes connected Wi-Fi, which is reported as "true WIFI".
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The same state sent again must not produce a report.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // No active network is reported as not connected, with a null type.
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Three broadcasts give two reports, since the repeated one was dropped.
        assertEquals(2, heard.size());
        assertEquals("true WIFI", heard.get(0));
        assertEquals("false null", heard.get(1));
    }
}
