package app.core;

import android.os.SystemClock;

/**
 * Retry budget: one retry per delay, each attempt waiting its delay first.
 */
public class RetryPolicy {
    public final int[] delays;
    public int retriesLeft;
    public long delayMillis = 0;
    public final DelayTimer delayTimer = new DelayTimer();

    public RetryPolicy() {
        this(new int[]{1000, 2000, 4000});
    }

    public RetryPolicy(int[] delaysMs) {
        delays = delaysMs;
        retriesLeft = delaysMs.length;
    }

    /** Waits the next delay and returns true, or returns false once no retry is left. */
    public boolean nextAttempt() {
        if (retriesLeft <= 0) {
            return false;
        }
        long delay = delays[delays.length - retriesLeft];
        retriesLeft--;
        SystemClock.sleep(delay);
        delayTimer.elapsed += delay;
        return true;
    }

    public boolean shouldRetry() {
        return nextAttempt();
    }

    /** Time waited since the last reset. */
    public static final class DelayTimer {
        public long elapsed;

        public void reset() {
            elapsed = 0;
        }
    }
}
