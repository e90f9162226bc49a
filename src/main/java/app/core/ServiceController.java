package app.core;

import android.content.Context;

/**
 * Runs the anti-theft device watch (screen lock checks on unlock) while finder or SD card
 * monitoring is on.
 */
public final class ServiceController {
    private static ServiceController instance;
    private final Context context;

    private ServiceController(Context context) {
        this.context = context;
    }

    public static synchronized ServiceController getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceController(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void start() {
        UserPresentReceiver.register(context);
    }

    public void stop() {
        UserPresentReceiver.unregister(context);
    }
}
