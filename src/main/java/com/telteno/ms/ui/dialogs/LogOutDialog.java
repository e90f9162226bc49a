package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.ActivityHost;

/**
 * Asks to confirm the log out. OK removes the account this device is signed in with (activation
 * code, user, licence, CCR credentials, profile) and closes the account screen; the result is
 * RESULT_OK, Cancel reports BUTTON_NEGATIVE.
 */
public class LogOutDialog extends BaseDialog implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.logout_confirm_title)
                .setMessage(R.string.logout_confirm_text)
                .setPositiveButton(R.string.account_log_out, this)
                .setNegativeButton(R.string.dlg_button_cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            resultCode = DialogInterface.BUTTON_NEGATIVE;
            return;
        }
        logOut();
        resultCode = Activity.RESULT_OK;
        ActivityHost host = getHostActivity();
        if (host != null) {
            host.finish();
        }
    }

    /** Clears the signed-in account in one batch, so no reader sees half of it. */
    static void logOut() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.beginBatchEdit();
        settings.putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, null);
        settings.putString(ApplicationSettings.Key.SAFE_USER_UUID, null);
        settings.putString(ApplicationSettings.Key.SAFE_LICENSE_UUID, null);
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, null);
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, null);
        settings.putString(ApplicationSettings.Key.SAFE_DEVICE_NAME, null);
        settings.putString(ApplicationSettings.Key.SAFE_PROFILE_NAME, null);
        settings.putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, false);
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, false);
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL, false);
        settings.commit();
    }
}
