/*
 * Explains how to enable location services, with a message that includes the product name, and
 * offers one button that reports RESULT_OK and dismisses. There is no cancel button, so any other
 * way the dialog closes reports BaseDialog's default BUTTON_NEGATIVE or a restored code.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * Show information how to enable Location Services in the system and asks user confirmation.
 */
public class EnableLocationServicesDialog extends BaseDialog implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.location_dlg_layout, container);

        view.findViewById(R.id.location_icon).setActivated(true);

        ((TextView)view.findViewById(R.id.location_message)).setText(getString(R.string.location_dlg_message, "Guardly"));

        // Only this view gets a listener, so onClick checks a single id.
        view.findViewById(R.id.enable_settings_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.enable_settings_button)
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismissDialog(false);
        }
    }
}
