/*
 * Bound service that gives clients binding to it the IApplicationSettings binder, whose one call
 * reads the clear-browsing-history flag and resets it.
 */
package com.telteno.ms.settings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.PrefStore;

public class ApplicationSettingsService extends Service {
    private final IApplicationSettings.Stub binder = new IApplicationSettings.Stub() {
        @Override
        public final boolean shouldClearBrowsingHistory() {
            final PrefStore store = ApplicationSettings.getInstance();

            boolean ret = store.getBoolean(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY);

            // Resetting after a true read makes the flag one-shot: the first call after the flag
            // is set returns true, and later calls return false until it is set again.
            if (ret) {
                store.putValue(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY, store.serializer.toJson(false, boolean.class));
            }

            return ret;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
