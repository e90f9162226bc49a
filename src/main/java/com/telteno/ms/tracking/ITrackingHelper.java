package com.telteno.ms.tracking;

/**
 * A tracker: receives each app event (code and arguments) and whether tracking is allowed.
 */
public interface ITrackingHelper {
    void setDebug(boolean debug);

    void onEvent(int event, Object... args);
}
