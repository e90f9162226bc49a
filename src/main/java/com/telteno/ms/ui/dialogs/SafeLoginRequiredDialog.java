package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.R;

/**
 * Tells a parent that the family rules need a sign-in after the upgrade; OK reports
 * BUTTON_POSITIVE.
 */
public class SafeLoginRequiredDialog extends BaseDialog implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.notif_sign_in_text)
                .setPositiveButton(R.string.dlg_button_ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
    }
}
