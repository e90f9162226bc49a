/*
 * Process-wide uncaught-exception handler that writes a crash log file, reports the crash to
 * tracking, and then passes the exception on to the handler it replaced. Each log starts with a
 * short summary of the app version and which protection features are enabled, followed by the
 * stack trace.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telteno.ms.tracking.TrackingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import app.core.ProtectionFeature;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String crashLogDir;
    /**
     * The handler that was the default before this one; a null value makes the final delegation
     * throw.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public DefaultExceptionHandler(String crashLogDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
        this.crashLogDir = crashLogDir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        File crashLogDir = new File(this.crashLogDir);
        // The mkdirs result is ignored. If the directory cannot be created, opening the file fails
        // and the error is caught below.
        crashLogDir.mkdirs();
        // The file name carries the crash time in milliseconds, so separate crashes do not
        // overwrite each other; for example, time 12345 gives
        // "<dir>/MobileSecurityCrash12345.log".
        String logFileName = String.format("%s/MobileSecurityCrash%s.log", this.crashLogDir, ((Long) System.currentTimeMillis()).toString());
        FileOutputStream fileOut = null;
        PrintWriter writer = null;

        try {
            fileOut = new FileOutputStream(logFileName);
            writer = new PrintWriter(fileOut);
            writer.write(buildSummary(MobileSecurityApplication.getAppContext()));
            writer.flush();
            ex.printStackTrace(writer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the PrintWriter also closes fileOut; the second close then has no effect,
            // and any IOException from it is only printed.
            if (writer != null) {
                writer.close();
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        TrackingHelper.getInstance().onEvent(61, "DefaultExceptionHandler", ex);

        // Delegation comes last, so the previous handler runs only after the log file and tracking
        // event are done.
        defaultHandler.uncaughtException(thread, ex);
    }

    private static String buildSummary(Context context) {
        StringBuilder summary = new StringBuilder();
        summary.append("Build version ");
        // Falls back to "unknown" when the package lookup fails.
        String versionName = "unknown";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        summary.append(versionName);
        summary.append("F-Safe\n");
        summary.append("Antivirus active: ").append(ProtectionFeature.ANTI_VIRUS.isEnabled(context)).append("\n");
        summary.append("Application privacy active: ").append(ProtectionFeature.APPLICATION_PRIVACY.isEnabled(context)).append("\n");
        summary.append("Browsing Protection active: ").append(ProtectionFeature.BROWSING_PROTECTION.isEnabled(context)).append("\n");
        summary.append("Banking Protection active: ").append(ProtectionFeature.BANKING_PROTECTION.isEnabled(context)).append("\n");
        summary.append("Parental Control active: ").append(ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)).append("\n");
        summary.append("Finder active: ").append(ProtectionFeature.FINDER.isEnabled(context)).append("\n");

        return summary.toString();
    }
}
