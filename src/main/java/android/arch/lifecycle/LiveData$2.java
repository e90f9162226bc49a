package android.arch.lifecycle;

import android.util.Log;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * The app's own date helper (it only bears a library's name).
 */
public final class LiveData$2 {
    private LiveData$2() {
    }

    /** True when both dates fall on the same calendar day (default time zone). */
    public static boolean ॱ(Date first, Date second) {
        return day(first.getTime(), ZoneId.systemDefault()).equals(day(second.getTime(), ZoneId.systemDefault()));
    }

    /** Whole calendar days from the first calendar's day to the second's (negative if earlier). */
    public static int ˊ(Calendar from, Calendar to) {
        return (int) ChronoUnit.DAYS.between(day(from.getTimeInMillis(), from.getTimeZone().toZoneId()),
                day(to.getTimeInMillis(), to.getTimeZone().toZoneId()));
    }

    /** Logs a calendar's time under a label. */
    public static void ॱ(String label, Calendar calendar) {
        Log.d("LiveData$2", label + ": " + calendar.getTime());
    }

    /** The weekday names in Calendar order, Sunday first (index = Calendar day - 1). */
    public static String[] getWeekDayNames() {
        return java.util.Arrays.copyOfRange(new java.text.DateFormatSymbols().getWeekdays(), 1, 8);
    }

    private static LocalDate day(long millis, ZoneId zone) {
        return java.time.Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
    }
}
