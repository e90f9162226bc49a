package com.telteno.ms.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AnalyticsServer;
import standin.DoormanTokenServer;

/**
 * Job 2: upstream analytics records reach the analytics server the Doorman services name, while
 * TRACKING_ALLOWED is on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpstreamAnalyticsTest {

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

    private static void await(AnalyticsServer server, String type) throws InterruptedException {
        for (int i = 0; i < 100 && !hasEvent(server, type); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void eventsGoUpstreamOnlyWhileTrackingIsAllowed() throws Exception {
        try (DoormanTokenServer doorman = new DoormanTokenServer()) {
            AnalyticsServer analytics = new AnalyticsServer(doorman, "dis2");
            ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, false);
            ITrackingHelper tracking = TrackingHelper.getInstance();
            // Discovery: the services JSON names the analytics endpoint.
            DoormanHelper.getInstance().client.requestServiceInformation();
            for (int i = 0; i < 100 && doorman.requests.isEmpty(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);

            tracking.onEvent(TrackingHelper.ON_REGISTRATION_COMPLETED);
            Thread.sleep(1000);
            assertTrue(analytics.batches.isEmpty());

            // Allowing tracking sends what waited, with the tenant in the path.
            ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, true);
            tracking.onEvent(TrackingHelper.ON_WRONG_PACKAGE_NAME, "com.telteno.ms", "other.name");
            await(analytics, "msclient:tampering_check:wrong_package_name");
            assertTrue(hasEvent(analytics, "registration"));
            assertTrue(hasEvent(analytics, "msclient:tampering_check:wrong_package_name"));
            assertEquals(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.TENANT_ID),
                    analytics.tenants.get(0));
        }
    }
}
