/*
 * Keeps one process-wide Doorman client, asks it for service information, and turns each non-null
 * token the client reports into a DoormanServicesJSON that goes to every registered
 * DoormanHelperListener. The constructor builds the client from a resource string array, attaches
 * tokenListener and sends the first request. onSettingChanged sends the request again when the CCR
 * client UUID or password setting changes and CcrManager reports credentials. On the credentials
 * path, the CcrManager client is copied into the static Doorman.config before each request, so the
 * request uses the current credentials.
 */
package com.telteno.ms.doorman;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.Primitives;
import com.telteno.ms.R;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.ActivationHelper;
import app.core.Doorman;
import app.core.Listener;
import app.core.TokenListener;
import app.core.XmlConfig;

public class DoormanHelper implements Listener {
    private static DoormanHelper instance = null;
    /**
     * Receivers of parsed service data. The list is a plain public ArrayList, so callers add to it
     * directly, and it is iterated on the thread that delivers the token.
     */
    public final List<DoormanHelperListener> listeners;
    public final Doorman client;
    private final String tag = DoormanHelper.class.getSimpleName();
    /**
     * A null token is ignored. Otherwise it is parsed once and the same object goes to all
     * listeners, so a listener that changes it affects the listeners after it.
     */
    private final TokenListener tokenListener = new TokenListener() {
        @Override
        public final void onTokenChanged(String s) {
            if (s != null) {
                DoormanServicesJSON services = parseServices(s);
                for (DoormanHelperListener listener: listeners) {
                    listener.onJsonReceived(services);
                }
            }
        }
    };

    /**
     * Parses with the lower-case-with-underscores naming policy, so a JSON key such as service_url
     * fills the Java field serviceUrl. Casting through Primitives.wrap leaves a non-primitive
     * class such as DoormanServicesJSON unchanged.
     */
    private static DoormanServicesJSON parseServices(String s) {
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson mapper = builder.create();
        Object parsed = s == null ? null : mapper.fromJson(new StringReader(s), DoormanServicesJSON.class);
        return (DoormanServicesJSON) Primitives.wrap(DoormanServicesJSON.class).cast(parsed);
    }

    @Override
    public final void onSettingChanged(Object setting) {
        // The cast assumes every setting object delivered here is an ApplicationSettings.Key; an
        // object of any other type throws ClassCastException.
        ApplicationSettings.Key key = (ApplicationSettings.Key) setting;
        if ((key == ApplicationSettings.Key.CCR_CLIENT_UUID || key == ApplicationSettings.Key.CCR_CLIENT_PASSWORD)
                && new CcrManager().hasCredentials) {
            // detect Ccr settings changes
            ActivationHelper.getInstance();
            if ("https://portal.example/iframe/-sso/app/".isEmpty() != true) {
                Doorman.config = new CcrManager().getClient();
                client.requestServiceInformation();
            }
        }
    }

    private DoormanHelper() {
        ActivationHelper.getInstance();
        if ("https://portal.example/iframe/-sso/app/".isEmpty() != true) {
            ApplicationSettings.getInstance().addListener(this);
        }

        Context context = MobileSecurityApplication.getAppContext();

        HashMap<String, Integer> allowedApis = new HashMap<>();
        allowedApis.put("dis2", 1);
        // The first two entries of the uia array become the last two Doorman arguments, so the
        // array must hold at least two items or this line throws.
        String[] disData = context.getResources().getStringArray(R.array.uia);
        client = new Doorman(
                context,
                allowedApis,
                "https://tokens.example/doorman/v1/tokens",
                XmlConfig.userAgent(context),
                disData[0],
                disData[1]
        );

        // listeners is created before tokenListener is registered and before the first request. A
        // token delivered during construction therefore finds an empty list, not null.
        listeners = new ArrayList<>();
        client.listeners.add(tokenListener);

        // With stored CCR credentials, the request goes out only after Doorman.config is set from
        // them. Without credentials, the request is sent with whatever config Doorman already
        // holds.
        if (new CcrManager().hasCredentials) {
            ActivationHelper.getInstance();
            if ("https://portal.example/iframe/-sso/app/".isEmpty() != true) {
                Doorman.config = new CcrManager().getClient();
                client.requestServiceInformation();
            }
        } else {
            client.requestServiceInformation();
        }
    }

    /**
     * Creates the helper on the first call, which also registers it for setting changes and sends
     * the first service request.
     */
    public static DoormanHelper getInstance() {
        if (instance == null) {
            instance = new DoormanHelper();
        }
        return instance;
    }
}
