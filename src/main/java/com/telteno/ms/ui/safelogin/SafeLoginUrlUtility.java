/*
 * Builds the sign-in and activation web addresses for the Safe Login flow and reads the results
 * carried back in redirect query parameters. buildActivationUrl and getSsoUrl produce the start
 * page. The other methods take a redirected URL and test it for an error, an abort or credentials,
 * or turn its parameters into settings and consent maps for the caller to store. Stored
 * preferences feed the outgoing query, and parseSettings produces keys that the caller writes back
 * to the same store.
 */
package com.telteno.ms.ui.safelogin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.UiHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import app.core.AppControlSetting;
import app.core.ActivationHelper;
import app.core.DeviceIdProvider;
import app.core.LearnMoreConfig;
import core.LicenseHintUtils;
import app.core.PrefStore;
import app.core.ProtectionManager;

/**
 * Provides utilities to build and parse Safe Login experience related URLs.
 */
class SafeLoginUrlUtility {

    /**
     * Appends the language parameters to the fixed single-sign-on page, parses the result as a Uri
     * and returns its string form.
     */
    static String getSsoUrl() {
        return Uri.parse(UiHelper.appendLanguageParams("https://safeavenue-jp.vendor.example/iframe/-sso/fsafe/"))
                .toString();
    }

    /**
     * Builds the activation page address for the given login state. The path names the server
     * action, and the query carries device, locale, intent extras and, for states that follow an
     * earlier activation, the stored client identity. The host argument becomes the redirect
     * target, so a later redirect can be recognised with hasAuthority. Example for STATE_UPGRADE:
     * the path grows from /activate/v2/ to /activate/v2/fsafe/upgrade/post/ before the query is
     * added.
     */
    static String buildActivationUrl(Intent intent, SafeLoginCommon.SafeLoginState state, Context context, String host) {
        Uri base = Uri.parse("https://safeavenue-jp.vendor.example/activate/v2/");
        Uri.Builder builder = base.buildUpon();
        String scheme = base.getScheme();
        // Falls back to https if the parsed base carries no scheme.
        builder.scheme(scheme != null ? scheme : "https");
        String brand = "fsafe";
        if (brand.isEmpty()) {
            return null;
        }
        builder.appendPath(brand);

        String endpoint = null;
        // Maps the state to the path segment that names the server action: login provisions a
        // license, both upgrade states upgrade, and switching user selects a profile.
        switch (state) {
            case STATE_LOGIN:
                endpoint = "provision_license";
                break;
            case STATE_UPGRADE:
            case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:
                endpoint = "upgrade";
                break;
            case STATE_SWITCH_USER:
                endpoint = "select_profile";
                break;
            case STATE_SHOW_HOMEPAGE:
                // no-op
                break;
        }
        builder.appendPath(endpoint);
        builder.appendPath("post");

        // An empty segment makes the builder end the path with a slash after post.
        builder.appendPath(""); // trailing slash for URL
        // States that follow an earlier activation identify the existing client. They send the
        // stored client UUID when one is present, otherwise a license hint derived from the stored
        // activation code. Login sends neither.
        if (state == SafeLoginCommon.SafeLoginState.STATE_UPGRADE || state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER ||
                state == SafeLoginCommon.SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS) {
            PrefStore appPrefs = ApplicationSettings.getInstance();
            String ccrClientUuid = appPrefs.getString(ApplicationSettings.Key.CCR_CLIENT_UUID);
            if (!TextUtils.isEmpty(ccrClientUuid)) {
                builder.appendQueryParameter("user_client_uuid", ccrClientUuid);
            } else {
                builder.appendQueryParameter("license_hint", LicenseHintUtils.toLicenseHint(appPrefs.getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)));
            }
        }
        builder.appendQueryParameter("client_os", "mob-android");
        // The caller matches later navigations against this host to pick out the result redirect.
        builder.appendQueryParameter("redirect_url", "https://" + host);
        builder.appendQueryParameter("product_category", "SECURITY");
        builder.appendQueryParameter("locale", LearnMoreConfig.getLocaleTag(context));
        // Both extras are optional: initial_view is added only when the boolean extra is true, and
        // attribution_id only when its string is non-empty.
        if (intent.getBooleanExtra("safe.create.account", false)) {
            builder.appendQueryParameter("initial_view", "create_account");
        }
        String attributionId = intent.getStringExtra("safe.attribution.id");
        if (!TextUtils.isEmpty(attributionId)) {
            builder.appendQueryParameter("attribution_id", attributionId);
        }
        // The referrer extra is forwarded only for a fresh login.
        if (state == SafeLoginCommon.SafeLoginState.STATE_LOGIN) {
            String referrer = intent.getStringExtra("safe.referrer");
            if (!TextUtils.isEmpty(referrer)) {
                builder.appendQueryParameter("referrer", referrer);
            }
        }
        builder.appendQueryParameter("device_name", DeviceIdProvider.getDeviceName());
        builder.appendQueryParameter("show_name_device", "false");
        ActivationHelper.getInstance();
        builder.appendQueryParameter("digiparenting_supported", !"https://%1$s.safe.prd.gw.vendorapi.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty() ? "true" : "false");
        return builder.build().toString();
    }

    /**
     * Builds a query fragment that lists the supported features. It also lists the upgraded
     * feature when upgrading while no app control consent is yet recorded in the scan state store.
     */
    static String buildFeatureParams(SafeLoginCommon.SafeLoginState state) {
        boolean shouldAddConsentDisclaimer;
        Uri.Builder tmp = new Uri.Builder();
        tmp.appendQueryParameter("supported_features", "[\"APP_CONTROL\"]");
        shouldAddConsentDisclaimer = (state == SafeLoginCommon.SafeLoginState.STATE_UPGRADE && !ProtectionManager.getInstance().getScanStateStore().isSettingEnabled(AppControlSetting.HAS_APP_CONTROL_CONSENT));
        if (shouldAddConsentDisclaimer) {
            tmp.appendQueryParameter("upgraded_features", "[\"APP_CONTROL\"]");
        }
        // A builder holding only a query prints as ?key=value&...; removing the question mark
        // leaves a bare fragment such as supported_features=%5B%22APP_CONTROL%22%5D. Values are
        // percent-encoded, so no other question mark is lost.
        return tmp.toString().replace("?", "");
    }


    /**
     * Compares the URL's authority with the given host, ignoring case, so a redirect to the host
     * passed into buildActivationUrl matches whatever its letter case.
     */
    static boolean hasAuthority(String url, String authority) {
        return Uri.parse(url).getAuthority().equalsIgnoreCase(authority);
    }

    /**
     * Returns error_description only when error_code is present. If error_code is present but the
     * description is missing, it returns null, the same as for no error.
     */
    static String getErrorDescription(String url) {
        Uri parsedUrl = Uri.parse(url);
        String code = parsedUrl.getQueryParameter("error_code");

        return code != null ? parsedUrl.getQueryParameter("error_description") : null;
    }

    /**
     * True when the message parameter equals aborted in any letter case; a missing parameter gives
     * false.
     */
    static boolean isAborted(String url) {
        String message = Uri.parse(url).getQueryParameter("message");
        return message != null && message.equalsIgnoreCase("aborted");
    }

    /**
     * Both the client UUID and the client secret must be present and non-empty.
     */
    static boolean hasUserCredentials(String url) {
        Uri parsedUrl = Uri.parse(url);
        return !TextUtils.isEmpty(parsedUrl.getQueryParameter("user_client_uuid")) && !TextUtils.isEmpty(parsedUrl.getQueryParameter("user_client_secret"));
    }

    /**
     * Lower-cases the host in the English locale and accepts it when it equals one of three fixed
     * domains or is a subdomain of one. Input that java.net.URL cannot parse throws
     * MalformedURLException.
     */
    static boolean isTrustedHost(String url) throws MalformedURLException {
        String host = new URL(url).getHost().toLowerCase(Locale.ENGLISH);
        return isHostInDomain(host, "vendor.example") || isHostInDomain(host, "vendorapi.example") || isHostInDomain(host, "vendorxt.example");
    }

    private static boolean isHostInDomain(String host, String domain) {
        // The leading dot in the suffix makes the match respect label boundaries: with domain
        // d.example, a.d.example matches but xd.example does not.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Always returns a map with exactly one entry. Its value is true only when
     * device_data_consented equals APP_CONTROL, ignoring case, and false otherwise.
     */
    static HashMap<AppControlSetting, Object> parseConsent(String url) {
        HashMap<AppControlSetting, Object> result;
        boolean hasAppControlConsent;
        String query;

        result = new HashMap<>();

        query = Uri.parse(url).getQueryParameter("device_data_consented");
        hasAppControlConsent = (query != null && query.equalsIgnoreCase("APP_CONTROL"));
        result.put(AppControlSetting.HAS_APP_CONTROL_CONSENT, hasAppControlConsent);
        return result;
    }

    /**
     * Turns the redirect parameters into settings to store. Client credentials and the two sign-in
     * flags are collected first, and the credentials-only upgrade state returns with just those.
     * Other states need license_uuid and user_uuid, plus shared_secret unless the state is upgrade
     * or switch user. When that test fails the map is emptied, which the caller treats as an
     * error.
     */
    static HashMap<ApplicationSettings.Key, Object> parseSettings(String url, SafeLoginCommon.SafeLoginState state) {
        HashMap<ApplicationSettings.Key, Object> result;
        String licUuid;
        String userUuid;
        boolean licUuidpresent;
        boolean userUuidpresent;
        String activationCode;
        String sharedSecret;
        boolean hasSignedIntoSafeDigiParenting;

        result = new HashMap<>();
        ActivationHelper.getInstance();
        hasSignedIntoSafeDigiParenting = !"https://%1$s.safe.prd.gw.vendorapi.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
        //Extracting CCR client uuid and client secret from url.
        Uri parsedUrl = Uri.parse(url);
        String ccrClientUuid = parsedUrl.getQueryParameter("user_client_uuid");
        String ccrClientPassword = parsedUrl.getQueryParameter("user_client_secret");
        if (ccrClientUuid != null) {
            result.put(ApplicationSettings.Key.CCR_CLIENT_UUID, ccrClientUuid);
        }
        if (ccrClientPassword != null) {
            result.put(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, ccrClientPassword);
        }
        // Both sign-in flags are given the same value.
        result.put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, hasSignedIntoSafeDigiParenting);
        result.put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL, hasSignedIntoSafeDigiParenting);
        // Returns before the license fields, so in this state the map is never cleared and no
        // activation code or profile is set.
        if (state == SafeLoginCommon.SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS) {
            return result;
        }
        sharedSecret = parsedUrl.getQueryParameter("shared_secret");
        userUuid = parsedUrl.getQueryParameter("user_uuid");
        licUuid = parsedUrl.getQueryParameter("license_uuid");
        String profileName = parsedUrl.getQueryParameter("profile_name");
        String profileType = parsedUrl.getQueryParameter("profile_user_type");
        String deviceName = parsedUrl.getQueryParameter("device_name");
        userUuidpresent = userUuid != null;
        licUuidpresent = licUuid != null;

        // Example: STATE_LOGIN with license_uuid and user_uuid but no shared_secret fails this
        // test and yields an empty map. STATE_UPGRADE with the same parameters passes and adds no
        // activation code key, so the stored code is not overwritten.
        if (licUuidpresent && userUuidpresent && ((sharedSecret != null) || (sharedSecret == null
                && (state == SafeLoginCommon.SafeLoginState.STATE_UPGRADE || state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER)))) {

            if (sharedSecret != null) {
                activationCode = UiHelper.formatActivationCode(sharedSecret);
                result.put(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, activationCode);
            }

            if (state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER) {
                // Only a user switch marks browsing history for clearing.
                result.put(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY, true);
            }

            result.put(ApplicationSettings.Key.SAFE_LICENSE_UUID, licUuid);
            result.put(ApplicationSettings.Key.SAFE_USER_UUID, userUuid);
            if (profileName != null) {
                result.put(ApplicationSettings.Key.SAFE_PROFILE_NAME, profileName);
            }
            if (profileType != null) {
                // Stores true for CHILD in any letter case and false for any other value; the key
                // is left out when the parameter is absent.
                result.put(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, profileType.equalsIgnoreCase("CHILD"));
            }
            if (deviceName != null) {
                result.put(ApplicationSettings.Key.SAFE_DEVICE_NAME, deviceName);
            }
        } else {
            // Clearing also drops the credentials and flags gathered above, so no partial result
            // is returned.
            result.clear();
        }
        return result;
    }
}
