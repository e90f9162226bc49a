/*
 * Applies anti-virus remote settings: the protection switch, the real-time tracking permission,
 * and the scheduled-scan switch, frequency, weekday and time of day. apply reads each registered
 * item and writes what differs from the stored preferences. It builds two flags: changed, which is
 * returned to the caller, and scheduleChanged, which decides at the end whether the scan alarm is
 * rescheduled or cancelled. That decision uses the protection state from /Value, or the current
 * feature state when /Value carried no value.
 */
package com.telteno.ms.settings.remote;

import android.arch.lifecycle.LiveData$2;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem.RemoteAppSettingBooleanItem;
import com.telteno.ms.settings.RemoteAppSettingItem.RemoteAppSettingIntegerItem;

import app.core.PrefStore;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ScanScheduler;

/**
 * Handler to parse and apply anti-virus remote settings.
 */
public class AntiVirusRemoteSettingsHandler extends FeatureRemoteSettingHandler {
    private final String rtpnPath = "/RTPN";
    private final String scheduledPath = "/Scheduled";
    private final String frequencyPath = "/Scheduled/Frequency";
    private final String weekDayPath = "/Scheduled/WeekDay";
    private final String timePath = "/Scheduled/Time";

    private final int frequencyMin = 1;
    private final int weekDayMax = 7;
    private final int timeMin = 0;
    /**
     * Scan time is given in minutes since midnight, so its range is 0 to 1439 (23*60+59).
     */
    private final int timeMax = 23*60+59;

    public AntiVirusRemoteSettingsHandler() {
        // The single /Value item is bound to two preferences: scanning upon installation and
        // scanning when storage is mounted.
        itemsByPath.put("/Value", new RemoteAppSettingBooleanItem(
                                    ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION,
                                    ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
        itemsByPath.put(rtpnPath, new RemoteAppSettingBooleanItem(ApplicationSettings.Key.TRACKING_ALLOWED));
        itemsByPath.put(scheduledPath, new RemoteAppSettingBooleanItem(ApplicationSettings.Key.SCHEDULED_SCAN));
        // Frequency is bounded 1 to 3, and the weekday reuses frequencyMin as its lower bound,
        // giving 1 to 7.
        itemsByPath.put(frequencyPath, new RemoteAppSettingIntegerItem(frequencyMin,
                        3, ApplicationSettings.Key.SCAN_FREQUENCY));
        itemsByPath.put(weekDayPath, new RemoteAppSettingIntegerItem(frequencyMin, weekDayMax,
                ApplicationSettings.Key.SCAN_DAY));
        itemsByPath.put(timePath, new RemoteAppSettingIntegerItem(timeMin, timeMax,
                ApplicationSettings.Key.SCAN_TIME));
    }

    @Override
    final public boolean apply() {
        boolean scheduleChanged = false;
        boolean changed = false;
        Boolean scheduledScan;
        PrefStore prefStore = ApplicationSettings.getInstance();
        // The value true is kept only when the /Value item is missing from the map.
        boolean protectionEnabled = true;

        RemoteAppSettingBooleanItem value = (RemoteAppSettingBooleanItem)itemsByPath.get("/Value");
        if (value != null) {
            if (value.value != null) {
                protectionEnabled = value.value;
                // A feature change is posted only when the requested state differs from the
                // current one; the schedule is then re-evaluated, because scheduling also depends
                // on protection.
                if (ProtectionFeature.ANTI_VIRUS.isEnabled(MobileSecurityApplication.getAppContext()) != protectionEnabled) {
                    ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.ANTI_VIRUS.ordinal(), protectionEnabled);
                    scheduleChanged = true;
                    changed = true;
                }
            } else {
                // When no value was parsed, the current feature state is what drives the schedule
                // decision at the end.
                protectionEnabled = ProtectionFeature.ANTI_VIRUS.isEnabled(MobileSecurityApplication.getAppContext());
            }
            changed |= value.isDirty();
        }

        RemoteAppSettingBooleanItem rtp = (RemoteAppSettingBooleanItem)itemsByPath.get(rtpnPath);
        if (rtp != null) {
            if (rtp.value != null) {
                boolean oldValue = prefStore.getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED);
                // rtp.value is non-null here, so unboxing it for the comparison is safe; the new
                // value is stored as JSON text produced by the store's serializer.
                if (oldValue != rtp.value) {
                    changed = true;
                    prefStore.putValue(ApplicationSettings.Key.TRACKING_ALLOWED,
                            prefStore.serializer.toJson(rtp.value, boolean.class));
                }
            }
            changed |= rtp.isDirty();
        }

        RemoteAppSettingBooleanItem scheduled = (RemoteAppSettingBooleanItem)itemsByPath.get(scheduledPath);
        if (scheduled != null) {
            // These schedule items are not written here; isModified only marks the schedule for
            // re-evaluation, and changed follows scheduleChanged, so a protection toggle made
            // earlier also shows up in changed.
            scheduleChanged |= scheduled.isModified();
            changed |= scheduleChanged;
            changed |= scheduled.isDirty();
        }

        RemoteAppSettingIntegerItem frequency = (RemoteAppSettingIntegerItem)itemsByPath.get(frequencyPath);
        if (frequency != null) {
            scheduleChanged |= frequency.isModified();
            changed |= scheduleChanged;
            changed |= frequency.isDirty();
        }

        RemoteAppSettingIntegerItem weekDay = (RemoteAppSettingIntegerItem)itemsByPath.get(weekDayPath);
        if (weekDay != null){
            scheduleChanged |= weekDay.isModified();
            changed |= scheduleChanged;
            changed |= weekDay.isDirty();
        }

        RemoteAppSettingIntegerItem scanTime = (RemoteAppSettingIntegerItem)itemsByPath.get(timePath);
        if (scanTime != null) {
            if (scanTime.value != null) {
                // Splits the minutes into hours and minutes, for example 615 gives 10 and 15, then
                // formats them; the result is stored only if it differs from the stored SCAN_TIME
                // string.
                String hour = LiveData$2.formatTime(scanTime.value / 60, (scanTime.value % 60));
                if (hour != null && !hour.equals(prefStore.getString(ApplicationSettings.Key.SCAN_TIME))) {
                    prefStore.putValue(ApplicationSettings.Key.SCAN_TIME, hour);
                    scheduleChanged = true;
                    changed = true;
                }
            }
            changed |= scanTime.isDirty();
        }

        // The scan is scheduled only when the scheduled-scan preference is true and protection is
        // on; otherwise the alarm is cancelled, so turning protection off through /Value cancels
        // it even if scheduled scan stays on.
        if (scheduleChanged) {
            scheduledScan = prefStore.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN);
            if ((scheduledScan != null) && (scheduledScan) && (protectionEnabled)) {
                ScanScheduler.scheduleScan();
            } else {
                ScanScheduler.cancelScanAlarm();
            }
        }
        return changed;
    }
}
