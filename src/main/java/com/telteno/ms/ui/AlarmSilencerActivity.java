/*
 * A transparent activity that stops a running alarm on a touch, a key press, or a screen-on,
 * unlock or media button broadcast. Each of these passes the alarm_reset extra of the current
 * intent to the wipe service. An intent carrying alarm_stopped finishes the activity, both at
 * creation and when a new intent arrives. On destruction the receiver is unregistered, and if
 * alarm_reset was set, a setting-changed notification screen is opened.
 */
package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telteno.ms.tracking.TrackableActivity;

import app.core.SecurityFeatureManager;

/**
 * Empty, transparent activity to stop loud alarm if user presses a key, touches the screen or tries to unlock
 * the phone.
 */
public class AlarmSilencerActivity extends TrackableActivity {

    /**
     * Reads the extra from the activity's intent, not from the broadcast. A later onNewIntent
     * therefore changes what this receiver passes on.
     */
    private final BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            intent.getAction();
            boolean alarmReset = getIntent().getBooleanExtra("alarm_reset", false);
            SecurityFeatureManager.getInstance().getWipeService().setAlarmReset(alarmReset);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the end, so the receiver below is still registered. This keeps
        // the unregister call in onDestroy matched.
        boolean beenStopped = getIntent().getBooleanExtra("alarm_stopped", false);
        if (beenStopped) {
            finish();
        }

        UiHelper.lockOrientation(this);

        IntentFilter triggerFilter = new IntentFilter();
        triggerFilter.addAction("android.intent.action.SCREEN_ON");
        triggerFilter.addAction("android.intent.action.USER_PRESENT");
        triggerFilter.addAction("android.intent.action.MEDIA_BUTTON");

        // Registered on the application context, so it must be unregistered on that same context,
        // as onDestroy does.
        getApplicationContext().registerReceiver(resetReceiver, triggerFilter);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(resetReceiver);

        // The extra is read before super.onDestroy, and the follow-up screen is started afterwards
        // with NEW_TASK.
        boolean informSettingsListener = getIntent().getBooleanExtra("alarm_reset", false);
        super.onDestroy();

        if (informSettingsListener) {
            Intent intent = new Intent(this, SettingChangedNotificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Passes a fixed notification type code to the setting-changed screen.
            intent.putExtra("extra_setting_notification_type", 50002);
            startActivity(intent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first touch of a gesture silences the alarm and is consumed. Other touch
        // actions go to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean alarmReset = getIntent().getBooleanExtra("alarm_reset", false);
            SecurityFeatureManager.getInstance().getWipeService().setAlarmReset(alarmReset);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean alarmReset = getIntent().getBooleanExtra("alarm_reset", false);
            SecurityFeatureManager.getInstance().getWipeService().setAlarmReset(alarmReset);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the receiver and the touch and key handlers read the
        // newest extras.
        setIntent(intent);

        boolean beenStopped = intent.getBooleanExtra("alarm_stopped", false);
        if (beenStopped) {
            finish();
        }
    }

}
