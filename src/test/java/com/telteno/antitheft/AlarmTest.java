/*
 * Tests SoundAlarmService under Robolectric, which drives the service through a ServiceController
 * fed intents that carry a repetition count. Each player the service creates is collected through
 * ShadowMediaPlayer's create listener, and the system AudioManager is checked. Stop requests from
 * the silencer are recorded rather than run, so the test hands them back to the same controller.
 * The last test calls OnDeviceAdminActionReceiver directly: it gets no warning until activation, a
 * valid subscription, admin rights and a secure lock are all set.
 */
package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.AlarmSilencerActivity;
import com.telteno.ms.ui.SettingChangedNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.core.DeviceAdminManager;

/** The alarm sounds and is silenced; the device-admin disable warning. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Intent extra read by the service; the tests show 2 plays twice and ends, -1 loops, and 0
     * stops a sounding alarm.
     */
    private static final String REPETITIONS = "com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Must run before players.get(0): the players list is filled only by the create listener
     * registered here. It registers the tone's media info (1000 ms long, no preparation delay) so
     * the shadow player can prepare and start it.
     */
    private ServiceController<SoundAlarmService> sound(int repetitions) {
        // The device's alarm tone (the app ships no alarm asset) plays for one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // JUnit makes a new test instance per test, so players starts empty and index 0 is the
        // first player of the current test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Start id 1; later commands in a test use 2 and 3, as the system would number successive
        // starts.
        return Robolectric.buildService(SoundAlarmService.class, new Intent(app, SoundAlarmService.class)
                .putExtra(REPETITIONS, repetitions)).create().startCommand(0, 1);
    }

    @Test
    public void alarmPlaysLoudlyTheGivenNumberOfTimesThenRestoresTheAudio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ServiceController<SoundAlarmService> service = sound(2);

        MediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // While sounding, the music stream is at its maximum and routed to the speaker.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(audio.isSpeakerphoneOn());

        // With repetitions 2, the first completion restarts the player and the second releases it
        // (END), puts the audio mode back to normal and stops the service.
        shadowOf(player).invokeCompletionListener();
        assertEquals("played again", ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        shadowOf(player).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSecondAlarmWhileSoundingStillRestoresTheUsersAudio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The second -1 arrives while already sounding; after the 0 the mode and speakerphone must
        // match the state before the first start, not the one the alarm itself set.
        ServiceController<SoundAlarmService> service = sound(-1);
        service.withIntent(new Intent(app, SoundAlarmService.class).putExtra(REPETITIONS, -1)).startCommand(0, 2);
        service.withIntent(new Intent(app, SoundAlarmService.class).putExtra(REPETITIONS, 0)).startCommand(0, 3);

        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void touchingTheSilencerStopsALoopingAlarm() {
        ServiceController<SoundAlarmService> service = sound(-1);
        MediaPlayer player = players.get(0);
        // -1 makes the single player loop rather than restart on completion.
        assertTrue(player.isLooping());

        ActivityController<AlarmSilencerActivity> silencer = Robolectric.buildActivity(AlarmSilencerActivity.class,
                new Intent(app, AlarmSilencerActivity.class).putExtra("alarm_reset", true)).setup();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough to silence.
        silencer.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));

        // The silencer only sends a start intent to the service; the default -1 makes the check
        // fail if the extra is missing.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(0, stop.getIntExtra(REPETITIONS, -1));
        // Delivered by hand as start id 2, since Robolectric does not run started services.
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Leaving the silencer tells the user the alarm was reset.
        silencer.destroy();
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingChangedNotificationActivity.class.getName(), notice.getComponent().getClassName());
        // The notice type value the test expects for this case.
        assertEquals(50002, notice.getIntExtra("extra_setting_notification_type", 0));
    }

    @Test
    public void disablingTheAdminWarnsOnlyWhileTheFinderCanLockTheDevice() {
        OnDeviceAdminActionReceiver receiver = new OnDeviceAdminActionReceiver();
        Intent request = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED);
        // A null return means the system shows no extra warning before disabling the admin.
        assertNull("finder off", receiver.onDisableRequested(app, request));

        // An activated device with a valid subscription, admin rights and a secure screen lock.
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, "account-1");
        Hashtable<String, String> information = new Hashtable<>();
        information.put("state", "Valid");
        information.put("version", "1");
        information.put("date", "4102444800000");
        // Loaded through the same fields as RemoteCommandTest's setup, without the push and secret
        // fields.
        FsmsUpdateInformation.getInstance(app).load(information);
        shadowOf(DeviceAdminManager.getInstance().policyManager).setActiveAdmin(DeviceAdminManager.getInstance().adminComponent);
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);

        // The warning must equal the app's string with this resource id.
        assertEquals(app.getString(0x7f0f026e), receiver.onDisableRequested(app, request));
    }
}
