package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * Tells how to reset a forgotten security code.
 */
public class ForgotSecurityCodeActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.forgot_code_title);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.forgot_code_text);
        TextView button = (TextView) findViewById(R.id.message_button);
        button.setText(R.string.dlg_button_ok);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
