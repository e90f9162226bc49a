package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Tells the child how many minutes of device time are left today.
 */
public final class FsmsToastTimeLimits {
    private final int minutes;

    public FsmsToastTimeLimits(int minutes) {
        this.minutes = minutes;
    }

    public void show() {
        Context context = MobileSecurityApplication.getAppContext();
        Toast.makeText(context, context.getString(R.string.toast_time_limit_minutes_left, minutes), Toast.LENGTH_LONG).show();
    }
}
