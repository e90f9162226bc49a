package com.telteno.ms.ui;

import android.content.Intent;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the home page's status card, subscription and last-update lines, navigation grid. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @After
    public void uninstall() {
        new FirstRunTest().uninstall();
    }

    @Before
    public void setUp() {
        MainActivityTest.returningUser();
    }

    private static MainActivity home() {
        MainActivity main = MainActivityTest.open(new Intent().putExtra("intent_show_home", true));
        assertTrue(main.pageNavigator.currentFragment instanceof HomeFragment);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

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
        assertTrue(text(main, R.id.subscriptiontype), text(main, R.id.subscriptiontype).startsWith("Trial: "));
        assertEquals("Last update: never", text(main, R.id.lastupdate));
        assertTrue(main.findViewById(R.id.homeview_grid_layout)
                .findViewWithTag("GRID_ITEM_TAG_" + IPageNavigator.PageType.ANTI_VIRUS) != null);
    }

    @Test
    public void virusProtectionOffOrInfectionsWarn() {
        protectionOn(false, true);
        MainActivity main = home();
        assertEquals(main.getString(R.string.security_warning), text(main, R.id.statustext));

        protectionOn(true, true);
        ApplicationSettings.getInstance().setInfectionStatus(true);
        main = home();
        assertEquals(main.getString(R.string.view_home_status_infections_title), text(main, R.id.statustext));
    }

    @Test
    public void browsingProtectionOffWarns() {
        protectionOn(true, false);
        MainActivity main = home();
        assertEquals(main.getString(R.string.security_warning), text(main, R.id.statustext));
    }

    @Test
    public void expiredSubscriptionIsShownFirst() {
        protectionOn(true, true);
        FirstRunTest.setServiceState("Valid", -3);
        MainActivity main = home();
        assertEquals(main.getString(R.string.view_home_status_expired_title), text(main, R.id.statustext));
    }
}
