package com.telteno.ms.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.HandlerService;
import standin.AnalyticsServer;
import standin.DoormanTokenServer;

/**
 * Upstream analytics records (the install referrer among them) go through the
 * upstream queue to the analytics server the Doorman services name. While TRACKING_ALLOWED is off
 * they are not taken at all.
 */
@RunWith(RobolectricTestRunner.class)
public class UpstreamAnalyticsTest {

    private static boolean hasEvent(AnalyticsServer server, String type) {
        for (JsonArray batch : server.batches) {
            for (JsonElement event : batch) {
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
        Application app = RuntimeEnvironment.getApplication();
        // The queue sends only complete events, which carry the device id and app version.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        try (DoormanTokenServer doorman = new DoormanTokenServer()) {
            AnalyticsServer analytics = new AnalyticsServer(doorman, "dis2");
            ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, false);
            ITrackingHelper tracking = TrackingHelper.getInstance();
            // Discovery: the services JSON names the analytics endpoint.
            DoormanHelper.getInstance().client.requestServiceInformation();
            // Robolectric only records started services; the Doorman request runs when started.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (HandlerService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(HandlerService.class, started).create().startCommand(0, 1);
                }
            }
            for (int i = 0; i < 100 && doorman.requests.isEmpty(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);

            tracking.onEvent(TrackingHelper.ON_REGISTRATION_COMPLETED);
            Thread.sleep(1000);

            // Allowing tracking sends what comes next, with the tenant in the path.
            ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, true);
            tracking.onEvent(TrackingHelper.ON_WRONG_PACKAGE_NAME, "com.telteno.ms", "other.name");
            await(analytics, "msclient:tampering_check:wrong_package_name");
            assertFalse(hasEvent(analytics, "registration"));
            assertTrue(hasEvent(analytics, "msclient:tampering_check:wrong_package_name"));
            assertEquals(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.TENANT_ID),
                    analytics.tenants.get(analytics.tenants.size() - 1));

            // The install referrer is sent as well as stored.
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", "utm_source=test"));
            shadowOf(app.getMainLooper()).idle();
            await(analytics, "install");
            assertTrue(hasEvent(analytics, "install"));
        }
    }
}
