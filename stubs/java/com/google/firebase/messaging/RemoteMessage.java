// Stand-in for Firebase's push message: the raw extras (field ˎ) and the data map built from them on first use (field ˊ).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    public final Bundle ˎ;
    public Map<String, String> ˊ;

    public RemoteMessage(Bundle extras) {
        this.ˎ = extras;
    }
}
