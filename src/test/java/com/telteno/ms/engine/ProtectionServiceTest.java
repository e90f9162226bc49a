/*
 * Tests that ProtectionService, started for a child profile with a ten-minute daily device-time
 * allowance and the clock held at 23:30, arms its daily reset alarm, shows a time-left toast once
 * and builds its foreground status text. The setup installs two launcher apps, marks the profile
 * as a child one, pins Clock's override time and writes the rules into the store ProtectionManager
 * hands out. Only then does it create and start the service, so the service finds the rules on its
 * first command. Time moves only through advanceMinutes, and the service is destroyed after each
 * test.
 */
package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.telteno.ms.settings.ApplicationSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import app.core.AppControlManager2;
import app.core.AppControlTestSupport;
import app.core.Clock;
import app.core.Doorman;
import app.core.ProtectionManager;
import app.core.TimeSlot;

/** ProtectionService's daily reset alarm and time-limit toast for a child profile. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionServiceTest {
    private static final String GAME = "com.example.game";
    private static final String NOTES = "com.example.notes";
    /**
     * Source of Clock's overrideTime; every change goes through advanceMinutes so the Calendar and
     * Clock never disagree.
     */
    private final Calendar now = Calendar.getInstance();
    private AppControlManager2 rules;
    private ServiceController<ProtectionService> service;

    @Before
    public void childWithTenMinutesADay() throws Exception {
        AppControlTestSupport.installLauncherApp(GAME, "Game");
        AppControlTestSupport.installLauncherApp(NOTES, "Notes");
        AppControlTestSupport.enableParentalControl();
        // As signing in to a child profile stores it.
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        // 23:30 puts the next 00:01 exactly 31 minutes ahead, which the alarm test checks.
        now.set(2026, Calendar.MARCH, 4, 23, 30, 0);
        now.set(Calendar.MILLISECOND, 0);
        Clock.getInstance().overrideTime = now.getTimeInMillis();
        rules = ProtectionManager.getInstance().getScanStateStore();
        rules.applyToggle(true);
        rules.setAppPolicy(GAME, AppControlManager2.AppPolicy.AllowWithTimeLimits);
        rules.setAppPolicy(NOTES, AppControlManager2.AppPolicy.AllowAlways);
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so all seven days get the same rule: no curfew
        // slots and a limit of 10 * 60_000 ms, ten minutes.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            rules.setDaySchedule(new Doorman.TimeLimitRule(day, null, 10 * 60_000, true, 0));
        }
        rules.setSyncEnabled(true);
        // Built last so the service's first startCommand already sees the child flag, the pinned
        // clock and the rules.
        service = Robolectric.buildService(ProtectionService.class).create().startCommand(0, 1);
    }

    /** The app's statics outlive the test; a service left registered would also act in the next one. */
    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Moves the Calendar and Clock's override together, for example 23:30 plus 31 gives 00:01.
     */
    private void advanceMinutes(int minutes) {
        now.add(Calendar.MINUTE, minutes);
        Clock.getInstance().overrideTime = now.getTimeInMillis();
    }

    @Test
    public void alarmAtOnePastMidnightResetsTheDayAndRearms() {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The alarm is on the elapsed-realtime clock, so its delay is measured against
        // SystemClock: 23:30 to 00:01 is 31 * 60_000 ms.
        assertEquals(31 * 60_000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());

        // Stores a non-zero value, five minutes, so the reset has something to clear; after the
        // alarm the test expects getSyncInterval to read 0.
        rules.setSettingsVersion(5 * 60_000);
        advanceMinutes(31);
        // Drains every service start queued so far, so the next one read is the intent the fired
        // alarm starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // The shadow only starts the alarm's intent; the test hands it to the running service
        // itself as command 2.
        alarms.fireAlarm(alarm);
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("reset_daily_limit_action", delivered.getAction());
        service.withIntent(delivered).startCommand(0, 2);

        assertEquals("granted time of the old day dropped", 0, rules.getSyncInterval());
        // Re-armed for 00:01 the next day.
        assertEquals(24 * 3600_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());
    }

    /**
     * Idling the main looper for a second lets the service's posted handling of the foreground
     * change run before the caller asserts.
     */
    private static void front(String packageName) {
        AppControlTestSupport.bringToFront(packageName);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void toastOnceWhenFiveMinutesOrLessAreLeft() {
        // Turns time limits on and starts the interception service, so foreground changes are
        // counted as device time.
        rules.setTimeLimitsEnabled(true);
        AppControlTestSupport.startRequestedInterceptionService();
        front(GAME);
        assertEquals(0, ShadowToast.shownToastCount());

        // Seven minutes with GAME in front leaves 10 - 7 = 3, within five, so moving to NOTES
        // shows the toast.
        advanceMinutes(7);
        front(NOTES);
        assertEquals("3 minutes of device time left today.", ShadowToast.getTextOfLatestToast());

        front(GAME);
        // One more minute of GAME: 7 + 1 = 8 minutes, which the next check reads back as 8 *
        // 60_000 ms, while the toast count stays at one.
        advanceMinutes(1);
        front(NOTES);
        assertEquals("used today", 8 * 60_000, rules.getRemainingMinutes());
        assertEquals("no second toast in the same window", 1, ShadowToast.shownToastCount());
    }

    /**
     * Idles three seconds so the service posts its notification, then swaps U+202F, which the time
     * format may put before AM or PM, for a plain space so the expected text matches.
     */
    private String statusText() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Notification status = shadowOf(service.get()).getLastForegroundNotification();
        return status.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace('\u202f', ' ');
    }

    @Test
    public void statusNotificationTellsTheTimeLeftAndTheCurfewEnd() throws Exception {
        // With 4 * 60_000 stored for GAME, the status is expected to read 10 - 4 = 6 minutes left.
        rules.setTimeLimit(GAME, 4 * 60_000);
        service.startCommand(0, 2);
        assertEquals("6 minutes of device time left.", statusText());

        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        ArrayList<TimeSlot> curfew = new ArrayList<>();
        // TimeSlot bounds are seconds since midnight: 82800 (23:00) to 82800 + 2700 = 85500
        // (23:45); 23:30 falls inside, so the text names 11:45 PM.
        curfew.add(new TimeSlot(23 * 3600, 23 * 3600 + 45 * 60));
        // Replaces only today's rule, taken from the Calendar's day of week; the other six days
        // keep the setup's rule.
        rules.setDaySchedule(new Doorman.TimeLimitRule(now.get(Calendar.DAY_OF_WEEK), curfew, 10 * 60_000, true, 0));
        service.startCommand(0, 3);
        assertEquals("The device can be used again at 11:45 PM.", statusText());
    }
}
