/*
 * Keeps at most one dynamically registered user-present receiver, guarded by the class lock so
 * that register and unregister pair up. Each broadcast sets the password-changed flag on the
 * security feature listeners.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * On each unlock by the user, has the screen lock state checked again.
 */
public final class UserPresentReceiver extends BroadcastReceiver {
    private static UserPresentReceiver registered;

    public static synchronized void register(Context context) {
        if (registered == null) {
            registered = new UserPresentReceiver();
            // Registering on the application context ties the receiver to the process rather than
            // the caller, and unregister uses that same context.
            context.getApplicationContext().registerReceiver(registered, new IntentFilter(Intent.ACTION_USER_PRESENT));
        }
    }

    public static synchronized void unregister(Context context) {
        if (registered != null) {
            context.getApplicationContext().unregisterReceiver(registered);
            registered = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SecurityFeatureManager.getInstance().getListeners().setPasswordChanged(true);
    }
}
