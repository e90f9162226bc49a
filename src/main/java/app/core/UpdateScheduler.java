/*
 * Arms a one-shot AlarmManager alarm that starts UpdaterService with service type 1 after a delay.
 * The instance is a DefaultScheduler, which supplies the default delay through getDelay. Each
 * scheduling records the due time in settings and removes UpdateManager from the network
 * listeners, so a pending network trigger does not also fire.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Calendar;
import java.util.Date;

public abstract class UpdateScheduler {
    private final int type;
    private Context context;

    public static synchronized UpdateScheduler getInstance() {
        return instance;
    }

    private static UpdateScheduler instance = new DefaultScheduler();

    protected UpdateScheduler() {
        this.context = MobileSecurityApplication.getAppContext();
        this.type = 1;
    }

    public final boolean scheduleDefault() {
        return scheduleAlarm(getDelay());
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces the
     * previously set alarm. Type 1 is RTC, wall-clock time that does not wake the device. Example:
     * j = 3,600,000 ms sets the alarm one hour from now. Returns false only when the alarm service
     * or PendingIntent is unavailable.
     */
    public final boolean scheduleAlarm(long j) {
        Intent intent = new Intent(this.context, UpdaterService.class);
        intent.putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", 1);
        PendingIntent service = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
        if (alarmManager == null || service == null) {
            return false;
        }
        long timeInMillis = Calendar.getInstance().getTimeInMillis() + j;
        alarmManager.set(1, timeInMillis, service);
        ApplicationSettings.getInstance().setScheduledUpdateTime(new Date(timeInMillis));
        Object[] objArr = {Double.toString(new TimeSpan(j).millis * 1.0d / 3.6E06)};
        // Calling getInstance here can itself run UpdateManager's first-call reset.
        NetworkListenerRegistry.getInstance().removeListener(UpdateManager.getInstance());
        return true;
    }

    protected abstract long getDelay();
}
