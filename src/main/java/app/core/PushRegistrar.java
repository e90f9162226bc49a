package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the push registrar: subscribes this device's push token for an application and keeps
 * the token it registered in its preferences ("deviceToken").
 */
public final class PushRegistrar {
    public final SharedPreferences preferences;
    public final String registrarUrl;
    public final Poster httpClient = new Poster();
    private final String application;

    public PushRegistrar(Context context, String registrarUrl, String application) {
        this.preferences = context.getSharedPreferences("push_registrar", Context.MODE_PRIVATE);
        this.registrarUrl = registrarUrl;
        this.application = application;
    }

    /** Subscribes the token; the callback gets the push client id the registrar answers with. */
    public void register(final String deviceToken, final RegistrationCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_token", deviceToken);
        params.put("platform", "GCM");
        params.put("application", application);
        httpClient.execute(RequestBuilder.createPost(RequestBuilder.buildUrl(registrarUrl, "subscribe"), params),
                new RegistrarResponseHandler(this, callback, deviceToken));
    }

    /** Sends a request; a failure to reach the registrar goes to the handler's callback. */
    public static final class Poster {
        public void execute(HttpUriRequest request, RegistrarResponseHandler handler) {
            try {
                HttpClients.createSystem().execute(request, handler);
            } catch (IOException e) {
                handler.callback.onError(e);
            }
        }
    }
}
