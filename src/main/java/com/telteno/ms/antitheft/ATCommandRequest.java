package com.telteno.ms.antitheft;

/**
 * One remote anti-theft command as received: holds the report sent back when it completes.
 */
public class ATCommandRequest {
    public String report;
    public long completedAt;

    /** A null message keeps the report already held. */
    public synchronized void complete(String message, long time, ATCommand command) {
        if (message != null) {
            report = message;
        }
        completedAt = time;
    }
}
