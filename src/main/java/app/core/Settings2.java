/*
 * Singleton loaded once from the private preferences file "ultralight_settings". The constructor
 * copies every stored entry into cache, and the getters read only cache. Setters commit to
 * preferences first; only when the commit succeeds do they update cache and notify that key's
 * listeners, and only if the value changed. cacheValue changes cache alone, with no storage and no
 * notification, and a later set of the same value then stays silent.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scanner's settings by name (ULSETT_*), kept in a private preferences file and in memory.
 * Missing values read as false, "", 0. Listeners of a name hear each change of its value.
 */
public final class Settings2 {
    public interface SettingsListener {
        void onSettingChanged(String key, Object newValue);
    }

    private static Settings2 instance;

    /** Current values; cacheValue keeps a value here only, without storing it. */
    public final Map<String, Object> cache = new ConcurrentHashMap<>();
    private final Map<String, CopyOnWriteArrayList<SettingsListener>> listeners = new ConcurrentHashMap<>();
    final SharedPreferences prefs;

    private Settings2(Context context) {
        prefs = context.getSharedPreferences("ultralight_settings", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            cache.put(entry.getKey(), entry.getValue());
        }
    }

    public static Settings2 getInstance() {
        return getInstance(MobileSecurityApplication.getAppContext());
    }

    public static synchronized Settings2 getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the singleton does not hold an activity. The
            // first caller's context wins, and later contexts are ignored.
            instance = new Settings2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void addListener(String key, SettingsListener listener) {
        // addIfAbsent makes a listener added twice for one key hear each change only once.
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
    }

    public void removeListener(String key, SettingsListener listener) {
        CopyOnWriteArrayList<SettingsListener> list = listeners.get(key);
        if (list != null) {
            list.remove(listener);
        }
    }

    public boolean getBoolean(String key) {
        Object value = cache.get(key);
        // The stored type must match: the String "true" reads as false.
        return value instanceof Boolean && (Boolean) value;
    }

    public String getString(String key) {
        Object value = cache.get(key);
        return value instanceof String ? (String) value : "";
    }

    public long getLong(String key) {
        Object value = cache.get(key);
        // Any Number is accepted, so a value stored by setInt also reads here. getInt truncates,
        // so 4294967297L reads as 1.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public int getInt(String key) {
        Object value = cache.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean setBoolean(String key, boolean value) {
        return store(key, value, prefs.edit().putBoolean(key, value));
    }

    public boolean setString(String key, String value) {
        return store(key, value, prefs.edit().putString(key, value));
    }

    public boolean setLong(String key, long value) {
        return store(key, value, prefs.edit().putLong(key, value));
    }

    public boolean setInt(String key, int value) {
        return store(key, value, prefs.edit().putInt(key, value));
    }

    public void cacheValue(String key, Object value) {
        cache.put(key, value);
    }

    private boolean store(String key, Object value, SharedPreferences.Editor editor) {
        // commit writes synchronously. On failure, cache and listeners are left untouched and
        // false is returned.
        if (!editor.commit()) {
            return false;
        }
        // Only setString can pass null. SharedPreferences treats putString with null as a removal,
        // so the entry is dropped from cache as well.
        Object old = value == null ? cache.remove(key) : cache.put(key, value);
        // Objects.equals also compares types, so setInt(k, 5) after setLong(k, 5L) notifies
        // because Integer and Long differ.
        if (!Objects.equals(old, value)) {
            CopyOnWriteArrayList<SettingsListener> list = listeners.get(key);
            if (list != null) {
                for (SettingsListener listener : list) {
                    // Listeners run on the caller's thread after the commit. Iterating a
                    // CopyOnWriteArrayList tolerates removals made during a callback.
                    listener.onSettingChanged(key, value);
                }
            }
        }
        return true;
    }
}
