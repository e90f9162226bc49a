package app.core;

/**
 * Statistics of one client's requests (reputation, DNS check, config), handed on to the scan
 * reports by flushStats.
 */
public class LookupStats extends StatsReporter {
}
