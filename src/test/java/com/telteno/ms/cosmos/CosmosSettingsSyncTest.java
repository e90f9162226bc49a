/*
 * Covers the two ways Cosmos settings reach the device: an explicit requestSettings, and a push
 * message of type cosmos.settings.refresh handled by PushService2. Both paths end in a queued
 * CosmosService intent that runQueuedWork runs by hand. The blocked categories in
 * ParentalControlSettings show which server values were applied, and the first sync must also
 * store the last-check date.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Date;

import app.core.PushService2;
import standin.CcrTokenServer;
import standin.CosmosServer;

/** The parent's Cosmos settings are fetched on request or push and handed to the handlers. */
@RunWith(RobolectricTestRunner.class)
public class CosmosSettingsSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void runQueuedWork() {
        // Discards started intents until the first CosmosService one and runs only that one, so
        // later CosmosService intents stay queued. With none queued, the loop reaches null and
        // throws.
        Intent work;
        do {
            work = shadowOf(app).getNextStartedService();
        } while (!CosmosService.class.getName().equals(work.getComponent().getClassName()));
        Robolectric.buildService(CosmosService.class).create().get().onHandleIntent(work);
    }

    @Test
    public void requestedSettingsReachTheParentalHandlerAndTheCheckDateIsKept() throws Exception {
        try (CosmosServer cosmos = new CosmosServer()) {
            CcrTokenServer tokens = new CcrTokenServer(cosmos);
            tokens.addClient("device-1", "secret-1");
            ApplicationSettings settings = ApplicationSettings.getInstance();
            settings.putString(ApplicationSettings.Key.TENANT_ID, "test-tenant");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "device-1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret-1");
            settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
            cosmos.putMergedValues("{\"common\":{\"content\":{\"enabled\":true,"
                    + "\"allowed_categories\":{\"gambling\":false,\"news\":true}}}}");

            // The document has gambling false and news true, so only gambling is expected to be
            // blocked after this sync.
            CosmosManager.requestSettings(false);
            runQueuedWork();

            assertEquals(Collections.singletonList("gambling"), ParentalControlSettings.getInstance().getBlockedCategories());
            Date checked = settings.getDate(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE);
            // A positive time shows that the sync wrote a check date; the date starts out unset.
            assertTrue(checked.getTime() > 0);

            // A change on the server reaches the device when the server announces it by a push.
            cosmos.putMergedValues("{\"common\":{\"content\":{\"enabled\":true,"
                    + "\"allowed_categories\":{\"gambling\":true,\"news\":false}}}}");
            CosmosManager.getInstance();
            // The push arrives as a FirebaseMessagingService.ACTION_RECEIVE intent whose extra
            // names the message type, and startCommand delivers it with start id 1.
            Robolectric.buildService(PushService2.class, new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                    .putExtra("pns_message_type_id", "cosmos.settings.refresh")).create().startCommand(0, 1);
            // Idling the main looper lets the push handling finish before runQueuedWork looks for
            // the CosmosService intent.
            ShadowLooper.idleMainLooper();
            runQueuedWork();
            // The flipped values now block news alone, so the second fetch replaced the first list
            // instead of adding to it.
            assertEquals(Collections.singletonList("news"), ParentalControlSettings.getInstance().getBlockedCategories());
        }
    }
}
