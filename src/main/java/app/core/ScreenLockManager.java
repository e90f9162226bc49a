package app.core;

import android.app.KeyguardManager;
import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches whether the device has a secure screen lock; listeners hear each
 * change (false: the lock was removed).
 */
public final class ScreenLockManager {
    public interface StateListener {
        void onStateChanged(boolean state);
    }

    private final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean monitoring;
    private Boolean lastState;

    public void addListener(StateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    public boolean isPasswordSet() {
        KeyguardManager keyguard = (KeyguardManager) MobileSecurityApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /** Called when the lock may have changed; listeners hear the new state if it differs. */
    public void setPasswordChanged(boolean changed) {
        if (!changed) {
            return;
        }
        boolean state = isPasswordSet();
        synchronized (this) {
            if (lastState != null && lastState == state) {
                return;
            }
            lastState = state;
        }
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }
}
