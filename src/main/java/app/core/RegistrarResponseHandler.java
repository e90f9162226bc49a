package app.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Handles a registrar answer: on 200 stores the device token (null for an unsubscribe, which
 * clears it) and hands the body, the push client id, to the callback; otherwise reports an error.
 */
public final class RegistrarResponseHandler implements ResponseHandler<Object> {
    private final PushRegistrar registrar;
    final RegistrationCallback callback;
    private final String deviceToken;

    public RegistrarResponseHandler(PushRegistrar registrar, RegistrationCallback callback) {
        this(registrar, callback, null);
    }

    RegistrarResponseHandler(PushRegistrar registrar, RegistrationCallback callback, String deviceToken) {
        this.registrar = registrar;
        this.callback = callback;
        this.deviceToken = deviceToken;
    }

    @Override
    public Object handleResponse(HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8").trim();
        if (status != 200) {
            callback.onError(new IOException("Registrar answered " + status));
            return null;
        }
        if (deviceToken == null) {
            registrar.preferences.edit().remove("deviceToken").apply();
        } else {
            registrar.preferences.edit().putString("deviceToken", deviceToken).apply();
        }
        callback.onSuccess(body);
        return body;
    }
}
