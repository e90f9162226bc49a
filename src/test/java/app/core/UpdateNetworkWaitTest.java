package app.core;

import static app.core.AvTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telteno.core.NetworkStateChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An update alarm without a network leaves the update pending until the network comes
 * back, which starts the pass. A class of its own: the update scheduler keeps the application of
 * the JVM's first test (UpdateJobsTest's alarm would go there).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNetworkWaitTest {

    @Test
    public void updateAlarmWithoutNetworkWaitsForTheNetwork() throws Exception {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        UpdateScheduler.getInstance().scheduleAlarm(60000L);
        shadowOf(app()).clearStartedServices();
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Intent start = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(UpdaterService.class, start).create().startCommand(0, 1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), NetworkStateChangeReceiver.class)));

        AvTestSupport.wifi(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent again;
        do {
            again = shadowOf(app()).getNextStartedService();
        } while (!UpdaterService.class.getName().equals(again.getComponent().getClassName()));
        assertEquals(1, again.getIntExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", 0));
    }
}
