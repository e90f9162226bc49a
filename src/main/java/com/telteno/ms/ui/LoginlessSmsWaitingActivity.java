/*
 * Lets the user start login by sending an SMS and waiting for the reply, with SafeLoginActivity as
 * fallback. The state field drives updateUi: 0 shows the send prompt, 1 shows progress while
 * listening after the messaging app opened, and 2 shows the fallback with a link to send again.
 * SmsRetrieverRegistrar reports through StatusCallback: onResult pulls a keyword from the reply
 * and opens safe login with it, onFinished posts a retriever restart to the handler, and onError
 * moves to state 2. A 60-second timeout message also moves to state 2 and drops the receiver.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ComponentHelper;
import app.core.SmsRetrieverRegistrar;
import app.core.StatusCallback;

public class LoginlessSmsWaitingActivity extends TrackableActivity
        implements View.OnClickListener, StatusCallback, Handler.Callback {

    private static final int MESSAGE_SMS_SEND_TIMEOUT = 6001;
    private static final int MESSAGE_START_SMS_RETRIEVER = 6002;
    private Handler handler;
    private SmsRetrieverRegistrar smsReceiver;
    private Button sendSmsButton;
    private Button safeLoginButton;
    /**
     * 0 is the send prompt, 1 is listening and 2 is the fallback screen.
     */
    private int state = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientationForSmallScreen(this);
        setContentView(R.layout.activity_loginless_sms_waiting);
        TextView textView = (TextView) findViewById(R.id.loginless_sms_explain);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(getString(R.string.loginless_sms_explain, "F-Safe"));
        sendSmsButton = (Button) findViewById(R.id.loginless_sms_send_button);
        sendSmsButton.setOnClickListener(this);
        safeLoginButton = (Button) findViewById(R.id.loginless_sms_fallback_safe_login);
        safeLoginButton.setOnClickListener(this);
        // The skip-waiting extra is read only when this instance first makes its handler; it sets
        // state 2, so the first onResume shows the fallback at once.
        if (handler == null) {
            handler = new Handler(this);
            final Intent intent = getIntent();
            if (intent.getBooleanExtra("extra_loginless_sms_skip_waiting", false)) {
                state = 2;
            }
        }
        if (smsReceiver == null) {
            smsReceiver = new SmsRetrieverRegistrar(this, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume shows state changes made while the screen was in the
        // background.
        updateUi();
    }

    @Override
    public void onDestroy() {
        // Dropping pending messages keeps a timeout or restart from running after destroy.
        handler.removeCallbacksAndMessages(null);
        if (smsReceiver.receiver != null) {
            // The receiver is unregistered and cleared, so later code does not unregister it
            // twice.
            smsReceiver.context.unregisterReceiver(smsReceiver.receiver);
            smsReceiver.receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.loginless_sms_send_button:
                sendSms();
                break;
            case R.id.loginless_sms_fallback_safe_login:
                openSafeLogin(null);
                break;
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // Only the timeout reports the message as handled; the retriever restart returns false
        // even though it acts.
        boolean handled = false;
        switch (msg.what) {
            case MESSAGE_START_SMS_RETRIEVER:
                smsReceiver.startSmsRetriever();
                break;
            case MESSAGE_SMS_SEND_TIMEOUT:
                if (smsReceiver.receiver != null) {
                    smsReceiver.context.unregisterReceiver(smsReceiver.receiver);
                    smsReceiver.receiver = null;
                }
                state = 2;
                updateUi();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private void updateUi() {

        // Views are looked up on each call, so no view fields are needed for these.
        final TextView explain = (TextView) findViewById(R.id.loginless_sms_explain);
        final TextView title = (TextView) findViewById(R.id.loginless_sms_title);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.loginless_sms_waiting_progress);
        final TextView fallbackLogin = (TextView) findViewById(R.id.loginless_sms_status);
        final TextView hint = (TextView) findViewById(R.id.loginless_sms_hint);

        switch (state) {
            case 0:
                explain.setVisibility(View.VISIBLE);
                title.setText(getText(R.string.loginless_sms_title_waiting));
                title.setGravity(Gravity.START);
                progress.setVisibility(View.GONE);
                fallbackLogin.setVisibility(View.GONE);
                sendSmsButton.setVisibility(View.VISIBLE);
                hint.setVisibility(View.VISIBLE);
                safeLoginButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                title.setText(getText(R.string.loginless_sms_title_listening));
                title.setGravity(Gravity.CENTER);
                explain.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                fallbackLogin.setText(getText(R.string.loginless_sms_fallback_safe_login));
                fallbackLogin.setVisibility(View.VISIBLE);
                sendSmsButton.setVisibility(View.GONE);
                hint.setVisibility(View.GONE);
                safeLoginButton.setVisibility(View.GONE);
                break;
            case 2:
                title.setText(getText(R.string.loginless_sms_title_waiting));
                title.setGravity(Gravity.START);
                explain.setVisibility(View.GONE);
                progress.setVisibility(View.INVISIBLE);
                fallbackLogin.setVisibility(View.VISIBLE);
                // The link in the fallback text sends the SMS again, which moves back to state 1.
                UiHelper.setHtmlTextWithLinks(fallbackLogin, getString(R.string.loginless_sms_fallback_send_sms),
                        new UiHelper.ITextViewLinkCallback() {
                            @Override
                            public void onLinkClicked(View widget, URLSpan urlSpan) {
                                sendSms();
                            }
                        });
                fallbackLogin.setSelected(true);
                sendSmsButton.setVisibility(View.GONE);
                hint.setVisibility(View.VISIBLE);
                safeLoginButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void sendSms() {

        // Goes on only when the helper returns true; otherwise state and UI stay as they are.
        if (!ComponentHelper.showPlayServicesError(this)) {
            return;
        }

        // The retriever starts before the messaging app opens, so a quick reply is not missed.
        smsReceiver.startSmsRetriever();
        String smsAddress = "";
        // Build and open Messaging-app:
        final Uri uri = Uri.parse("smsto:" + smsAddress);
        final Intent intentMessaging = new Intent(Intent.ACTION_SENDTO, uri);
        String smsBody = "";
        intentMessaging.putExtra("sms_body", smsBody);
        startActivity(intentMessaging);
        state = 1;
        // After 60000 ms, which is 60 seconds, the timeout moves to state 2 unless onResult or
        // onError removes it first.
        handler.sendEmptyMessageDelayed(MESSAGE_SMS_SEND_TIMEOUT, 60000);
        updateUi();
    }

    private void openSafeLogin(final String onetimePass) {
        final Intent intent = new Intent(this, SafeLoginActivity.class);
        // The fallback button passes null, so safe login opens without an attribution id.
        if (onetimePass != null) {
            intent.putExtra("safe.attribution.id", onetimePass);
        }
        intent.putExtra("safe.referrer", getIntent().getStringExtra("safe.referrer"));
        intent.putExtra("safe.create.account", false);
        intent.putExtra("safe.start.main.on.back", false);
        // Request code 1 pairs with the check in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only result code 1 from safe login closes this screen; any other result returns here.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        }
    }

    @Override
    public final void onResult(final String message) {
        String keyword = null;
        if (message != null) {
            // The keyword is the text between the first pair of square brackets
            final String patternToFind = "\\[(\\S+)\\]";
            final Pattern pattern = Pattern.compile(patternToFind);
            final Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                keyword = matcher.group(1);
            }
        }
        if (keyword != null) {
            // A keyword stops the timeout, resets to state 0 for a return to this screen, drops
            // the receiver and opens safe login.
            handler.removeMessages(MESSAGE_SMS_SEND_TIMEOUT);
            state = 0;
            if (smsReceiver.receiver != null) {
                smsReceiver.context.unregisterReceiver(smsReceiver.receiver);
                smsReceiver.receiver = null;
            }
            openSafeLogin(keyword);
        }
    }

    @Override
    public final void onFinished() {
        // The restart is posted rather than called here, so it runs later on the handler's thread.
        handler.sendEmptyMessage(MESSAGE_START_SMS_RETRIEVER);
    }

    @Override
    public final void onError() {
        // The timeout is cancelled because the fallback screen is shown at once.
        handler.removeMessages(MESSAGE_SMS_SEND_TIMEOUT);
        state = 2;
        updateUi();
    }
}
