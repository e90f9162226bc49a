package com.telteno.ms.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The subscription information the update server last sent, kept in a private preferences file:
 * the service state and the server's values by number.
 */
public final class FsmsUpdateInformation {
    private static final String PREFS = "fsms_update_information";
    private static final String KEY_STATE = "state";
    private static final String KEY_SENDER_ID = "sender_id";
    private static FsmsUpdateInformation instance;

    private final SharedPreferences prefs;
    private Map<String, ?> values;

    private FsmsUpdateInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        values = new HashMap<>(prefs.getAll());
    }

    public static synchronized FsmsUpdateInformation getInstance(Context context) {
        if (instance == null) {
            instance = new FsmsUpdateInformation(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public synchronized ServiceState getServiceState() {
        Object state = values.get(KEY_STATE);
        return state == null ? ServiceState.Undefined : ServiceState.valueOf((String) state);
    }

    /** A value the server sent under its number; empty when none. */
    public synchronized String getValue(int key) {
        Object value = values.get(String.valueOf(key));
        return value == null ? "" : (String) value;
    }

    /** The push sender the server named; empty when none. */
    public synchronized String getSenderId() {
        Object value = values.get(KEY_SENDER_ID);
        return value == null ? "" : (String) value;
    }

    /** Forgets everything the server sent: the state returns to Undefined. */
    public synchronized void reset() {
        prefs.edit().clear().commit();
    }

    /** Rereads the stored information. */
    public synchronized void refresh() {
        values = new HashMap<>(prefs.getAll());
    }
}
