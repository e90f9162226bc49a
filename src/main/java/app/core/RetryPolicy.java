package app.core;

import android.os.SystemClock;

/**
 * Retry budget: one retry per delay, each attempt waiting its delay first.
 */
public class RetryPolicy {
    public final int[] buffer;
    public int remaining;
    /** A wait the server asked for; when above 0 the next attempt waits it instead of a buffer slot. */
    public long delay = 0;
    public final DelayTimer counter = new DelayTimer();

    public RetryPolicy() {
        this(new int[]{1000, 2000, 4000});
    }

    public RetryPolicy(int[] delaysMs) {
        buffer = delaysMs;
        remaining = delaysMs.length;
    }

    /** Waits the next delay and returns true, or returns false once no retry is left. */
    public boolean nextAttempt() {
        long wait;
        if (delay > 0) {
            wait = delay;
            delay = 0;
        } else if (remaining > 0) {
            wait = buffer[buffer.length - remaining];
            remaining--;
        } else {
            return false;
        }
        SystemClock.sleep(wait);
        counter.elapsed += wait;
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
