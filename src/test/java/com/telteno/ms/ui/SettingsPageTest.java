/*
 * Checks the two ways into SettingsActivity: the drawer row in MainActivity and the pagetype:11
 * link through LauncherActivity. next pops an activity's next started intent and returns its class
 * name, so each click is compared with the screen it started. The drawer test also calls
 * UiHelper.openSettings with the uninstall flag. The link test shows that a signed-in child with
 * parental control on is sent to SettingsActivityChild instead.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen from the drawer and from its link. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Before
    public void setUp() {
        MainActivityTest.returningUser();
    }

    @After
    public void uninstall() {
        new FirstRunTest().uninstall();
    }

    private static String next(Activity activity) {
        // Throws a NullPointerException if nothing was started, since getNextStartedActivity then
        // returns null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerRowOpensTheSettingsWhichOpenTheAntiVirusSettingsAndTheAccount() {
        MainActivity main = MainActivityTest.open(new Intent().putExtra("intent_show_home", true));
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.navigation_menu);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (main.getString(R.string.settings).equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        Intent start = shadowOf(main).getNextStartedActivity();
        // The default of true means the extra must be present and set to false for this check to
        // pass.
        assertFalse(start.getBooleanExtra("do_uninstall", true));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, start).setup().get();
        // Opened normally, the settings screen starts nothing on its own, unlike the uninstall
        // case below.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.settings_anti_virus).performClick();
        assertEquals(AntiVirusSettingsActivity.class.getName(), next(settings));
        settings.findViewById(R.id.settings_account).performClick();
        assertEquals(AccountDetailsActivity.class.getName(), next(settings));

        // Asked to uninstall, the screen hands the app to the system's uninstaller.
        UiHelper.openSettings(main, true);
        // Builds the settings screen from the intent openSettings recorded; with the uninstall
        // flag set, that screen starts the uninstaller as soon as it is set up.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Intent uninstall = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The data is "package:" followed by the app's own package name.
        assertEquals(Uri.parse("package:" + main.getPackageName()), uninstall.getData());
    }

    @Test
    public void settingsLinkOpensTheSettingsAndTheLockedOneForAChild() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.telteno.ms://pagetype:11"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        Intent start = shadowOf(launcher).getNextStartedActivity();
        // The same link intent is opened twice; only the stored profile and the parental control
        // setting differ between the two opens.
        assertEquals(SettingsActivity.class.getName(), next(MainActivityTest.open(start)));

        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        // With a signed-in child profile and parental control enabled, the same link leads to the
        // child's settings screen.
        assertEquals(SettingsActivityChild.class.getName(), next(MainActivityTest.open(start)));
    }
}
