package com.telteno.ms.browserhistory;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.BaseIntentService;

/**
 * Keeps the safe browser in step with browsing protection: CONFIGURE tells it the feature state
 * (extra settings.is.enabled), RESET has it clear its browsing history on its next check.
 */
public class SafeBrowsingService extends BaseIntentService {
    public static final String ACTION_CONFIGURE = "com.telteno.ms.browserhistory.action.CONFIGURE";
    public static final String ACTION_RESET = "com.telteno.ms.browserhistory.action.RESET";

    /** Configures the browser with the stored browsing protection setting. */
    public static void start() {
        Context context = MobileSecurityApplication.getAppContext();
        context.startService(new Intent(context, SafeBrowsingService.class).setAction(ACTION_CONFIGURE)
                .putExtra("settings.is.enabled",
                        ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CONFIGURE.equals(intent.getAction())) {
            if (intent.getBooleanExtra("settings.is.enabled", false)) {
                sendBroadcast(new Intent("com.telteno.browser.feature.enabled"));
            }
        } else if (ACTION_RESET.equals(intent.getAction())) {
            ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY, true);
        }
    }
}
