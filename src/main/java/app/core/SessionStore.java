package app.core;

import android.content.Context;

/**
 * Browser-session store run by BrowserGuard. It only tracks whether it is running: start opens
 * it (true once open, also when already open), stop closes it so that a later start opens it
 * again.
 */
public final class SessionStore {
    private final Context context;
    private boolean running;

    public SessionStore(Context context) {
        this.context = context;
    }

    public synchronized boolean start() {
        if (!running) {
            running = context != null;
        }
        return running;
    }

    public synchronized void stop() {
        running = false;
    }
}
