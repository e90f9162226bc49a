package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class UpdaterPreferences implements Storage {
    private final SharedPreferences prefs;

    public UpdaterPreferences(Context context) {
        this.prefs = context.getSharedPreferences("com.telteno.ups", 0);
    }

    @Override
    public final synchronized String getString(String str, String str2) {
        return this.prefs.getString(str, str2);
    }

    @Override
    public final synchronized void putString(String str, String str2) {
        this.prefs.edit().putString(str, str2).apply();
    }
}
