/*
 * Picks one dialog from its launch extras and reacts to its result. It shows the add-time dialog
 * when the password step asked for more time; otherwise it shows the time-usage dialog or the
 * app-blocked dialog for the named package.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;

import com.telteno.ms.ui.dialogs.AddMoreTimeDialog;
import com.telteno.ms.ui.dialogs.ApplicationBlockedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.BlockedByTimeUsageDialog;

import app.core.ActivityHost;

/**
 * Shown over a blocked app: the block dialog of a blocked app, or the time-limit/curfew dialog;
 * when it is closed the home screen comes back. After the parent's password it hosts the dialog
 * that adds time.
 */
public class AppBlockedActivity extends ActivityHost implements BaseDialog.DialogResultListener {
    public static final String EXTRA_PACKAGE = "com.telteno.activitymonitor.extra.BLOCKED_PACKAGE";
    public static final String EXTRA_BY_TIME = "com.telteno.activitymonitor.extra.BLOCKED_BY_TIME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, since after a recreation the fragment manager restores the
        // dialog that was already shown.
        if (savedInstanceState == null) {
            // The add-time request takes precedence over EXTRA_BY_TIME, which takes precedence
            // over the plain block.
            if (getIntent().getBooleanExtra(PasswordVerificationActivity.EXTRA_ADD_ADHOC_TIME_REQUESTED, false)) {
                new AddMoreTimeDialog().show(getSupportFragmentManager(), "add_more_time");
            } else if (getIntent().getBooleanExtra(EXTRA_BY_TIME, false)) {
                new BlockedByTimeUsageDialog().show(getSupportFragmentManager(), "blocked_by_time");
            } else {
                Bundle args = new Bundle();
                // Passes the package name from EXTRA_PACKAGE into the dialog's arguments under
                // this key.
                args.putString("o8e8f b,mru8o", getIntent().getStringExtra(EXTRA_PACKAGE));
                ApplicationBlockedDialog.newInstance(args).show(getSupportFragmentManager(), "app_blocked");
            }
        }
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle resultData) {
        // Closing the add-time dialog only finishes this activity, without going to the home
        // screen.
        if ("add_more_time".equals(tag)) {
            finish();
            return;
        }
        // The result of any other dialog brings the home screen to the front in a new task before
        // this activity finishes.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
}
