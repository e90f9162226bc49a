/*
 * Holds the state of the Safe Login screen and decides what to do with each address the sign-in
 * flow navigates to. The caller sets state and intent, asks getActivationUrl for the start
 * address, then passes every navigation to handleNavigation. Navigations to the random redirect
 * host are read as results: errors, aborts or credentials, which become stored settings and a
 * UiState posted on uiState. Other addresses are allowed; those in the listed domains are checked
 * on a background thread, and a failure reaches handleMessage as message 10 and ends in
 * STATE_ERROR.
 */
package com.telteno.ms.ui.safelogin;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import app.core.AppControlSetting;
import app.core.ActivationHelper;
import app.core.PrefStore;
import app.core.ProtectionManager;
import app.core.SafeLiveData;
import app.core.SecurityInit;

public class SafeLoginViewModel extends AndroidViewModel implements Handler.Callback {

    private Context appContext;
    private Handler handler;
    private SSLSocketFactory sslSocketFactory;
    SafeLoginCommon.SafeLoginState state;
    ExecutorService executor;
    SafeLiveData<SafeLoginCommon.UiState> uiState;
    SafeLiveData<AppIconResponseData> appIconData;
    RACJavaScriptInterface jsInterface;
    /**
     * Random UUID used as the redirect host; a navigation whose authority matches it is read as
     * the flow's result and is not allowed to proceed.
     */
    String redirectHost;
    Intent intent;
    int retryCount;

    public SafeLoginViewModel(Application application) {
        super(application);

        appContext = application.getApplicationContext();
        // The handler takes this object as its callback on the looper of the thread that builds
        // the view model, so messages sent from the verification thread are handled there.
        handler = new Handler(this);
        uiState = new SafeLiveData<>();
        appIconData = new SafeLiveData<>();
        jsInterface = new RACJavaScriptInterface(appIconData);
        try {
            sslSocketFactory = SecurityInit.createSocketFactory();
        } catch (Exception e) {
        }
        redirectHost = UUID.randomUUID().toString();
    }

    @Override
    public final void onCleared() {
        // Stops both executors, interrupting running tasks, and drops the interface callback. The
        // executor field is reset to null, so a later navigation would create a fresh one.
        jsInterface.executor.shutdownNow();
        jsInterface.executor = null;
        jsInterface.callback = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Picks the start address from state, which must be set beforehand because the switch reads
     * it. The homepage state uses the SSO page, and every other listed state uses the activation
     * URL built with redirectHost.
     */
    final String getActivationUrl() {
        String url = null;
        switch (state) {
            case STATE_SHOW_HOMEPAGE:
                url = SafeLoginUrlUtility.getSsoUrl();
                break;
            case STATE_LOGIN:
            case STATE_UPGRADE:
            case STATE_SWITCH_USER:
            case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:
                url = SafeLoginUrlUtility.buildActivationUrl(intent, state, appContext, redirectHost);
        }
        return url;
    }

    /**
     * Returns true only for addresses off the redirect host that parse as a URL; result redirects
     * and malformed addresses return false.
     */
    final boolean handleNavigation(String url) {
        boolean allow;
        HashMap<ApplicationSettings.Key, Object> settings;
        HashMap<AppControlSetting, Object> scanSettings;

        allow = false;
        retryCount = 0;

        if (SafeLoginUrlUtility.hasAuthority(url, redirectHost)) {
            // An error redirect takes precedence over every other parameter. Only a user switch
            // reports it to tracking before the error state is posted.
            String error = SafeLoginUrlUtility.getErrorDescription(url);
            if (error != null) {
                if (state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER) {
                    TrackingHelper.getInstance().onEvent(49, "error", error);
                }
                uiState.postValue(SafeLoginCommon.UiState.STATE_ERROR);
            } else if (SafeLoginUrlUtility.isAborted(url)) {
                uiState.postValue(SafeLoginCommon.UiState.STATE_FINISH_UI);
            } else {
                // Activation is signalled before parsing, so the UI sees STATE_START_ACTIVATION
                // before the final state.
                uiState.postValue(SafeLoginCommon.UiState.STATE_START_ACTIVATION);
                ActivationHelper.getInstance();
                if ("https://%1$s.safe.prd.gw.vendorapi.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
                    TrackingHelper.getInstance().onEvent(54);
                }
                // On the first sign-in to digiparenting, clear the stored scan state.
                if (SafeLoginUrlUtility.hasUserCredentials(url)) {
                    // The previous sign-in flag is read here, before putAll below overwrites it;
                    // reading it afterwards would see the value just stored.
                    PrefStore appPrefs = ApplicationSettings.getInstance();
                    ActivationHelper.getInstance();
                    boolean hasPreviouslySignedInToSafeDigiParenting = appPrefs.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
                    boolean digiparentingSupported = !"https://%1$s.safe.prd.gw.vendorapi.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
                    if (digiparentingSupported && !hasPreviouslySignedInToSafeDigiParenting) {
                        ProtectionManager.getInstance().getScanStateStore().resetAdHocTime();
                    }
                }

                // parseConsent always returns one entry, so the consent result is loaded into the
                // scan state store on every redirect that reaches this point.
                scanSettings = SafeLoginUrlUtility.parseConsent(url);
                if (!scanSettings.isEmpty()) {
                    ProtectionManager.getInstance().getScanStateStore().loadSettings(scanSettings);
                }

                // An empty map means the redirect lacked the fields required for this state, which
                // leads to STATE_ERROR below.
                settings = SafeLoginUrlUtility.parseSettings(url, state);
                if (!settings.isEmpty()) {
                    if (state == SafeLoginCommon.SafeLoginState.STATE_LOGIN) {
                        TrackingHelper.getInstance().onEvent(31);
                    } else if (state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER) {
                        TrackingHelper.getInstance().onEvent(49, "success");
                    }

                    ApplicationSettings.getInstance().putAll(settings);

                    // The final screen depends on state. Login goes to the welcome finish and
                    // switch user to the digiparenting finish. Upgrade follows the digiparenting
                    // check, and the credentials-only upgrade just finishes.
                    switch (state) {
                        case STATE_LOGIN:
                            uiState.postValue(SafeLoginCommon.UiState.STATE_START_WELCOME_FINISH_UI);
                            break;
                        case STATE_SWITCH_USER:
                            uiState.postValue(SafeLoginCommon.UiState.STATE_START_DIGIPARENTING_ACTIVATION_FINISH_UI);
                            break;
                        case STATE_UPGRADE:
                            //check if Digiparenting is supported
                            ActivationHelper.getInstance();
                            if (!"https://%1$s.safe.prd.gw.vendorapi.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
                                uiState.postValue(SafeLoginCommon.UiState.STATE_START_DIGIPARENTING_ACTIVATION_FINISH_UI);
                            } else {
                                uiState.postValue(SafeLoginCommon.UiState.STATE_FINISH_UI);
                            }
                            break;
                        case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:

                            uiState.postValue(SafeLoginCommon.UiState.STATE_FINISH_UI);
                            break;
                        default:
                            uiState.postValue(SafeLoginCommon.UiState.STATE_ERROR);
                            break;
                    }
                } else {
                    uiState.postValue(SafeLoginCommon.UiState.STATE_ERROR);
                }
            }
        } else {
            try {
                // Addresses outside the listed domains are allowed without a check. Those inside
                // are verified on a single-thread executor, created on first use, which runs the
                // checks one after another.
                if (SafeLoginUrlUtility.isTrustedHost(url)) {
                    if (executor == null) {
                        executor = Executors.newSingleThreadExecutor();
                    }

                    executor.submit(new ConnectionVerificationRunnable(handler, sslSocketFactory, url));
                }
                allow = true;
            } catch (MalformedURLException mue) {
                // An unparseable address is reported through the handler as a connection error and
                // is not allowed.
                handler.sendEmptyMessage(10);
            }
        }
        return allow;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 10: // connection error
                if (executor != null) {
                    executor.shutdownNow();
                    executor = null;
                }

                uiState.postValue(SafeLoginCommon.UiState.STATE_ERROR);
                return true;
        }
        return false;
    }
}
