/*
 * Appends tagged, timestamped log lines to a numbered dump file on external storage, keeps one
 * rotated copy, and offers the dump files as mail attachments. Public static switches drive it:
 * enabled and allowedTags gate log, and loggingEnabled gates writeDeviceInfo. versionName,
 * buildNumber and supportEmail have to be set before they are written or sent. Entries go to slot
 * 1; every so often the file size is checked, and from 5 MiB (5242880 bytes) on, rotateLogs moves
 * slot 1 to slot 2 and a device header starts the new file.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Patterns;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;

public final class CrashLogger {
    public static boolean debugMode = false;
    public static String buildNumber;
    public int logLevel;
    public static boolean loggingEnabled = false;
    public static boolean enabled = false;
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    /**
     * Built once at class load; %d is filled with slot number 1 or 2.
     */
    public static final String dumpPathPattern = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fsdump.%d.dat";
    private static int writeCount = 0;
    public static String versionName;
    public static String supportEmail;
    /**
     * While null, no tag passes the filter and nothing is logged.
     */
    public static HashSet<String> allowedTags = null;
    public String appName;
    private String logTag;

    public CrashLogger() {}

    public static synchronized void log(String tag, String source, String message) {
        String path = String.format(Locale.US, dumpPathPattern, 1);
        writeEntry(tag, source, message, path);
    }

    private static synchronized void writeEntry(String tag, String source, String message, String path) {
        // An entry is written only if enabled is set, allowedTags contains the tag and storage is
        // mounted; the debugMode test holds either way, so it does not change the outcome.
        if (enabled && ((debugMode || !debugMode) && allowedTags != null && allowedTags.contains(tag) && "mounted".equals(Environment.getExternalStorageState()))) {
            // Calls 1 to 1001 raise the counter to 1001; call 1002 checks the size and resets the
            // counter, and that call still writes its entry.
            if (writeCount > 1000) {
                if (new File(String.format(Locale.US, dumpPathPattern, 1)).length() >= 5242880) {
                    // Rotating first puts the device header at the top of the fresh slot-1 file,
                    // but only if loggingEnabled is set.
                    rotateLogs();
                    writeDeviceInfo();
                }
                writeCount = 0;
            } else {
                writeCount++;
            }

            // Append mode creates the file if it is missing; the writer is closed, and so flushed,
            // after each entry, and any I/O error drops that entry silently.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(path, true), 1024)) {
                bufferedWriter.write(tag);
                bufferedWriter.write("[");
                bufferedWriter.write(source);
                bufferedWriter.write("] ");
                bufferedWriter.write(timestampFormat.format(Calendar.getInstance().getTime()));
                bufferedWriter.write(": ");
                bufferedWriter.write(maskUrls(message));
                bufferedWriter.newLine();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Shortens the first capture group of each web URL match to its first 13 characters, "..." and
     * its last 4, so "example.com/abcdefghijk" becomes "example.com/a...hijk". The matcher scans
     * the original text, so replacements do not shift later matches, and replace changes every
     * occurrence of the group.
     */
    private static String maskUrls(String text) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String group = matcher.group(1);
            String group2 = matcher.group(1);
            text = text.replace(group, group2.substring(0, Math.min(13, group2.length())) + "..." + group2.substring(group2.length() - 4));
        }
        return text;
    }

    /**
     * Sends every dump file plus the newest crash file through a chooser. The SENDTO mailto
     * selector limits the choice to apps that handle mail to supportEmail. Returns true only if
     * the chooser was started.
     */
    public static boolean sendCrashLog(Context context, String packageName) {
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.setSelector(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + supportEmail)));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{supportEmail});
        intent.putExtra("android.intent.extra.SUBJECT", "SAFE crash log");
        intent.putExtra("android.intent.extra.TEXT", "Please describe the problem here:");
        String[] fileNames = Environment.getExternalStorageDirectory().list();
        if (fileNames == null) {
            return false;
        }
        String newestCrashLog = null;
        ArrayList<Uri> uris = new ArrayList<>();
        // The part before %d, so files of both slots match.
        String[] split = "fsdump.%d.dat".split("%");
        for (String fileName : fileNames) {
            if (fileName.startsWith("MobileSecurityCrash")) {
                // The newest crash file is the one with the greatest name by String.compareTo.
                if (newestCrashLog == null) {
                    newestCrashLog = fileName;
                } else if (newestCrashLog.compareTo(fileName) < 0) {
                    newestCrashLog = fileName;
                }
            } else if (fileName.startsWith(split[0])) {
                // Each file is shared as a content URI from the helper, using the package name
                // plus ".fileprovider" as the authority.
                uris.add(FileProviderHelper.forAuthority(context, packageName + ".fileprovider").getUriForFile(new File(Environment.getExternalStorageDirectory(), fileName)));
            }
        }
        if (newestCrashLog != null) {
            uris.add(FileProviderHelper.forAuthority(context, packageName + ".fileprovider").getUriForFile(new File(Environment.getExternalStorageDirectory(), newestCrashLog)));
        }
        // With no matching file there is nothing to attach, so no activity is started.
        if (uris.size() <= 0) {
            return false;
        }
        intent.putExtra("android.intent.extra.STREAM", uris);
        try {
            context.startActivity(Intent.createChooser(intent, "Send crash log"));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes slot 2, then renames slot 1 to slot 2; the loop body runs once, for i = 1. Slot 1 is
     * deleted only after a successful rename and only if it still exists.
     */
    public static void rotateLogs() {
        File file = new File(String.format(Locale.US, dumpPathPattern, 2));
        if (file.exists()) {
            file.delete();
        }
        for (int i = 1; i > 0; i--) {
            File file2 = new File(String.format(Locale.US, dumpPathPattern, 1));
            if (file2.exists() && file2.renameTo(new File(String.format(Locale.US, dumpPathPattern, 2))) && file2.exists()) {
                file2.delete();
            }
        }
    }

    /**
     * Appends a timestamped version line and the device build properties to slot 1, each on its
     * own line, gated by loggingEnabled rather than enabled.
     */
    public static synchronized void writeDeviceInfo() {
        String extarnalState = Environment.getExternalStorageState();
        if (loggingEnabled && "mounted".equals(extarnalState)) {
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(String.format(Locale.US, dumpPathPattern, 1), true), 1024)) {
                bufferedWriter.write(timestampFormat.format(Calendar.getInstance().getTime()));
                bufferedWriter.write(": ");
                bufferedWriter.write("Version: " + versionName + " " + buildNumber);
                bufferedWriter.newLine();
                bufferedWriter.write(String.format(Locale.US, "Manufacturer: %s\n", android.os.Build.MANUFACTURER));
                bufferedWriter.write(String.format(Locale.US, "Model: %s\n", android.os.Build.MODEL));
                bufferedWriter.write(String.format(Locale.US, "Brand: %s\n", android.os.Build.BRAND));
                bufferedWriter.write(String.format(Locale.US, "Android version: %s %s %s\n", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL, android.os.Build.VERSION.CODENAME));
                bufferedWriter.write(String.format(Locale.US, "Fingerprint: %s\n", android.os.Build.FINGERPRINT));
                bufferedWriter.write(String.format(Locale.US, "Hardware: %s\n", android.os.Build.HARDWARE));
                bufferedWriter.write(String.format(Locale.US, "ABIs: %s\n", Arrays.toString(android.os.Build.SUPPORTED_ABIS)));
                bufferedWriter.write(String.format(Locale.US, "VM version: %s\n", System.getProperty("java.vm.version")));
            } catch (Exception e) {
                return;
            }
        }
    }

    public CrashLogger(String path, String str2) {
        appName = path;
        logTag = str2;
        logLevel = 1;
    }
}
