/*
 * Robolectric tests for the About screen, the background-restriction warning and links opened from
 * About. Each test starts as a returning user through MainActivityTest.returningUser and ends with
 * FirstRunTest's uninstall. Screens are built with buildActivity(...).setup() and clicked, and
 * each intent they start is read back from the activity's shadow. installBrowser registers an
 * https handler with raised priority, so link intents resolve to that handler instead of the app's
 * own screen.
 */
package com.telteno.ms.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, the background-restriction warning and opening a URL. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void uninstall() {
        // Reuses FirstRunTest's cleanup after every test so that state left by one test does not
        // carry into the next.
        new FirstRunTest().uninstall();
    }

    @Before
    public void setUp() {
        // Puts the app in the returning-user state before any test builds a screen.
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
        // getNextStartedActivity yields the oldest started intent not yet read, so this is the
        // first one the click started.
        assertEquals(LegalActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sevenTapsOnTheVersionRevealTheCrashLogSenderWhichMailsTheLog() {
        // The main screen logs the device's state on each resume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The main screen is opened once, with external storage reported as mounted, so that a log
        // exists before the sender is used; the last assertion expects exactly one attachment.
        MainActivityTest.open(new Intent().putExtra("intent_show_home", true));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View versionRow = about.findViewById(R.id.version_label);
        View sender = about.findViewById(R.id.button_developer_options);
        // Six taps must leave the sender hidden and the seventh must reveal it, which pins the
        // threshold at exactly seven.
        for (int i = 0; i < 6; i++) {
            versionRow.performClick();
        }
        assertEquals(View.GONE, sender.getVisibility());
        versionRow.performClick();
        assertEquals(View.VISIBLE, sender.getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.text_developer_options_info).getVisibility());

        // It sends the app's own log by e-mail.
        sender.performClick();
        // The click starts a chooser, and the actual send intent is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The mail target is carried by the selector's mailto data rather than by the send
        // intent's own data.
        assertEquals("mailto:diagnostics@mail.example", mail.getSelector().getData().toString());
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void rateButtonOpensTheStorePage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.button_rate_and_review).performClick();
        // The expected store URI is built from the running package name, so the check holds under
        // any application id.
        assertEquals(Uri.parse("market://details?id=" + about.getPackageName()), shadowOf(about).getNextStartedActivity().getData());
    }

    @Test
    public void backgroundRestrictionWarningExplainsAndOffersSettings() {
        BackgroundRestrictionWarningActivity warning = Robolectric.buildActivity(BackgroundRestrictionWarningActivity.class).setup().get();
        String text = ((TextView) warning.findViewById(R.id.description)).getText().toString();
        // The description is formatted with a name argument, and comparing it with getString given
        // the same argument checks that the placeholder was filled.
        assertEquals(warning.getString(R.string.description_background_restriction_warning, "Guardly"), text);
        assertTrue(warning.findViewById(R.id.open_settings).isShown());
    }

    /** The device's own browser, the default for https: chosen before the app's browser screen (which also opens https). */
    static void installBrowser() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Priority 1 raises this filter above the app's own https handler; without it, resolution
        // could pick the app's screen.
        filter.setPriority(1);
        ActivityInfo browser = new ActivityInfo();
        browser.packageName = "org.example.browser";
        browser.name = "org.example.browser.Main";
        browser.exported = true;
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        // Both the activity and its filter are registered on the shadow package manager, and the
        // filter is tied to the activity by component name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new ComponentName(browser.packageName, browser.name), filter);
    }

    @Test
    public void privacyPolicyOpensInTheDefaultBrowser() {
        installBrowser();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.button_privacy_policy).performClick();
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(about.getString(R.string.url_privacy_policy)), opened.getData());
        // The intent is put in the failure message so that a wrong target shows where the intent
        // actually went.
        assertEquals(opened.toString(), "org.example.browser", opened.getComponent().getPackageName());
    }
}
