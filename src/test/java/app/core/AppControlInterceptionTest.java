/*
 * Robolectric tests that drive app control end to end: setUp installs two launcher apps, enables
 * parental control, pins the app clock at 15:00 and starts the interception service. Each test
 * sets the game's policy, brings apps to the front through recorded usage events and checks which
 * activity the service started in response. The clock moves only through advanceMinutes, so
 * recorded use depends on it and not on real time.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.ui.AppBlockedActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app coming to the foreground is allowed, blocked or time-limited; usage is recorded;
 * the block screen is shown. Granted time and the daily reset run on the same path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControlInterceptionTest {
    private static final String GAME = "com.example.game";
    private static final String NOTES = "com.example.notes";
    private AppControlManager2 rules;
    private Calendar now;

    @Before
    public void setUp() {
        AppControlTestSupport.installLauncherApp(GAME, "Game");
        AppControlTestSupport.installLauncherApp(NOTES, "Notes");
        AppControlTestSupport.enableParentalControl();
        now = Calendar.getInstance();
        now.set(2026, Calendar.MARCH, 4, 15, 0, 0);
        // overrideTime replaces real time for the code under test; 15:00 falls inside the curfew
        // slot used below.
        Clock.getInstance().overrideTime = now.getTimeInMillis();
        rules = ProtectionManager.getInstance().getScanStateStore();
        rules.applyToggle(true);
        // NOTES is always allowed, so bringing it to the front never blocks and serves to end the
        // game's turn in front.
        rules.setAppPolicy(NOTES, AppControlManager2.AppPolicy.AllowAlways);
        rules.setTimeLimitsEnabled(true);
        AppControlTestSupport.startRequestedInterceptionService();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops anything setUp started, so each test sees only its own activities.
        clearStartedActivities();
    }

    private void clearStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    private Intent front(String packageName) {
        AppControlTestSupport.bringToFront(packageName);
        // Idling a second lets the service's poll read the new event before the started activity
        // is checked; null means nothing was blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void advanceMinutes(int minutes) {
        now.add(Calendar.MINUTE, minutes);
        Clock.getInstance().overrideTime = now.getTimeInMillis();
    }

    private void limitEveryDay(int dailyLimitMs, ArrayList<TimeSlot> curfew) throws SettingsException {
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            // Sunday to Saturday are 1 to 7, so seven rules are set, each with its own copy of the
            // curfew list.
            rules.setDaySchedule(new Doorman.TimeLimitRule(day, curfew == null ? null : new ArrayList<>(curfew), dailyLimitMs, true, 0));
        }
        rules.setSyncEnabled(true);
    }

    @Test
    public void blockedAppInFrontGetsTheBlockScreen() {
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.BlockAlways);

        Intent shown = front(GAME);

        assertNotNull(shown);
        assertEquals(AppBlockedActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(GAME, shown.getStringExtra(AppBlockedActivity.EXTRA_PACKAGE));
        // The default given here is true, so the assertion proves the extra was set to false.
        assertFalse(shown.getBooleanExtra(AppBlockedActivity.EXTRA_BY_TIME, true));
        assertNull(front(NOTES));
    }

    @Test
    public void dailyLimitBlocksOnlyOnceUsedUpAndGrantedTimeLiftsIt() throws Exception {
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.AllowWithTimeLimits);
        // 60,000 ms is a one-minute daily limit.
        limitEveryDay(60_000, null);

        assertNull("allowed at zero use", front(GAME));
        advanceMinutes(2);
        assertNull(front(NOTES));
        // Use counts from the game's start at 15:00 to NOTES taking the front two minutes later: 2
        // × 60,000 = 120,000 ms, above the limit.
        assertEquals("two minutes of use recorded", 120_000, rules.getAppPolicyCode(GAME));

        Intent shown = front(GAME);
        assertNotNull("blocked after the limit", shown);
        assertTrue(shown.getBooleanExtra(AppBlockedActivity.EXTRA_BY_TIME, false));

        // Sets the value to the current getSyncInterval reading plus 600,000 ms, which the last
        // assertion expects to let the game run again.
        rules.setSettingsVersion(rules.getSyncInterval() + 10 * 60_000);
        assertNull(front(NOTES));
        assertNull("extra time lets it run again", front(GAME));
    }

    @Test
    public void curfewBlocksATimeLimitedApp() throws Exception {
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.AllowWithTimeLimits);
        ArrayList<TimeSlot> curfew = new ArrayList<>();
        curfew.add(new TimeSlot(14 * 3600, 16 * 3600));
        // The daily limit is a full day, 86,400,000 ms, so only the 14:00–16:00 slot (50,400 to
        // 57,600 s) can block at 15:00.
        limitEveryDay(24 * 60 * 60 * 1000, curfew);

        Intent shown = front(GAME);

        assertNotNull(shown);
        assertTrue(shown.getBooleanExtra(AppBlockedActivity.EXTRA_BY_TIME, false));
        // At 15:00 (54,000 s) the expected remaining-time value is 57,600, the slot's end, 3,600 s
        // after now.
        assertEquals(3600, rules.getRemainingTime(now) - (15 * 3600));
    }

    @Test
    public void appLeftToItsCategoriesWithoutAnyIsBlocked() {
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.BasedOnCategory);

        // No categories are set up for the game, and the expected result is the block screen.
        assertNotNull(front(GAME));
    }

    @Test
    public void newDayClearsUsageAndGrantedTime() throws Exception {
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.AllowWithTimeLimits);
        limitEveryDay(60 * 60_000, null);
        front(GAME);
        advanceMinutes(5);
        front(NOTES);
        rules.setSettingsVersion(600_000);
        assertFalse(rules.isFirstRun());

        advanceMinutes(24 * 60);
        // The daily alarm, as AlarmManager delivers it.
        Robolectric.buildService(ProtectionService.class,
                new Intent(RuntimeEnvironment.getApplication(), ProtectionService.class).setAction("reset_daily_limit_action"))
                .create().startCommand(0, 1);

        // Both the 600,000 set earlier and the recorded use must be back at 0 after the reset.
        assertEquals(0, rules.getSettingsVersion());
        assertEquals(0, rules.getSyncInterval());
    }
}
