/*
 * Hosts the EULA-updated dialog full screen and closes once the dialog reports any result.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EulaUpdatedDialog;

public class EulaUpdatedActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The tag lookup keeps a dialog already held by the fragment manager from being shown
        // again on each resume.
        if (getSupportFragmentManager().findFragmentByTag("eulaupdated.dialog") == null) {
            EulaUpdatedDialog dialog = new EulaUpdatedDialog();
            dialog.shown = true;
            dialog.show(getSupportFragmentManager(), "eulaupdated.dialog");
        }
    }

    @Override
    protected final String createDialog(String key) {
        return null;
    }

    @Override
    public final void onDialogResult(String key, int result, Bundle data) {
        // Any key or result code finishes the activity.
        finish();
    }
}
