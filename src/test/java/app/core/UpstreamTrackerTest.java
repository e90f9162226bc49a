/*
 * Sets ANDROID_ID and versionName, since events carry both, and starts a token server with an
 * analytics server under "dis2". The test initialises the tracker, records a tenant and language,
 * disables sending and configures the endpoint and headers. A registration record sent while
 * disabled must never reach the server. After enabling, a view event must arrive carrying the
 * recorded tenant, language and product_improvement consent.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.google.firebase.messaging.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import standin.AnalyticsServer;
import standin.DoormanTokenServer;

/**
 * Sending half, as DataPipelineTracker calls it: records go through UpstreamImplementation
 * and its queue, as gzipped batches, to the analytics endpoint the Doorman services name. While
 * sending is disabled (no product_improvement consent) the queue takes no records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpstreamTrackerTest {

    /**
     * Walks every batch the analytics server received, in order, and returns the first event whose
     * "type" matches, or null.
     */
    private static JsonObject find(AnalyticsServer server, String type) {
        for (JsonArray batch : server.batches) {
            for (JsonElement event : batch) {
                if (type.equals(event.getAsJsonObject().get("type").getAsString())) {
                    return event.getAsJsonObject();
                }
            }
        }
        return null;
    }

    @Test
    public void recordsGoOutOnlyWhileEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The queue sends only complete events, which carry the device id and app version.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        try (DoormanTokenServer doorman = new DoormanTokenServer()) {
            AnalyticsServer analytics = new AnalyticsServer(doorman, "dis2");
            UpstreamTracker.init(app);
            // The "77180" and "en" recorded here are what the server's tenant list and the event
            // are checked against.
            UpstreamTracker.recordTenantLanguage(new R.if_("safe", "77180", "en"));
            // Sending is off before configure, so the registration below is sent while disabled.
            UpstreamTracker.setEnabled(false);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Api-Key", "k");
            // The endpoint as the Doorman stand-in names it for "dis2".
            UpstreamTracker.configure("https://tokens.example/dis2/analytics", headers);

            JSONObject data = new JSONObject().put("type", "completed");
            UpstreamTracker.send("registration", data, null, true);
            // If the queue did take the record, this half second gives it time to send it, so its
            // absence later means it was refused.
            Thread.sleep(500);

            UpstreamTracker.setEnabled(true);
            UpstreamTracker.send("msclient:view.main");
            // Up to 100 sleeps of 100 ms, about ten seconds, for the batch to arrive.
            for (int i = 0; i < 100 && find(analytics, "msclient:view.main") == null; i++) {
                Thread.sleep(100);
            }
            JsonObject event = find(analytics, "msclient:view.main");
            assertNotNull(event);
            assertNull(find(analytics, "registration"));
            // The last tenant the server saw must be the recorded one.
            assertEquals("77180", analytics.tenants.get(analytics.tenants.size() - 1));
            assertEquals("77180", event.get("tenant_id").getAsString());
            assertEquals("en", event.getAsJsonObject("application").get("language").getAsString());
            assertEquals(true, event.getAsJsonObject("consent").get("product_improvement").getAsBoolean());
            // The tracker is used through static calls, so sending is switched off again for any
            // later test in the same JVM.
            UpstreamTracker.setEnabled(false);
        }
    }
}
