/*
 * Exercises the parental control feature under Robolectric along two routes: the drawer row in
 * MainActivity that opens the parental-control page, and the digital-parenting activation screen
 * that a signed-in child is sent to. Before each test, MainActivityTest's returning-user setup
 * runs and the app's admin component is made an active device admin. After each test,
 * FirstRunTest's uninstall runs. The page test flips the feature switch and opens the app lists,
 * using enterCode wherever the page puts up its security code prompt. The activation test follows
 * the start-for-result exchange between MainActivity and the activation screen.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.DeviceAdminManager;

/** The parental control page and the child's activation screen turn it on. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlPageTest {

    @Before
    public void setUp() {
        MainActivityTest.returningUser();
        // Registers the app's admin component as active on the shadow DevicePolicyManager, so any
        // code that checks for an active admin finds one when the page opens.
        shadowOf((DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
    }

    @After
    public void uninstall() {
        // Delegates teardown to FirstRunTest's uninstall, the same cleanup the other page tests
        // here use.
        new FirstRunTest().uninstall();
    }

    /** The security code prompt, answered with the right code. */
    private static void enterCode() {
        // Idles first so the dialog posted by the preceding click is showing before it is fetched
        // as the latest dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(code.isShowing());
        // Types the code into the field that DialogsTest.field finds in the dialog's decor view;
        // it matches the code the page test saves through FSMSPasswordUtility.
        DialogsTest.field(code.getWindow().getDecorView()).setText("2468");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so whatever the prompt guarded, such as starting a list screen or flipping
        // the switch, has run before the caller checks it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerRowOpensThePageWhoseSwitchAndAppListsGoBehindTheCode() {
        MainActivity main = MainActivityTest.open(new Intent().putExtra("intent_app_started_by_user", true));
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.navigation_menu);
        // Finds the drawer row by its label instead of its position; every child is cast to
        // TextView, so a row that is not a text view would throw here.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (main.getString(R.string.page_parental_control).equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals(IPageNavigator.PageType.PARENTAL_CONTROL, main.pageNavigator.currentPage);
        TextView status = (TextView) main.findViewById(R.id.status_text);
        assertEquals(main.getString(R.string.parental_control_off), status.getText().toString());

        // The code is saved only after the page is open; turning the feature on does not go
        // through enterCode, while turning it off at the end does.
        FSMSPasswordUtility.savePassword("2468", null);
        main.findViewById(R.id.feature_switch).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ParentalControlSettings.getInstance().isParentalControlEnabled());
        assertEquals(main.getString(R.string.parental_control_on), status.getText().toString());

        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.blocked_apps_button).performClick();
        enterCode();
        // getNextStartedActivity pops recorded intents in order, so each button's intent is read
        // right after its own click.
        Intent list = shadow.getNextStartedActivity();
        assertEquals(ParentalControlApplicationListActivity.class.getName(), list.getComponent().getClassName());
        // The default of true makes this fail if the extra is absent, so the blocked-apps list
        // must carry the flag explicitly as false; the time-limits check below uses false as its
        // default for the mirror reason.
        assertFalse(list.getBooleanExtra("extra_is_set_time_limits_mode", true));
        main.findViewById(R.id.time_limits_button).performClick();
        enterCode();
        assertTrue(shadow.getNextStartedActivity().getBooleanExtra("extra_is_set_time_limits_mode", false));
        // The privacy button is not followed by enterCode: its screen starts straight from the
        // click.
        main.findViewById(R.id.app_privacy_button).performClick();
        assertEquals(AppPrivacyRatingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.feature_switch).performClick();
        enterCode();
        assertFalse(ParentalControlSettings.getInstance().isParentalControlEnabled());
        assertEquals(main.getString(R.string.parental_control_off), status.getText().toString());
    }

    @Test
    public void signedInChildTurnsParentalControlOnFromTheActivationScreenAndStays() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        settings.putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        MainActivity main = MainActivityTest.open(new Intent().putExtra("intent_app_started_by_user", true));
        // With a signed-in child profile, opening MainActivity starts the activation screen for a
        // result, with request code 8000.
        ShadowActivity.IntentForResult activation = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DigitalParentingActivationActivity.class.getName(), activation.intent.getComponent().getClassName());
        assertEquals(8000, activation.requestCode);

        // Builds the activation screen from the very intent MainActivity recorded, so it receives
        // the same extras.
        DigitalParentingActivationActivity screen = Robolectric.buildActivity(DigitalParentingActivationActivity.class, activation.intent).setup().get();
        screen.findViewById(R.id.message_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertTrue(ParentalControlSettings.getInstance().isParentalControlEnabled());
        // Hands the activation screen's result code back to MainActivity under the original
        // intent; the check after it shows the main screen stays open once parental control is on.
        shadowOf(main).receiveResult(activation.intent, shadowOf(screen).getResultCode(), null);
        assertFalse(main.isFinishing());
    }
}
