package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * The app's settings screen; "do_uninstall" asks it to offer uninstalling.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.settings);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.settings_text);
        TextView button = (TextView) findViewById(R.id.message_button);
        button.setText(R.string.dlg_button_ok);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
