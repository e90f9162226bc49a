/*
 * Starts the picker at today's daily limit. On confirm, writes the picked limit into all seven day
 * schedules, keeping each day's time slots. Sync is then turned on.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.telteno.ms.R;

import app.core.AppControlManager2;
import app.core.Doorman;
import app.core.ProtectionManager;
import app.core.SettingsException;

/**
 * The parent picks one daily limit (half hours) for every day; curfew slots stay as they are.
 */
public class ParentalControlSetDailyLimitActivity extends Activity implements View.OnClickListener {
    private NumberPicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_daily_limit);
        picker = (NumberPicker) findViewById(R.id.time_picker);
        picker.setMinValue(0);
        // The range runs from 0 to 48 half hours, that is, from none up to 24 hours.
        picker.setMaxValue(48);
        int day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK);
        // Today's limit in milliseconds is divided by 1,800,000, and the remainder is dropped. For
        // example, 5,400,000 ms starts the picker at 3.
        picker.setValue(ProtectionManager.getInstance().getScanStateStore().getDaySchedule(day).dailyLimit / (30 * 60 * 1000));
        findViewById(R.id.dlg_b1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AppControlManager2 manager = ProtectionManager.getInstance().getScanStateStore();
        try {
            // Days 1 to 7 follow the Calendar.DAY_OF_WEEK numbering used in onCreate.
            for (int day = 1; day <= 7; day++) {
                Doorman.TimeLimitRule current = manager.getDaySchedule(day);
                // The picked value is multiplied by 1,800,000. For example, 4 becomes 7,200,000
                // ms, and the top value 48 gives 86,400,000, which still fits in an int.
                manager.setDaySchedule(new Doorman.TimeLimitRule(day, current.timeLimits, picker.getValue() * 30 * 60 * 1000, true, 0));
            }
            // On a SettingsException, the days written so far keep the new limit. The remaining
            // days, the sync switch and the OK result are skipped.
            manager.setSyncEnabled(true);
            setResult(RESULT_OK);
        } catch (SettingsException e) {
        }
        finish();
    }
}
