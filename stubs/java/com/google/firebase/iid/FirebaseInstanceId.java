// Stand-in for Firebase's instance id: hands out a local push token for this installation at once.
package com.google.firebase.iid;

import app.core.SuccessListener;
import app.core.TokenResult;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** The push sender id of the app's configuration. */
    public final byte[] ˏ = "100000000001".getBytes();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Requests the token for a sender and scope. */
    public TokenTask ˊ(String senderId, String scope) {
        return new TokenTask(new TokenResult(senderId + ":" + id));
    }

    public static final class TokenTask {
        private final TokenResult result;

        TokenTask(TokenResult result) {
            this.result = result;
        }

        @SuppressWarnings("unchecked")
        public TokenTask addOnSuccessListener(SuccessListener listener) {
            listener.onSuccess(result);
            return this;
        }
    }
}
