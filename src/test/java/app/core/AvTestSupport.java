package app.core;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.FirstRunTest;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.DoormanTokenServer;
import standin.ReputationServer;

/** Test-side state for the antivirus jobs: a valid subscription, the running engine, files and packages to scan. */
public final class AvTestSupport {
    /** The application of the running test. */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private AvTestSupport() {
    }

    /** A valid subscription starts protection, which binds the scan engine (registered for Robolectric's binds). */
    public static ServiceController<UltralightService> startEngine() throws Exception {
        // A device on Wi-Fi whose Downloads folder exists.
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs();
        wifi(true);
        ServiceController<UltralightService> service = registerEngine();
        FirstRunTest.awaitStart();
        ProtectionManager.getInstance().state = -2;
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("state", "Valid");
        answer.put("version", "1");
        answer.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
        FsmsUpdateInformation.getInstance(app()).load(answer);
        ProtectionManager.getInstance().start(false, false);
        for (int i = 0; i < 200 && ProtectionManager.getInstance().antiVirus == null; i++) {
            idle();
        }
        assertNotNull("scanner connected", ProtectionManager.getInstance().antiVirus);
        return service;
    }

    /** Hands Robolectric's binds of the scan engine the engine's binder. */
    public static ServiceController<UltralightService> registerEngine() {
        Intent bind = new Intent(app(), UltralightService.class);
        ServiceController<UltralightService> service = Robolectric.buildService(UltralightService.class, bind).create();
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        return service;
    }

    /** The token and reputation stand-ins; the caller closes the returned token server. */
    public static DoormanTokenServer servers(ReputationServer[] reputation) throws Exception {
        DoormanTokenServer doorman = new DoormanTokenServer();
        doorman.services.put("lorsp", Map.of("fr", "https://lorsp.example/lorsp/fr"));
        reputation[0] = new ReputationServer(doorman);
        return doorman;
    }

    /** Writes an APK holding the text (and a signature block, if given). */
    public static File apk(File file, String text, byte[]... signature) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(text.getBytes("UTF-8"));
            zip.closeEntry();
            for (byte[] block : signature) {
                zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
                zip.write(block);
            }
        }
        return file;
    }

    /** Writes an APK holding the text (and a signature block, if given); the reputation service calls it malware. */
    public static File maliciousApk(File file, ReputationServer reputation, String name, byte[]... signature) throws Exception {
        apk(file, name, signature);
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))));
        reputation.codes.put(sha1, 95);
        reputation.names.put(sha1, name);
        return file;
    }

    /** Installs a package whose APK the reputation service calls malware. */
    public static void installMalicious(String packageName, ReputationServer reputation, String name) throws Exception {
        install(packageName, maliciousApk(new File(app().getCacheDir(), packageName + ".apk"), reputation, name));
    }

    public static void install(String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        Shadows.shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Writes the anti-virus test file, which the engine detects without asking a server. */
    public static File eicar(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes("ISO-8859-1"));
        return file;
    }

    /** An infection as a scan job stores it: the file, and the package it belongs to or "EICAR". */
    public static void storeInfection(File file, String location) {
        com.telteno.ufo.Infection found = new com.telteno.ufo.Infection(file.getPath(), location, true);
        found.details = "EICAR-AV-Test";
        DatabaseManager.getInstance(app()).insertInfection(found, 1);
    }

    public static Cursor query(String path, String... columns) {
        return app().getContentResolver().query(Uri.parse("content://" + app().getPackageName() + ".ScanContentProvider/" + path), columns, null, null, null);
    }

    /** Waits until an infection row names the target (package name or path); returns its infection name, or null. */
    public static String awaitInfection(String target) throws Exception {
        for (int i = 0; i < 400; i++) {
            try (Cursor c = query("infections", "c2", "c3", "c4")) {
                while (c != null && c.moveToNext()) {
                    if (target.equals(c.getString(0)) || target.equals(c.getString(1))) {
                        idle();
                        return c.getString(2);
                    }
                }
            }
            idle();
        }
        return null;
    }

    /** Fires the scheduled-scan alarm; the next one is then set. */
    public static void fireScanAlarm() throws Exception {
        android.app.AlarmManager alarms = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        Shadows.shadowOf(alarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertNotNull("next scan scheduled", Shadows.shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** Sends a system broadcast and runs the scan engine starts it causes. */
    public static void broadcast(ServiceController<UltralightService> service, Intent intent) {
        Shadows.shadowOf(app()).clearStartedServices();
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        for (Intent start; (start = Shadows.shadowOf(app()).getNextStartedService()) != null; ) {
            if (UltralightService.class.getName().equals(start.getComponent().getClassName())) {
                service.withIntent(start).startCommand(0, 1);
            }
        }
    }

    /** Connects the device to Wi-Fi, or leaves it on mobile data only. */
    public static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(cm).setActiveNetworkInfo(on ? wifi : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
    }

    public static boolean notified(int id) {
        return Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id) != null;
    }

    public static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(25);
    }
}
