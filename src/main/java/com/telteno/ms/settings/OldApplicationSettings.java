package com.telteno.ms.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * The settings database of earlier versions (FsmsSettings.db, table settings: key, value), whose
 * values move into ApplicationSettings under the same key numbers.
 */
final class OldApplicationSettings {
    private final SQLiteDatabase database;

    private OldApplicationSettings(SQLiteDatabase database) {
        this.database = database;
    }

    static OldApplicationSettings getInstance() {
        return new OldApplicationSettings(SQLiteDatabase.openDatabase(
                MobileSecurityApplication.getAppContext().getDatabasePath("FsmsSettings.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE));
    }

    /** Copies every stored value whose key ApplicationSettings knows, in one batch. */
    void migrate() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.beginBatchEdit();
        try (Cursor cursor = database.rawQuery("SELECT key, value FROM settings", null)) {
            while (cursor.moveToNext()) {
                int key = cursor.getInt(0);
                for (ApplicationSettings.Key k : ApplicationSettings.Key.values()) {
                    if (k.getKey() == key) {
                        settings.putValue(k, cursor.getString(1));
                    }
                }
            }
            settings.commit();
        } catch (RuntimeException e) {
            settings.cancelBatchEdit();
        }
    }

    /** Closes the legacy database so it can be deleted. */
    void removeLegacy() {
        database.close();
    }
}
