/*
 * Runs three network-side jobs against test servers inside the test process. An NTP sync must
 * store the measured clock offset in settings. A CCR client built from stored credentials must
 * obtain the server's token. A Wi-Fi connection must make the app record the configured SSIDs.
 * Where Robolectric would not run the code, the tests call it directly, such as a service's
 * onHandleIntent and the runtime receivers' onReceive.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import com.telteno.core.WifiStateChangeReceiver;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.Shadows;

import standin.CcrTokenServer;
import standin.NtpServer;

/**
 * The NTP clock offset and the CCR token client, against their stand-in servers; the Wi-Fi
 * SSID bookkeeping.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ntpSyncStoresTheServersOffset() throws Exception {
        try (NtpServer server = new NtpServer()) {
            // The server answers one hour ahead, 3,600,000 ms.
            server.offsetMillis = 3600_000L;
            // startSync only queues a service start; the next lines take that intent and run the
            // service's handler on this thread.
            NtpTimeSyncService.startSync(context, new Intent("get_ntp_time"));
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(NtpTimeSyncService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(NtpTimeSyncService.class).create().get().onHandleIntent(started);
            assertEquals(1, server.requests);
            long offset = ApplicationSettings.getInstance()
                    .getLong(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME);
            // Allows 2 seconds of slack for round-trip delay and clock drift; a stored 3,600,900
            // passes, while 3,602,500 fails.
            assertTrue("offset " + offset, Math.abs(offset - 3600_000L) < 2000);
        }
    }

    @Test
    public void ccrClientSignsInWithTheStoredCredentials() throws Exception {
        try (CcrTokenServer server = new CcrTokenServer()) {
            // The server accepts this pair, and the same pair is written to settings below.
            server.addClient("device-1", "secret-1");
            ApplicationSettings settings = ApplicationSettings.getInstance();
            settings.putString(ApplicationSettings.Key.TENANT_ID, "test-tenant");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "device-1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret-1");
            // Built only after the settings are written, so hasCredentials sees them.
            CcrManager ccr = new CcrManager();
            assertTrue(ccr.hasCredentials);
            AuthProvider client = ccr.getClient();
            // refreshToken signs in and returns a status code; the token read afterwards must
            // equal the one the server issued for device-1.
            assertEquals(200, client.refreshToken());
            assertNotNull(client.getAccessToken());
            assertEquals(server.tokens.get("device-1"), client.getAccessToken());
        }
    }

    @Test
    public void wifiConnectionAfterTheEngineStartRemembersTheConfiguredNetworks() {
        // The engine's start switches the manifest's Wi-Fi receiver off, and Android 8 and later
        // hand Wi-Fi changes to no manifest receiver: they reach receivers registered at run time.
        ServiceLocator.getInstance().getEngine().onTrigger();
        WifiManager wifi = context.getSystemService(WifiManager.class);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps the SSID wrapped in double quotes, while the stored set holds it
        // bare, as "home".
        home.SSID = "\"home\"";
        wifi.addNetwork(home);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected);
        // Each runtime receiver for the broadcast gets onReceive called directly, with the
        // connected Wi-Fi info in its extra.
        for (BroadcastReceiver registered : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change)) {
            // Robolectric lists the manifest's receiver too.
            if (!(registered instanceof WifiStateChangeReceiver)) {
                registered.onReceive(context, change);
            }
        }
        // Link changes are taken four seconds after the last one.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Read back through a Gson type token, since the setting holds a set of strings.
        Set<String> ssids = ApplicationSettings.getInstance().get(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS,
                new TypeToken<HashSet<String>>() { }.getType());
        assertEquals(Set.of("home"), ssids);
    }
}
