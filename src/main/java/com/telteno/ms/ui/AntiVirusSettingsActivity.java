/*
 * Settings screen for the antivirus feature: the real-time switch, boot scan and a scheduled scan
 * with its frequency, week day and time. refreshViews rebuilds every row from ApplicationSettings
 * and the feature state on resume and after each change, and hides the schedule rows when
 * scheduling is off. Clicks either toggle a switch and write the value through
 * settings.serializer, or open a dialog built in createDialog, whose answers return through
 * onResult, onItemSelected and onTimeSet. settingChanged marks writes made here, so
 * onSettingChanged closes the screen only for changes to the schedule keys that did not come from
 * this screen, or for any change to the install or mount keys.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.app.TimePickerDialog;
import android.arch.lifecycle.LiveData$2;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TimePicker;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.AppNotifier;
import app.core.InfectionStatusMonitor;
import app.core.Listener;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public class AntiVirusSettingsActivity extends BaseFullScreenActivity implements AppDialog.IDialogListener,
                View.OnClickListener, TimePickerDialog.OnTimeSetListener, Listener {

    private FsmsSettingItem antiVirusItem;
    private FsmsSettingItem bootScanItem;
    private FsmsSettingItem scheduledScanItem;
    private FsmsSettingItem frequencyItem;
    private FsmsSettingItem weekDayItem;
    private FsmsSettingItem timeItem;
    private View[] separatorViews;
    /**
     * Indexed with the stored SCAN_DAY minus 1 in refreshViews.
     */
    private final String[] weekDayNames = LiveData$2.getWeekDayNames();
    private final ApplicationSettings settings = ApplicationSettings.getInstance();
    /**
     * Set just before this screen writes a schedule setting, and cleared by the next
     * onSettingChanged callback.
     */
    private boolean settingChanged = false;

    @Override
    public final void onSettingChanged(Object key) {

        ApplicationSettings.Key k = (ApplicationSettings.Key) key;

        // Example: choosing a frequency sets settingChanged before putValue. When the
        // SCAN_FREQUENCY callback arrives, the flag is true, so the screen stays open and the flag
        // is cleared.
        if (k == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION
                || k == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED
                || (!settingChanged
                        && (k == ApplicationSettings.Key.SCHEDULED_SCAN
                                || k == ApplicationSettings.Key.SCAN_FREQUENCY
                                || k == ApplicationSettings.Key.SCAN_DAY || k == ApplicationSettings.Key.SCAN_TIME))) {

            finish();
        }

        if (settingChanged) {
            settingChanged = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.v_scheduled_scanner_layout);

        antiVirusItem = (FsmsSettingItem) findViewById(R.id.real_time_anti_virus_item);
        bootScanItem = (FsmsSettingItem) findViewById(R.id.scan_immediately_after_boot_item);
        scheduledScanItem = (FsmsSettingItem) findViewById(R.id.scheduled_scan_item);
        frequencyItem = (FsmsSettingItem) findViewById(R.id.frequency_scan);
        weekDayItem = (FsmsSettingItem) findViewById(R.id.frequency_day_of_week);
        timeItem = (FsmsSettingItem) findViewById(R.id.frequency_hours);

        antiVirusItem.setOnClickListener(this);
        bootScanItem.setOnClickListener(this);
        scheduledScanItem.setOnClickListener(this);
        frequencyItem.setOnClickListener(this);
        weekDayItem.setOnClickListener(this);
        timeItem.setOnClickListener(this);

        separatorViews = new View[] { findViewById(R.id.seperator_1), findViewById(R.id.seperator_2),
                        findViewById(R.id.seperator_3) };
    }

    @Override
    public void onResume() {

        super.onResume();
        refreshViews();
        ApplicationSettings.getInstance().addListener(this);
    }

    @Override
    public void onPause() {

        ApplicationSettings.getInstance().removeListener(this);
        super.onPause();
    }

    private void refreshViews() {

        // anti-virus switch
        final boolean avEnabled = ProtectionFeature.ANTI_VIRUS.isEnabled(this);
        antiVirusItem.setChecked(avEnabled);
        // The real-time switch is editable only when both scan keys are editable.
        antiVirusItem
                        .setEditable(settings
                                        .isEditable(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION)
                                        && settings
                                                        .isEditable(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));

        // boot scan switch
        boolean bootScanEnabled = settings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED);
        bootScanItem.setChecked(bootScanEnabled);
        bootScanItem.setEditable(settings.isEditable(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));

        // schedule scan switch
        scheduledScanItem.setChecked(settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
        scheduledScanItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCHEDULED_SCAN));

        // frequency
        final int frequency = settings.getInt(ApplicationSettings.Key.SCAN_FREQUENCY);
        // Stored 2 shows weekly and 3 monthly, as ScanScheduler reads them. Any other value shows daily.
        String myFrequency = getResources().getString(R.string.daily);
        if (frequency == 2) {
            myFrequency = getResources().getString(R.string.weekly);
        } else if (frequency == 3) {
            myFrequency = getResources().getString(R.string.monthly);
        }
        frequencyItem.setDescription(myFrequency);
        frequencyItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_FREQUENCY));

        // day of week
        final int day = settings.getInt(ApplicationSettings.Key.SCAN_DAY) - 1;
        weekDayItem.setDescription(weekDayNames[day]);
        weekDayItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_DAY));

        // time
        final String time = settings.getString(ApplicationSettings.Key.SCAN_TIME);
        timeItem.setDescription(LiveData$2.describeTime(time, this));
        timeItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_TIME));

        // set visibilities
        final boolean scanScheduled = scheduledScanItem.isChecked();
        final boolean weekDayFrequency = scanScheduled && frequency == 2;

        frequencyItem.setVisibility(scanScheduled ? View.VISIBLE : View.GONE);
        weekDayItem.setVisibility(weekDayFrequency ? View.VISIBLE : View.GONE);
        separatorViews[separatorViews.length - 1]
                        .setVisibility(weekDayFrequency ? View.VISIBLE : View.GONE);
        timeItem.setVisibility(scanScheduled ? View.VISIBLE : View.GONE);
        separatorViews[0].setVisibility(scanScheduled ? View.VISIBLE : View.GONE);
        separatorViews[1].setVisibility(scanScheduled ? View.VISIBLE : View.GONE);
    }

    private final String DISABLING_DIALOG = "anti.virus.disabling";
    private final String SCHEDULED_FREQUENCY = "anti.virus.scheduled.frequency";
    private final String SCHEDULED_FREQUENCY_WEEK_DAY = "anti.virus.scheduled.frequency.week.day";
    private final String SCHEDULED_TIME = "anti.virus.scheduled.time.picker";

    @Override
    public void onClick(View v) {

        // When UiHelper.showDisabledToastDefault returns true, the click does nothing more.
        if (UiHelper.showDisabledToastDefault(this, v)) {
            return;
        }

        String dialogID = null;

        switch (v.getId()) {

            case R.id.real_time_anti_virus_item:
                // Turning on posts the feature change at once. Turning off asks for confirmation
                // when no dialog is current, and that change is posted only in onResult.
                antiVirusItem.setChecked(!antiVirusItem.isChecked());
                if (!antiVirusItem.isChecked() && null == currentDialog) {
                    dialogID = DISABLING_DIALOG;
                } else if (antiVirusItem.isChecked()) {
                    ProtectionManager.getInstance().postFeatureChange(
                                    ProtectionFeature.ANTI_VIRUS.ordinal(), true);
                }
                break;

            case R.id.scan_immediately_after_boot_item:
                // The boot-scan choice is written at once as a JSON boolean, without setting
                // settingChanged.
                bootScanItem.setChecked(!bootScanItem.isChecked());
                settings.putValue(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED,
                                settings.serializer.toJson(Boolean.valueOf(bootScanItem.isChecked()), boolean.class));
                break;

            case R.id.scheduled_scan_item:
                scheduledScanItem.setChecked(!scheduledScanItem.isChecked());
                // The flag is set before putValue, so this screen's own write does not close it.
                // refreshViews then shows or hides the schedule rows.
                settingChanged = true;
                settings.putValue(ApplicationSettings.Key.SCHEDULED_SCAN,
                                settings.serializer.toJson(Boolean.valueOf(scheduledScanItem.isChecked()), boolean.class));
                refreshViews();
                break;

            case R.id.frequency_scan:
                dialogID = SCHEDULED_FREQUENCY;
                break;

            case R.id.frequency_day_of_week:
                dialogID = SCHEDULED_FREQUENCY_WEEK_DAY;
                break;

            case R.id.frequency_hours:
                dialogID = SCHEDULED_TIME;
                break;
        }

        if (null != dialogID) {
            showDialog(dialogID);
        }
    }

    @Override
    public final void onResult(int which, String optionalData) {

        super.onResult(which, optionalData);

        // Answer 2 on any confirm dialog marks the change as coming from this screen.
        if (which == 2) {
            settingChanged = true;
        }

        if (DISABLING_DIALOG.equals(optionalData)) {

            // Confirming the disable zeroes the infected and suspicious counts, cancels
            // notification -5, posts the feature change and closes the screen. Any other answer
            // refreshes, and refreshViews re-checks the switch from the still-enabled feature,
            // undoing the uncheck from onClick.
            if (which == 2) {
                InfectionStatusMonitor stats = ProtectionManager.getInstance().settingsHelper;
                stats.infectedCount = 0;
                stats.suspiciousCount = 0;
                new AppNotifier(MobileSecurityApplication.getAppContext())
                                .notificationManager.cancel(-5);
                ProtectionManager.getInstance().postFeatureChange(
                                ProtectionFeature.ANTI_VIRUS.ordinal(), false);
                finish();
            }else{
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        refreshViews();
                    }
                });
            }
        }
    }

    @Override
    public final void onItemSelected(int which, String optionalData) {

        super.onItemSelected(which, optionalData);

        // Choice indices are 0-based and stored plus 1. Picking index 1 stores 2, which
        // refreshViews shows as weekly; picking day index 0 stores 1, shown as weekDayNames[0].
        if (SCHEDULED_FREQUENCY.equals(optionalData)) {

            settingChanged = true;
            int selection = which;
            settings.putValue(ApplicationSettings.Key.SCAN_FREQUENCY,
                            settings.serializer.toJson(Integer.valueOf(selection + 1), int.class));

        } else if (SCHEDULED_FREQUENCY_WEEK_DAY.equals(optionalData)) {

            settingChanged = true;
            int selection = which;
            settings.putValue(ApplicationSettings.Key.SCAN_DAY,
                            settings.serializer.toJson(Integer.valueOf(selection + 1), int.class));
        }

        // Refreshing after the pick shows the week-day row as soon as weekly is chosen.
        dismissDialog();
        refreshViews();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        settingChanged = true;

        // SCAN_TIME is stored as the formatted string itself, unlike the other keys, which go
        // through settings.serializer.
        String formated = LiveData$2.formatTime(hourOfDay, minute);
        settings.putValue(ApplicationSettings.Key.SCAN_TIME, formated);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                refreshViews();
            }
        });
    }

    @Override
    protected final String createDialog(String dialogID) {

        // Each id maps to one AppDialog call whose result is returned. Unknown ids return null.
        if (DISABLING_DIALOG.equals(dialogID)) {

            Bundle params = new Bundle();
            params.putInt("param1", R.string.ID_ANTIVIRUS_DISABLE_CONFIRM);
            return AppDialog.showConfirmDialog(200,
                            params, DISABLING_DIALOG, this, this);

        } else if (SCHEDULED_FREQUENCY.equals(dialogID)) {

            return AppDialog.showChoiceDialog(304,
                            SCHEDULED_FREQUENCY, this, this);

        } else if (SCHEDULED_FREQUENCY_WEEK_DAY.equals(dialogID)) {

            return AppDialog.showChoiceDialog(305,
                            SCHEDULED_FREQUENCY_WEEK_DAY, this, this);

        } else if (SCHEDULED_TIME.equals(dialogID)) {

            String scanTimeString = settings.getString(ApplicationSettings.Key.SCAN_TIME);
            // The picker opens at the saved time: the parsed hour goes in param1 and the minute in
            // param2.
            Time scanTime = LiveData$2.parseTime(scanTimeString);

            Bundle params = new Bundle();
            params.putInt("param1", scanTime.hour);
            params.putInt("param2", scanTime.minute);

            return AppDialog.showTimePickerDialog(params, SCHEDULED_TIME, this, this, this);
        }

        return null;
    }
}
