/*
 * Plays a loud alarm sound on request and stops itself once the sound is done. onStartCommand
 * passes each intent to handleIntent, which either calls playAlarm or restoreAudioAndStop.
 * playAlarm reuses or creates the shared MediaPlayer and plays an asset file, falling back to the
 * system alarm or ringtone URI. It also saves the audio mode and speakerphone state, forces
 * maximum music volume over the speakerphone, and starts playback. The completion listener counts
 * plays against repeatCount, and restoreAudioAndStop releases the player, restores the saved audio
 * state and stops using the latest startId. A partial wake lock is held from onCreate to
 * onDestroy.
 */
package com.telteno.antitheft;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.IOException;

import app.core.ProtectionFeature;

public class SoundAlarmService extends Service {
    /**
     * Non-null only while an alarm is set up. playAlarm uses this to decide whether the audio
     * state still needs to be saved.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Set from each intent: 0 stops, -1 loops, and any other value is the number of plays the
     * completion listener waits for.
     */
    private int repeatCount = 0;
    /**
     * Latest start id, so stopSelf(startId) only ends the service if no newer start request has
     * arrived.
     */
    private int startId = 0;
    private WakeLock wakeLock;
    /**
     * Audio mode and speakerphone state from before the first alarm, put back by
     * restoreAudioAndStop.
     */
    private int savedAudioMode;
    private boolean savedSpeakerphone;
    /**
     * Adds a counter reset to the completion callback so the single listener instance can be
     * reused for each new alarm request.
     */
    interface RepeatListener extends OnCompletionListener {
        void resetCount();
    }

    /**
     * Repeats playing sound for repeatCount number of times and then stops service.
     */
    private final RepeatListener completionListener = new RepeatListener() {
        // Plays finished since the last resetCount. With repeatCount 3, completions raise it to 1
        // and 2 (each restarts playback), then 3 stops.
        private int count;

        @Override
        public void onCompletion(MediaPlayer mp) {
            count++;
            if (count == repeatCount) {
                restoreAudioAndStop();
            } else {
                // Looping is off in this mode, so restarting the same prepared player is what
                // produces the next repetition.
                mediaPlayer.start();
            }
        }

        @Override
        public void resetCount() {
            count = 0;
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) MobileSecurityApplication
            .getAppContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "SoundAlarmService");
            // With reference counting off, the single release in onDestroy frees the lock no
            // matter how often it was acquired.
            wakeLock.setReferenceCounted(false);
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * If Intent is null, stops service after onStartCommand() returns.
     * If Intent does not define repeatCount stops after onStartCommand()
     * returns because by default repeatCount = 0.
     * If repeatCount is negative then starts playing alarm without interruption
     * until onStartCommand will be called with repeatCount = 0
     * repeatCount = n will play alarm n number of times 
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleIntent(intent, startId);

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so an interrupted alarm resumes.
        return START_REDELIVER_INTENT;
    }

    private synchronized void handleIntent(Intent intent, int startId) {
        // Stored before any branch so every stop path below uses this request's id.
        this.startId = startId;
        
        if (intent == null) {
            stopSelfWithId();
            return;
        }

        // A missing extra defaults to 0, which takes the stop path.
        repeatCount = intent.getIntExtra(
            "com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", 0);

        if (repeatCount != 0) {
            playAlarm();
        } else {
            restoreAudioAndStop();
        }
    }

    private synchronized void playAlarm() {
        AssetFileDescriptor afd;
        // Must be read before preparePlayer, which creates the player when none exists.
        boolean alreadySounding = mediaPlayer != null;
        preparePlayer();
        try {
            try {
                AssetManager am = getAssets();
                String soundFileName;
                // Selects between the two bundled sounds using two boolean resources: alarm.mp3
                // when both are false, finder.mp3 otherwise.
                if(!(getResources().getBoolean(ProtectionFeature.FINDER.titleResId)
                    || getResources().getBoolean(ProtectionFeature.FINDER.descriptionResId))) {
                    soundFileName = "alarm.mp3";
                } else {
                    soundFileName = "finder.mp3";                    
                }
                
                afd = am.openFd(soundFileName);
                mediaPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
                );
                try {
                    // A failure to close the descriptor is ignored so it does not abort the alarm.
                    afd.close();
                } catch (IOException e) {
                }
            } catch (Exception ex) {
                // Any failure on the asset path falls back to the default alarm URI, or the
                // default ringtone if no alarm is set.
                Uri alert = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_ALARM);

                if (alert == null) {
                    alert = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
                mediaPlayer.setDataSource(this, alert);
            }

            AudioManager audioManager = (AudioManager) getSystemService(
                Context.AUDIO_SERVICE);
            // Raises the music stream to its maximum, with flags 0 so no volume UI is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            // Saved only when no player existed before this call, so a second request does not
            // save the alarm's own settings as the ones to restore.
            if (!alreadySounding) {
                savedAudioMode = audioManager.getMode();
                savedSpeakerphone = audioManager.isSpeakerphoneOn();
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // -1 repeats until a later intent with 0 arrives; every other nonzero value is counted
            // by the completion listener.
            if (repeatCount == -1) {
                mediaPlayer.setLooping(true);
            } else {
                // This makes possible to play alarm some number of times 
                // until data source will not be released.
                mediaPlayer.setLooping(false);
                // A new request starts counting from zero even if a previous alarm was partly
                // played.
                completionListener.resetCount();
                mediaPlayer.setOnCompletionListener(completionListener);
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException ex) {
            restoreAudioAndStop();
        } catch (SecurityException ex) {
            restoreAudioAndStop();
        } catch (IllegalStateException ex) {
            restoreAudioAndStop();
        } catch (IOException ex) {
            restoreAudioAndStop();
        }
    }

    /**
     * Setting the field to null makes the next playAlarm create a fresh player and save the audio
     * state again.
     */
    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private synchronized void preparePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // A playing player is stopped and reset so playAlarm can give it a new data source.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    private synchronized void stopSelfWithId() {
        stopSelf(startId);
    }
    
    private void restoreAudioAndStop() {
        // Locks the service because this runs both from handleIntent and from the player's
        // completion callback.
        synchronized (SoundAlarmService.this) {
            releasePlayer();
            try {
                AudioManager audioManager = (AudioManager) getSystemService(
                        Context.AUDIO_SERVICE);
                    audioManager.setMode(savedAudioMode);
                    audioManager.setSpeakerphoneOn(savedSpeakerphone);
            } catch(NullPointerException e) {
            }
            stopSelfWithId();
        }
    }
}
