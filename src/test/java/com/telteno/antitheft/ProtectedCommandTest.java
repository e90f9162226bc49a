package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.telteno.ms.ui.AlarmSilencerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.core.ProtectionManager;
import app.core.SubscriptionManager;
import app.core.UpdaterService;

/**
 * While protection is on no admin command rule takes pushes; a signed command by push
 * runs in the anti-theft service (a wrongly signed one is refused), and ALRM opens the silencer,
 * whose key stops the alarm; the signed update command (PUSH#<HMAC of cmd_update>) is taken by
 * the protection's push rule, which asks for an update at once. A class of its own: the
 * anti-theft singleton starts its activities on the application of the JVM's first test.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectedCommandTest {
    private static final String REPETITIONS = "com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION";

    @Test
    public void signedAlarmAndUpdateByPushRunWhileProtectedAndTheSilencersKeyStopsTheAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteCommandTest signer = new RemoteCommandTest();
        signer.serverGaveTheSecret();
        // As UpdateManager does after the update server answered: the engine starts, protection on.
        SubscriptionManager.getInstance().handler.sendEmptyMessage(101);
        for (int i = 0; i < 200 && ProtectionManager.getInstance().state != 64; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(64, ProtectionManager.getInstance().state);
        signer.registerPushReceiver();

        signer.push("ALRM#-1#AAAA");
        signer.runAntiTheftService();
        assertNull(signer.nextAlarm());

        signer.push(signer.sign("ALRM#-1#"));
        signer.runAntiTheftService();
        assertEquals(-1, signer.nextAlarm().getIntExtra(REPETITIONS, 0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        while (!AlarmSilencerActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        ActivityController<AlarmSilencerActivity> silencer = Robolectric.buildActivity(AlarmSilencerActivity.class, opened).setup();
        silencer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, signer.nextAlarm().getIntExtra(REPETITIONS, -1));

        signer.push("PUSH#" + signer.sign("cmd_update").substring("cmd_update".length()));
        ShadowAlarmManager.ScheduledAlarm update = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(UpdaterService.class.getName(), shadowOf(update.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(update.getTriggerAtMs() <= System.currentTimeMillis());
    }
}
