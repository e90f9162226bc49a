/*
 * Drives PushService2 with Firebase intents. A new token must be stored, sent to the update server
 * as a GCMREGISTER request and subscribed with the push registrar under the tenant id, and then a
 * received push is shown only when its "from" equals the stored sender_id. Robolectric only
 * records started services, so runQueuedWork takes each queued intent and calls onHandleIntent on
 * BaseIntentService subclasses by reflection. firebase builds a fresh PushService2 per intent and
 * idles the main looper so its posted work finishes before the assertions.
 */
package com.telteno.ms.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.FirstRunTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;

import app.core.BaseIntentService;
import app.core.PushService2;
import app.core.UltralightService;
import standin.PushRegistrarServer;
import standin.UpdateServer;

/** A new FCM token is registered with the update server and the push registrar; a push becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric only records started services; the queued work of the push services runs here. */
    private void runQueuedWork() throws Exception {
        // Polls until the queue is empty, so work started while an earlier item runs is handled in
        // the same pass.
        for (Intent work; (work = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(work.getComponent().getClassName());
            // Started services of other kinds are taken off the queue without running.
            if (BaseIntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                // getMethod finds only public methods, so onHandleIntent has to be public on the
                // queued service class.
                type.getMethod("onHandleIntent", Intent.class).invoke(service, work);
            }
        }
    }

    private void firebase(Intent intent) {
        // One fresh service per intent with a single startCommand; idling the main looper then
        // runs what the service posted.
        Robolectric.buildService(PushService2.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newTokenIsRegisteredAndAPushFromTheSenderIsShown() throws Exception {
        // The defined subscription starts protection, which binds the app's own scan engine service.
        Intent bind = new Intent(app, UltralightService.class);
        // Gives bindService a ready binder for UltralightService, so starting protection can
        // connect inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
        FirstRunTest.awaitStart();
        Hashtable<String, String> subscription = new Hashtable<>();
        subscription.put("state", "Trial");
        subscription.put("version", "1");
        // Expiry 30 days ahead, 30 * 86400000 ms, so the subscription counts as unexpired.
        subscription.put("date", String.valueOf(System.currentTimeMillis() + 30 * 86400000L));
        subscription.put("fcm", "1");
        // The push accepted later must come from this sender id.
        subscription.put("sender_id", "1234");
        FsmsUpdateInformation.getInstance(app).load(subscription);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // The tenant id becomes part of the registrar's subscribe path checked below.
        settings.putString(ApplicationSettings.Key.TENANT_ID, "test-tenant");

        try (UpdateServer update = new UpdateServer()) {
            // Built on the update server; the try block closes that server when the registration
            // checks end.
            PushRegistrarServer registrar = new PushRegistrarServer(update);
            firebase(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-1"));
            runQueuedWork();
            assertEquals("fcm-token-1", settings.getString(ApplicationSettings.Key.FCM_CLIENT_ID));
            // The request list is the failure message, so a failing run shows what was actually
            // sent.
            assertTrue(update.requests.toString(), update.requests.stream().anyMatch(q -> q.contains("TYPE=GCMREGISTER") && q.contains("fcm-token-1")));
            runQueuedWork();
            String subscribe = registrar.requests.get(0);
            // The subscribe request is expected under this tenant's path, carrying the new token
            // as device_token.
            assertTrue(subscribe, subscribe.startsWith("/api/pns/client/register/v1/test-tenant/subscribe ")
                    && subscribe.contains("device_token=fcm-token-1"));
            // The client id from the registrar's answer is stored in the settings.
            assertEquals("pns-client-1", settings.getString(ApplicationSettings.Key.PUSH_CLIENT_ID));
        }

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("from", "4321")
                .putExtra("pns_message_type_id", "offer").putExtra("pns_message_title", "Hello")
                .putExtra("pns_message_body", "News").putExtra("pns_message_button_url", "https://example.com/");
        // Another sender's message is dropped.
        firebase(push);
        // The message from 4321 does not match the stored sender id 1234, so no notification is
        // posted under id -48.
        assertNull(shadowOf(notifications).getNotification(-48));
        // putExtra changes the same intent, so only "from" differs from the dropped message.
        firebase(push.putExtra("from", "1234"));
        assertNotNull(shadowOf(notifications).getNotification(-48));
    }
}
