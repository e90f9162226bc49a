// Stand-in for Firebase's instance id: hands out a local push token for this installation at once.
package com.google.firebase.iid;

import app.core.SuccessListener;
import app.core.TokenResult;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** The push sender id of the app's configuration. */
    public final byte[] ˏ = "100000000001".getBytes();
    private String id = UUID.randomUUID().toString();
    /** The configuration store: its default entry holds the sender id. */
    public static final Store ˋ = new Store();
    /** Builds the request that deletes a sender's token. */
    public final Rpc ˊ = new Rpc();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public static FirebaseInstanceId ˎ() {
        return INSTANCE;
    }

    /** Deletes the token of the request's sender. */
    public void ॱ(String request) {
    }

    /** Drops this installation's id, so the next token is a new one. */
    public void ʽ() {
        id = UUID.randomUUID().toString();
    }

    public static final class Store {
        public Entry ˊ(String name) {
            return new Entry(INSTANCE.ˏ);
        }
    }

    public static final class Entry {
        public final byte[] ˎ;

        Entry(byte[] value) {
            this.ˎ = value;
        }
    }

    public static final class Rpc {
        public String ॱ(String senderId) {
            return senderId;
        }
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
