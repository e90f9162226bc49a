/*
 * Computes and sets the next scan alarm from stored settings and, as an instance, forwards three
 * strings to a remote service and keeps a synchronized flag. scheduleScan builds the next daily,
 * weekly or monthly time, then scheduleAlarm cancels the earlier alarm through cancelScanAlarm and
 * sets a one-shot alarm for ScheduledScanReceiver. setReceiverEnabled records the pending flag in
 * settings and switches the Wi-Fi connectivity receiver to match.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData$2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.Time;

import com.telteno.core.WifiConnectivityChangeReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Calendar;

/**
 * The instance fields serve only the CredentialStore methods; the static methods take their
 * context from the application.
 */
public final class ScanScheduler implements CredentialStore {
  private Context context;
  private boolean scanPending;

  public ScanScheduler() {}

  public static synchronized void scheduleScan() {
    PrefStore settings = ApplicationSettings.getInstance();
    int scanFrequency = settings.getInt(ApplicationSettings.Key.SCAN_FREQUENCY);
    Time scanTime = LiveData$2.parseTime(settings.getString(ApplicationSettings.Key.SCAN_TIME));

    // period is the Calendar field to advance and interval the amount added to it when the
    // computed time has already passed; 5 is DAY_OF_MONTH.
    int period = 5;
    int interval = 0;

    Calendar nextScanEvent = Calendar.getInstance();
    Calendar current = Calendar.getInstance();
    // Fields 2, 11, 12, 13 and 14 are MONTH, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the
    // candidate is today at the stored hour and minute with seconds cleared.
    int currentMonth = current.get(2);
    nextScanEvent.set(2, currentMonth);
    nextScanEvent.set(11, scanTime.hour);
    nextScanEvent.set(12, scanTime.minute);
    nextScanEvent.set(13, 0);
    nextScanEvent.set(14, 0);
    // Any other frequency keeps interval at 0, so the add below leaves the date unchanged.
    switch (scanFrequency) {
    case 1: // daily
      period = 5;
      interval = 1;
      break;
    case 2: // weekly
      period = 7;
      interval = 7;
      int nextScanDay = settings.getInt(ApplicationSettings.Key.SCAN_DAY);
      // Field 7 is DAY_OF_WEEK; setting it moves the candidate to that weekday within the current
      // week, which may fall before today.
      nextScanEvent.set(7, nextScanDay);
      break;
    case 3: // monthly
      period = 2;
      interval = 1;
      // Field 5 is DAY_OF_MONTH, so the candidate becomes the first of the current month.
      nextScanEvent.set(5, 1);
      break;
    }

    long delay = nextScanEvent.getTime().getTime() - System.currentTimeMillis();
    // Example: a daily scan at 08:00 computed at 09:30 gives a negative delay, and adding one day
    // yields tomorrow at 08:00, about 22.5 hours ahead. Only one step is added.
    if (delay < 0) {
      nextScanEvent.add(period, interval);
      delay = nextScanEvent.getTime().getTime() - System.currentTimeMillis();
    }

    scheduleAlarm(delay);
  }

  public static synchronized void scheduleRetry() {
    // 10000 ms puts the next attempt ten seconds from now, replacing any scheduled scan alarm.
    scheduleAlarm(10000);
  }
  
  private static void scheduleAlarm(long delay) {
    // Cancelling first and reusing the returned PendingIntent makes the new alarm replace the
    // earlier one.
    PendingIntent scanIntent = cancelScanAlarm();

    Context context = MobileSecurityApplication.getAppContext();
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null && scanIntent != null) {
      long scheduledTime = Calendar.getInstance().getTimeInMillis() + delay;
      // RTC counts in wall-clock time and does not wake the device.
      alarmManager.set(AlarmManager.RTC, scheduledTime, scanIntent);
    }
  }

  public static synchronized PendingIntent cancelScanAlarm() {
    Context context = MobileSecurityApplication.getAppContext();

    Intent scanIntent = new Intent(context, ScheduledScanReceiver.class);
    scanIntent.setAction("lieuy ,b");
    // With request code 0 and no flags, an existing matching PendingIntent is returned, so cancel
    // matches alarms set earlier with this intent.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, scanIntent, 0);
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null && pendingIntent != null) {
      alarmManager.cancel(pendingIntent); // removes any previous alarm set with the same intent
    }
    return pendingIntent;
  }
  
  public static void setReceiverEnabled(Context context, boolean enabled) {
    PrefStore settings = ApplicationSettings.getInstance();
    // The flag is stored as JSON text.
    settings.putValue(ApplicationSettings.Key.SCHEDULED_SCAN_PENDING, settings.serializer.toJson(enabled, boolean.class));

    ComponentName wifiReceiver = new ComponentName(context, WifiConnectivityChangeReceiver.class);
    PackageManager pm = context.getPackageManager();
    int componentState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    // The setting is written only when it differs; DONT_KILL_APP keeps the app process running.
    if (pm.getComponentEnabledSetting(wifiReceiver) != componentState) {
      pm.setComponentEnabledSetting(wifiReceiver, componentState, PackageManager.DONT_KILL_APP);
    }
  }

  /**
   * Only this constructor sets the context that saveCredentials uses.
   */
  public ScanScheduler(Context context) {
    scanPending = false;
    this.context = context;
  }
  
  @Override
  public final void saveCredentials(String phone, String challenge, String secret) {
    // The service is started with the WIPE action, carrying the three arguments as extras.
    Intent saveCredentials = new Intent(context, RemoteATService.class);
    saveCredentials.setAction("com.telteno.ms.remote.at.WIPE");
    saveCredentials.putExtra("extra.at.reply.addr", phone);
    saveCredentials.putExtra("extra.at.admin.id", challenge);
    saveCredentials.putExtra("extra.at.lock.key", secret);
    ServiceLauncher.launch(context, saveCredentials);
  }
  
  @Override
  public final synchronized void setStored(boolean pending) {
    this.scanPending = pending;
  }

  @Override
  public final synchronized boolean isStored() {
    return scanPending;
  }
}
