/*
 * Each subclass fixes a title and a text resource through the constructor. onCreate puts them into
 * the shared message layout. A tap on the button closes the screen unless a subclass overrides
 * onClick. DigitalParentingActivationActivity does override it, acts first, then calls super.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * A screen with a title, a text and an OK button that closes it; the subclasses give the texts.
 */
public abstract class MessageActivity extends Activity implements View.OnClickListener {

    /**
     * These ids are fixed for the life of the instance and are read only in onCreate.
     */
    private final int titleRes;
    private final int textRes;

    protected MessageActivity(int titleRes, int textRes) {
        this.titleRes = titleRes;
        this.textRes = textRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(titleRes);
        ((TextView) findViewById(R.id.message_text)).setText(textRes);
        TextView button = (TextView) findViewById(R.id.message_button);
        // The button label is always OK, whichever subclass is shown.
        button.setText(R.string.dlg_button_ok);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
