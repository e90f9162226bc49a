/*
 * Gets a token server and a reputation server from AvTestSupport.servers, adds an "obus" service
 * entry, and adds a "/samples" handler that keeps each request body. The test builds a malicious
 * APK tied to that reputation server with a given name and binary signature, and sets the app's
 * versionName. It then binds the scanner, turns on the two settings and scans the folder, idling
 * until a body arrives. Only the first body's first file is checked: detection name, OS release,
 * component name, package and version, and signature.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DoormanTokenServer;
import standin.ReputationServer;

/** A detected sample goes to the sample service with the device, SDK and app information. */
@RunWith(RobolectricTestRunner.class)
public class SampleMetadataTest {

    @Test
    public void detectedFileIsReportedWithTheDeviceInformation() throws Exception {
        // A one-element array lets AvTestSupport.servers hand back the reputation server it
        // creates next to the token server.
        ReputationServer[] reputation = new ReputationServer[1];
        // The handler may add from the HTTP server's thread while the test loop reads, hence a
        // copy-on-write list.
        List<String> samples = new CopyOnWriteArrayList<>();
        try (DoormanTokenServer doorman = AvTestSupport.servers(reputation)) {
            doorman.services.put("obus", Map.of("android_ultralight_sample", "https://obus.api.example/samples"));
            doorman.addContext("/samples", exchange -> {
                samples.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends headers with no body, and close ends the exchange.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            // The APK's signature block is binary (DER), not text.
            byte[] signature = {0x30, (byte) 0x82, 0x01, (byte) 0xc3, (byte) 0xff, 0x00, (byte) 0x80, 0x06};
            File sample = AvTestSupport.maliciousApk(new File(Files.createTempDirectory("scan").toFile(), "sample.apk"),
                    reputation[0], "Trojan:Android/Sample", signature);
            // The installed app's version, as the package manager reports it on a device.
            shadowOf(AvTestSupport.app().getPackageManager()).getInternalMutablePackageInfo(AvTestSupport.app().getPackageName()).versionName = "1.0";
            Intent bind = new Intent(AvTestSupport.app(), UltralightService.class);
            ScannerInterface scanner = ScannerInterface.Stub.asInterface(
                    Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
            scanner.setCredentials("user@example.com", "secret");
            // Cloud lookups on, and the user allows sample metadata to be sent.
            scanner.setBooleanSetting("ULSETT_a3", true);
            scanner.setBooleanSetting("ULSETT_a6", true);
            scanner.queueDirectoryScan(sample.getParent(), false);
            // Up to 400 idle rounds. If nothing arrives, samples.get(0) below throws rather than
            // asserting.
            for (int i = 0; i < 400 && samples.isEmpty(); i++) {
                AvTestSupport.idle();
            }
            JSONObject file = new JSONObject(samples.get(0)).getJSONArray("files").getJSONObject(0);
            assertEquals("Trojan:Android/Sample", file.getJSONArray("detections").getJSONObject(0).getString("name"));
            assertEquals(Build.VERSION.RELEASE, file.getJSONObject("client_os").getString("version"));
            assertEquals("Ultralight-SDK", file.getJSONObject("component").getString("name"));
            // Package and version are joined with a space to compare against the package name plus
            // the "1.0" set above.
            assertEquals(AvTestSupport.app().getPackageName() + " 1.0", file.getJSONObject("fs_product").getString("package")
                    + " " + file.getJSONObject("fs_product").getString("version"));
            // The signature travels as Base64, and decoding must give back every byte, including
            // those outside ASCII.
            assertArrayEquals(signature, Base64.getDecoder().decode(file.getJSONObject("android_files").getString("signature")));
        }
    }
}
