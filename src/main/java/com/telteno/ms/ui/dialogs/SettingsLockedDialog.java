/*
 * Shows the locked-settings message with OK and Sign in, and takes no action itself on a click. It
 * only records the pressed button as the result code, so BUTTON_POSITIVE means OK and the caller
 * decides what signing in does.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.R;

/**
 * Tells a child profile that its settings are locked; "Sign in" reports BUTTON_NEUTRAL.
 */
public class SettingsLockedDialog extends BaseDialog implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.settings_locked_message)
                .setPositiveButton(R.string.dlg_button_ok, this)
                .setNeutralButton(R.string.settings_locked_sign_in, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
    }
}
