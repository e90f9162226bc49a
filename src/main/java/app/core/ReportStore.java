package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Collects the scanner's usage (scan reports, active time) in a private preferences file until it
 * has been uploaded.
 */
public final class ReportStore {
    private static ReportStore instance;
    private final SharedPreferences prefs;

    private ReportStore(Context context) {
        prefs = context.getSharedPreferences("ultralight_usage", Context.MODE_PRIVATE);
    }

    public static synchronized ReportStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReportStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private void start() {
        if (!prefs.contains("since")) {
            prefs.edit().putLong("since", System.currentTimeMillis()).commit();
        }
    }

    /** Counts one scan report. */
    public synchronized void add(Object report) {
        start();
        prefs.edit().putLong("reports", prefs.getLong("reports", 0) + 1).commit();
    }

    /** Adds an interval of active time, counted no further back than the store's start. */
    public synchronized void record(long interval) {
        start();
        long existed = System.currentTimeMillis() - prefs.getLong("since", 0);
        prefs.edit().putLong("active", prefs.getLong("active", 0) + Math.min(interval, existed)).commit();
    }

    /** Drops usage older than the given age when it has waited that long for an upload. */
    public synchronized void purge(long age) {
        if (prefs.contains("since") && System.currentTimeMillis() - prefs.getLong("since", 0) > age) {
            prefs.edit().clear().commit();
        }
    }

    /** The usage not yet uploaded, null when there is none. */
    public synchronized UsageRecord getRecord() {
        if (!prefs.contains("since")) {
            return null;
        }
        return new UsageRecord(prefs.getLong("since", 0), prefs.getLong("reports", 0), prefs.getLong("active", 0));
    }

    /** After an upload: on success the uploaded usage is dropped. */
    public synchronized void finish(boolean uploaded) {
        if (uploaded) {
            prefs.edit().clear().commit();
        }
    }
}
