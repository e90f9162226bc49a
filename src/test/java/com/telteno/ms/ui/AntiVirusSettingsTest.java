/*
 * Robolectric tests for the antivirus settings screen, covering the scheduled-scan switch, the
 * scan-frequency dialog and the virus-protection switch in both directions. Before each test, the
 * scanning service is bound through its own onBind binder and the app's start is awaited. Update
 * information with a Valid state and a date 30 days ahead is loaded, protection is started, and
 * the test waits for the scanner connection. Dialog results and feature changes arrive
 * asynchronously, so shownDialog and awaitVirusProtection drain the main looper, and
 * awaitVirusProtection also polls with short sleeps.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.UltralightService;

/**
 * The settings screen's scheduled-scan switch is stored and, through the
 * scanner connection, sets the scheduled-scan alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startEngine() throws Exception {
        // Robolectric does not run a bound service by itself; registering the binder of a created
        // service lets bindService calls for this component receive it.
        Intent bind = new Intent(app, UltralightService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(UltralightService.class, bind).create().get().onBind(bind));
        FirstRunTest.awaitStart();
        ProtectionManager.getInstance().state = -2;
        java.util.Hashtable<String, String> answer = new java.util.Hashtable<>();
        answer.put("state", ServiceState.Valid.name());
        answer.put("version", "1");
        // Thirty days in milliseconds is 30 × 86,400,000 = 2,592,000,000, added to the current
        // time.
        answer.put("date", String.valueOf(System.currentTimeMillis() + 30L * 86400000L));
        FsmsUpdateInformation.getInstance(app).load(answer);
        ProtectionManager.getInstance().start(false, false);
        // Polls at most 200 times with 25 ms sleeps, about 5 seconds, because the scanner
        // connection arrives asynchronously.
        for (int i = 0; i < 200 && ProtectionManager.getInstance().antiVirus == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertNotNull("scanner connected", ProtectionManager.getInstance().antiVirus);
    }

    @Test
    public void scheduledScanSwitchSetsTheAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clearing the alarms set during start-up ensures that the next scheduled alarm checked
        // below can only come from the switch.
        Shadows.shadowOf(alarms).getScheduledAlarms().clear();
        // The switch starts off, so one click turns it on.
        assertFalse(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
        AntiVirusSettingsActivity screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();

        screen.findViewById(R.id.scheduled_scan_item).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
        assertNotNull("scheduled-scan alarm", Shadows.shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(screen.isFinishing());
    }

    private static AlertDialog shownDialog() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The dialogs' answers reach the screen, which tells them apart by their tags. */
    @Test
    public void pickedFrequencyIsStoredAndVirusProtectionTurnsOffOnOk() throws Exception {
        AntiVirusSettingsActivity screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();
        screen.findViewById(R.id.frequency_scan).performClick();
        // List item index 2 is stored as frequency 3, so for this entry the stored value is one
        // more than its list position.
        Shadows.shadowOf(shownDialog().getListView()).performItemClick(2);
        ShadowLooper.idleMainLooper();
        assertEquals(3, ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.SCAN_FREQUENCY));

        assertTrue(ProtectionFeature.ANTI_VIRUS.isEnabled(app));
        screen.findViewById(R.id.real_time_anti_virus_item).performClick();
        AlertDialog confirm = shownDialog();
        assertEquals("Do you want to turn off virus protection?", Shadows.shadowOf(confirm).getMessage().toString());
        // The positive button confirms turning protection off, after which the screen finishes, as
        // checked below.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitVirusProtection(false);
        assertTrue(screen.isFinishing());
    }

    private void awaitVirusProtection(boolean on) throws InterruptedException {
        // Repeats until the feature matches the wanted state or 200 rounds have passed, then
        // asserts, so a timeout fails with the expected value shown.
        for (int i = 0; i < 200 && ProtectionFeature.ANTI_VIRUS.isEnabled(app) != on; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(on, ProtectionFeature.ANTI_VIRUS.isEnabled(app));
    }

    /** Turning the switch on turns virus protection on. */
    @Test
    public void switchOnTurnsVirusProtectionOn() throws Exception {
        // Turns the feature off directly through the manager so that the click below is a
        // switch-on; the wait confirms the off state first.
        ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.ANTI_VIRUS.ordinal(), false);
        awaitVirusProtection(false);
        AntiVirusSettingsActivity screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();

        screen.findViewById(R.id.real_time_anti_virus_item).performClick();
        awaitVirusProtection(true);
    }
}
