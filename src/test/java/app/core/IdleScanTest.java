/*
 * Tests the engine's reaction to screen-off followed by power-connected broadcasts, using the
 * AvTestSupport helpers. The first test expects a scan of installed apps after five minutes of
 * virtual time. The second expects the last wake lock to be released when the service is
 * destroyed. The third expects that no SystemEventListener is still registered after destroy.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.telteno.ufo.SystemEventListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import standin.DoormanTokenServer;
import standin.ReputationServer;

/** A device idle and charging on Wi-Fi scans its apps after five minutes. */
@RunWith(RobolectricTestRunner.class)
public class IdleScanTest {

    @Test
    public void idleChargingDeviceOnWifiScansTheApps() throws Exception {
        ServiceController<UltralightService> service = AvTestSupport.startEngine();
        // A one-element array that AvTestSupport.servers fills with the reputation server, because
        // the method itself returns only the token server.
        ReputationServer[] reputation = new ReputationServer[1];
        try (DoormanTokenServer doorman = AvTestSupport.servers(reputation)) {
            AvTestSupport.installMalicious("com.example.idle", reputation[0], "Trojan:Android/Idle.A");

            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_SCREEN_OFF));
            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_POWER_CONNECTED));
            // Advances the main looper's clock by five minutes, so delayed work posted by the
            // broadcasts comes due without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

            assertEquals("Trojan:Android/Idle.A", AvTestSupport.awaitInfection("com.example.idle"));
        }
    }

    @Test
    public void destroyedEngineReleasesTheIdleScansWakeLock() throws Exception {
        ServiceController<UltralightService> service = AvTestSupport.startEngine();
        AvTestSupport.broadcast(service, new Intent(Intent.ACTION_SCREEN_OFF));
        AvTestSupport.broadcast(service, new Intent(Intent.ACTION_POWER_CONNECTED));

        // Destroyed right after the broadcasts, before any idling; the most recent wake lock must
        // not be held afterwards.
        service.destroy();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void destroyedEngineNoLongerFollowsItsSwitches() throws Exception {
        ServiceController<UltralightService> service = AvTestSupport.startEngine();
        service.destroy();

        Settings2 settings = Settings2.getInstance();
        // The settings are flipped after destroy, ending with ULSETT_a1 back at true; none of this
        // may register a SystemEventListener for screen-off again.
        settings.setBoolean("ULSETT_a1", false);
        settings.setBoolean("ULSETT_a5", false);
        settings.setBoolean("ULSETT_a1", true);
        for (BroadcastReceiver receiver : shadowOf(AvTestSupport.app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF))) {
            assertFalse(receiver instanceof SystemEventListener);
        }
    }
}
