/*
 * Lazily created singleton that keeps remote settings in sync. On first creation it subscribes to
 * application-setting and app-control-setting changes, registers a push receiver and enqueues
 * push-id registration. It also enqueues a settings fetch if the last successful fetch is a day or
 * more old. The static requestSettings and registerPushId enqueue work on CosmosService only while
 * the user is signed in and tenant provisioning is not pending; otherwise they do nothing.
 * onSettingChanged calls them again when credentials, sign-in state, push id or app-control
 * consent change.
 */
package com.telteno.ms.cosmos;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Date;

import app.core.ActivationHelper;
import app.core.AppControlManager2;
import app.core.AppControlSetting;
import app.core.Clock;
import app.core.Listener;
import app.core.PrefStore;
import app.core.ProtectionManager;
import app.core.ServiceReason;
import app.core.TimeSpan;

import static com.telteno.ms.settings.ApplicationSettings.Key.CCR_CLIENT_PASSWORD;
import static com.telteno.ms.settings.ApplicationSettings.Key.CCR_CLIENT_UUID;
import static com.telteno.ms.settings.ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING;
import static com.telteno.ms.settings.ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED;
import static com.telteno.ms.settings.ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE;
import static com.telteno.ms.settings.ApplicationSettings.Key.PUSH_CLIENT_ID;

public class CosmosManager implements Listener {
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CosmosManager instance;
    public static CosmosManager getInstance(){
        if ( instance == null ) {
            synchronized ( CosmosManager.class ) {
                if ( instance == null ) {
                    instance = new CosmosManager();
                }
            }
        }
        return instance;
    }

    private CosmosManager()
    {
        Context context = MobileSecurityApplication.getAppContext();
        ActivationHelper.getInstance();

        if (!"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
            PrefStore store = ApplicationSettings.getInstance();

            // Listen for changes in the application settings and in the app control settings.
            store.addListener(this);
            ProtectionManager pm=ProtectionManager.getInstance();
            pm.getScanStateStore().supportsSettings(this);

            // Register receiver.
            CosmosMessageProcessor receiver = new CosmosMessageProcessor();
            // The receiver is tied to the COSMOS_REFRESH reason. Refresh pushes it matches lead to
            // a settings fetch through its shouldAbort.
            pm.registerReceiver(context, receiver, ServiceReason.COSMOS_REFRESH);

            // Register the push client id.
            registerPushId();

            Date lastCheck = store.getDate(LAST_COSMOS_SETTINGS_CHECK_DATE);

            Date currentTime;
            Clock clock = Clock.getInstance();

            // An override time of -1000 means no override, so the real clock is used; any other
            // value fixes the current time. CosmosService applies the same rule when it stores the
            // check date, so both sides use one clock.
            if (clock.overrideTime == -1000l)
            {
                currentTime = new Date();
            } else {
                currentTime = new Date(clock.overrideTime);
            }

            TimeSpan elapsed = new TimeSpan(currentTime.getTime() - lastCheck.getTime());
            // Whole days, by integer division of the elapsed milliseconds by 86400000. For
            // example, 30 hours elapsed gives 1 and triggers a fetch, while 23 hours gives 0 and
            // does not.
            long days = elapsed.millis / 86400000;

            // If last check has not been done or if last check was done at least 1 day ago, request settings from cosmos.
            if( lastCheck == null || lastCheck.equals(ApplicationSettings.epoch) || days >= 1) {
                // This is a non-forced fetch. The check date is advanced only by CosmosService
                // after a 200 or 304 response, so a failed fetch is tried again when the singleton
                // is next created.
                requestSettings(false);
                TrackingHelper.getInstance().onEvent(68, false, "constructor");
            }
        }
    }


    /**
     * Only enqueues a job and does no network work itself. bforced selects the action that
     * CosmosService maps to retrieveSettings(true).
     */
    public static void requestSettings(boolean bforced) {
        PrefStore preferences = ApplicationSettings.getInstance();
        // Both conditions are required: signed in, and no tenant provisioning pending. Otherwise
        // the request is dropped without notice.
        boolean validConfiguration = preferences.getBoolean(HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) && !preferences.getBoolean(IS_TENANT_ID_PROVISIONING_NEEDED);
        if (validConfiguration) {
            Context context = MobileSecurityApplication.getAppContext();
            Intent serviceIntent = new Intent(context, CosmosService.class);
            if (bforced) {
                serviceIntent.setAction("retrieve_settings_forced");
            } else {
                serviceIntent.setAction("retrieve_settings");
            }
            CosmosService.enqueueSettingsWork(context, serviceIntent);
        }
    }

    /**
     * Uses the same gate as requestSettings, plus a non-empty push id. The service reads the id
     * again when the job runs, so it sends the value stored at that time.
     */
    public static void registerPushId(){
        PrefStore preferences = ApplicationSettings.getInstance();

        PrefStore prefStore = ApplicationSettings.getInstance();
        boolean validConfiguration = prefStore.getBoolean(HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) && !prefStore.getBoolean(IS_TENANT_ID_PROVISIONING_NEEDED);
        String pushClientId = preferences.getString(PUSH_CLIENT_ID);
        if(validConfiguration && !TextUtils.isEmpty(pushClientId) ) {
            Context context = MobileSecurityApplication.getAppContext();
            Intent serviceIntent = new Intent(context, CosmosService.class);
            serviceIntent.setAction("register_pns_id");
            CosmosService.enqueueSettingsWork(context, serviceIntent);
        }
    }

    @Override
    public final void onSettingChanged(Object key) {

        PrefStore prefStore = ApplicationSettings.getInstance();
        boolean validConfiguration = prefStore.getBoolean(HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
        if (validConfiguration==true && key != null) {
            // The key's class routes application-setting keys to this branch and app-control keys
            // to the one below.
            if( key.getClass().isAssignableFrom(ApplicationSettings.Key.class) ) {
                // A credential or sign-in change both refetches settings and registers the push id
                // again, so the push id is registered under the new credentials.
                if (key == CCR_CLIENT_UUID || key == CCR_CLIENT_PASSWORD  || key == HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING || key == IS_TENANT_ID_PROVISIONING_NEEDED) {
                    requestSettings(false);
                    TrackingHelper.getInstance().onEvent(68, false, "credentials changed");
                    // Register the push id again.
                    registerPushId();
                } else if (key == PUSH_CLIENT_ID) {
                    registerPushId();
                }
            }
            else if (key.getClass().isAssignableFrom(AppControlSetting.class) && key == AppControlSetting.HAS_APP_CONTROL_CONSENT)
            {

                AppControlManager2 settings = ProtectionManager.getInstance().getScanStateStore();
                boolean Consent = settings.isSettingEnabled(AppControlSetting.HAS_APP_CONTROL_CONSENT);
                boolean RemoteAC = settings.isSettingEnabled(AppControlSetting.REMOTE_APP_CONTROL_ENABLED);
                // A forced fetch happens only when consent is granted while remote app control is
                // still off. If consent is off, or remote control is already on, nothing is
                // requested.
                if (Consent && !RemoteAC)
                {
                    requestSettings(true);
                    TrackingHelper.getInstance().onEvent(68, true, "remote app consent changed");
                }
            }
        }
    }
}
