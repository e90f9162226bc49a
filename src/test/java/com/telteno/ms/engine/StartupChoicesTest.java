/*
 * Checks which startup dialog ApplicationStartupDialogTypeProvider picks, that the review request
 * opens the store page and is not asked again, that READ_PHONE_STATE stays among the missing
 * startup permissions until granted, and that the settings service's binder reports the
 * browsing-history clear flag once. The pending flags and the review status are static, so the
 * whole dialog and review sequence sits in one test method.
 */
package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsService;
import com.telteno.ms.settings.IApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.core.CrashLogger;

/** Startup dialog, rate-and-review, permissions, settings binder (crash log: app.core.CrashLoggerTest). */
@RunWith(RobolectricTestRunner.class)
public class StartupChoicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startupDialogShowsPendingOneShotsThenTheReviewRequest() {
        // A pending push-notification dialog is returned; the later None shows each one-shot flag
        // is cleared when its dialog is chosen.
        ApplicationStartupDialogTypeProvider.setPushNotificationPending(true);
        assertEquals(ApplicationStartupDialogType.PushNotificationDialog, ApplicationStartupDialogTypeProvider.getStartupDialogType(app));
        ApplicationStartupDialogTypeProvider.setSafeLoginRequired(true);
        assertEquals(ApplicationStartupDialogType.SafeLoginRequired, ApplicationStartupDialogTypeProvider.getStartupDialogType(app));
        // Both one-shots have been consumed and no review is eligible yet, so nothing is shown.
        assertEquals(ApplicationStartupDialogType.None, ApplicationStartupDialogTypeProvider.getStartupDialogType(app));

        // With no one-shot pending, eligibility alone makes the review request the choice.
        RateAndReviewRequestManager.markReviewEligible();
        assertEquals(ApplicationStartupDialogType.RateAndReviewRequest, ApplicationStartupDialogTypeProvider.getStartupDialogType(app));
        // The review opens the store page and is never asked again (the status is static, so one test).
        RateAndReviewRequestManager.requestReview(app);
        Intent store = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertFalse(RateAndReviewRequestManager.isReviewRequested());
        RateAndReviewRequestManager.markReviewEligible();
        // Marking eligible again after the request does not bring the review back.
        assertFalse(RateAndReviewRequestManager.isReviewRequested());
        // The persisted review status reads 2 after the request.
        assertEquals(2, ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS));
    }

    @Test
    public void startupPermissionsAreMissingUntilGranted() {
        assertTrue(Arrays.asList(RuntimePermissionCategory.STARTUP.getMissingPermissions(app)).contains("android.permission.READ_PHONE_STATE"));
        // Granted through the shadow application; the same lookup must then leave it out.
        Shadows.shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        assertFalse(Arrays.asList(RuntimePermissionCategory.STARTUP.getMissingPermissions(app)).contains("android.permission.READ_PHONE_STATE"));
    }

    @Test
    public void settingsBinderReportsTheHistoryClearOnce() throws Exception {
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY, true);
        ApplicationSettingsService service = Robolectric.buildService(ApplicationSettingsService.class).create().get();
        // The client talks to the service only through the IApplicationSettings interface wrapped
        // around onBind's binder.
        IApplicationSettings settings = IApplicationSettings.Stub.asInterface(service.onBind(new Intent()));
        // True on the first read and false on the second: reading the flag clears it.
        assertTrue(settings.shouldClearBrowsingHistory());
        assertFalse(settings.shouldClearBrowsingHistory());
    }
}
