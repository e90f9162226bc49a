/*
 * Robolectric tests of MainActivity as a whole: the page chosen from the extras, the navigation
 * drawer, warning levels on page items, dialogs at a user start or on a push, and the
 * background-restriction check on resume. Other test classes reuse returningUser() and open().
 * open() records every controller in a static list, and the @After hook pauses and clears that
 * list before FirstRunTest does the rest of the teardown.
 */
package com.telteno.ms.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telteno.ms.R;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.PageNavigator;

import app.core.PushService2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main shell: page from the extras, drawer, warning badges, startup and push dialogs, background-restriction guard. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A user past the first run: a subscription state, the EULA accepted, permissions given. */
    static void returningUser() {
        FirstRunTest.setServiceState("Trial", 30);
        ApplicationSettings.getInstance().setInitialEulaAccepted();
        // Grants, through the shadow application, every startup permission the app still reports
        // as missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                RuntimePermissionCategory.STARTUP.getMissingPermissions(RuntimeEnvironment.getApplication()));
    }

    /** Screens opened here; the app's singletons outlive a test, so each is left (paused) after it. */
    private static final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    static MainActivity open(Intent intent) {
        // setup() runs create, start and resume. Idling afterwards runs work posted during those
        // steps, so callers get the settled screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(main);
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    @After
    public void uninstall() {
        for (ActivityController<MainActivity> main : opened) {
            main.pause();
        }
        // Clearing the list means the next test pauses only the controllers it opened itself.
        opened.clear();
        new FirstRunTest().uninstall();
    }

    @Before
    public void setUp() {
        returningUser();
    }

    @Test
    public void homePageFromTheExtrasIsShownInTheContentFrame() {
        MainActivity main = open(new Intent().putExtra("pagetype", IPageNavigator.PageType.HOME.ordinal()));
        // If the screen finished instead of staying open, the failure message shows which activity
        // was started.
        assertFalse(String.valueOf(shadowOf(main).getNextStartedActivity()), main.isFinishing());
        assertEquals(IPageNavigator.PageType.HOME, main.pageNavigator.currentPage);
        assertTrue(main.pageNavigator.currentFragment instanceof HomeFragment);
        // The content frame holds exactly one child, the home fragment's view.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.content_frame)).getChildCount());
    }

    @Test
    public void homeButtonOpensTheDrawerAndAboutIsReachedFromIt() {
        MainActivity main = open(new Intent().putExtra("intent_show_home", true));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View menu = main.findViewById(R.id.navigation_menu);
        assertFalse(DrawerLayout.ˏ(menu));

        // The toolbar's home button reaches the activity as a menu item with android.R.id.home.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(DrawerLayout.ˏ(menu));

        // Finds the About row by its text. If no row matches, about stays null and the click below
        // throws NullPointerException.
        ViewGroup rows = (ViewGroup) menu;
        View about = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (main.getString(R.string.page_about).equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                about = rows.getChildAt(i);
            }
        }
        about.performClick();
        assertFalse(DrawerLayout.ˏ(menu));
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infectionsAndMissingDeviceAdminRaiseWarnings() {
        MainActivity main = open(new Intent().putExtra("intent_show_home", true));
        PageNavigator pages = main.pageNavigator;
        // Without further setup, FINDER already carries a MEDIUM warning.
        assertEquals(PageNavigator.PageWarningLevel.MEDIUM, pages.pageItems.get(IPageNavigator.PageType.FINDER).getWarningLevel());

        ApplicationSettings.getInstance().setInfectionStatus(true);
        // The navigator picks up the infection once the main looper runs, raising ANTI_VIRUS to
        // MEDIUM.
        ShadowLooper.idleMainLooper();
        assertEquals(PageNavigator.PageWarningLevel.MEDIUM, pages.pageItems.get(IPageNavigator.PageType.ANTI_VIRUS).getWarningLevel());
    }

    /** After the upgrade that needs it, a start by the user opens the login-required screen. */
    @Test
    public void pendingSafeLoginOpensTheLoginRequiredScreenWhichClosesOnOk() {
        ApplicationStartupDialogTypeProvider.setSafeLoginRequired(true);
        // The login-required screen opens only on a start marked as made by the user.
        MainActivity main = open(new Intent().putExtra("intent_app_started_by_user", true));
        Intent required = shadowOf(main).getNextStartedActivity();
        assertEquals(SafeLoginRequiredActivity.class.getName(), required.getComponent().getClassName());

        // The started intent is replayed into a real SafeLoginRequiredActivity so its dialog can
        // be answered.
        SafeLoginRequiredActivity screen = Robolectric.buildActivity(SafeLoginRequiredActivity.class, required).setup().get();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    /** A push arriving while the main screen is in front is shown as a dialog. */
    @Test
    public void pushWhileResumedShowsThePushDialog() {
        open(new Intent().putExtra("intent_show_home", true));
        // The push is delivered by starting PushService2 with a receive intent that carries type,
        // title and body extras.
        Robolectric.buildService(PushService2.class, new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .putExtra("pns_message_type_id", "offer").putExtra("pns_message_title", "Hello")
                .putExtra("pns_message_body", "News")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The push body becomes the dialog message.
        assertEquals("News", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** A review request pending at the user's start is asked; Rate opens the store page. */
    @Test
    public void reviewRequestAtTheUsersStartOpensTheStoreOnRate() {
        RateAndReviewRequestManager.markReviewEligible();
        // A user start while a review is eligible shows the rate-and-review dialog straight away.
        MainActivity main = open(new Intent().putExtra("intent_app_started_by_user", true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rate_review_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Rate opens the market details URI for the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), shadowOf(main).getNextStartedActivity().getData());
    }

    /** Restricted in the background while away, the app sends the returning user to the warning. */
    @Test
    public void backgroundRestrictionOnReturnOpensTheWarning() {
        open(new Intent().putExtra("intent_show_home", true));
        ActivityController<MainActivity> main = opened.get(0);
        // Pausing, setting the restriction and then resuming runs the check on the return to the
        // foreground, as a returning user would.
        main.pause();
        shadowOf((ActivityManager) main.get().getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        main.resume();
        Intent warning = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BackgroundRestrictionWarningActivity.class.getName(), warning.getComponent().getClassName());
        BackgroundRestrictionWarningActivity screen = Robolectric.buildActivity(BackgroundRestrictionWarningActivity.class, warning).setup().get();
        // The description is formatted with the app's display name as its argument.
        assertEquals(screen.getString(R.string.description_background_restriction_warning_restricted, "Guardly"),
                ((TextView) screen.findViewById(R.id.description)).getText().toString());
    }
}
