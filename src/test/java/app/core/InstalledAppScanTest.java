/*
 * Builds the scan service and registers its binder, then loads a Valid answer, starts
 * ProtectionManager by hand and waits for its antiVirus connection. Each install writes a small
 * APK, registers it with the shadow package manager and returns its SHA-1. The reputation server
 * is primed with that hash. PACKAGE_ADDED is then broadcast, and the start intent it causes is fed
 * to the service by hand. The infections provider and notification -5 are polled until the result
 * appears.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.FirstRunTest;
import com.telteno.ms.settings.ServiceState;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.DoormanTokenServer;
import standin.ReputationServer;

/**
 * A newly installed app is scanned. The PACKAGE_ADDED broadcast reaches
 * SystemEventListener, which starts UltralightService with start type 2; its scanner hashes the
 * package's APK and asks the reputation service (address from the token service) for a verdict.
 */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in the before step and reused to deliver the start command caused by the broadcast.
     */
    private ServiceController<UltralightService> service;

    @Before
    public void startEngine() throws Exception {
        Intent bind = new Intent(app, UltralightService.class);
        service = Robolectric.buildService(UltralightService.class, bind).create();
        // ProtectionManager connects by binding, and this hands that bind the service's binder, so
        // antiVirus can be set below.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        FirstRunTest.awaitStart();
        // Forced to -2 before the manual start; ProtectionManagerTest shows -2 is also the state
        // after a reset.
        ProtectionManager.getInstance().state = -2;
        java.util.Hashtable<String, String> answer = new java.util.Hashtable<>();
        answer.put("state", ServiceState.Valid.name());
        answer.put("version", "1");
        // Expiry is 30 days ahead: 30 × 86,400,000 = 2,592,000,000 ms, beyond int range, hence the
        // long literals.
        answer.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
        FsmsUpdateInformation.getInstance(app).load(answer);
        // As SubscriptionManager does once the update server has defined the state.
        ProtectionManager.getInstance().start(false, false);
        // Up to 200 rounds of 25 ms; the assert message carries the last state if the connection
        // never came.
        for (int i = 0; i < 200 && ProtectionManager.getInstance().antiVirus == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertNotNull("scanner connected, state " + ProtectionManager.getInstance().state, ProtectionManager.getInstance().antiVirus);
    }

    /** Installs a package whose APK holds the given text; returns the APK's SHA-1. */
    private String install(String packageName, String content) throws Exception {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        // The APK is a zip with one manifest entry holding the given text, so different texts give
        // different files and hashes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(content.getBytes("UTF-8"));
            zip.closeEntry();
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        // Registers the package with sourceDir pointing at the APK, so the scanner can find the
        // file for the package.
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        StringBuilder hex = new StringBuilder();
        // Hashes the whole file as written, two lowercase hex digits per byte (0x0a gives "0a"),
        // 40 characters for SHA-1's 20 bytes; this must match the key the scanner sends.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(java.nio.file.Files.readAllBytes(apk.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Sends PACKAGE_ADDED and runs the service start it causes. */
    private void packageAdded(String packageName) {
        // Clears earlier started services, so the next one read is the one this broadcast caused.
        Shadows.shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        ShadowLooper.idleMainLooper();
        Intent start = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull("SystemEventListener started the scanner", start);
        // The -1 default makes a missing extra fail the check.
        assertEquals(2, start.getIntExtra("extra_data_starttype", -1));
        // Robolectric only records startService calls, so the recorded intent is delivered to the
        // service here.
        service.withIntent(start).startCommand(0, 1);
    }

    private Cursor infections() {
        // Column index 0 is c3, compared with the target, and index 1 is c4, returned as the name.
        return app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".ScanContentProvider/infections"),
                new String[]{"c3", "c4"}, null, null, null);
    }

    /** Waits for the package's infection row and notification; returns the row's c4 (infection name). */
    private String awaitInfection(String target) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Up to 400 rounds of 25 ms, about 10 seconds; on timeout it returns null, so the caller's
        // assertEquals reports the miss.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            try (Cursor c = infections()) {
                while (c != null && c.moveToNext()) {
                    // A row counts only once notification -5 exists too, so the notification is
                    // known to be posted by the time this returns.
                    if (target.equals(c.getString(0)) && Shadows.shadowOf(nm).getNotification(-5) != null) {
                        return c.getString(1);
                    }
                }
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void maliciousNewAppIsStoredAsInfectionAndNotified() throws Exception {
        try (DoormanTokenServer doorman = new DoormanTokenServer()) {
            doorman.services.put("lorsp", Map.of("fr", "https://lorsp.example/lorsp/fr"));
            ReputationServer reputation = new ReputationServer(doorman);
            String sha1 = install("com.example.bad", "bad app");
            // The reputation answer is keyed by the APK's hash; the code and the name are both
            // stored under it.
            reputation.codes.put(sha1, 95);
            reputation.names.put(sha1, "Trojan:Android/Example.A");

            packageAdded("com.example.bad");

            // An installed app's infection is stored under its package name.
            String infection = awaitInfection("com.example.bad");
            assertEquals("Trojan:Android/Example.A", infection);
            NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            assertNotNull("notification -5", Shadows.shadowOf(nm).getNotification(-5));
        }
    }
}
