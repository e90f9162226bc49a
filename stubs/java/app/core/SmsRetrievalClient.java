package app.core;

import android.content.Context;

/*
 * Stand-in for Play services' SMS retriever client: starting always succeeds. No SMS service
 * stands behind it, so the result arrives only as the broadcast
 * com.google.android.gms.auth.api.phone.SMS_RETRIEVED that a test sends (extras EXTRA_STATUS 0 and
 * EXTRA_SMS_MESSAGE, or EXTRA_STATUS 15 for a timeout).
 */
public final class SmsRetrievalClient {
    public SmsRetrievalClient(Context context) {
    }

    public PendingTask<Void> startRetriever() {
        return new PendingTask<>(null, null);
    }
}
