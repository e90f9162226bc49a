/*
 * Builds its form in code: a password field and an OK button. The check is done by
 * FSMSPasswordUtility. A wrong entry shows an error and keeps the screen open. A correct entry may
 * first open AppBlockedActivity. It then returns RESULT_OK and finishes.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telteno.ms.settings.FSMSPasswordUtility;

/**
 * Asks for the master password; the result is RESULT_OK once it is verified. Opened from the
 * time-limit notification with EXTRA_ADD_ADHOC_TIME_REQUESTED.
 */
public class PasswordVerificationActivity extends Activity {
    /**
     * A true value for this extra means the caller wants extra time added once the password
     * passes.
     */
    public static final String EXTRA_ADD_ADHOC_TIME_REQUESTED = "com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED";

    EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        passwordField = new EditText(this);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint("Password");
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            if (FSMSPasswordUtility.verifyPassword(passwordField.getText().toString())) {
                // The flag is passed on to AppBlockedActivity, which is started before this screen
                // finishes.
                if (getIntent().getBooleanExtra(EXTRA_ADD_ADHOC_TIME_REQUESTED, false)) {
                    startActivity(new Intent(this, AppBlockedActivity.class).putExtra(EXTRA_ADD_ADHOC_TIME_REQUESTED, true));
                }
                // The launching intent is returned as the result data, so the caller gets its own
                // extras back.
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                // The field keeps its text, so the user can correct it and tap OK again.
                passwordField.setError("Wrong password");
            }
        });
        layout.addView(passwordField);
        layout.addView(ok);
        setContentView(layout);
    }
}
