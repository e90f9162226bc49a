package app.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

public final class TimeSpan implements Comparable {
    public long millis;

    // Bit set: 1 = FCM client id, 2 = sender id, 4 = Play services available, 8 = push client id.
    public static int getPushFlags() {
        int flags = 0;

        ErrorDialogHelper helper = ErrorDialogHelper.instance;
        Context context = MobileSecurityApplication.getAppContext();
        int gmsAvailable = helper.checkAvailability(context);
        // Only a result of 0 counts as available.
        boolean gmsInstalled = gmsAvailable == 0;

        if (gmsInstalled) {
            // For example, Play services present plus a push client id gives 4 + 8 = 12.
            flags += 4;
        }
        String senderId = FsmsUpdateInformation.getInstance(ActivationHelper.getInstance().context).getSenderId();
        boolean senderIdSet = !(senderId == null || senderId.length() == 0);
        if (senderIdSet) {
            flags += 2;
        }

        String clientId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID);
        if (!TextUtils.isEmpty(clientId)) {
            flags += 1;
        }
        clientId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
        if (!TextUtils.isEmpty(clientId)) {
            flags += 8;
        }

        return flags;
    }

    public TimeSpan() {
        this.millis = 0;
    }

    public TimeSpan(long millis) {
        this.millis = millis;
    }

    /**
     * The byte only selects this overload. The span is fixed at 86,399,000 ms, one second short of
     * a full day (86,400,000).
     */
    public TimeSpan(byte day) {
        this.millis = 86399000;
    }

    @Override
    public String toString() {
        return "TimeSpan = " + Long.toString(this.millis) + "milliseconds";
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a TimeSpan. Ordering is by millis
        // alone.
        TimeSpan other = (TimeSpan) o;
        if (this.millis > other.millis) {
            return 1;
        }
        if (this.millis < other.millis) {
            return -1;
        }
        return 0;
    }

    /**
     * The token travels under key_fcm_token, and action is passed through unchanged as the intent
     * action.
     */
    public static void sendFcmToken(String action, String fcmToken) {
        Context context = MobileSecurityApplication.getAppContext();
        Intent intent = new Intent(context, FcmRegistrationService.class);
        intent.setAction(action);
        intent.putExtra("key_fcm_token", fcmToken);
        FcmRegistrationService.enqueueWork(context, intent);
    }
}
