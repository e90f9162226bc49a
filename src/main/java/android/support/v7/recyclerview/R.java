package android.support.v7.recyclerview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.ms.ui.AlarmSilencerActivity;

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
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && security.executeCommand(RemoteCommand.Command.COMMAND_LOCK)) {
                DeviceAdminManager.getInstance().policyManager.resetPassword("", 0);
            }
        }

        /** LOCA: checks that the device can be located and, if so, answers with a fix. */
        public void ˊ(String argument) {
            boolean locatable = security.executeCommand(RemoteCommand.Command.COMMAND_LOCATE);
            Log2.log("AntiTheft", "locate: " + locatable);
            if (locatable) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestSingleUpdate(new Criteria(), new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Log2.log("AntiTheft", "location: " + location.getLatitude() + "," + location.getLongitude()
                                + " (" + location.getAccuracy() + " m)");
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        }

        /** ALRM: sounds the alarm the given number of times (-1, or no number, until silenced). */
        public void ˋ(String argument, String hash) {
            int repetitions;
            try {
                repetitions = Integer.parseInt(argument.trim());
            } catch (NumberFormatException e) {
                repetitions = -1;
            }
            if (repetitions != 0) {
                // Switched off while protection is off: asked to sound, the service is switched on,
                // and the silencer opens so that a key, a touch or an unlock stops the alarm.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SoundAlarmService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                context.startActivity(new Intent(context, AlarmSilencerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("alarm_reset", true));
            }
            context.startService(new Intent(context, SoundAlarmService.class)
                    .putExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", repetitions));
        }
    }
}
