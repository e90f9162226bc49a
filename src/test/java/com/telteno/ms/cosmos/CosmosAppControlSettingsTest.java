/*
 * Fetches one fixed Cosmos settings document from a local CosmosServer and checks what it changes
 * in AppControlManager2 and ParentalControlSettings, first without and then with app-control
 * consent. The setup gets the CCR token from a token server that is closed before any Cosmos
 * server opens. The schedule and categories apply on both fetches; the app map, allow_unknown and
 * remote app control take effect only on the fetch after HAS_APP_CONTROL_CONSENT is set.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppControlManager2;
import app.core.AppControlSetting;
import app.core.ProtectionManager;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import standin.CcrTokenServer;
import standin.CosmosServer;

/**
 * The Cosmos part of app control and the web categories: the settings fetched from the Cosmos
 * server set the week's quota and curfew, app policies with consent, and the blocked categories.
 */
@RunWith(RobolectricTestRunner.class)
public class CosmosAppControlSettingsTest {
    /**
     * Times are in seconds: a Monday quota of 3600 and a Monday curfew from 72000 to 86400, i.e.
     * 20:00 to midnight. In allowed_categories, false means blocked, so gambling is blocked and
     * news is not. The map covers the three combinations of allowed and time_limited, and
     * allow_unknown is false.
     */
    private static final String COMMON = "{\"common\":{"
            + "\"content\":{\"enabled\":true,\"allowed_categories\":{\"gambling\":false,\"news\":true}},"
            + "\"time\":{\"enabled\":true,"
            + "\"quota\":{\"enabled\":true,\"monday\":{\"enabled\":true,\"duration\":3600}},"
            + "\"curfew\":{\"enabled\":true,\"monday\":{\"ranges\":[{\"from\":72000,\"until\":86400}]}}},"
            + "\"applications\":{\"control\":{\"enabled\":true,\"allow_unknown\":false,\"map\":{"
            + "\"1\":{\"package\":\"com.example.game\",\"allowed\":false,\"time_limited\":false},"
            + "\"2\":{\"package\":\"com.example.chat\",\"allowed\":true,\"time_limited\":true},"
            + "\"3\":{\"package\":\"com.example.notes\",\"allowed\":true,\"time_limited\":false}}}}}}";

    @Before
    public void signedInToTheParentsAccount() throws Exception {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putString(ApplicationSettings.Key.TENANT_ID, "test-tenant");
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "device-1");
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret-1");
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        // The login token is fetched once; the stand-ins share one port, so one runs at a time.
        try (CcrTokenServer ccr = new CcrTokenServer()) {
            ccr.addClient("device-1", "secret-1");
            // The token must be fetched with a 200 while this server is open, because the Cosmos
            // fetches in the tests run only after it is closed.
            assertEquals(200, new CcrManager().getClient().refreshToken());
        }
    }

    /** CosmosManager asks for the settings; the queued CosmosService fetches and applies them. */
    private void fetch(CosmosServer server) {
        // Skips started intents until the first CosmosService one. If none was queued, the loop
        // reaches null and fails with a NullPointerException.
        CosmosManager.requestSettings(true);
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!CosmosService.class.getName().equals(work.getComponent().getClassName())) {
            work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Runs onHandleIntent on the test thread, so the fetched settings are already applied when
        // fetch returns.
        Robolectric.buildService(CosmosService.class, work).create().get().onHandleIntent(work);
    }

    @Test
    public void scheduleAndCategoriesAlwaysAppliedAppPoliciesOnlyWithConsent() throws Exception {
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        try (CosmosServer server = new CosmosServer()) {
            server.putMergedValues(COMMON);
            fetch(server);

            assertTrue(rules.isUsageTracked());
            // The 3600-second quota is stored as 3_600_000 milliseconds. Monday has a curfew range
            // and so hasAdHoc is true; Tuesday has none and so it is false.
            assertEquals(3_600_000, rules.getDaySchedule(Calendar.MONDAY).dailyLimit);
            assertTrue(rules.getDaySchedule(Calendar.MONDAY).hasAdHoc);
            assertFalse(rules.getDaySchedule(Calendar.TUESDAY).hasAdHoc);
            // The curfew start keeps the document's seconds value of 72000, unlike the quota,
            // which is scaled to milliseconds.
            assertEquals(72_000, rules.getDaySchedule(Calendar.MONDAY).timeLimits.get(0).start);
            // Only gambling is false in allowed_categories, so only its OrspCategory key ends up
            // blocked.
            assertEquals(List.of(OrspCommon.OrspCategory.GAMBLING.key), ParentalControlSettings.getInstance().getBlockedCategories());
            assertTrue("no policy stored without consent", rules.isAppBlocked("com.example.game"));
            assertFalse(rules.isSettingEnabled(AppControlSetting.REMOTE_APP_CONTROL_ENABLED));

            // The server still holds COMMON, so the second fetch differs from the first only by
            // the consent now stored.
            rules.setSetting(AppControlSetting.HAS_APP_CONTROL_CONSENT, true);
            fetch(server);

            // allowed false maps to BlockAlways, allowed with time_limited maps to
            // AllowWithTimeLimits, and allowed without a time limit maps to AllowAlways.
            assertEquals(AppControlManager2.AppPolicy.BlockAlways, rules.resolvePolicy("com.example.game", null));
            assertEquals(AppControlManager2.AppPolicy.AllowWithTimeLimits, rules.resolvePolicy("com.example.chat", null));
            assertEquals(AppControlManager2.AppPolicy.AllowAlways, rules.resolvePolicy("com.example.notes", null));
            // allow_unknown false in the document turns BLOCK_NEW_APPS on.
            assertTrue("unknown apps blocked", rules.isSettingEnabled(AppControlSetting.BLOCK_NEW_APPS));
            assertTrue(rules.isSettingEnabled(AppControlSetting.REMOTE_APP_CONTROL_ENABLED));
        }
    }
}
