/*
 * Queues app-list changes with DisManager and drives one DisService by hand against a local
 * DisServer whose down flag makes it refuse uploads. While the server is down, a single handled
 * intent retries more than once, uploads nothing and queues no new work at once. After ten minutes
 * of main-looper time the retry intent appears and sends the kept data as one JSON body. A later
 * pending check with nothing left sends no second upload.
 */
package com.telteno.ms.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import standin.CcrTokenServer;
import standin.DisServer;

/** App-list changes are uploaded to DIS; a failed upload is retried ten minutes later. */
@RunWith(RobolectricTestRunner.class)
public class DisUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextDisWork() {
        // Returns the first queued DisService intent and drops any other started services before
        // it, or returns null once the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (DisService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void refusedUploadIsKeptAndSentOnTheTimedRetry() throws Exception {
        try (DisServer dis = new DisServer()) {
            new CcrTokenServer(dis).addClient("device-1", "secret-1");
            ApplicationSettings settings = ApplicationSettings.getInstance();
            settings.putString(ApplicationSettings.Key.TENANT_ID, "test-tenant");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "device-1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret-1");
            // One service object handles every intent below.
            DisService service = Robolectric.buildService(DisService.class).create().get();

            dis.down = true;
            // The second list ends up under uninstalled_apps and the third under auto_blocked_apps
            // in the uploaded body; the first list is empty here.
            DisManager.queuePendingData(new ArrayList<>(), new ArrayList<>(Arrays.asList("com.example.old")),
                    new ArrayList<>(Collections.singletonList("com.example.game")));
            service.onHandleIntent(nextDisWork());
            // refused counts refused attempts, so a value above one shows that retries happen
            // inside a single onHandleIntent.
            assertTrue("tried with backoff", dis.refused > 1);
            assertTrue(dis.uploads.isEmpty());
            // The timed retry is not queued at once; it waits on a delay on the main looper.
            assertEquals(null, nextDisWork());

            dis.down = false;
            // The server is brought back up first, then ten minutes of looper time fire the
            // delayed retry, which queues new DisService work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            service.onHandleIntent(nextDisWork());

            assertEquals(1, dis.uploads.size());
            JsonObject body = JsonParser.parseString(dis.uploads.get(0)).getAsJsonObject();
            assertEquals("com.example.old", body.getAsJsonArray("uninstalled_apps").get(0).getAsString());
            assertEquals("com.example.game", body.getAsJsonArray("auto_blocked_apps").get(0).getAsString());

            // Nothing is left to send.
            DisManager.requestPendingCheck();
            service.onHandleIntent(nextDisWork());
            // The count stays at one, so data that was sent once is not kept for a second upload.
            assertEquals(1, dis.uploads.size());
        }
    }
}
