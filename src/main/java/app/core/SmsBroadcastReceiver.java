package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the SMS retriever's result: the message (status 0) goes to onResult, a timeout
 * (status 15) to onFinished, any other status to onError.
 */
public final class SmsBroadcastReceiver extends BroadcastReceiver {
    public StatusCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null || !"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            return;
        }
        int status = intent.getIntExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", 13);
        if (status == 0) {
            callback.onResult(intent.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"));
        } else if (status == 15) {
            callback.onFinished();
        } else {
            callback.onError();
        }
    }
}
