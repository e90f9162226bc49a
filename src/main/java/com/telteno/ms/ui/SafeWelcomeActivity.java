/*
 * Welcome screen offering account creation, sign-in and, when allowed, a skip. Create and sign-in
 * both start SafeLoginActivity for result with request code 1, and a RESULT_FIRST_USER answer
 * closes this screen. Skip replaces the task with WelcomeScreenActivity. Each choice is reported
 * as tracking event 34 with its name.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.Arrays;

import app.core.ActivationHelper;

public class SafeWelcomeActivity extends TrackableActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActivationHelper.getInstance();

        setContentView(R.layout.safe_welcome_view);
        UiHelper.lockOrientationForSmallScreen(this);

        View btnCreateAccount = findViewById(R.id.create_account_button);
        btnCreateAccount.setOnClickListener(this);
        View btnLogin = findViewById(R.id.login_button);
        btnLogin.setOnClickListener(this);
        TextView btnSkip = (TextView) findViewById(R.id.skip_button);
        // Skip is offered only when the activation_types array contains the built-in key entry;
        // otherwise it is hidden and never reaches onClick.
        if (Arrays.asList(getResources().getStringArray(R.array.activation_types)).contains("ACTIVATION_TYPE_BUILT_IN_KEY")) {
            btnSkip.setOnClickListener(this);
            btnSkip.setPaintFlags(btnSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            btnSkip.setVisibility(View.GONE);
        }

        findViewById(R.id.errorText);
        findViewById(R.id.errorContent);
        UiHelper.shouldShowUpsell();
    }

    @Override
    public void onClick(View v) {

        int btnId = v.getId();

        Intent intent = new Intent();

        if (btnId == R.id.create_account_button || btnId == R.id.login_button) {
            intent.setClass(getApplicationContext(), SafeLoginActivity.class);
            // The two buttons differ only by this flag. Referrer and attribution extras are copied
            // just for account creation, as null when the starting intent lacks them.
            intent.putExtra("safe.create.account", btnId == R.id.create_account_button);
            intent.putExtra("safe.start.main.on.back", false);
            if (btnId == R.id.create_account_button) {
                intent.putExtra("safe.referrer", getIntent().getStringExtra("safe.referrer"));
                intent.putExtra("safe.attribution.id", getIntent().getStringExtra("safe.attribution.id"));
            }
            startActivityForResult(intent, 1);
            TrackingHelper.getInstance().onEvent(34, btnId == R.id.create_account_button ? "create_account" : "login");
            return;
        }

        // Any other click is the skip button; clearing the task means back does not return here.
        intent.setClass(getApplicationContext(), WelcomeScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TrackingHelper.getInstance().onEvent(34, "skip");
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other results, such as a cancelled login, leave the welcome screen open.
        if (requestCode == 1 && resultCode == RESULT_FIRST_USER) {
            finish();
        }
    }
}
