/*
 * Holds the latest result code of a lookup and running totals over all its rounds. The constructor
 * goes through update, so it counts as the first round; each later update overwrites resultCode
 * but adds to the other fields. For example, new Progress(RETRY, 100, 50, 200) followed by
 * update(OK, 10, 5, 30) leaves rounds 2, bytesSent 110, bytesReceived 55, elapsedMillis 230 and
 * resultCode OK.
 */
package app.core;

/**
 * Reputation lookup progress for one report: the last round's outcome and the totals of all
 * rounds.
 */
public final class Progress {
    public int resultCode;
    public int rounds;
    public long bytesSent;
    public long bytesReceived;
    public long elapsedMillis;

    public static final class ResultCodeValues {
        public static final int OK = 0;
        public static final int RETRY = 1;
        public static final int FAILED = 2;

        private ResultCodeValues() {
        }
    }

    public Progress(int resultCode, long bytesSent, long bytesReceived, long elapsedMillis) {
        update(resultCode, bytesSent, bytesReceived, elapsedMillis);
    }

    public final void update(int resultCode, long bytesSent, long bytesReceived, long elapsedMillis) {
        this.resultCode = resultCode;
        this.rounds++;
        this.bytesSent += bytesSent;
        this.bytesReceived += bytesReceived;
        this.elapsedMillis += elapsedMillis;
    }
}
