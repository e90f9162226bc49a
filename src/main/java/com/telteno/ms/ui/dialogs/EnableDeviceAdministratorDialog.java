/*
 * Explains how to enable device administrator and reports the choice: RESULT_OK from the settings
 * button and BUTTON_NEGATIVE from cancel, dismissing in both cases. Views are inflated and wired
 * in onCreateView, and onClick matches the clicked view against resource ids.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

/**
 * Show information how to enable Device Administrator in the system and asks user confirmation.
 */
public class EnableDeviceAdministratorDialog extends BaseDialog implements View.OnClickListener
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
        View view = inflater.inflate(R.layout.da_dialog_layout, container);

        // Puts the icon in its activated state, which state-dependent drawables can react to.
        view.findViewById(R.id.da_icon).setActivated(true);
        view.findViewById(R.id.enable_settings_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        // Compares ids with resource constants, so no view fields need to be kept.
        if (v.getId() == R.id.enable_settings_button)
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismissDialog(false);
        }
        else if (v.getId() == R.id.cancel_button)
        {
            resultCode = DialogInterface.BUTTON_NEGATIVE;
            resultData = null;
            dismissDialog(false);
        }
    }
}
