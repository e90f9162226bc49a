/*
 * Builds a one-entry APK in a new temp directory, takes its SHA-1 as 40 hex digits, and primes a
 * reputation server with a code and an infection name for that hash. The reputation server is
 * found through the "lorsp" entry on the token server. The test binds UltralightService
 * in-process, sets credentials and a setting, and registers a status callback that pushes each
 * per-file result into a queue. It then scans the APK's folder and waits for the first result,
 * which must be INFECTED. Finally it reads the hash's row back twice: through CacheDatabase, and
 * straight from the ORSP_CACHE file, where column c5 must not hold the plain name.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DoormanTokenServer;
import standin.ReputationServer;

/**
 * A file scan asks the reputation service about the file's SHA-1 and keeps the answer in
 * the ORSP cache, whose infection names are stored encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class ReputationCacheTest {

    /**
     * The directory is new, so the scan finds only this file and the first result the callback
     * queues belongs to it.
     */
    private static File apk() throws Exception {
        File file = new File(Files.createTempDirectory("scan").toFile(), "sample.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
            zip.closeEntry();
        }
        return file;
    }

    @Test
    public void scanVerdictComesFromTheServiceAndIsCachedEncrypted() throws Exception {
        File sample = apk();
        // The hash is taken over the bytes as written, so the key matches the file on disk. With
        // %040x, a digest starting with 0x0a still yields 40 characters with its leading "0a",
        // where plain BigInteger hex would drop the zero.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(sample.toPath()))));
        try (DoormanTokenServer doorman = new DoormanTokenServer()) {
            // The service entry goes in before the reputation server is built on the token server.
            doorman.services.put("lorsp", Map.of("fr", "https://lorsp.example/lorsp/fr"));
            ReputationServer reputation = new ReputationServer(doorman);
            // The 95 given here must come back as the cached entry's fsoResult.
            reputation.codes.put(sha1, 95);
            reputation.names.put(sha1, "Trojan:Android/Sample");

            Application app = RuntimeEnvironment.getApplication();
            Intent bind = new Intent(app, UltralightService.class);
            // The service is created and bound directly, and its binder is wrapped so calls stay
            // in this process.
            ScannerInterface scanner = ScannerInterface.Stub.asInterface(
                    Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
            scanner.setCredentials("user@example.com", "secret");
            scanner.setBooleanSetting("ULSETT_a3", true);
            // Only onFileScanned feeds the queue, so the test can wait on it with a timeout.
            BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
            scanner.registerStatusCallback(new ScanStatusCallback.Stub() {
                @Override public void onFileStarted(String path, long timestamp) { }
                @Override public void onFileScanned(String path, int fileResult, long timestamp) { results.add(fileResult); }
                @Override public void onStateChanged(int state, long timestamp) { }
                @Override public void onInfection(com.telteno.ufo.Infection infection, long timestamp) { }
                @Override public void onCompleted(int totalResult, long timestamp) { }
                @Override public void onProgress(int totalFiles, int finishedFiles, long timestamp) { }
                @Override public void onThreatFound(String filePath, int severity, long timestamp) { }
            });
            scanner.queueDirectoryScan(sample.getParent(), false);
            // This is null after 30 seconds with no result. The assert message shows what the
            // server was asked, which tells a missing lookup from a slow scan.
            Integer result = results.poll(30, TimeUnit.SECONDS);
            assertNotNull("no result; asked " + reputation.asked, result);
            assertEquals("asked " + reputation.asked, ScannerService.ScanResult.INFECTED.code, (int) result);

            // CacheDatabase returns the stored entry with its name readable, which the next assert
            // checks.
            CacheEntry cached = CacheDatabase.getInstance(app).getEntry(sha1);
            assertEquals(95, cached.fsoResult);
            assertEquals("Trojan:Android/Sample", cached.infName);
            // This opens the database read-only, bypassing CacheDatabase. If no row has c2 equal
            // to the hash, getString throws after an unchecked moveToFirst.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ORSP_CACHE").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor row = db.rawQuery("SELECT c5 FROM t1 WHERE c2 = ?", new String[]{sha1})) {
                row.moveToFirst();
                assertNotEquals("stored encrypted", "Trojan:Android/Sample", row.getString(0));
            }
        }
    }
}
