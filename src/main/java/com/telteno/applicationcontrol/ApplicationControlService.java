package com.telteno.applicationcontrol;

import android.content.Context;
import android.content.Intent;

import app.core.BaseIntentService;
import app.core.ProtectionManager;

/**
 * Keeps application control's app list current while parental control is on: started at switch-on
 * and for each package change (extra EXTRA_PACKAGE_NAME), it refreshes the list.
 */
public class ApplicationControlService extends BaseIntentService {
    public static final String EXTRA_PACKAGE_NAME = "com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME";

    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ProtectionManager.getInstance().getScanStateStore().refresh();
    }
}
