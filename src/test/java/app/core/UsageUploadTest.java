package app.core;

import static app.core.AvTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.DoormanTokenServer;
import standin.ReputationServer;
import standin.UsageServer;

/**
 * The scanner's daily usage upload: a device idle and charging on Wi-Fi records its active time
 * (no further back than the usage store's start), sends its usage after four minutes, and forgets
 * it only once the usage server took it.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageUploadTest {

    @Test
    public void usageGoesUpAndIsKeptUntilTheServerTakesIt() throws Exception {
        ServiceController<UltralightService> service = AvTestSupport.startEngine();
        try (DoormanTokenServer doorman = AvTestSupport.servers(new ReputationServer[1])) {
            doorman.services.put("obus", Map.of("upload", "https://obus.api.example/usage"));
            UsageServer usage = new UsageServer(doorman, "/usage");
            // Five minutes idle and charging before any usage job ran: the usage task records the
            // active time.
            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_SCREEN_OFF));
            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_POWER_CONNECTED));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            UsageRecord recorded = ReportStore.getInstance(app()).getRecord();
            assertTrue(recorded.activeMillis <= System.currentTimeMillis() - recorded.since);

            // The user allows the scanner's telemetry.
            ScannerInterface.Stub.asInterface(service.get().onBind(new Intent(app(), UltralightService.class))).setBooleanSetting("ULSETT_a5", true);
            usage.down = true;
            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_POWER_DISCONNECTED));
            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_POWER_CONNECTED));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            // The first post and its three retries.
            for (int i = 0; i < 400 && usage.refused < 4; i++) {
                AvTestSupport.idle();
            }
            assertEquals(4, usage.refused);

            usage.down = false;
            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_POWER_DISCONNECTED));
            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_POWER_CONNECTED));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            for (int i = 0; i < 400 && ReportStore.getInstance(app()).getRecord() != null; i++) {
                AvTestSupport.idle();
            }
            assertNull(ReportStore.getInstance(app()).getRecord());
            assertEquals(1, usage.reports.size());
            assertEquals(recorded.since, usage.reports.get(0).get("since").getAsLong());
            assertEquals(recorded.activeMillis, usage.reports.get(0).get("active").getAsLong());
        }
    }
}
