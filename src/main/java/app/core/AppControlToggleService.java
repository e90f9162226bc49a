/*
 * Keeps an on/off flag through a started service. startToggle sends an intent with a fixed action
 * and a boolean extra, and onStartCommand copies that extra into a static field that isEnabled
 * reads. The flag lives only in process memory and begins as false.
 */
package app.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class AppControlToggleService extends Service {
    private static boolean enabled;

    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId) {
        // A restarted service can receive a null intent, and other actions are ignored; both cases
        // leave the flag as it was.
        final String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            if (action.equals(
                    "3cb1b9d0-ce09-4aef-bf16-6e80a6eaf913")) {
                AppControlToggleService.enabled = intent.getBooleanExtra(
                        "8aabdcd4-926f-4c7f-993a-5625c7b8ba06", false);
            }
        }
        // Not sticky: if the process is killed, the service is not restarted and a lost toggle is
        // not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; only started commands are handled.
        return null;
    }

    public static void startToggle(final Context context, final boolean value) {
        final Intent intent = new Intent(context, AppControlToggleService.class);
        intent.setAction("3cb1b9d0-ce09-4aef-bf16-6e80a6eaf913");
        intent.putExtra("8aabdcd4-926f-4c7f-993a-5625c7b8ba06", value);
        context.startService(intent);
    }

    public static boolean isEnabled() {
        return AppControlToggleService.enabled;
    }
}
