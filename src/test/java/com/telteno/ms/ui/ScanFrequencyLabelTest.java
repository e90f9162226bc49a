/*
 * Stores each scan frequency value from 1 to 3 in turn, with scheduled scanning on, and builds a
 * fresh AntiVirusSettingsActivity for each one. For each screen it records the shown label and
 * whether the day-of-week row is visible. The joined result pins the mapping 1 to Daily, 2 to
 * Weekly with a visible day row, and 3 to Monthly.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The antivirus settings screen names the stored scan frequency as the choice dialog stores it and ScanScheduler reads it. */
@RunWith(RobolectricTestRunner.class)
public class ScanFrequencyLabelTest {

    @Test
    public void storedFrequencyIsShownByItsName() {
        ApplicationSettings.getInstance().putBoolean(Key.SCHEDULED_SCAN, true);
        StringBuilder shown = new StringBuilder();
        for (int stored = 1; stored <= 3; stored++) {
            ApplicationSettings.getInstance().putInt(Key.SCAN_FREQUENCY, stored);
            AntiVirusSettingsActivity screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();
            // The label is the second child of the first child of the frequency_scan row; a change
            // to that layout's nesting breaks this lookup.
            ViewGroup texts = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.frequency_scan)).getChildAt(0);
            shown.append(((TextView) texts.getChildAt(1)).getText())
                    .append(screen.findViewById(R.id.frequency_day_of_week).getVisibility() == View.VISIBLE ? " on a day, " : ", ");
        }
        assertEquals("Daily, Weekly on a day, Monthly, ", shown.toString());
    }
}
