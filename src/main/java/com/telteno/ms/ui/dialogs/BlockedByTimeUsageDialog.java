/*
 * Presents a locked-by-time-usage screen that cannot be cancelled. onCreateView either wires an
 * unlock button or hides it; in the hidden case it checks for a curfew and, during one, replaces
 * the title and message with text naming the remaining time from AppControlManager2. onClick
 * reports RESULT_OK for unlock and BUTTON_NEGATIVE for the dialog button, dismissing in both
 * cases.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import com.telteno.ms.R;

import app.core.AppControlManager2;
import app.core.ActivationHelper;
import app.core.Clock;
import app.core.ProtectionManager;

public class BlockedByTimeUsageDialog extends BaseDialog implements View.OnClickListener {

    public BlockedByTimeUsageDialog()
    {
        cancelable = false;
        if (dialog != null)
        {
            dialog.setCancelable(false);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_locked_by_time_usage_dlg_layout, container);

        // setup views
        view.findViewById(R.id.dlg_b1).setOnClickListener(this);

        View unlockByLoginButton = view.findViewById(R.id.unlock_button);
        ActivationHelper.getInstance();
        if ("https://%1$s.api.example/client-api/v3/clients/me/products/app".isEmpty())
        {
            unlockByLoginButton.setOnClickListener(this);
        }
        else
        {
            // With the unlock button hidden, only the other button closes the dialog.
            unlockByLoginButton.setVisibility(View.GONE);

            AppControlManager2 appControlManager = ProtectionManager.getInstance().getScanStateStore();
            Calendar now = Clock.getCalendar(getActivity());
            // Outside a curfew, the layout's own title and message stay.
            if (appControlManager.isWithinCurfew(now))
            {
                // The remaining value times 1000 is formatted as a UTC time of day, so a duration
                // reads as hours and minutes: for example, 5,400 becomes 5,400,000 ms and is shown
                // as the time 1:30, in the device's 12- or 24-hour style.
                String curfewDate = DateUtils.formatDateTime(getActivity(), appControlManager.getRemainingTime(now)*1000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
                ((TextView)view.findViewById(R.id.dialog_title_text)).setText(getString(R.string.time_exceeded_title));
                ((TextView)view.findViewById(R.id.time_lock_extended_msg)).setText(getString(R.string.curfew_time_message,curfewDate));
            }

        }


        return view;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.unlock_button)
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismissDialog(false);
        }
        else if (v.getId() == R.id.dlg_b1)
        {
            resultCode = DialogInterface.BUTTON_NEGATIVE;
            resultData = null;
            dismissDialog(false);

        }
    }
}
