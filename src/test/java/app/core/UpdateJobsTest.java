package app.core;

import static app.core.AvTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.UpdateServer;

/**
 * The update alarm starts an update pass (UpdaterService through
 * UpdateManager), which checks for an update with the update server. The server refuses the
 * licence, so the app drops the stored subscription, tells the user it has expired and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    @Test
    public void updateAlarmRunsAPassWhichTheRefusedLicenceEnds() throws Exception {
        AvTestSupport.wifi(true);
        AvTestSupport.registerEngine();
        ProtectionManagerTest.subscription(ServiceState.Valid);
        try (UpdateServer server = new UpdateServer()) {
            AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
            UpdateScheduler.getInstance().scheduleAlarm(60000L);
            shadowOf(app()).clearStartedServices();
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            Intent start = shadowOf(app()).getNextStartedService();
            assertEquals(UpdaterService.class.getName(), start.getComponent().getClassName());
            shadowOf(alarms).getScheduledAlarms().clear();

            ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class, start).create().startCommand(0, 1);
            for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                AvTestSupport.idle();
            }

            assertTrue("requests " + server.requests, shadowOf(service.get()).isStoppedBySelf());
            assertTrue("requests " + server.requests, server.requests.toString().contains("REQUEST=1"));
            assertEquals(ServiceState.Undefined, SubscriptionManager.getInstance().getServiceState());
            // The expiry notice comes ten seconds later, from a thread of its own.
            for (int i = 0; i < 600 && !AvTestSupport.notified(-43); i++) {
                AvTestSupport.idle();
            }
            assertNotNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-43));
        }
    }
}
