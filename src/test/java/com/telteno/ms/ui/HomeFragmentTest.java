/*
 * Robolectric tests that open MainActivity on its home page and check what the home fragment shows
 * and what it starts. Each test first writes protection, licence or sign-in values through
 * ApplicationSettings or FsmsUpdateInformation, then calls home(), which opens the activity and
 * idles the main looper so the fragment draws from those values. The @Before hook builds the
 * returning-user state and the @After hook hands teardown to FirstRunTest. Tests that set sign-in
 * keys also clear them in a finally block.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import standin.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page's status card, subscription and last-update lines, navigation grid. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @After
    public void uninstall() {
        // Runs after every test, even when an assertion has failed.
        new FirstRunTest().uninstall();
    }

    @Before
    public void setUp() {
        // Every test starts from the returning-user state, and the settings written below are
        // layered on top of it.
        MainActivityTest.returningUser();
    }

    private static MainActivity home() {
        MainActivity main = MainActivityTest.open(new Intent().putExtra("intent_show_home", true));
        // Fails at once if the extra did not lead to a HomeFragment, so the view lookups that
        // follow are known to be on the home layout.
        assertTrue(main.pageNavigator.currentFragment instanceof HomeFragment);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * virus sets both scan-on-install and scan-on-storage-mount, and browsing sets browsing
     * protection alone. Infection status is always cleared, so a second call also drops an
     * infection set earlier in the same test.
     */
    private static void protectionOn(boolean virus, boolean browsing) {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, virus);
        settings.putBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, virus);
        settings.putBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, browsing);
        settings.setInfectionStatus(false);
    }

    @Test
    public void allProtectionOnShowsTheDeviceProtectedWithSubscriptionAndUpdateLines() {
        protectionOn(true, true);
        MainActivity main = home();
        assertEquals(main.getString(R.string.status_device_protected), text(main, R.id.statustext));
        // The message argument prints the actual text if it lacks the trial prefix, which follows
        // from the Trial state set by returningUser.
        assertTrue(text(main, R.id.subscriptiontype), text(main, R.id.subscriptiontype).startsWith("Trial: "));
        assertEquals("Last update: never", text(main, R.id.lastupdate));
        // Grid items are found by tag, made of a fixed prefix plus the page type name, here
        // ANTI_VIRUS.
        assertTrue(main.findViewById(R.id.homeview_grid_layout)
                .findViewWithTag("GRID_ITEM_TAG_" + IPageNavigator.PageType.ANTI_VIRUS) != null);
    }

    @Test
    public void virusProtectionOffOrInfectionsWarn() {
        // Turning off virus scanning while browsing protection stays on is enough to show the
        // general security warning.
        protectionOn(false, true);
        MainActivity main = home();
        assertEquals(main.getString(R.string.security_warning), text(main, R.id.statustext));

        protectionOn(true, true);
        ApplicationSettings.getInstance().setInfectionStatus(true);
        // A new activity is opened so that the status is drawn again from the changed settings.
        main = home();
        // Infections take over the status line even though protection is fully on.
        assertEquals(main.getString(R.string.view_home_status_infections_title), text(main, R.id.statustext));
    }

    @Test
    public void browsingProtectionOffWarns() {
        protectionOn(true, false);
        MainActivity main = home();
        assertEquals(main.getString(R.string.security_warning), text(main, R.id.statustext));
    }

    @Test
    public void licencePastItsDateIsShownExpiredFirst() {
        // Read as expired by the device clock (no network time): its card then offers the
        // subscribe page (SubscribePageTest), not the activation sign-in.
        protectionOn(true, true);
        // The -3 day offset puts the licence date in the past while the state still reads Valid.
        FirstRunTest.setServiceState("Valid", -3);
        MainActivity main = home();
        // Expiry takes precedence over full protection: both the status line and the subscription
        // line read expired.
        assertEquals(main.getString(R.string.view_home_status_expired_title), text(main, R.id.statustext));
        assertEquals(main.getString(R.string.subscription_status_expired), text(main, R.id.subscriptiontype));
    }

    @Test
    public void signedInProfileSignsInAgainOnTheLoginPage() {
        // Signed in with an activation code, which the subscription information names.
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("state", "Trial");
        answer.put("version", "20261201");
        // Thirty days ahead in epoch milliseconds is 30 × 86,400,000 = 2,592,000,000 ms. The L
        // suffix keeps the product in long arithmetic, because that value is larger than
        // Integer.MAX_VALUE.
        answer.put("date", String.valueOf(System.currentTimeMillis() + 30 * 86400000L));
        answer.put("subcode", "ABCDEFGHIJKL");
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).load(answer);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        // The stored activation code matches the subcode loaded above.
        settings.putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, "ABCDEFGHIJKL");
        // The finally block clears the signed-in flag and the activation code even when an
        // assertion fails.
        try {
            MainActivity main = home();
            main.findViewById(R.id.view_profile_details_layout).performClick();
            Intent relogin = shadowOf(main).getNextStartedActivity();
            assertEquals(SafeLoginActivity.class.getName(), relogin.getComponent().getClassName());

            // The started intent is replayed into a real SafeLoginActivity, and the test checks
            // that the web view container ends up with exactly one child.
            ActivityController<SafeLoginActivity> login = Robolectric.buildActivity(SafeLoginActivity.class, relogin).setup();
            assertEquals(1, ((ViewGroup) login.get().findViewById(R.id.safe_login_webview_container)).getChildCount());
            // Saving state with the web view attached runs the activity's instance-state path. The
            // test passes as long as this does not throw.
            login.saveInstanceState(new Bundle());
        } finally {
            settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, false);
            settings.putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, null);
        }
    }

    @Test
    public void activateAsksToEndTheSubscriptionAndOkOpensTheSignIn() {
        protectionOn(true, true);
        MainActivity main = home();
        main.findViewById(R.id.actionButton).performClick();
        // Idling lets the dialog be posted before ShadowDialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To continue, end the current subscription and sign in with your account.",
                shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SafeLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A pull on the home page runs the update, asks for the parental settings and registers the push id. */
    @Test
    public void pullToRefreshRunsTheUpdateWhoseRefusalShowsTheErrorDialog() throws Exception {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        settings.putString(ApplicationSettings.Key.PUSH_CLIENT_ID, "pns-client-1");
        try (UpdateServer server = new UpdateServer()) {
            MainActivity main = home();
            // Creating CosmosManager queues its own first check. The drain below removes that
            // check so it is not counted among the pull's work.
            CosmosManager.getInstance(); // as protection's start makes it, queueing its own first check
            // getNextStartedService removes each intent it returns, so this loop needs no body to
            // empty the queue.
            while (shadowOf(main.getApplication()).getNextStartedService() != null) {
                // Work queued before the pull.
            }
            View refresh = main.findViewById(R.id.refresh_layout);
            // Each pair is an action and a y coordinate. Down at y=10, then move and up at y=400,
            // all at x=50, make a 390-pixel downward pull.
            for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
                refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 50, step[1], 0));
            }
            List<String> work = new ArrayList<>();
            for (Intent started; (started = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
                work.add(started.getAction());
            }
            // Settings retrieval must be started before push id registration.
            assertEquals("[retrieve_settings, register_pns_id]", work.toString());

            ShadowActivity.IntentForResult update = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(87, update.requestCode);
            UpdateHelperActivity screen = Robolectric.buildActivity(UpdateHelperActivity.class, update.intent).setup().get();
            // Polls up to 300 times at 50 ms, about 15 seconds, so the update screen's background
            // work can reach the server and post back to the main looper until the screen
            // finishes.
            for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // The update screen's result code is handed back to MainActivity through
            // receiveResult.
            shadowOf(main).receiveResult(update.intent, shadowOf(screen).getResultCode(), null);
            ShadowLooper.idleMainLooper();
            // The failure message prints the full request list.
            assertTrue(server.requests.toString(), server.requests.get(0).startsWith("REQUEST=1&"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.dialog_title_error), shadowOf(dialog).getTitle().toString());
        } finally {
            // Only the signed-in flag is reset here; the push client id stays set.
            settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, false);
        }
    }
}
