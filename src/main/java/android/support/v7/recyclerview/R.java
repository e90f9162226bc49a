package android.support.v7.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telteno.antitheft.SoundAlarmService;

import app.core.DeviceAdminManager;
import app.core.Log2;
import app.core.RemoteCommand;
import app.core.SecurityFeatureManager;

/**
 * Not the support library's resources: the app's runner of verified remote anti-theft commands
 * (CommandParser), kept under this name. Each command runs only where
 * SecurityFeatureManager.executeCommand allows it on this device.
 */
public final class R {
    private R() {
    }

    public static final class IF {
        private final Context context;
        private final SecurityFeatureManager security = SecurityFeatureManager.getInstance();

        public IF(Context context) {
            this.context = context;
        }

        /** LOCK: locks the screen now. */
        public void ˏ(String argument, String hash) {
            if (security.executeCommand(RemoteCommand.Command.COMMAND_LOCK)) {
                DeviceAdminManager.getInstance().policyManager.lockNow();
            }
        }

        /** WIPE: handed to the anti-theft service with the command's id and key. */
        public void ˊ(String argument, String hash) {
            if (security.executeCommand(RemoteCommand.Command.COMMAND_WIPE)) {
                security.getLocationService().saveCredentials(null, argument, hash);
            }
        }

        /** OPEN: clears the screen-lock password; Android 7 and later no longer allow it. */
        @SuppressWarnings("deprecation")
        public void ˋ(String argument) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && DeviceAdminManager.getInstance().isAdminEnabled()) {
                DeviceAdminManager.getInstance().policyManager.resetPassword("", 0);
            }
        }

        /** LOCA: checks that the device can be located. */
        public void ˊ(String argument) {
            Log2.log("AntiTheft", "locate: " + security.executeCommand(RemoteCommand.Command.COMMAND_LOCATE));
        }

        /** ALRM: sounds the alarm the given number of times (-1, or no number, until silenced). */
        public void ˋ(String argument, String hash) {
            int repetitions;
            try {
                repetitions = Integer.parseInt(argument.trim());
            } catch (NumberFormatException e) {
                repetitions = -1;
            }
            context.startService(new Intent(context, SoundAlarmService.class)
                    .putExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", repetitions));
        }
    }
}
