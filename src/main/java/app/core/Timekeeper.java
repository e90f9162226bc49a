package app.core;

import android.content.Context;
import android.os.SystemClock;

import java.util.Date;

/**
 * Holds the real date last learned from the time server and the elapsed-realtime reference it
 * was measured against.
 */
public final class Timekeeper {
    public static final String storedOffsetKey = "app.core.Timekeeper.offset";
    public static long storedOffset;
    private static Timekeeper instance;

    public long referenceElapsedRealtime;
    public Date realDate;

    private Timekeeper() {
    }

    public static synchronized Timekeeper getInstance(Context context) {
        if (instance == null) {
            instance = new Timekeeper();
        }
        return instance;
    }

    /** Real time minus elapsed realtime: adding elapsedRealtime() gives the real time now. */
    public synchronized long getElapsedRealtimeOffset() {
        return realDate.getTime() - SystemClock.elapsedRealtime();
    }
}
