/*
 * End-to-end Robolectric test of an on-demand scan started from the antivirus page. It starts the
 * engine, accepts the EULA, grants the startup permissions and points reputation lookups at local
 * servers. It then installs two apps that the reputation service flags and opens the main screen
 * on the antivirus page, where the right button starts the scan. After both infections are
 * reported, it checks the notification, the stored status and the intent that brings the main
 * screen forward, then replays that intent and reads the summary texts.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.AvTestSupport;
import standin.DoormanTokenServer;
import standin.ReputationServer;

/** The on-demand scan from the antivirus page. */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusPageTest {

    @Test
    public void scanTappedOnThePageShowsProgressAndEndsOnTheInfection() throws Exception {
        AvTestSupport.startEngine();
        ApplicationSettings.getInstance().setInitialEulaAccepted();
        shadowOf(AvTestSupport.app()).grantPermissions(RuntimePermissionCategory.STARTUP.getMissingPermissions(AvTestSupport.app()));
        // One-element array so that servers can hand back the reputation server it creates
        // alongside the returned token server, which try-with-resources closes.
        ReputationServer[] reputation = new ReputationServer[1];
        try (DoormanTokenServer doorman = AvTestSupport.servers(reputation)) {
            AvTestSupport.installMalicious("com.example.bad", reputation[0], "Trojan:Android/Demand.A");
            // A second app the reputation service calls riskware (a suspicious item).
            AvTestSupport.installMalicious("com.example.risky", reputation[0], "Riskware:Android/Demand.B");
            // Each flagged hash gets a code chosen by its name prefix, 50 for riskware and 95
            // otherwise; the summary below counts the first app as suspicious and the second as
            // harmful.
            reputation[0].names.forEach((sha1, name) -> reputation[0].codes.put(sha1, name.startsWith("Riskware") ? 50 : 95));
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra("pagetype", IPageNavigator.PageType.ANTI_VIRUS.ordinal())).setup();
            // The page view is reached through the navigator's current fragment, so it is read
            // again after the screen is brought forward.
            View page = main.get().pageNavigator.currentFragment.getView();

            page.findViewById(R.id.right_button).performClick();
            assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar).getVisibility());

            assertEquals("Trojan:Android/Demand.A", AvTestSupport.awaitInfection("com.example.bad"));
            assertEquals("Riskware:Android/Demand.B", AvTestSupport.awaitInfection("com.example.risky"));
            // Idles for at most 200 rounds until notification -5 is recorded; the assertion after
            // the loop turns a timeout into a failure.
            for (int i = 0; i < 200 && !AvTestSupport.notified(-5); i++) {
                AvTestSupport.idle();
            }
            assertTrue(AvTestSupport.notified(-5));
            assertTrue(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.INFECTION_STATUS));
            Intent shown = shadowOf(AvTestSupport.app()).getNextStartedActivity();
            assertTrue(String.valueOf(shown), shown.getBooleanExtra("intent_show_infections", false));

            // The main screen brought forward (paused, new intent, resumed) shows the finished scan.
            main.pause().newIntent(shown).resume();
            page = main.get().pageNavigator.currentFragment.getView();
            assertEquals(View.INVISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
            // The counts of the stored infections.
            StringBuilder counts = new StringBuilder();
            for (int id : new int[]{R.id.status_label, R.id.infection_count, R.id.suspicious_count, R.id.ignored_count, R.id.action_button}) {
                counts.append(((TextView) page.findViewById(id)).getText()).append(" / ");
            }
            // The texts are joined in the order of the ids above, each followed by " / ", so the
            // expected string lists status, harmful, suspicious, disregarded and the action
            // button's total of 2.
            assertEquals("Harmful files found / Harmful items: 1 / Suspicious: 1 / Disregarded: 0 / View all (2) / ", counts.toString());
            // The icon is compared by the resource id it was created from, not by pixels.
            assertEquals(R.drawable.status_yellow, shadowOf(((ImageView) page.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
            page.findViewById(R.id.action_button).performClick();
            assertEquals(AntiVirusInfectionListActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
