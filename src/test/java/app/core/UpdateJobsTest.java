package app.core;

import static app.core.AvTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.UpdateServer;

/**
 * Job 10 of the antivirus: the update alarm starts an update pass (UpdaterService through
 * UpdateManager), which checks for an update with the update server, then stops and sets the next
 * update alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    @Test
    public void updateAlarmRunsAPassAndSetsTheNextOne() throws Exception {
        AvTestSupport.wifi(true);
        AvTestSupport.registerEngine();
        Hashtable<String, String> known = new Hashtable<>();
        known.put("state", "Valid");
        known.put("version", "1");
        known.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
        FsmsUpdateInformation.getInstance(app()).load(known);
        try (UpdateServer server = new UpdateServer()) {
            server.information.putAll(known);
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
            assertNotNull("next update alarm", shadowOf(alarms).getNextScheduledAlarm());
        }
    }
}
