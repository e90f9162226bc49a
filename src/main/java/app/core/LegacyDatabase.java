package app.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * The old database-backed parental-control settings store, kept only to be closed and dropped.
 */
public final class LegacyDatabase extends SQLiteOpenHelper {
    private static LegacyDatabase instance;

    private LegacyDatabase() {
        super(MobileSecurityApplication.getAppContext(), "ParentalControlSettings.db", null, 1);
    }

    public static synchronized LegacyDatabase getInstance() {
        if (instance == null) {
            instance = new LegacyDatabase();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Forgets the instance; the next getInstance opens the file anew. */
    public static synchronized void clear() {
        instance = null;
    }
}
