package app.core;

import android.app.Application;
import android.os.Environment;

import com.telteno.ms.engine.DefaultExceptionHandler;

/**
 * Set-up of the app's secondary processes: crashes there are written to the crash file too.
 */
public final class ProcessBootstrap {
    private ProcessBootstrap() {
    }

    public static void bootstrap(Application application) {
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
                Environment.getExternalStorageDirectory().getAbsolutePath(), Thread.getDefaultUncaughtExceptionHandler()));
    }
}
