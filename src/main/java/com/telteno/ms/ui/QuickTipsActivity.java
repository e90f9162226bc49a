package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * Shows the quick tip of the type in "com.telteno.fsms.QuickTipsType".
 */
public class QuickTipsActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.quick_tips_title);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.quick_tips_text);
        TextView button = (TextView) findViewById(R.id.message_button);
        button.setText(R.string.dlg_button_ok);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
