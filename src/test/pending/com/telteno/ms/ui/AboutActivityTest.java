package com.telteno.ms.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: About, the background-restriction warning and opening a URL. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        MainActivityTest.returningUser();
    }

    @Test
    public void aboutShowsVersionAndDeviceIdAndOpensLegal() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.version_label)).getText().toString();
        assertTrue(version, version.startsWith("Version "));
        String deviceId = ((TextView) about.findViewById(R.id.device_id_label)).getText().toString();
        assertTrue(deviceId, deviceId.startsWith("Device ID: "));

        about.findViewById(R.id.button_legal).performClick();
        assertEquals(LegalActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sevenTapsOnTheVersionRevealTheCrashLogSender() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View versionRow = about.findViewById(R.id.version_label);
        View sender = about.findViewById(R.id.button_developer_options);
        for (int i = 0; i < 6; i++) {
            versionRow.performClick();
        }
        assertEquals(View.GONE, sender.getVisibility());
        versionRow.performClick();
        assertEquals(View.VISIBLE, sender.getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.text_developer_options_info).getVisibility());
    }

    @Test
    public void backgroundRestrictionWarningExplainsAndOffersSettings() {
        BackgroundRestrictionWarningActivity warning = Robolectric.buildActivity(BackgroundRestrictionWarningActivity.class).setup().get();
        String text = ((TextView) warning.findViewById(R.id.description)).getText().toString();
        assertEquals(warning.getString(R.string.description_background_restriction_warning, "Guardly"), text);
        assertTrue(warning.findViewById(R.id.open_settings).isShown());
    }

    @Test
    public void urlOpensInTheDefaultBrowser() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);

        UiHelper.openUrl(RuntimeEnvironment.getApplication(), "https://www.vendor.example/privacy");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/privacy"), opened.getData());
        assertEquals("org.example.browser", opened.getComponent().getPackageName());
    }
}
