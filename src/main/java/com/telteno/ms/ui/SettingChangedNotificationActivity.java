/*
 * Builds the notice in code rather than from a layout: a vertical column holding the message text
 * and an OK button that only closes the activity. The message is chosen once in onCreate from the
 * intent's notification type.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * Tells the user that an anti-theft setting changed: extra_setting_notification_type 50001 (the
 * screen lock was removed) or 50002 (the alarm was stopped).
 */
public class SettingChangedNotificationActivity extends Activity {
    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("extra_setting_notification_type", 0);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(this);
        // Only 50002 selects the alarm text. 50001, a missing extra (read as 0) or any other value
        // falls through to the screen-lock text.
        messageView.setText(type == 50002 ? R.string.setting_changed_alarm_stopped : R.string.setting_changed_screen_lock_removed);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> finish());
        layout.addView(messageView);
        layout.addView(ok);
        setContentView(layout);
    }
}
