package app.core;

/**
 * One time slot of a day, start and end in seconds of the day (0..86400).
 */
public final class TimeSlot {
    public final int start;
    public final int end;

    public TimeSlot(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * "hhmm" to seconds of the day, e.g. "0830" gives 30600; "2400" gives 86400.
     */
    public static int parseTime(String hhmm) throws SettingsException {
        int hours, minutes;
        try {
            hours = Integer.parseInt(hhmm.substring(0, 2));
            minutes = Integer.parseInt(hhmm.substring(2, 4));
        } catch (RuntimeException e) {
            throw new SettingsException("Invalid parameter:" + hhmm);
        }
        if (hours < 0 || minutes < 0 || minutes > 59 || hours * 60 + minutes > 24 * 60) {
            throw new SettingsException("Invalid parameter:" + hhmm);
        }
        return hours * 3600 + minutes * 60;
    }
}
