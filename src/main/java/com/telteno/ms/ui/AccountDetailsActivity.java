/*
 * Shows the signed-in account screen and runs the log-out flow through a Handler on the main
 * thread. A log-out click asks for the security code first when parental control is on, otherwise
 * it goes straight to the confirmation dialog. The security code dialog reports back through
 * onDialogResult, which posts a correct, wrong or forgot-code message. handleMessage then shows
 * the next dialog, a toast or the forgot-code screen. Pending messages are dropped in onPause, so
 * no dialog is shown while the activity is paused.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.LogOutDialog;

import app.core.ProtectionFeature;

/**
 * An activity that shows the signed-in account and lets the user log out.
 */
public class AccountDetailsActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener,
        View.OnClickListener, Handler.Callback {

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);

        // The activity itself is the callback, so every message sent here ends up in
        // handleMessage.
        this.handler = new Handler(this);

        TextView logoutGuideText = (TextView) findViewById(R.id.text_logout_guide_text);
        String source = getString(R.string.logout_guide_text);
        logoutGuideText.setText(String.format(source, "Guardly Shield Hub"));

        findViewById(R.id.button_log_out).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        // Drops any queued step. Otherwise a dialog could be shown through the fragment manager
        // while the activity is not in the foreground.
        this.handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public final void onDialogResult(String tag, int result, Bundle args) {
        // Only results from the security code dialog are handled, matched by the same tag used
        // when it is shown in handleMessage.
        if ("kjhrf9g54safdyf".equals(tag)) {
            if (result == RESULT_OK) {
                // An OK result without extras is ignored, so neither the toast nor the
                // confirmation appears.
                if (args == null) {
                    return;
                }

                boolean isCorrect = args.getBoolean("enter_security_code_dlg_is_code_correct");
                if (isCorrect) {
                    this.handler.sendEmptyMessage(GET_USER_CONFIRMATION);
                } else {
                    this.handler.sendEmptyMessage(WRONG_SECURITY_CODE);
                }
            } else if (result == DialogInterface.BUTTON_NEUTRAL) {
                this.handler.sendEmptyMessage(SHOW_FORGOT_SECURITY_CODE_SCREEN);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_log_out) {
            // With parental control on, log-out needs the code first. A correct code then posts
            // GET_USER_CONFIRMATION through onDialogResult.
            int message = ProtectionFeature.PARENTAL_CONTROL.isEnabled(this) ? GET_SECURITY_CODE : GET_USER_CONFIRMATION;
            this.handler.sendEmptyMessage(message);
        }
        return;
    }

    @Override
    protected final String createDialog(String tag) {
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case GET_USER_CONFIRMATION:
                LogOutDialog getUserConfirmation = new LogOutDialog();
                getUserConfirmation.shown = true;
                getUserConfirmation.show(this.fragmentController.fragmentHost.fragmentManager, "fdsa6jhg457645");
                break;
            case GET_SECURITY_CODE:
                EnterSecurityCodeDialog enterSecurityCode = new EnterSecurityCodeDialog();
                enterSecurityCode.shown = true;
                enterSecurityCode.show(this.fragmentController.fragmentHost.fragmentManager, "kjhrf9g54safdyf");
                break;
            case WRONG_SECURITY_CODE:
                Toast.makeText(this, R.string.error_wrong_security_code, Toast.LENGTH_SHORT).show();
                break;
            case SHOW_FORGOT_SECURITY_CODE_SCREEN:
                Intent intent = new Intent(this, ForgotSecurityCodeActivity.class);
                startActivity(intent);
                break;
            // Returning false lets the Handler run its own handleMessage for unknown codes.
            default:
                return false;
        }
        return true;
    }

    /**
     * Message codes for the log-out steps. Each must be distinct for the switch in handleMessage
     * to dispatch correctly.
     */
    private static final int GET_SECURITY_CODE = 2;
    private static final int GET_USER_CONFIRMATION = 1;
    private static final int SHOW_FORGOT_SECURITY_CODE_SCREEN = 3;
    private static final int WRONG_SECURITY_CODE = 4;
}
