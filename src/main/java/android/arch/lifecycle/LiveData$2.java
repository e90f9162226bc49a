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

    /** The long system property named key, or def when it is not set. */
    public static long ॱ(String key, long def) {
        return Long.getLong(key, def);
    }

    /** How far a real time lies ahead of the system clock now. */
    public static long ˎ(long realTimeMillis) {
        return realTimeMillis - System.currentTimeMillis();
    }

    private static LocalDate day(long millis, ZoneId zone) {
        return java.time.Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
    }

    /** "HH:mm" of a scan time, for example 7, 5 gives "07:05". */
    public static String formatTime(int hour, int minute) {
        return String.format(java.util.Locale.US, "%02d:%02d", hour, minute);
    }

    /** The hour and minute of an "HH:mm" text; 00:00 when it can't be read. */
    @SuppressWarnings("deprecation")
    public static android.text.format.Time parseTime(String text) {
        android.text.format.Time time = new android.text.format.Time();
        try {
            String[] parts = text.split(":");
            time.hour = Integer.parseInt(parts[0].trim());
            time.minute = Integer.parseInt(parts[1].trim());
        } catch (RuntimeException e) {
            time.hour = 0;
            time.minute = 0;
        }
        return time;
    }

    /** An "HH:mm" time in the user's time format. */
    @SuppressWarnings("deprecation")
    public static String describeTime(String text, android.content.Context context) {
        android.text.format.Time time = parseTime(text);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, time.hour);
        calendar.set(Calendar.MINUTE, time.minute);
        return android.text.format.DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    /** Names of the week days, Sunday first. */
    public static String[] getWeekDayNames() {
        String[] names = new java.text.DateFormatSymbols().getWeekdays();
        return java.util.Arrays.copyOfRange(names, Calendar.SUNDAY, Calendar.SATURDAY + 1);
    }
}
