package app.core;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

/**
 * The trusted current date: the system time corrected by the offset to real (network) time that
 * the last time sync stored.
 */
public final class TrialDateProvider {
    private static TrialDateProvider instance;
    private final Context context;

    private TrialDateProvider(Context context) {
        this.context = context;
    }

    public static synchronized TrialDateProvider getInstance(Context context) {
        if (instance == null) {
            instance = new TrialDateProvider(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Date getDate() {
        return new Date(System.currentTimeMillis()
                + ApplicationSettings.getInstance().getLong(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME));
    }

    /** Always: without network time (no offset stored yet) the device clock decides. */
    public boolean isActive() {
        return true;
    }

    /** Asks the time sync service for a fresh offset. */
    public void update() {
        NtpTimeSyncService.startSync(context, new Intent("get_ntp_time"));
    }
}
