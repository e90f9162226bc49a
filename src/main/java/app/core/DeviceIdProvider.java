package app.core;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's identity.
 */
public final class DeviceIdProvider {
    private DeviceIdProvider() {
    }

    /** The device id: the Android id of this device. */
    public static String read(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** True when no driver number is required or the device id carries it. */
    public static boolean checkCompatibility(Context context, String driverNumber) {
        if (driverNumber == null || driverNumber.isEmpty()) {
            return true;
        }
        String id = read(context);
        return id != null && id.contains(driverNumber);
    }
}
