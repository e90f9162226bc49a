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
    public static final String dumpPathPattern = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fsdump.%d.dat";
    private static int writeCount = 0;
    public static String versionName;
    public static String supportEmail;
    public static HashSet<String> allowedTags = null;
    public String appName;
    private String logTag;

    public CrashLogger() {}

    public static synchronized void log(String str, String str2, String str3) {
        String dat = String.format(Locale.US, dumpPathPattern, 1);
        writeEntry(str, str2, str3, dat);
    }

    private static synchronized void writeEntry(String str, String str2, String str3, String str4) {
        if (enabled && ((debugMode || !debugMode) && allowedTags != null && allowedTags.contains(str) && "mounted".equals(Environment.getExternalStorageState()))) {
            if (writeCount > 1000) {
                if (new File(String.format(Locale.US, dumpPathPattern, 1)).length() >= 5242880) {
                    rotateLogs();
                    writeDeviceInfo();
                }
                writeCount = 0;
            } else {
                writeCount++;
            }

            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(str4, true), 1024)) {
                bufferedWriter.write(str);
                bufferedWriter.write("[");
                bufferedWriter.write(str2);
                bufferedWriter.write("] ");
                bufferedWriter.write(timestampFormat.format(Calendar.getInstance().getTime()));
                bufferedWriter.write(": ");
                bufferedWriter.write(maskUrls(str3));
                bufferedWriter.newLine();
                bufferedWriter.close();
            } catch (Exception e) {
                return;
            }
        }
    }

    private static String maskUrls(String str) {
        Matcher matcher = Patterns.WEB_URL.matcher(str);
        while (matcher.find()) {
            String group = matcher.group(1);
            String group2 = matcher.group(1);
            str = str.replace(group, group2.substring(0, Math.min(13, group2.length())) + "..." + group2.substring(group2.length() - 4));
        }
        return str;
    }

    public static boolean sendCrashLog(Context context, String str) {
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.setSelector(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + supportEmail)));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{supportEmail});
        intent.putExtra("android.intent.extra.SUBJECT", "SAFE crash log");
        intent.putExtra("android.intent.extra.TEXT", "Please describe the problem here:");
        String[] externalStorageDirectory = Environment.getExternalStorageDirectory().list();
        if (externalStorageDirectory == null) {
            return false;
        }
        String str2 = null;
        ArrayList<Uri> arrayList = new ArrayList<>();
        String[] split = "fsdump.%d.dat".split("%");
        for (String absolutePath : externalStorageDirectory) {
            if (absolutePath.startsWith("MobileSecurityCrash")) {
                if (str2 == null) {
                    str2 = absolutePath;
                } else if (str2.compareTo(absolutePath) < 0) {
                    str2 = absolutePath;
                }
            } else if (absolutePath.startsWith(split[0])) {
                arrayList.add(FileProviderHelper.forAuthority(context, str + ".fileprovider").getUriForFile(new File(Environment.getExternalStorageDirectory(), absolutePath)));
            }
        }
        if (str2 != null) {
            arrayList.add(FileProviderHelper.forAuthority(context, str + ".fileprovider").getUriForFile(new File(Environment.getExternalStorageDirectory(), str2)));
        }
        if (arrayList.size() <= 0) {
            return false;
        }
        intent.putExtra("android.intent.extra.STREAM", arrayList);
        try {
            context.startActivity(Intent.createChooser(intent, "Send crash log"));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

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
                bufferedWriter.close();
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
