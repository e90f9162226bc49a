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
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The subscriber id (IMSI) of the SIM; null without the phone permission or a SIM. */
    public static String getImsi(Context context) {
        try {
            return ((android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when no driver number is required or the device id carries it. */
    public static boolean checkCompatibility(Context context, String driverNumber) {
        if (driverNumber == null || driverNumber.isEmpty()) {
            return true;
        }
        String id = getDeviceId(context);
        return id != null && id.contains(driverNumber);
    }

    /** The device's name as its maker and model give it. */
    public static String getDeviceName() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /** True when a network is connected that may be used: any, or only unmetered ones without mobile data. */
    public static boolean isEnabled(Context context, boolean mobileDataAllowed) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && (mobileDataAllowed || !cm.isActiveNetworkMetered());
    }
}
