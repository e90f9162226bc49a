/*
 * Fills the generic message layout with a welcome title formatted with the app name, a text and a
 * start button, and keeps no other state. The click starts MainActivity flagged as user-started
 * and finishes this screen, so Back does not return here.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * First screen after the EULA for a user who needs no sign-in; continues to the main screen.
 */
public class WelcomeScreenActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(getString(R.string.welcome_title, getString(R.string.app_name)));
        ((TextView) findViewById(R.id.message_text)).setText(R.string.welcome_text);
        TextView button = (TextView) findViewById(R.id.message_button);
        button.setText(R.string.welcome_start);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("intent_app_started_by_user", true);
        startActivity(intent);
        finish();
    }
}
