/*
 * Checks the boot scan end to end. The scan engine starts under a valid subscription, a test virus
 * file is written to Documents, and the boot scan setting is switched on. BOOT_COMPLETED is then
 * delivered, and the clock moves a minute ahead. The test waits for the infection row that names
 * the file.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.telteno.ms.settings.ApplicationSettings;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.DoormanTokenServer;
import standin.ReputationServer;

/** The boot scan, a minute after BOOT_COMPLETED with the boot scan on. */
@RunWith(RobolectricTestRunner.class)
public class BootScanTest {

    @Test
    public void bootScanRunsAMinuteAfterBoot() throws Exception {
        ServiceController<UltralightService> service = AvTestSupport.startEngine();
        try (DoormanTokenServer doorman = AvTestSupport.servers(new ReputationServer[1])) {
            File threat = AvTestSupport.eicar(new File(Environment.getExternalStorageDirectory(), "Documents/eicar.com"));
            ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED, true);
            // Lets the setting change be handled before the boot broadcast arrives.
            ShadowLooper.idleMainLooper();

            // broadcast also runs the scan engine starts that the receiver asks for.
            AvTestSupport.broadcast(service, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // idleFor moves Robolectric's clock ahead and runs the tasks due in that minute, so
            // the delayed scan starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

            assertEquals("EICAR-AV-Test", AvTestSupport.awaitInfection(threat.getPath()));
        }
    }
}
