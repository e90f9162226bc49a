/*
 * Keeps one process-wide BrowserGuard that owns a SessionStore built from the application context.
 * getInstance starts the store on first use and retries on later calls while start() returns
 * false. shutdown stops the store and clears the flag, so the next getInstance starts it again.
 */
package app.core;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class BrowserGuard {
    // static vars
    private static final BrowserGuard INSTANCE = new BrowserGuard();
    // static methods
    public static final BrowserGuard getInstance() {
        INSTANCE.ensureInitialized();
        return INSTANCE;
    }
    // instance vars
    private volatile boolean mInitialized = false;
    private final Context mContext;
    public final SessionStore sessionStore;
    private BrowserGuard() {
        // Runs during static initialization, so the application context must be available when the
        // class is first loaded.
        mContext = MobileSecurityApplication.getAppContext();
        sessionStore = new SessionStore(mContext);
    }
    private synchronized void ensureInitialized() {
        if (!mInitialized) {
            mInitialized = sessionStore.start();
        }
    }
    public final synchronized void shutdown() {
        sessionStore.stop();
        mInitialized = false;
    }

}
