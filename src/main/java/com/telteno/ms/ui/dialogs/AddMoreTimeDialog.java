/*
 * Lets the user pick extra time from six choices, 10 to 60 minutes in steps of 10, and stores it
 * in milliseconds, added to a value already held by the AppControlManager2 from ProtectionManager.
 * The picker holds indexes 0 to 5 and shows the minute strings in their place, so onClick maps the
 * selected index back through getDisplayedValues. Confirming writes the new value and reports
 * RESULT_OK, and cancelling reports BUTTON_NEGATIVE. Tapping the title shows details and keeps the
 * dialog open.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.telteno.ms.R;

import app.core.AppControlManager2;
import app.core.ProtectionManager;

public class AddMoreTimeDialog extends BaseDialog implements View.OnClickListener {
    private final String tag = "AddMoreTimeDialog";

    private NumberPicker timePicker;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View addMoreTimeView = inflater.inflate(R.layout.add_more_time_dlg_layout, container);

        addMoreTimeView.findViewById(R.id.dialog_title_text).setOnClickListener(this);
        addMoreTimeView.findViewById(R.id.dlg_b1).setOnClickListener(this);
        addMoreTimeView.findViewById(R.id.dlg_b2).setOnClickListener(this);
        timePicker = (NumberPicker) addMoreTimeView.findViewById(R.id.time_picker);

        // Builds the labels "10", "20" … "60": each pass writes the current value, then adds 10.
        String[] timeValues = new String[6];
        int startTimeTenMinutes = 10;

        for(int i = 0; i < 6; i++) {
            timeValues[i] = ((Integer)startTimeTenMinutes).toString();
            startTimeTenMinutes += 10;
        }

        // Value 0 is the first label, 10 minutes. With the default minimum of 0 and a maximum of
        // 5, the six labels map one to one onto the indexes.
        timePicker.setValue(0);
        timePicker.setDisplayedValues(timeValues);
        timePicker.setMaxValue(5);
        // Without wrapping, scrolling stops at 10 and 60 instead of cycling.
        timePicker.setWrapSelectorWheel(false);
        //Disabling editable text view if it supported. Setting descendant focusability to BLOCK prevent from editing.
        timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        return addMoreTimeView;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.dlg_b1)
        {
            // Turns the index into minutes: value 2 selects label "30", which parses to 30.
            int timeToAdd = Integer.parseInt(timePicker.getDisplayedValues()[timePicker.getValue()]);
            AppControlManager2 appControlManager = ProtectionManager.getInstance().getScanStateStore();
            int timeUsed = appControlManager.getSyncInterval();
            int remainingTime = appControlManager.getSettingsVersion();
            remainingTime = -remainingTime;
            // Minutes are converted to milliseconds and added to the ad-hoc time already granted
            // today. Example: 30 min = 1,800,000; with timeUsed 600,000 the stored value is
            // 2,400,000.
            appControlManager.setSettingsVersion(timeToAdd * 60 * 1000 + timeUsed);
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismissDialog(false);
        }
        else if (v.getId() == R.id.dlg_b2)
        {
            resultCode = DialogInterface.BUTTON_NEGATIVE;
            resultData = null;
            dismissDialog(false);
        }
        else if (v.getId() == R.id.dialog_title_text)
        {
            // Shows details without setting a result or dismissing.
            showDetails();
        }
    }
}
