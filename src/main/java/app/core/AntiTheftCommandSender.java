package app.core;

import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.SoundAlarmService;

/**
 * Carries out anti-theft commands on the device; setAlarmReset(true) silences a sounding alarm.
 */
public final class AntiTheftCommandSender implements ActivationCallback {
    private final Context context;

    public AntiTheftCommandSender(Context context) {
        this.context = context;
    }

    /** With true, the alarm stops: a repetition count of 0 restores the audio and ends the service. */
    public void setAlarmReset(boolean alarmReset) {
        if (alarmReset) {
            context.startService(new Intent(context, SoundAlarmService.class)
                    .putExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", 0));
        }
    }

    @Override
    public void onActivated(String activationCode, String email, String username, String password) {
        // No activation step belongs to command sending.
    }

    @Override
    public void onResult(boolean success) {
        // Command results need no further action here.
    }
}
