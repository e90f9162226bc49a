/*
 * Process-wide stored settings for the app-list sender, built on PrefStore with the application
 * context, a fixed file version string and a default SETTINGS_VERSION of 1. DisManager and
 * DisService read and write SENDING_DATA and PENDING_DATA through it while holding the lock
 * getLock returns.
 */
package com.telteno.ms.dis;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;

import app.core.Keyed;
import app.core.PrefStore;

class DisSettings extends PrefStore<DisSettings.Key> {
    static final String FILE_VERSION = "1b9daa13-e6b0-494b-9e89-981f516c3085";
    private static volatile DisSettings instance;

    public static synchronized DisSettings getInstance() {
        if (instance == null) {
            instance = new DisSettings();
        }
        return instance;
    }

    /**
     * Made final here so a subclass cannot swap out the lock object that DisManager and DisService
     * share.
     */
    @Override
    public final Object getLock() {
        return super.getLock();
    }

    protected DisSettings() {
        super(MobileSecurityApplication.getAppContext(), FILE_VERSION,
              new HashMap<Key, Object>() {{
                  // Add default value if there is none
                  put(Key.SETTINGS_VERSION, 1);
              }});
    }


    public enum Key implements Keyed{
        SETTINGS_VERSION(0),
        SENDING_DATA(1),
        PENDING_DATA(2);

        private final int value;

        /**
         * Each constant carries its own fixed number, 0 to 2, exposed through Keyed.getKey and
         * independent of declaration order.
         */
        Key(int n) {
            value = n;
        }

        @Override
        public final int getKey() {
            return value;
        }

    }
}
