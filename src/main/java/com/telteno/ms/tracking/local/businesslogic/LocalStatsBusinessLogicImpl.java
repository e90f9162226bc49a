/*
 * Reports local statistics as switched off and clears a stored expiry timestamp once the current
 * time has passed it. The timestamp lives in private shared preferences. The current time comes
 * from the Clock override unless the override holds -1000, in which case the system clock is used.
 * Both public methods are synchronized on the instance.
 */
package com.telteno.ms.tracking.local.businesslogic;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.Clock;

/**
 * The logic whether local statistics should or should not be tracked on the device.
 */
public class LocalStatsBusinessLogicImpl implements LocalStatsBusinessLogic {

    private static final String FGDGFDG34523GHG = "xxxxx007";
    private final static String DEFAULT_EXPIRY = "c0";

    private Context context;
    private final int ZERO_EPOCH_TIME = 0;

    public LocalStatsBusinessLogicImpl(Context context) {
        this.context = context;
    }

    @Override
    public final synchronized boolean isEnabled() {
        return false;
    }

    @Override
    public final synchronized void resetExpiry() {
        SharedPreferences prefs = context.getSharedPreferences(FGDGFDG34523GHG, Context.MODE_PRIVATE);
        // Reads the expiry in milliseconds and falls back to zero when nothing is stored under the
        // key.
        long expiryTime = prefs.getLong(DEFAULT_EXPIRY, ZERO_EPOCH_TIME);
        Clock clock = Clock.getInstance();
        // a fixed time of -1000 means the system clock is used
        long now = clock.overrideTime == -1000L ? System.currentTimeMillis() : clock.overrideTime;
        // A stored zero is never reset. After a reset the stored value is -1, which any later
        // positive time exceeds, so each later call writes -1 again.
        if (now > expiryTime && expiryTime != ZERO_EPOCH_TIME) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(DEFAULT_EXPIRY, -1L);
            editor.apply();
        }
    }
}
