package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import standin.DoormanTokenServer;
import standin.ReputationServer;

/**
 * A mounted card is scanned; a removed package's infections and those of
 * an unmounted card whose files are gone are forgotten.
 */
@RunWith(RobolectricTestRunner.class)
public class CardScanTest {

    /** Robolectric matches no manifest filter with a data scheme, so the broadcast names the manifest's receiver. */
    private static Intent toListener(String action, Uri data) {
        return new Intent(action, data).setClass(AvTestSupport.app(), com.telteno.ufo.SystemEventListener.class);
    }

    @Test
    public void mountedCardIsScannedAndForgottenWhenGone() throws Exception {
        ServiceController<UltralightService> service = AvTestSupport.startEngine();
        File card = Files.createTempDirectory("sdcard").toFile();
        File threat = AvTestSupport.eicar(new File(card, "apps/eicar.com"));
        AvTestSupport.storeInfection(new File("/data/app/com.example.gone/base.apk"), "com.example.gone");
        // Mount scans wait until the device has been up a minute.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        AvTestSupport.broadcast(service, toListener(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        assertEquals("EICAR-AV-Test", AvTestSupport.awaitInfection(threat.getPath()));

        threat.delete();
        AvTestSupport.broadcast(service, toListener(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        AvTestSupport.broadcast(service, toListener(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        int left = -1;
        for (int i = 0; i < 200 && left != 0; i++) {
            AvTestSupport.idle();
            try (Cursor c = AvTestSupport.query("infections", "c2")) {
                left = c.getCount();
            }
        }
        assertEquals(0, left);
    }

    @Test
    public void cardScanGoesOnPastAFileWithoutAVerdict() throws Exception {
        ServiceController<UltralightService> service = AvTestSupport.startEngine();
        File card = Files.createTempDirectory("sdcard").toFile();
        new File(card, "a").createNewFile();
        new File(card, "b").createNewFile();
        File[] walked = card.listFiles();
        // The reputation service knows nothing of the app the walk meets first: it gets no verdict.
        AvTestSupport.apk(walked[0], "unknown");
        File threat = AvTestSupport.eicar(walked[1]);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        try (DoormanTokenServer doorman = AvTestSupport.servers(new ReputationServer[1])) {
            AvTestSupport.broadcast(service, toListener(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
            assertEquals("EICAR-AV-Test", AvTestSupport.awaitInfection(threat.getPath()));
        }
    }
}
