/*
 * Brings an app with no policy to the front while parental control, consent, BLOCK_NEW_APPS and
 * time limits are on, then checks two outcomes: an AppBlockedActivity start is recorded, and the
 * pending DIS data lists the app. The pending JSON is read from DisSettings and keyed by an id
 * built from the package name's SHA-256, and the same id appears in auto_blocked_apps.
 */
package com.telteno.ms.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.AppBlockedActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppControlManager2;
import app.core.AppControlSetting;
import app.core.AppControlTestSupport;
import app.core.InstalledApp;
import app.core.ProtectionManager;

/**
 * The installed-app report: with the parent signed in and app-control consent given, an app
 * with no policy that comes to the front is queued for the parent's portal (hashed id, package,
 * label, installer), and blocked when new apps are blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppTest {

    @Test
    public void newAppInFrontIsQueuedForTheParentsPortalAndAutoBlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppControlTestSupport.installLauncherApp("com.example.game", "Game");
        AppControlTestSupport.enableParentalControl();
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        rules.setSetting(AppControlSetting.HAS_APP_CONTROL_CONSENT, true);
        rules.setSetting(AppControlSetting.BLOCK_NEW_APPS, true);
        rules.applyToggle(true);
        rules.setTimeLimitsEnabled(true);
        AppControlTestSupport.startRequestedInterceptionService();
        // Idling lets the started interception service finish setting up before any app comes to
        // the front.
        shadowOf(Looper.getMainLooper()).idle();

        AppControlTestSupport.bringToFront("com.example.game");
        // One second of main-looper time lets the foreground change be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent shown;
        // Skips recorded activity starts until an AppBlockedActivity. It stops at null when none
        // is left, which the next assertion then fails.
        do {
            shown = shadowOf(app).getNextStartedActivity();
        } while (shown != null && !AppBlockedActivity.class.getName().equals(shown.getComponent().getClassName()));
        assertNotNull("the new app is blocked", shown);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.example.game".getBytes(StandardCharsets.UTF_8));
        // The id is "x" followed by 64 lowercase hex digits of the SHA-256 of the UTF-8 package
        // name. A BigInteger with signum 1 reads the digest as unsigned, and %064x keeps leading
        // zeros, so the id is always 65 characters.
        String id = "x" + String.format("%064x", new BigInteger(1, digest));
        JsonObject report = JsonParser.parseString(DisSettings.getInstance()
                .get(DisSettings.Key.PENDING_DATA, DisSettingItem.class).getDisJson(app)).getAsJsonObject();
        JsonObject entry = report.getAsJsonObject("installed_apps").getAsJsonObject(id);
        assertEquals("com.example.game", entry.get("package").getAsString());
        assertEquals("Game", entry.get("label").getAsString());
        // An app without an installer must still have an app_store member holding JSON null. If
        // the member were absent, get would return null and the call here would throw.
        assertTrue("no installer is JSON null", entry.get("app_store").isJsonNull());
        assertEquals(id, report.getAsJsonArray("auto_blocked_apps").get(0).getAsString());
        // The icon is carried as a base64 PNG data URI.
        assertTrue(new InstalledApp("com.example.game").getIconDataUri().startsWith("data:image/png;base64,"));
    }
}
