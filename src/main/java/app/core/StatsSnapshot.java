/*
 * Accumulates request counters across periods. The constructor routes its arguments through
 * update, so the first values are added to zeros. Each later update adds to every counter and
 * appends the response codes.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Request statistics a ScanReport carries; update() adds a later period's counters.
 */
public final class StatsSnapshot {
    public final List<Integer> responseCodes = new ArrayList<Integer>();
    public long requestCount;
    public long failedCount;
    public long errorCount;
    public long bytesSent;
    public long bytesReceived;
    public long latency;
    public long timeTaken;
    public long timeouts;
    public long retries;

    public StatsSnapshot(List<Integer> responseCodes, long requestCount, long failedCount, long errorCount, long bytesSent,
                         long bytesReceived, long latency, long timeTaken, long timeouts, long retries) {
        // update is final, so this call from the constructor cannot reach an override.
        update(responseCodes, requestCount, failedCount, errorCount, bytesSent, bytesReceived, latency, timeTaken, timeouts, retries);
    }

    public final void update(List<Integer> responseCodes, long requestCount, long failedCount, long errorCount, long bytesSent,
                             long bytesReceived, long latency, long timeTaken, long timeouts, long retries) {
        // A null list adds no codes; the counters are still summed.
        if (responseCodes != null) {
            this.responseCodes.addAll(responseCodes);
        }
        this.requestCount += requestCount;
        this.failedCount += failedCount;
        this.errorCount += errorCount;
        this.bytesSent += bytesSent;
        this.bytesReceived += bytesReceived;
        // Latency and time are summed, not averaged: 120 then 80 gives 200.
        this.latency += latency;
        this.timeTaken += timeTaken;
        this.timeouts += timeouts;
        this.retries += retries;
    }
}
