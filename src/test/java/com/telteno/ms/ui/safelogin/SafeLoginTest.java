/*
 * Tests the safe sign-in flow under Robolectric. openFromWelcome starts the sign-in screen the way
 * the welcome screen does. redirect hands the portal's return URL straight to the WebView's page
 * client and then runs the main looper. The tests check what ApplicationSettings and
 * ProtectionManager hold afterwards, which screen starts next, and whether the screen survives
 * recreation and state saving.
 */
package com.telteno.ms.ui.safelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.SafeWelcomeActivity;
import com.telteno.ms.ui.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppControlSetting;
import app.core.ProtectionManager;
import app.core.ViewModelHelper;

/**
 * Safe welcome and safe login. The login page is the activation portal in a WebView; the
 * portal ends by redirecting to the random host the app named, and the app stores what that
 * redirect carries. (Robolectric's WebView loads nothing, so the portal's redirect is handed to the
 * page client as the WebView would.)
 */
@RunWith(RobolectricTestRunner.class)
public class SafeLoginTest {

    /** The sign-in screen as the welcome screen's login button starts it. */
    private static ActivityController<SafeLoginActivity> openFromWelcome() {
        // setup() drives the welcome screen through create, start and resume, so its login button
        // exists before the click.
        SafeWelcomeActivity welcome = Robolectric.buildActivity(SafeWelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.login_button).performClick();
        // This takes the intent that the click queued, so it is non-null only if the click started
        // an activity.
        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SafeLoginActivity.class.getName(), started.getComponent().getClassName());
        // The default here is true, so this check also fails when the extra is missing and not
        // just when it is true.
        assertFalse(started.getBooleanExtra("safe.create.account", true));
        // Building from the started intent hands its extras to the sign-in screen.
        return Robolectric.buildActivity(SafeLoginActivity.class, started).setup();
    }

    private static void redirect(SafeLoginActivity login, String query) {
        SafeLoginViewModel model = ViewModelHelper.ofActivity(login).get(SafeLoginViewModel.class);
        Uri page = Uri.parse(model.getActivationUrl());
        assertTrue(page.toString(), page.getPath().endsWith("/fsafe/provision_license/post/"));
        assertEquals("https://" + model.redirectHost, page.getQueryParameter("redirect_url"));
        String back = page.getQueryParameter("redirect_url") + "/?" + query;
        WebViewClient client = shadowOf(login.webView).getWebViewClient();
        // Calling onPageStarted stands in for the WebView's navigation to the return URL; the
        // favicon argument is null.
        client.onPageStarted(login.webView, back, null);
        // Runs whatever the screen posted to the main looper, for example a LiveData postValue, so
        // the stored values and the next activity are in place before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void portalRedirectStoresTheAccountAndOpensWelcome() {
        SafeLoginActivity login = openFromWelcome().get();
        // The query carries every field the asserts read back. profile_user_type=CHILD should turn
        // the child flag on, and device_data_consented=APP_CONTROL the app-control consent.
        redirect(login, "user_client_uuid=client-1&user_client_secret=secret-1&shared_secret=ABCDEFGHIJKL"
                + "&user_uuid=user-1&license_uuid=lic-1&profile_name=Kim&profile_user_type=CHILD&device_data_consented=APP_CONTROL");

        ApplicationSettings settings = ApplicationSettings.getInstance();
        assertEquals("client-1", settings.getString(ApplicationSettings.Key.CCR_CLIENT_UUID));
        assertEquals("secret-1", settings.getString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD));
        assertEquals("user-1", settings.getString(ApplicationSettings.Key.SAFE_USER_UUID));
        assertEquals("lic-1", settings.getString(ApplicationSettings.Key.SAFE_LICENSE_UUID));
        assertEquals("Kim", settings.getString(ApplicationSettings.Key.SAFE_PROFILE_NAME));
        assertTrue(settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD));
        assertTrue(ProtectionManager.getInstance().getScanStateStore().isSettingEnabled(AppControlSetting.HAS_APP_CONTROL_CONSENT));

        assertEquals(WelcomeScreenActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in ends with RESULT_FIRST_USER and a finishing screen, besides
        // starting the welcome screen.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void portalErrorShowsRetryAndStoresNothing() {
        SafeLoginActivity login = openFromWelcome().get();
        // Only error fields are in the query, so there is no account data to store.
        redirect(login, "error_code=401&error_description=denied");

        // String.valueOf turns a missing value into "null", which replace then maps to "", so the
        // check passes whether the key is unset or empty.
        assertEquals("", String.valueOf(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID)).replace("null", ""));
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_retry_button).getVisibility());
        // startsWith leaves room for more text after the generic network error message.
        assertTrue(((TextView) login.findViewById(R.id.login_status_text)).getText().toString()
                .startsWith(login.getString(R.string.generic_error_network_error)));
    }

    @Test
    public void savedStateComesBackWithThePage() {
        // With no stored activation code, the screen shows the portal page.
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, null);
        ActivityController<SafeLoginActivity> login = openFromWelcome();
        // recreate tears the activity down and rebuilds it, as a configuration change would; the
        // WebView must exist again afterwards.
        login.recreate();
        assertNotNull(login.get().webView);

        // With a stored activation code the screen waits without a page and still saves its state.
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, "CODE-1");
        // The activity is built with no intent. The test passes as long as saving state with no
        // page loaded does not throw.
        Robolectric.buildActivity(SafeLoginActivity.class).setup().saveInstanceState(new Bundle());
    }
}
