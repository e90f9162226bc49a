/*
 * Base activity that keeps one dialog, identified by the tag in currentDialog, alive across pause
 * and recreation. The tag is saved to and restored from the instance state, and the dialog is
 * closed on pause or save without forgetting it. onPostResume then rebuilds it through the
 * subclass's createDialog. The public constructor also locks orientation on small screens when the
 * theme is not translucent; the package constructor skips that.
 */
package com.telteno.ms.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;

import com.telteno.ms.tracking.TrackableActivity;

public abstract class BaseFullScreenActivity extends TrackableActivity implements AppDialog.IDialogListener {
    private final boolean applyWindowFlags;
    /**
     * Set after the dialog is closed in onPause or onSaveInstanceState, so whichever runs second
     * does nothing; onPostResume resets it.
     */
    private boolean dialogDismissed;
    protected String currentDialog;

    protected abstract String createDialog(String str);

    public BaseFullScreenActivity() {
        applyWindowFlags = true;
    }

    // Leaves the window setup in onCreate untouched
    BaseFullScreenActivity(byte unused) {
        applyWindowFlags = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // translucent can be true only on API 26 or later, when the theme resolves
        // windowIsTranslucent; below that, orientation is locked whenever applyWindowFlags is set.
        boolean translucent = Build.VERSION.SDK_INT >= 26 && getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, new TypedValue(), true);
        if (applyWindowFlags && !translucent) {
            UiHelper.lockOrientationForSmallScreen(this);
        }
        if (savedInstanceState != null) {
            currentDialog = savedInstanceState.getString("base.setting.activity.dialog");
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        dialogDismissed = false;
        if (currentDialog != null) {
            // forceSwitch rebuilds the dialog even though currentDialog still holds its tag.
            showDialogInternal(currentDialog, true);
        }
    }

    @Override
    public void onPause() {
        if (currentDialog != null && !dialogDismissed) {
            AppDialog.clearListener(currentDialog, this);
            AppDialog.dismissDialog(currentDialog, this);
            dialogDismissed = true;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tag is written before the dialog is closed so it is restored in onCreate and shown
        // again later.
        outState.putString("base.setting.activity.dialog", currentDialog);
        if (!(currentDialog == null || dialogDismissed)) {
            AppDialog.clearListener(currentDialog, this);
            AppDialog.dismissDialog(currentDialog, this);
            dialogDismissed = true;
        }
        super.onSaveInstanceState(outState);
    }

    protected final void showDialog(String dialogTag) {
        showDialogInternal(dialogTag, false);
    }

    @Override
    public void onResult(int result, String dialogTag) {
        // The dialog has ended, so nothing is re-shown on the next resume.
        currentDialog = null;
    }

    @Override
    public void onItemSelected(int listResourceId, String dialogTag) {
    }

    /**
     * The same tag without force is a no-op; otherwise the old dialog is detached and closed
     * before createDialog's result, possibly null, becomes the tracked tag.
     */
    private void showDialogInternal(String dialogTag, boolean forceSwitch) {
        if (dialogTag != null && dialogTag.equals(currentDialog) && !forceSwitch) {
            return;
        }
        if (currentDialog != null) {
            AppDialog.clearListener(currentDialog, this);
            AppDialog.dismissDialog(currentDialog, this);
            currentDialog = null;
        }
        currentDialog = createDialog(dialogTag);
    }

    protected final void dismissDialog() {
        if (currentDialog != null) {
            AppDialog.clearListener(currentDialog, this);
            AppDialog.dismissDialog(currentDialog, this);
            currentDialog = null;
        }
    }
}
