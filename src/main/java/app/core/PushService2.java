package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Forwards the data payload of each push message to in-app receivers as an ordered broadcast.
 */
public class PushService2 extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        String sender = remoteMessage.ˎ.getString("from");
        // Lazily collect the string payload, skipping the reserved keys.
        if (remoteMessage.ˊ == null) {
            Bundle source = remoteMessage.ˎ;
            ArrayMap<String, String> payload = new ArrayMap<>();
            for (String key : source.keySet()) {
                Object value = source.get(key);
                if (value instanceof String) {
                    String text = (String) value;
                    // Non-string values are dropped as well.
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        payload.put(key, text);
                    }
                }
            }
            remoteMessage.ˊ = payload;
        }
        Map<String, String> data = remoteMessage.ˊ;
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        Context appContext = MobileSecurityApplication.getAppContext();

        // A message with no remaining data is ignored.
        if (!extras.isEmpty()) {
            logBundle(extras);
            // Accepted when no sender is given or it matches the configured sender id. Other
            // senders are dropped.
            if (sender == null || sender.equals(FsmsUpdateInformation.getInstance(appContext).getSenderId())) {
                Intent intent = new Intent("98dfjkhf a97");
                // Limiting the broadcast to this package keeps it inside the app.
                intent.setPackage(getPackageName());
                intent.putExtra("alhkd726  eq", extras);
                // Ordered so an AbortableReceiver can stop it. The final receiver runs even after
                // an abort, and it only reads the abort flag. -1 is the initial result code.
                sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        boolean aborted = getAbortBroadcast();
                    }
                }, null, -1, null, null);
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        // The registration is logged after the superclass has handled the token.
        super.onNewToken(token);
        ProtectionManager.getInstance();
        ProtectionManager.logRegistration(true, token);
    }

    private static void logBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
        }
    }
}
