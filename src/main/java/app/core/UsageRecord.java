package app.core;

/**
 * The scanner's usage since the last upload: from when, how many scan reports, how long active.
 */
public final class UsageRecord {
    public final long since;
    public final long reports;
    public final long activeMillis;

    public UsageRecord(long since, long reports, long activeMillis) {
        this.since = since;
        this.reports = reports;
        this.activeMillis = activeMillis;
    }
}
