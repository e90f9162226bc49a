package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * Protection statistics screen.
 */
public class ProtectionStatisticsActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_FROM_SETTINGS = "EXTRA_FROM_SETTINGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.statistics_title);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.statistics_text);
        TextView button = (TextView) findViewById(R.id.message_button);
        button.setText(R.string.dlg_button_ok);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
