/*
 * Runs the Cosmos settings sync against a local CosmosServer that also serves CCR tokens, and
 * drains the started-service queue by hand because Robolectric records started services without
 * running them. A first sync applies merged values that block gambling. After a push client id is
 * stored, a second request must send a PATCH of the node carrying that id, followed by a GET of
 * the settings that carries an ETag. The blocked categories from the first sync must stay in place
 * afterwards.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.CcrTokenServer;
import standin.CosmosServer;

/** The push id goes to the Cosmos node; unchanged settings (ETag) are kept. */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void runQueuedWork() {
        // Pulls every recorded started service until the queue is empty and runs only
        // CosmosService intents, each on a freshly created service. Because the loop polls until
        // null, work queued while one intent is handled is run in the same call.
        for (Intent work; (work = shadowOf(app).getNextStartedService()) != null; ) {
            if (CosmosService.class.getName().equals(work.getComponent().getClassName())) {
                Robolectric.buildService(CosmosService.class).create().get().onHandleIntent(work);
            }
        }
    }

    @Test
    public void newPushIdIsPatchedOnTheNodeAndAnUnchangedSettingsAnswerKeepsTheSettings() throws Exception {
        try (CosmosServer cosmos = new CosmosServer()) {
            // Only this client id and secret get a token, so the settings below must match them.
            new CcrTokenServer(cosmos).addClient("device-1", "secret-1");
            ApplicationSettings settings = ApplicationSettings.getInstance();
            settings.putString(ApplicationSettings.Key.TENANT_ID, "test-tenant");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "device-1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret-1");
            settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
            cosmos.putMergedValues("{\"common\":{\"content\":{\"enabled\":true,\"allowed_categories\":{\"gambling\":false}},"
                    + "\"time\":{\"enabled\":false,\"quota\":{\"enabled\":false},\"curfew\":{\"enabled\":false}}}}");
            // Creating the manager queues the first sync, and runQueuedWork then fetches and
            // applies the merged values.
            CosmosManager.getInstance();
            runQueuedWork();
            assertEquals(Collections.singletonList("gambling"), ParentalControlSettings.getInstance().getBlockedCategories());

            // The push registrar gave this device its push id.
            settings.putString(ApplicationSettings.Key.PUSH_CLIENT_ID, "pns-client-1");
            CosmosManager.requestSettings(false);
            runQueuedWork();
            // The PATCH is the second-to-last request and the GET the last, so the node update
            // must be sent before the settings fetch in the same run.
            String patch = cosmos.requests.get(cosmos.requests.size() - 2);
            assertTrue(patch, patch.startsWith("PATCH /cosmos/client-api/v3/clients/me/products/safe/node ")
                    && patch.endsWith("{\"pns_id\": \"pns-client-1\"}"));
            String fetch = cosmos.requests.get(cosmos.requests.size() - 1);
            // The fetch carries the quoted "2" after the path, the ETag named in the class
            // comment. The unchanged answer must leave gambling blocked, as the next assertion
            // checks.
            assertTrue(fetch, fetch.startsWith("GET /cosmos/client-api/v3/clients/me/products/safe/settings \"2\""));
            assertEquals(Collections.singletonList("gambling"), ParentalControlSettings.getInstance().getBlockedCategories());
        }
    }
}
