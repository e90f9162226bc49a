/*
 * The dialog cannot be cancelled and has only an Accept button, so accepting is the one way to
 * close it. The message is HTML, with the EULA link string substituted into it.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

/**
 * Tells that the terms of use changed; Accept stores the latest version as accepted.
 */
public class EulaUpdatedDialog extends BaseDialog implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.eula_updated_title)
                .setMessage(Html.fromHtml(getString(R.string.eula_updated_message, getString(R.string.eula_link_f1)), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(R.string.eula_accept, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ApplicationSettings settings = ApplicationSettings.getInstance();
            // Copies whatever latest version is recorded at click time; a later change to
            // LATEST_EULA_VERSION makes the two values differ again.
            settings.putValue(ApplicationSettings.Key.ACCEPTED_EULA_VERSION,
                    settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION));
        }
    }
}
