/*
 * Full-screen activity that only hosts the sign-in-required dialog and finishes as soon as that
 * dialog reports any result.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.SafeLoginRequiredDialog;

public class SafeLoginRequiredActivity extends BaseFullScreenActivity
        implements BaseDialog.DialogResultListener {

    /**
     * No dialog is created by tag here; onPostResume shows the dialog itself.
     */
    @Override
    protected final String createDialog(String dialogTag) {
        return null;
    }

    @Override
    public final void onDialogResult(String dialogTag, int result,
            Bundle resultArguments) {

        // Destroy current activity
        finish();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Display info dialog
        final String DIALOG_TAG = "safeloginrequired.dialog";

        // The tag lookup keeps a dialog the fragment manager already holds, for example after
        // recreation, from being shown again on each resume.
        if (getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            SafeLoginRequiredDialog infoDialog = new SafeLoginRequiredDialog();
            infoDialog.shown = true;
            infoDialog.show(getSupportFragmentManager(), DIALOG_TAG);
        }
    }
}
