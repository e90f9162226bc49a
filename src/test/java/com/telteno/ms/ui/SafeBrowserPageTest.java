/*
 * Opens MainActivity with the intent_show_sb extra and checks the safe-browser page in three
 * states within a single test. The first is protection on with the app's own browser as the only
 * handler. The second is protection on with another browser installed as the default. The third is
 * protection off for a signed-in parent. page writes the protection flag, opens a fresh
 * MainActivity and asserts it landed on the SAFE_BROWSER page with a SafeBrowserFragment, so each
 * state is built from the settings written just before it.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The safe-browser page, opened by MainActivity's "intent_show_sb": protection state and the browser list. */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowserPageTest {

    @Before
    public void setUp() {
        MainActivityTest.returningUser();
    }

    private static MainActivity page(boolean protection) {
        // Written before MainActivity opens, so the page is built with this flag in place.
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, protection);
        MainActivity main = MainActivityTest.open(new Intent().putExtra("intent_show_sb", true));
        assertEquals(IPageNavigator.PageType.SAFE_BROWSER, main.pageNavigator.currentPage);
        assertTrue(main.pageNavigator.currentFragment instanceof SafeBrowserFragment);
        return main;
    }

    @Test
    public void protectionOnListsTheSafeBrowserWhichOpensFromItsRowOffWarns() {
        MainActivity main = page(true);
        assertEquals(main.getString(R.string.safe_browser_on), ((TextView) main.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_wrapper).getVisibility());
        // The app's own browser is the only https handler, so it is the default: no prompt.
        assertEquals(View.GONE, main.findViewById(R.id.browserSection).getVisibility());
        ViewGroup list = (ViewGroup) main.findViewById(R.id.list_content);
        // Exactly one row: the app's own browser, the only one present at this point.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("F-Safe Browser", ((TextView) row.findViewById(R.id.item_label)).getText().toString());

        row.performClick();
        // The row starts BrowserActivity with ACTION_VIEW.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());

        // Another browser as the default: the page names it, and its button opens the settings to change it.
        AboutActivityTest.installBrowser();
        // A new page is opened because the previous one was built before the other browser was
        // added; org.example.browser is the package the next check expects.
        main = page(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.browserSection).getVisibility());
        // The info text formats the default browser's package together with the "on" status string
        // and the browser label.
        assertEquals(main.getString(R.string.safe_browser_settings_selected, "org.example.browser", main.getString(R.string.safe_browser_on),
                main.getString(R.string.browser)), ((TextView) main.findViewById(R.id.browserInfo)).getText().toString());
        TextView button = (TextView) main.findViewById(R.id.browser_setting_button);
        assertEquals(main.getString(R.string.open_settings), button.getText().toString());
        button.performClick();
        // The button opens the general system settings screen, not an app-specific one.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Protection off hides the list and warns, also a signed-in parent. (One test: the scan
        // engine binds once a JVM.)
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        // A parent profile: signed in, but not a child.
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, false);
        main = page(false);
        TextView status = (TextView) main.findViewById(R.id.status_text);
        assertEquals(main.getString(R.string.safe_browser_off), status.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.list_wrapper).getVisibility());
        // The off status is drawn in the featureViewStatusNotOK colour.
        assertEquals(main.getResources().getColor(R.color.featureViewStatusNotOK), status.getCurrentTextColor());
    }
}
