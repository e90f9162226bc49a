/*
 * Background job service for remote settings. Jobs enqueued by CosmosManager carry one of three
 * actions: register the push id, fetch settings normally, or fetch them forced. Each job builds a
 * request to the tenant's settings URL using the shared token client from CcrManager. Fetched JSON
 * passes through CosmosSettingsHandler to the two value handlers in order. A 200 or 304 response
 * stamps the last-check date that CosmosManager compares against.
 */
package com.telteno.ms.cosmos;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.core.BaseIntentService;
import app.core.CosmosAppControlHandler;
import app.core.XmlConfig;
import app.core.Clock;
import app.core.ParentalControlValuesHandler;
import app.core.PrefStore;
import app.core.ScanEngine;

import static com.telteno.ms.settings.ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE;
import static com.telteno.ms.settings.ApplicationSettings.Key.PUSH_CLIENT_ID;
import static com.telteno.ms.settings.ApplicationSettings.Key.TENANT_ID;

public class CosmosService extends BaseIntentService {

    /**
     * All three actions are enqueued under this one job id, so they are queued as work for the
     * same job.
     */
    private static final int COSMOS_SERVICE_JOB_ID = 1002;

    static void enqueueSettingsWork(Context context, Intent intent) {
        enqueueWork(context, CosmosService.class, COSMOS_SERVICE_JOB_ID, intent);
    }

    /**
     * Order matters: the parental-control handler runs before the app-control handler.
     * CosmosSettingsHandler throws on the first handler that returns false, so a failure in the
     * first stops the second.
     */
    private final List<ICosmosValuesHandler> handlers = Arrays.asList(
            (ICosmosValuesHandler)new ParentalControlValuesHandler(),
            (ICosmosValuesHandler)new CosmosAppControlHandler()
    );

    @Override
    public final void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Unknown actions are ignored. A NullPointerException while sending the push id is
        // logged, and that registration is not sent.
        if ("register_pns_id".equals(action)) {
            try {
                PrefStore preferences = ApplicationSettings.getInstance();
                String pushClientId = preferences.getString(PUSH_CLIENT_ID);
                ScanEngine request = createRequest();
                request.client.sendPushId(pushClientId);
            } catch (NullPointerException e){
                Log.e("CosmosService", "Push id registration failed", e);
            }
        } else if ("retrieve_settings".equals(action)) {
            retrieveSettings(false);
        } else if("retrieve_settings_forced".equals(action)) {
            retrieveSettings(true);
        }
    }

    /**
     * Creates a new CcrManager each time. That rereads the stored credentials and discards the
     * shared token client if they changed since the last request.
     */
    private ScanEngine createRequest() {
        Context context = this;
        PrefStore prefStore = ApplicationSettings.getInstance();
        String url = String.format("https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe", prefStore.getString(TENANT_ID));

        return new ScanEngine(this, url, new CcrManager().getClient(), XmlConfig.userAgent(context));
    }

    private void retrieveSettings(boolean forced) {
        try {
            ScanEngine request = createRequest();
            CosmosSettingsHandler handler = new CosmosSettingsHandler(handlers);
            // forced is passed through to the client. The returned code decides whether the check
            // date moves.
            int responseCode = request.client.fetchSettings(handler, forced);
            TrackingHelper.getInstance().onEvent(52, responseCode);
            // 304 counts as success: the stored settings are still current. The day-based check in
            // CosmosManager therefore restarts from now as well.
            if(responseCode == 200 || responseCode == 304) //update last update time if fetchSettings returns successful code
            {
                PrefStore settingsStore = ApplicationSettings.getInstance();
                Date currentTime;
                Clock clock = Clock.getInstance();
                if (clock.overrideTime == -1000l) {
                    currentTime = new Date();
                } else {
                    currentTime = new Date(clock.overrideTime);
                }
                settingsStore.putDate(LAST_COSMOS_SETTINGS_CHECK_DATE, currentTime);
            }
        } catch (NullPointerException e){

        }
    }
}
