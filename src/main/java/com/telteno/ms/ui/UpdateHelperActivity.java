/*
 * Uses the shared message layout in one of two modes, chosen at creation. Release-notes mode only
 * shows text and an OK that finishes with RESULT_OK, without touching UpdateManager. Update mode
 * hides the button, attaches its own Handler to the UpdateManager singleton and sends 502 to the
 * manager's handler. The exchange in handleMessage then ends by finishing with the manager's arg1
 * as the result code.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

import app.core.UpdateManager;

/**
 * Runs a subscription update through UpdateManager and returns its result code; with
 * "updatehelper.starting_dialog_code" 3 it shows the release notes instead.
 */
public class UpdateHelperActivity extends Activity implements Handler.Callback, View.OnClickListener {
    /**
     * Stays null in release-notes mode, which is how onDestroy knows to skip detaching.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        TextView title = (TextView) findViewById(R.id.message_title);
        TextView text = (TextView) findViewById(R.id.message_text);
        TextView button = (TextView) findViewById(R.id.message_button);
        if (getIntent().getIntExtra("updatehelper.starting_dialog_code", 0) == 3) {
            title.setText(R.string.release_notes_title);
            text.setText(R.string.release_notes_text);
            button.setText(R.string.dlg_button_ok);
            button.setOnClickListener(this);
            return;
        }
        title.setText(R.string.update_title);
        text.setText(R.string.update_text);
        button.setVisibility(View.GONE);
        handler = new Handler(this);
        UpdateManager manager = UpdateManager.getInstance();
        // Attached before the first message is sent, so the manager's replies have a target.
        manager.attachHandler(handler);
        manager.handler.sendEmptyMessage(502);
    }

    /** 502: the manager is ready for the update, which is then asked with 503; 503: its result. */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 502) {
            UpdateManager manager = UpdateManager.getInstance();
            manager.handler.sendMessage(manager.handler.obtainMessage(503, 0, 0, null));
            return true;
        }
        if (msg.what == 503) {
            // arg1 becomes the result code that the caller, such as SplashScreenActivity,
            // receives.
            setResult(msg.arg1);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            UpdateManager.getInstance().detachHandler(handler);
            // Drops queued messages so that no 502 or 503 is handled after the activity is gone.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
