/*
 * Bound service that exposes IDMService: each incoming XML request is packed into an intent
 * together with its request code and passed to RemoteSettingsService.init, after a caller
 * verification check.
 */
package com.telteno.ms.settings.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.CallerVerifier;

public class DMService extends Service {
    private final DMService service = this;
    private final IDMService.Stub binder = new IDMService.Stub() {
        // This runs for every binder call; unverified callers get no error, and no intent is sent
        // for them.
        public final void receiveXmlRequest(String xml, int requestCode) {
            // Requests from unverified callers are ignored
            if (!CallerVerifier.getInstance().isVerified()) return;

            Intent intent = new Intent(service, RemoteSettingsService.class);
            intent.putExtra("rss.extra.xml_content", xml);
            intent.putExtra("rss.extra.request_id", requestCode);
            RemoteSettingsService.init(service, intent);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
