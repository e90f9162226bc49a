package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.messaging.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import standin.AnalyticsServer;
import standin.DoormanTokenServer;

/**
 * Job 2 (sending half, as DataPipelineTracker calls it): records go to the analytics endpoint the
 * Doorman services name, only while sending is enabled, and none is lost meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpstreamTrackerTest {

    private static int events(AnalyticsServer server) {
        int count = 0;
        for (JsonObject batch : server.batches) {
            count += batch.getAsJsonArray("events").size();
        }
        return count;
    }

    private static boolean hasEvent(AnalyticsServer server, String type) {
        for (JsonObject batch : server.batches) {
            for (JsonElement event : batch.getAsJsonArray("events")) {
                if (type.equals(event.getAsJsonObject().get("type").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void recordsWaitUntilEnabledAndConfigured() throws Exception {
        try (DoormanTokenServer doorman = new DoormanTokenServer()) {
            AnalyticsServer analytics = new AnalyticsServer(doorman, "dis2");
            UpstreamTracker.init(RuntimeEnvironment.getApplication());
            UpstreamTracker.recordTenantLanguage(new R.if_("safe", "77180", "en"));
            UpstreamTracker.setEnabled(false);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Api-Key", "k");
            // The endpoint as the Doorman stand-in names it for "dis2".
            UpstreamTracker.configure("https://tokens.example/dis2/analytics", headers);

            JSONObject data = new JSONObject().put("type", "completed");
            UpstreamTracker.send("registration", data, null, true);
            UpstreamTracker.send("msclient:view.main");
            Thread.sleep(500);
            assertEquals(0, analytics.batches.size());

            UpstreamTracker.setEnabled(true);
            for (int i = 0; i < 100 && events(analytics) < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, events(analytics));
            assertTrue(hasEvent(analytics, "registration"));
            assertTrue(hasEvent(analytics, "msclient:view.main"));
            assertEquals("77180", analytics.tenants.get(0));
            assertEquals("en", analytics.batches.get(0).getAsJsonObject("app").get("language").getAsString());
            UpstreamTracker.setEnabled(false);
        }
    }
}
