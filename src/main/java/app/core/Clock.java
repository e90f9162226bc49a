/*
 * Supplies the current time as a Calendar. A process-wide override takes priority, and
 * TrialDateProvider supplies the date otherwise. The single INSTANCE holds only the override, and
 * the static methods read it.
 */
package app.core;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

public final class Clock {

    private Clock() {
    }

    /**
     * Sentinel meaning no override is set. Because of it, an override of exactly -1000 ms behaves
     * as if none were set.
     */
    public static final long NO_OVERRIDE = -1000;

    private final static Clock INSTANCE = new Clock();

    /**
     * Volatile, so a value written on one thread is seen by getCalendar and TimeRecord.daysSince
     * on other threads without locking.
     */
    public volatile long overrideTime = NO_OVERRIDE;

    public static Clock getInstance() {
        return INSTANCE;
    }

    public static boolean isEnabled(Context context) {
        return TrialDateProvider.getInstance(context).isActive();
    }

    public static Calendar getCalendar(Context pContext) {
        // The override, when set, is read as epoch milliseconds; only otherwise is
        // TrialDateProvider asked for its date.
        Date nd = (INSTANCE.overrideTime != NO_OVERRIDE) ? new Date(INSTANCE.overrideTime) : app.core.TrialDateProvider.getInstance(pContext).getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nd.getTime());
        return calendar;
    }
}
