package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppControlManager2;
import app.core.AppControlSetting;
import app.core.CosmosAppControlHandler;
import app.core.ProtectionManager;

/** Job 4: a Cosmos settings answer sets the week's quota and curfew, and app policies with consent. */
@RunWith(RobolectricTestRunner.class)
public class CosmosAppControlSettingsTest {
    private static final String SETTINGS = "{\"merged_values\":{\"common\":{"
            + "\"time\":{\"enabled\":true,"
            + "\"quota\":{\"enabled\":true,\"monday\":{\"enabled\":true,\"duration\":3600}},"
            + "\"curfew\":{\"enabled\":true,\"monday\":{\"ranges\":[{\"from\":72000,\"until\":86400}]}}},"
            + "\"applications\":{\"control\":{\"enabled\":true,\"allow_unknown\":false,\"map\":{"
            + "\"1\":{\"package\":\"com.example.game\",\"allowed\":false,\"time_limited\":false},"
            + "\"2\":{\"package\":\"com.example.chat\",\"allowed\":true,\"time_limited\":true},"
            + "\"3\":{\"package\":\"com.example.notes\",\"allowed\":true,\"time_limited\":false}}}}}}}";

    @Test
    public void scheduleIsAlwaysAppliedAppPoliciesOnlyWithConsent() throws Exception {
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        CosmosSettingsHandler handler = new CosmosSettingsHandler(List.of(new CosmosAppControlHandler()));

        handler.onJsonReceived(SETTINGS);

        assertTrue(rules.isUsageTracked());
        assertEquals(3_600_000, rules.getDaySchedule(Calendar.MONDAY).dailyLimit);
        assertTrue(rules.getDaySchedule(Calendar.MONDAY).hasAdHoc);
        assertFalse(rules.getDaySchedule(Calendar.TUESDAY).hasAdHoc);
        assertEquals(72_000, rules.getDaySchedule(Calendar.MONDAY).timeLimits.get(0).start);
        assertTrue("no policy stored without consent", rules.isAppBlocked("com.example.game"));
        assertFalse(rules.isSettingEnabled(AppControlSetting.REMOTE_APP_CONTROL_ENABLED));

        rules.setSetting(AppControlSetting.HAS_APP_CONTROL_CONSENT, true);
        handler.onJsonReceived(SETTINGS);

        assertEquals(AppControlManager2.AppPolicy.BlockAlways, rules.resolvePolicy("com.example.game", null));
        assertEquals(AppControlManager2.AppPolicy.AllowWithTimeLimits, rules.resolvePolicy("com.example.chat", null));
        assertEquals(AppControlManager2.AppPolicy.AllowAlways, rules.resolvePolicy("com.example.notes", null));
        assertTrue("unknown apps blocked", rules.isSettingEnabled(AppControlSetting.BLOCK_NEW_APPS));
        assertTrue(rules.isSettingEnabled(AppControlSetting.REMOTE_APP_CONTROL_ENABLED));
    }
}
