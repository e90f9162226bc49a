/*
 * Two scheduled-scan tests. The first fires the alarm with Wi-Fi off, then expects the pending
 * flag and WifiConnectivityChangeReceiver enabled. It then writes an EICAR file, turns Wi-Fi on
 * and broadcasts a connectivity change, expecting the infection found and the flag cleared. The
 * second installs an app unknown to the reputation server, fires the alarm twice, and after each
 * expects the newest count of ended type-5 jobs to end as "3 100". Both read job state through the
 * provider helper.
 */
package app.core;

import static app.core.AvTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.telteno.core.WifiConnectivityChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.DoormanTokenServer;
import standin.ReputationServer;

/**
 * The scheduled scan's alarm. With mobile data not allowed for scans, the
 * alarm on mobile data leaves the scan pending until Wi-Fi comes, which runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledScanTest {

    @Test
    public void scheduledScanOnMobileDataRunsOnceWifiComes() throws Exception {
        AvTestSupport.startEngine();
        // As the class comment says, this keeps scans off mobile data, so with Wi-Fi off the alarm
        // must wait.
        ApplicationSettings.getInstance().putInt(Key.AV_DATA_USAGE, 1);
        ApplicationSettings.getInstance().putBoolean(Key.SCHEDULED_SCAN, true);
        AvTestSupport.wifi(false);
        // Runs what the engine start and setting changes posted to the main looper before the
        // alarm fires.
        ShadowLooper.idleMainLooper();

        AvTestSupport.fireScanAlarm();
        assertTrue(ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN_PENDING));
        ComponentName retry = new ComponentName(app(), WifiConnectivityChangeReceiver.class);
        // The receiver must be enabled for the later connectivity broadcast to reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager().getComponentEnabledSetting(retry));

        try (DoormanTokenServer doorman = AvTestSupport.servers(new ReputationServer[1])) {
            // The threat is written only after the alarm, so finding it shows the Wi-Fi broadcast
            // started the scan.
            File threat = AvTestSupport.eicar(new File(Environment.getExternalStorageDirectory(), "Documents/eicar.com"));
            AvTestSupport.wifi(true);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling delivers the broadcast to the enabled receiver.
            ShadowLooper.idleMainLooper();

            assertEquals("EICAR-AV-Test", AvTestSupport.awaitInfection(threat.getPath()));
            assertFalse(ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN_PENDING));
        }
    }

    /** A scheduled scan that met an app without a verdict is saved finished, so the next alarm scans again. */
    @Test
    public void scanThatMetAnAppWithoutAVerdictLetsTheNextAlarmScan() throws Exception {
        AvTestSupport.startEngine();
        ApplicationSettings.getInstance().putBoolean(Key.SCHEDULED_SCAN, true);
        ShadowLooper.idleMainLooper();
        // An app the reputation service knows nothing of.
        AvTestSupport.install("com.example.unknown", AvTestSupport.apk(new File(app().getCacheDir(), "unknown.apk"), "unknown"));

        try (DoormanTokenServer doorman = AvTestSupport.servers(new ReputationServer[1])) {
            AvTestSupport.fireScanAlarm();
            // "3 100" is the state and result of an ended scheduled job, joined by
            // awaitScheduledJobs.
            assertEquals("3 100", awaitScheduledJobs(1));
            AvTestSupport.fireScanAlarm();
            // Waiting for two ended jobs shows the second alarm started a new scan rather than
            // being held back by the first.
            assertEquals("3 100", awaitScheduledJobs(2));
        }
    }

    /** Waits until n scheduled-scan jobs (type 5) have ended; the state and result of the last one. */
    private static String awaitScheduledJobs(int n) throws Exception {
        String last = null;
        // Each of up to 400 rounds rereads the whole jobs table and counts type-5 rows whose state
        // is neither queued nor running.
        for (int i = 0; i < 400; i++) {
            int ended = 0;
            try (Cursor c = AvTestSupport.query("jobs", "c1", "c2", "c5")) {
                while (c.moveToNext()) {
                    if (c.getInt(0) == 5 && c.getInt(1) != Task2.TaskState.queued && c.getInt(1) != Task2.TaskState.running) {
                        ended++;
                        // last is the last matching row in cursor order, not necessarily the
                        // newest job.
                        last = c.getInt(1) + " " + c.getInt(2);
                    }
                }
            }
            if (ended >= n) {
                return last;
            }
            AvTestSupport.idle();
        }
        // When the rounds run out it still returns what it saw, possibly null, so the caller's
        // assertEquals shows it.
        return last;
    }
}
