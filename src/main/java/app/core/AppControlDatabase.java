/*
 * Creates five tables on first open and answers AppControlManager's lookups through small query
 * helpers. In application_list, a package key (c0, from KeyMapper, which returns the name
 * unchanged) maps to a policy code (c1). The row's ID keys app_categories and app_usage, and
 * category policies live in the same table under "category:" keys. query hands back either null or
 * a cursor already on its first row, so callers loop with do/while. insertPolicies and clearAll
 * end with setDirty(true).
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite store behind AppControlManager: app list with policies, category links, curfew slots,
 * daily limits and per-app usage. Listeners hear of policy changes (true) and usage writes (false).
 */
final class AppControlDatabase extends SQLiteOpenHelper {
    /**
     * setDirty iterates over a copy, so a listener may add or remove listeners while it is being
     * called.
     */
    final List<AppControlListener> listeners = new ArrayList<>();
    final KeyMapper keyMapper = new KeyMapper();
    private final AppControlSettings settings;

    /** Maps a package name to its key in application_list.c0. */
    static final class KeyMapper {
        String toKey(String packageName) {
            return packageName;
        }
    }

    AppControlDatabase(AppControlSettings settings) {
        // Version 1 of app_control.db. onUpgrade does nothing, so a higher version number would
        // leave the existing tables as they are.
        super(MobileSecurityApplication.getAppContext(), "app_control.db", null, 1);
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // c0 is UNIQUE, so each package key has at most one row; setPolicy relies on this by
        // updating before it inserts.
        db.execSQL("CREATE TABLE application_list (ID INTEGER PRIMARY KEY AUTOINCREMENT, c0 TEXT UNIQUE NOT NULL, c1 INTEGER NOT NULL)");
        // Links a list row ID (c0) to a category code (c1); one app may have several rows here.
        db.execSQL("CREATE TABLE app_categories (c0 INTEGER NOT NULL, c1 INTEGER NOT NULL)");
        // Curfew slots per day (c0). getDaySchedule reads them sorted by c1 and hands c1 and c2 to
        // TimeSlot.
        db.execSQL("CREATE TABLE time_limits (c0 INTEGER NOT NULL, c1 INTEGER NOT NULL, c2 INTEGER NOT NULL)");
        // At most one row per day: c1 is that day's limit in ms, and c2 is nonzero when ad-hoc
        // time applies.
        db.execSQL("CREATE TABLE daily_limits (c0 INTEGER PRIMARY KEY, c1 INTEGER NOT NULL, c2 INTEGER NOT NULL)");
        // Keyed by list row ID: c1 holds today's usage in ms, and c2 holds the epoch ms of the
        // last write.
        db.execSQL("CREATE TABLE app_usage (c0 INTEGER PRIMARY KEY, c1 INTEGER NOT NULL, c2 INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Null when no row matches, otherwise a cursor already on the first row. */
    Cursor query(String table, String selection, String[] args, String orderBy) {
        // Passing null for columns returns every column; the callers read them by name.
        Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, orderBy);
        // An empty result is closed here and becomes null, so callers never get an empty cursor.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    Cursor queryByColumn(String column, String value) {
        return query("application_list", column + "=?", new String[]{value}, null);
    }

    ArrayList<String> queryPackageNames(String selection, String[] args) {
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = query("application_list", selection, args, null);
        if (cursor != null) {
            do {
                names.add(cursor.getString(cursor.getColumnIndex("c0")));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return names;
    }

    long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    int update(String table, String selection, String[] args, ContentValues values) {
        return getWritableDatabase().update(table, values, selection, args);
    }

    int delete(String table, String selection, String[] args) {
        return getWritableDatabase().delete(table, selection, args);
    }

    /** The list row id of the package, -1 if it has none. */
    int indexOf(String packageName) {
        Cursor cursor = queryByColumn("c0", keyMapper.toKey(packageName));
        if (cursor == null) {
            // Also the value getAppPolicyCode and getLastUpdate then look up in app_usage for a
            // package without a list row.
            return -1;
        }
        int id = cursor.getInt(cursor.getColumnIndex("ID"));
        cursor.close();
        return id;
    }

    /** The stored policy, null if the package has no row. */
    AppControlManager2.AppPolicy findPolicy(String packageName) {
        Cursor cursor = queryByColumn("c0", keyMapper.toKey(packageName));
        if (cursor == null) {
            return null;
        }
        int code = cursor.getInt(cursor.getColumnIndex("c1"));
        cursor.close();
        // The integer was written by setPolicy as the policy's code, so this turns it back into
        // the enum.
        return AppControlManager2.AppPolicy.fromCode(code);
    }

    AppControlManager2.AppPolicy getPolicy(String packageName) {
        AppControlManager2.AppPolicy policy = findPolicy(packageName);
        // With no row, the policy falls back to BasedOnCategory, so a missing row reads the same
        // as a stored BasedOnCategory.
        return policy != null ? policy : AppControlManager2.AppPolicy.BasedOnCategory;
    }

    void setPolicy(String packageName, AppControlManager2.AppPolicy policy) {
        ContentValues values = new ContentValues();
        values.put("c0", keyMapper.toKey(packageName));
        values.put("c1", getPolicyCode(policy));
        // Updated in place so the row id, which keys usage and categories, stays the same.
        if (update("application_list", "c0=?", new String[]{keyMapper.toKey(packageName)}, values) == 0) {
            // Reached only when no row matched, so the UNIQUE c0 holds; the new row gets a fresh
            // AUTOINCREMENT ID.
            insert("application_list", values);
        }
    }

    /** Drops the rows of the packages in the map. */
    void removePolicies(Map<String, AppControlManager2.AppPolicy> policies) {
        for (String packageName : policies.keySet()) {
            // Each key is deleted one by one; the map's values are never read.
            delete("application_list", "c0=?", new String[]{keyMapper.toKey(packageName)});
        }
    }

    /** Stores each package with its policy, or with the given one where the map holds none. */
    void insertPolicies(Map<String, AppControlManager2.AppPolicy> policies, AppControlManager2.AppPolicy policy) {
        for (Map.Entry<String, AppControlManager2.AppPolicy> entry : policies.entrySet()) {
            // A null map value takes the given default: {a=null, b=BasedOnCategory} with default p
            // stores a as p and b as BasedOnCategory.
            setPolicy(entry.getKey(), entry.getValue() != null ? entry.getValue() : policy);
        }
        // A single notification after the whole batch, not one per package.
        setDirty(true);
    }

    Set<AppCategory> getCategories(int index) {
        Set<AppCategory> categories = new HashSet<>();
        // index is the application_list ID whose category links are wanted.
        Cursor cursor = query("app_categories", "c0=?", new String[]{String.valueOf(index)}, null);
        if (cursor != null) {
            do {
                categories.add(AppCategory.fromCode(cursor.getInt(cursor.getColumnIndex("c1"))));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return categories;
    }

    /** A category's policy is kept in the list under the key "category:" + name. */
    AppControlManager2.AppPolicy getPolicyForCategory(AppCategory category) {
        // A category named X is looked up as "category:X" and, with no such row, comes back as
        // BasedOnCategory through getPolicy.
        return getPolicy("category:" + category.name());
    }

    int getPolicyCode(AppControlManager2.AppPolicy policy) {
        return policy.code;
    }

    /** The day's curfew slots and daily limit, with today's ad-hoc time; never null. */
    Doorman.TimeLimitRule getDaySchedule(int day) {
        try {
            ArrayList<TimeSlot> slots = new ArrayList<>();
            Cursor cursor = query("time_limits", "c0=?", new String[]{String.valueOf(day)}, "c1");
            if (cursor != null) {
                do {
                    slots.add(new TimeSlot(cursor.getInt(cursor.getColumnIndex("c1")), cursor.getInt(cursor.getColumnIndex("c2"))));
                } while (cursor.moveToNext());
                cursor.close();
            }
            // Defaults to 86,400,000 ms, a full day, when the day has no daily_limits row;
            // hasAdHoc then stays false.
            int dailyLimit = 24 * 60 * 60 * 1000;
            boolean hasAdHoc = false;
            cursor = query("daily_limits", "c0=?", new String[]{String.valueOf(day)}, null);
            if (cursor != null) {
                dailyLimit = cursor.getInt(cursor.getColumnIndex("c1"));
                hasAdHoc = cursor.getInt(cursor.getColumnIndex("c2")) != 0;
                cursor.close();
            }
            // Clamped to 0..86,400,000 ms, so -5 gives 0 and 90,000,000 gives 86,400,000.
            int adHoc = Math.min(Math.max(settings.getInt(AppControlSetting.AD_HOC_TIME), 0), 24 * 60 * 60 * 1000);
            return new Doorman.TimeLimitRule(day, slots, dailyLimit, hasAdHoc, adHoc);
        } catch (SettingsException e) {
            try {
                return new Doorman.TimeLimitRule(day);
            } catch (SettingsException impossible) {
                // The day-only constructor also declares SettingsException; if it throws, the
                // exception is rethrown unchecked.
                throw new IllegalArgumentException(impossible);
            }
        }
    }

    /** Today's usage of all apps, in ms. */
    int getTotalUsage() {
        // SQL TOTAL gives 0.0 rather than NULL on an empty table, so the single result row always
        // holds a number.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT TOTAL(c1) FROM app_usage", null);
        cursor.moveToFirst();
        int total = (int) cursor.getLong(0);
        cursor.close();
        return total;
    }

    /** The app's usage today in ms. */
    int getAppPolicyCode(String packageName) {
        // A package with no list row is looked up under -1 from indexOf; when no usage row
        // matches, the result is 0.
        Cursor cursor = query("app_usage", "c0=?", new String[]{String.valueOf(indexOf(packageName))}, null);
        if (cursor == null) {
            return 0;
        }
        int usage = cursor.getInt(cursor.getColumnIndex("c1"));
        cursor.close();
        return usage;
    }

    /** When the app's usage was last written, null if never. */
    Date getLastUpdate(String packageName) {
        Cursor cursor = query("app_usage", "c0=?", new String[]{String.valueOf(indexOf(packageName))}, null);
        if (cursor == null) {
            return null;
        }
        long last = cursor.getLong(cursor.getColumnIndex("c2"));
        cursor.close();
        // c2 holds epoch milliseconds, so it maps directly onto Date.
        return new Date(last);
    }

    void setDirty(boolean dirty) {
        for (AppControlListener listener : new ArrayList<>(listeners)) {
            listener.onChanged(dirty);
        }
    }

    /** Tells the listeners to reload when forced; the caller may go on. */
    boolean setDirtyIfNeeded(boolean force) {
        if (force) {
            setDirty(true);
        }
        // Returns true whether or not force is set; only force decides whether listeners are told.
        return true;
    }

    void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // Rows are deleted but the tables stay, and AUTOINCREMENT keeps counting application_list
        // IDs past the highest one already used.
        for (String table : new String[]{"application_list", "app_categories", "time_limits", "daily_limits", "app_usage"}) {
            db.delete(table, null, null);
        }
        setDirty(true);
    }
}
