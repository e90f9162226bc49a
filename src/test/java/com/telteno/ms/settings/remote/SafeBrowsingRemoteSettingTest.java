/*
 * Drives the remote-settings worker with a minimal device-management Replace command for the
 * browsing-protection value, then checks the stored setting and the feature broadcast that
 * follows. The apply helper builds and parses the message, runs the worker and drains the main
 * looper so that posted work finishes before the test reads state. The enabled and
 * enabledBroadcasts helpers read the results back.
 */
package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Document;

/** The device-management setting ".../SafeBrowsing/Value" switches browsing protection on and off. */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowsingRemoteSettingTest {

    /**
     * Returns what applyChanges reports, which the tests read as the value having been taken. The
     * value is placed raw inside Data, so it must not contain XML markup.
     */
    private static boolean apply(String value) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto>"
                + "<SessionID>1</SessionID><MsgID>1</MsgID></SyncHdr><SyncBody><Replace><Item><Target><LocURI>"
                + "./TelteNo/SafeAnyWhere/Settings/SafeBrowsing/Value</LocURI></Target><Data>" + value
                + "</Data></Item></Replace></SyncBody></SyncML>";
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        boolean changed = new RemoteSettingsWorker(false).applyChanges(document);
        // Drains the main looper after the call so the broadcast and any work posted there have
        // run; without this the broadcast count could still be zero.
        ShadowLooper.idleMainLooper();
        return changed;
    }

    private static boolean enabled() {
        return ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION);
    }

    /**
     * Counts every broadcast with that action sent so far in the test, so the total builds up
     * across apply calls.
     */
    private static int enabledBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("com.telteno.browser.feature.enabled".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void remoteValueSwitchesBrowsingProtection() throws Exception {
        // Starting from off makes the first apply a real change.
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, false);

        assertTrue(apply("1"));
        assertTrue(enabled());
        assertEquals("the browser is told it is on", 1, enabledBroadcasts());

        assertTrue(apply("0"));
        assertFalse(enabled());
        // Still 1, so switching off sends no further enabled broadcast and the running total keeps
        // only the one sent when it was turned on.
        assertEquals(1, enabledBroadcasts());
    }

    @Test
    public void valueOutsideZeroToOneIsIgnored() throws Exception {
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, true);
        // The return value is not checked; only the stored setting, which must stay true for 5.
        apply("5");
        assertTrue(enabled());
    }
}
