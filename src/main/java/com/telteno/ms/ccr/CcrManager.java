/*
 * Keeps one token client for the whole process, shared through static fields, for the client uuid
 * and password stored in application settings. Each new instance records the credentials it was
 * given and drops the cached client when they differ from the ones stored before. getClient then
 * lazily builds a new client against the tenant's token endpoint.
 */
package com.telteno.ms.ccr;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.AuthProvider;
import app.core.ProtectionManager;
import app.core.XmlConfig;

import static com.telteno.ms.settings.ApplicationSettings.Key.CCR_CLIENT_PASSWORD;
import static com.telteno.ms.settings.ApplicationSettings.Key.CCR_CLIENT_UUID;
import static com.telteno.ms.settings.ApplicationSettings.Key.TENANT_ID;

// This class does not look thread safe, so careful with using it!
public class CcrManager {

    /**
     * True only when both uuid and password are non-empty. It is computed from the static values
     * just written, so it reflects the credentials this instance was created with.
     */
    public final boolean hasCredentials;

    private static AuthProvider client;
    private static String uuid;
    private static String password;

    public CcrManager() {
        this(ApplicationSettings.getInstance().getString(CCR_CLIENT_UUID),
                ApplicationSettings.getInstance().getString(CCR_CLIENT_PASSWORD));
    }

    private CcrManager(String inUuid, String inPassword) {
        // A change in either credential clears the cached client, so the next getClient call does
        // not reuse a client built for the old uuid and password.
        if (client != null && (!uuid.equals(inUuid) || !password.equals(inPassword))) {
            client = null;
        }

        uuid = inUuid;
        password = inPassword;
        hasCredentials = !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(password);
    }

    public final synchronized AuthProvider getClient() {
        // Also rebuilds when the cached client's uuid no longer matches the static uuid. The
        // tenant id is read only at build time, so a tenant change alone does not cause a rebuild.
        if (client == null || !client.getUuid().equals(uuid)) {
            Context context = MobileSecurityApplication.getAppContext();

            String url = String.format("https://%1$s.gateway.example/ccr-login/token", ApplicationSettings.getInstance().getString(TENANT_ID));
            client = new AuthProvider(context, url, uuid, password, XmlConfig.userAgent(context), ProtectionManager.getInstance());
        }

        return client;
    }
}
