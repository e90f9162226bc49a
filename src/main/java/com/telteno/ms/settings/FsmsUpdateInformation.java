package com.telteno.ms.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import app.core.ComponentHelper;

import com.telteno.ms.settings.remote.RemoteSettingsService;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The subscription information the update server last sent, kept in a private preferences file.
 * The server sends properties: numbered values ("9", "22", ...) read with getValue, and the named
 * ones below (state, version, date in epoch milliseconds, ...). A load takes effect with save.
 */
public final class FsmsUpdateInformation {
    private static final String PREFS = "fsms_update_information";
    private static FsmsUpdateInformation instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences localPrefs;
    private Map<String, String> values;

    private FsmsUpdateInformation(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        localPrefs = context.getSharedPreferences(PREFS + "_local", Context.MODE_PRIVATE);
        refresh();
    }

    public static synchronized FsmsUpdateInformation getInstance(Context context) {
        if (instance == null) {
            instance = new FsmsUpdateInformation(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private synchronized String get(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Takes the server's properties; false (nothing taken) when they name no known state. When they
     * name another remote settings address or version, RemoteSettingsService fetches that file.
     */
    public synchronized boolean load(Hashtable<String, String> properties) {
        String state = properties.get("state");
        try {
            ServiceState.valueOf(state);
        } catch (RuntimeException e) {
            return false;
        }
        String remoteSettings = getUrl() + " " + getVersion();
        values = new HashMap<>(properties);
        save();
        if (!getUrl().isEmpty() && !remoteSettings.equals(getUrl() + " " + getVersion())) {
            RemoteSettingsService.init(context, new Intent());
        }
        return true;
    }

    /** Reads the properties from the update server's XML answer (as app.core.ComponentHelper reads it). */
    public boolean load(InputStream in) {
        try {
            return load(new ComponentHelper(in).properties);
        } catch (IOException | XmlPullParserException e) {
            return false;
        }
    }

    public synchronized void save() {
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    /** Rereads the stored information. */
    public synchronized void refresh() {
        values = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** Forgets everything the server sent: the state returns to Undefined. */
    public synchronized void reset() {
        values = new HashMap<>();
        prefs.edit().clear().commit();
    }

    public ServiceState getServiceState() {
        String state = get("state");
        return state.isEmpty() ? ServiceState.Undefined : ServiceState.valueOf(state);
    }

    /** True when a state is known and the information names its version. */
    public boolean isValid() {
        return getServiceState() != ServiceState.Undefined && !getVersion().isEmpty();
    }

    /** A value the server sent under its number; empty when none. */
    public String getValue(int key) {
        return get(String.valueOf(key));
    }

    /** A value this device keeps under the number (the server's value last acted on). */
    public String getPreference(int key) {
        return localPrefs.getString(String.valueOf(key), "");
    }

    public String getVersion() {
        return get("version");
    }

    public boolean isForced() {
        return "1".equals(get("forced"));
    }

    /** End of the current licence period; the epoch when the server named none. */
    public Date getDate() {
        String date = get("date");
        return new Date(date.isEmpty() ? 0L : Long.parseLong(date));
    }

    public int getWarningDays() {
        return getInt("warning_days", 14);
    }

    public int getCriticalDays() {
        return getInt("critical_days", 3);
    }

    public String getKey() {
        return get("key");
    }

    public String getSecret() {
        return get("secret");
    }

    public String getFcmSetting() {
        return get("fcm");
    }

    public String getSubCode() {
        return get("subcode");
    }

    public String getLicenseKey() {
        return get("license_key");
    }

    public String getUrl() {
        return get("url");
    }

    public String getPackagePath() {
        return get("package_path");
    }

    /** The push sender the server named; empty when none. */
    public String getSenderId() {
        return get("sender_id");
    }

    /** Drops the offered software update package. */
    public synchronized void discardUpdate() {
        values.remove("package_path");
        save();
    }
}
