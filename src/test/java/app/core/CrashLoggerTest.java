/*
 * Checks that CrashLogger writes only allowed log levels to a dump file, and that it offers that
 * file for sending by mail. The logger is configured through static fields that each test resets.
 * The dump is read back from the path pattern with index 1. Sending returns false when the dump is
 * missing or the storage folder is gone.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.stream.Stream;

/** The crash log and sending it by mail. */
/* The plain Application: this class does not need the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashLoggerTest {
    /**
     * Passed to sendCrashLog in the failure cases, where no activity is needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These fields are static and outlive a test, so each test sets them again.
        CrashLogger.enabled = true;
        CrashLogger.supportEmail = "diagnostics@mail.example";
        // Only W and E are allowed, so the D line below must be dropped.
        CrashLogger.allowedTags = new HashSet<>(java.util.Arrays.asList("W", "E"));
    }

    private static String log() throws Exception {
        // Index 1 in Locale.US gives the first dump file; the test reads "" when it does not
        // exist.
        File file = new File(String.format(Locale.US, CrashLogger.dumpPathPattern, 1));
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void allowedLevelsAreWrittenOthersNot() throws Exception {
        CrashLogger.log("E", "Engine", "start failed");
        CrashLogger.log("D", "Engine", "debug detail");
        String text = log();
        // Each line starts with its tag, then the component in brackets.
        assertTrue(text, text.contains("E[Engine] "));
        assertTrue(text.contains("start failed"));
        assertFalse(text.contains("debug detail"));
    }

    @Test
    public void crashLogIsOfferedToAMailAppAsSharedFiles() throws Exception {
        CrashLogger.log("E", "Engine", "start failed");
        // The About screen sends it.
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The package name passed in sets the FileProvider authority, as the assertion further
        // down shows.
        assertTrue(CrashLogger.sendCrashLog(screen, "com.telteno.ms.fsafe"));
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND_MULTIPLE intent, whose mailto selector limits it to apps that
        // handle mail.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("mailto:diagnostics@mail.example", mail.getSelector().getData().toString());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telteno.ms.fsafe.fileprovider", files.get(0).getAuthority());
        // The shared file is the index-1 dump written above.
        assertEquals("fsdump.1.dat", new File(files.get(0).getPath()).getName());
    }

    @Test
    public void nothingToSendGivesFalse() {
        // Removing the dump leaves nothing to send.
        new File(String.format(Locale.US, CrashLogger.dumpPathPattern, 1)).delete();
        assertFalse(CrashLogger.sendCrashLog(app, "com.telteno.ms.fsafe"));
    }

    @Test
    public void missingStorageFolderGivesFalse() throws Exception {
        try (Stream<Path> paths = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            // Paths are sorted in reverse so that children are deleted before their folders,
            // because File.delete fails on a folder that is not empty.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        assertFalse(CrashLogger.sendCrashLog(app, "com.telteno.ms.fsafe"));
    }
}
