package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts a client's requests until flushStats adds them to a scan report's statistics and starts
 * over. After cancel nothing more is counted.
 */
public class StatsReporter {
    private final List<Integer> responseCodes = new ArrayList<>();
    private long requests, failed, sent, received, millis, timeouts;
    private boolean cancelled;

    public final synchronized void record(int result, long bytesSent, long bytesReceived, long elapsedMillis, boolean timedOut) {
        if (cancelled) {
            return;
        }
        responseCodes.add(result);
        requests++;
        failed += result != 0 ? 1 : 0;
        sent += bytesSent;
        received += bytesReceived;
        millis += elapsedMillis;
        timeouts += timedOut ? 1 : 0;
    }

    public final synchronized void flushStats(ScanReport report) {
        if (report.stats == null) {
            report.stats = new StatsSnapshot(responseCodes, requests, failed, 0, sent, received, millis, millis, timeouts, 0);
        } else {
            report.stats.update(responseCodes, requests, failed, 0, sent, received, millis, millis, timeouts, 0);
        }
        responseCodes.clear();
        requests = failed = sent = received = millis = timeouts = 0;
    }

    public final synchronized void cancel() {
        cancelled = true;
    }
}
