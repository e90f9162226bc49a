/*
 * Registers a listener on DoormanHelper, stores CCR credentials and fetches a CCR token, then
 * opens a DoormanTokenServer and runs the HandlerService work that was queued. Among the requests
 * the Doorman server records, there must be a JSON body that has no credentials member and asks
 * for dis2. The last services object given to the listener must carry the dis2 analytics URL.
 */
package com.telteno.ms.doorman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.HandlerService;
import standin.CcrTokenServer;
import standin.DoormanTokenServer;

/**
 * Doorman discovery: new CCR credentials make the helper ask the token server again, now
 * with the CCR login instead of the built-in user, and its listeners get the services found.
 */
@RunWith(RobolectricTestRunner.class)
public class DoormanHelperTest {

    @Test
    public void newCcrCredentialsRequestTheServicesWithTheCcrLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A CopyOnWriteArrayList is used because the listener may add entries while the test
        // thread polls the list's size below.
        List<DoormanServicesJSON> received = new CopyOnWriteArrayList<>();
        DoormanHelper.getInstance().listeners.add(received::add);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putString(ApplicationSettings.Key.TENANT_ID, "test-tenant");
        // The stand-ins share one port: the CCR login is fetched first, the services after.
        try (CcrTokenServer ccr = new CcrTokenServer()) {
            ccr.addClient("device-1", "secret-1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "device-1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret-1");
            // A 200 shows the CCR token was obtained before the token server closes.
            assertEquals(200, new CcrManager().getClient().refreshToken());
        }
        try (DoormanTokenServer doorman = new DoormanTokenServer()) {
            // Robolectric only records started services; each queued request runs here.
            int queued = 0;
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Each HandlerService intent is run through startCommand and counted; other
                // started services are dropped.
                if (HandlerService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(HandlerService.class, started).create().startCommand(0, 1);
                    queued++;
                }
            }
            // Waits at most 300 × 100 ms = 30 s and stops as soon as the listener has been called
            // at least once per queued request.
            for (int i = 0; i < 300 && received.size() < queued; i++) {
                Thread.sleep(100);
            }

            assertFalse(doorman.requests.isEmpty());
            // Bodies not starting with "{" are skipped before parsing. A match must lack
            // credentials and must have dis2 under request_apis, and the message lists every
            // recorded request.
            assertTrue("a request with the CCR login, without the built-in user: " + doorman.requests, doorman.requests.stream().anyMatch(
                    r -> r.startsWith("{") && !JsonParser.parseString(r).getAsJsonObject().has("credentials")
                            && JsonParser.parseString(r).getAsJsonObject().getAsJsonObject("request_apis").has("dis2")));
            assertFalse(received.isEmpty());
            assertEquals("https://tokens.example/dis2/analytics", received.get(received.size() - 1).allowed_apis.dis2.analytics.serviceUrl);
        }
    }
}
