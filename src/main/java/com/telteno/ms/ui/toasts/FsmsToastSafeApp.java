package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Date;

/**
 * Tells that a regular scan found nothing harmful, with the time it finished (the long in the
 * bundle).
 */
public final class FsmsToastSafeApp {
    private final Bundle arguments;

    public FsmsToastSafeApp(Bundle arguments) {
        this.arguments = arguments;
    }

    public void show() {
        Context context = MobileSecurityApplication.getAppContext();
        long time = arguments.getLong("kjd jshuady");
        Toast.makeText(context, context.getString(R.string.toast_safe_app,
                DateFormat.getTimeFormat(context).format(new Date(time))), Toast.LENGTH_SHORT).show();
    }
}
