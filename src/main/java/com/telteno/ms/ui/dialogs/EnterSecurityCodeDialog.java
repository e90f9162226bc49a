/*
 * Builds its alert around a numeric password field, with one click handler for all three buttons.
 * The handler records the pressed button as the result code. For OK only, it verifies the typed
 * text with FSMSPasswordUtility and stores the answer in a new result bundle; Cancel and the
 * neutral button leave the bundle as it was.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.telteno.ms.R;
import com.telteno.ms.settings.FSMSPasswordUtility;

/**
 * Asks for the security code. OK reports BUTTON_POSITIVE with whether the code was correct;
 * "Forgot code" reports BUTTON_NEUTRAL.
 */
public class EnterSecurityCodeDialog extends BaseDialog implements DialogInterface.OnClickListener {
    /**
     * Created in onCreateDialog and read only when OK is pressed.
     */
    private EditText codeField;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        codeField = new EditText(getActivity());
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        codeField.setHint(R.string.security_code_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.security_code_title)
                .setView(codeField)
                .setPositiveButton(R.string.dlg_button_ok, this)
                .setNegativeButton(R.string.dlg_button_cancel, this)
                .setNeutralButton(R.string.security_code_forgot, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            resultData = new Bundle();
            resultData.putBoolean("enter_security_code_dlg_is_code_correct",
                    FSMSPasswordUtility.verifyPassword(codeField.getText().toString()));
        }
    }
}
