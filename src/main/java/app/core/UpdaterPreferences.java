/*
 * Stores string values in a private SharedPreferences file for the Storage interface. Methods are
 * synchronized, and apply() commits to memory at once and writes to disk asynchronously.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class UpdaterPreferences implements Storage {
    private final SharedPreferences prefs;

    public UpdaterPreferences(Context context) {
        this.prefs = context.getSharedPreferences("com.telteno.ups", 0);
    }

    @Override
    public final synchronized String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    @Override
    public final synchronized void putString(String key, String value) {
        this.prefs.edit().putString(key, value).apply();
    }
}
