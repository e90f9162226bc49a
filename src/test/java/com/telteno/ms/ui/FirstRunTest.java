/*
 * Robolectric tests for the first-run flow: the setup gate, the EULA, the changed-EULA screen and
 * the permission request. The app keeps its state in statics, so each test starts from newInstall
 * and ends with uninstall. Tests that need a subscription call setServiceState, and anything
 * touching the app waits in awaitStart. Intents are followed by hand: each test takes the next
 * started activity and builds it with Robolectric. Results are fed back with receiveResult.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import java.io.IOException;
import java.util.Hashtable;

import app.core.UltralightService;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.EulaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run flow from the setup gate through the EULA to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /** The subscription information as an answer of the update server leaves it. */
    static void setServiceState(String state, int daysLeft) {
        Application app = awaitStart();
        // A known state starts protection, which binds the app's own scan engine service;
        // Robolectric hands a bind that service's binder only when told it.
        Intent bind = new Intent(app, UltralightService.class);
        // The binder comes from a real service instance created through Robolectric. It is
        // registered before the state is loaded, since loading is what starts protection.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("state", state);
        answer.put("version", "20261201");
        // daysLeft × 86,400,000 is computed in long; 30 days gives 2,592,000,000 ms, past the int
        // range.
        answer.put("date", String.valueOf(System.currentTimeMillis() + daysLeft * 86400000L));
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).load(answer);
    }

    /** The app's start runs on its own thread while no update is recorded; screens, and tests storing a subscription, wait for it. */
    public static Application awaitStart() {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        // Polls at most 200 times, 50 ms apart (about 10 seconds). If the start never finishes,
        // the method still returns, and later assertions fail. An interrupt becomes an
        // AssertionError.
        for (int i = 0; i < 200 && !app.isInitialized(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return app;
    }

    /** A clean install: the app keeps its settings in statics, which outlive a test method here. */
    @Before
    public void newInstall() {
        FsmsUpdateInformation.getInstance(awaitStart()).reset();
        // Without clearing the flag, a test that accepted the EULA would let the next test skip
        // it.
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, false);
    }

    /**
     * The app keeps its state in statics, which outlive a test method in this JVM; ending each
     * test without subscription information lets the next start run as a fresh one.
     */
    @After
    public void uninstall() {
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).reset();
    }

    /**
     * Takes, and removes from the shadow's record, the next intent the activity started; null if
     * none.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newUserIsSentThroughTheSetupGateToTheEula() {
        // A user start with no subscription information finishes MainActivity and sends the user
        // to the splash screen first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("intent_app_started_by_user", true)).setup().get();
        assertTrue(main.isFinishing());
        Intent splash = next(main);
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());

        SplashScreenActivity screen = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        assertEquals(EulaActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void subscribedUserWithoutEulaIsSentToTheEula() {
        setServiceState("Trial", 30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Even without the user-start extra, a subscribed user who has not accepted the EULA is
        // sent to it.
        assertEquals(EulaActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void acceptStoresTheChoicesAndTheLatestTermsAsksPermissionsAndOpensTheWelcomeScreen() throws IOException {
        // The screen's background fetch of the terms version runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<EulaActivity> controller;
        // The fetch runs while the server is open: the executor runs tasks at once, and the looper
        // is idled inside the block.
        try (EulaServer server = new EulaServer()) {
            server.version = "7";
            controller = Robolectric.buildActivity(EulaActivity.class).setup();
            ShadowLooper.idleMainLooper();
        }
        EulaActivity eula = controller.get();
        assertFalse(eula.findViewById(R.id.eula_button_decline).isShown());
        // The statistics option may not be shown. If it is, one click opts in, so the stored
        // tracking choice is expected to equal whether it was shown.
        boolean statisticsShown = eula.findViewById(R.id.eula_statistics_container).isShown();
        if (statisticsShown) {
            eula.findViewById(R.id.eula_statistics_container).performClick();
        }
        eula.findViewById(R.id.eula_button_accept).performClick();

        ApplicationSettings settings = ApplicationSettings.getInstance();
        assertTrue(settings.getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        assertEquals(statisticsShown, settings.getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        // The version served, "7", is stored as the accepted one.
        assertEquals("7", settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));

        ShadowActivity.IntentForResult ask = shadowOf(eula).getNextStartedActivityForResult();
        assertEquals(RuntimePermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The permission screen is started for a result with this exact request code, and the EULA
        // screen stays open meanwhile.
        assertEquals(48711, ask.requestCode);
        assertFalse(eula.isFinishing());

        // The user allows the permissions on the permission screen.
        RuntimePermissionsActivity permissions = Robolectric.buildActivity(RuntimePermissionsActivity.class, ask.intent).setup().get();
        // The missing startup permissions are granted before the tap, so the permission screen can
        // finish with RESULT_OK.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                RuntimePermissionCategory.STARTUP.getMissingPermissions(permissions));
        permissions.findViewById(R.id.message_button).performClick();
        assertTrue(permissions.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());

        // After the result comes back and the screen resumes, the EULA screen starts the welcome
        // screen and finishes.
        shadowOf(eula).receiveResult(ask.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        Intent welcome = next(eula);
        assertEquals(WelcomeScreenActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(eula.isFinishing());
    }

    @Test
    public void changedEulaIsShownAndItsAcceptanceStored() {
        setServiceState("Trial", 30);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // The initial EULA is accepted and permissions are granted, so the only thing left is the
        // newer terms: version "1" accepted, "2" latest.
        settings.setInitialEulaAccepted();
        settings.putString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION, "1");
        settings.putString(ApplicationSettings.Key.LATEST_EULA_VERSION, "2");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                RuntimePermissionCategory.STARTUP.getMissingPermissions(RuntimeEnvironment.getApplication()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("intent_app_started_by_user", true)).setup().get();
        Intent updated = next(main);
        assertEquals(EulaUpdatedActivity.class.getName(), updated.getComponent().getClassName());

        EulaUpdatedActivity screen = Robolectric.buildActivity(EulaUpdatedActivity.class, updated).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting the dialog stores "2" as accepted and closes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2", settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acceptedEulaAsksForPermissionsOnce() {
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(eula).getNextStartedActivityForResult();
        assertEquals(RuntimePermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        // A second call returns null, so the permission screen was requested exactly once.
        assertNull(shadowOf(eula).getNextStartedActivityForResult());
    }
}
