package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the app may use the network now: mobile data only when the settings allow it.
 */
public final class UsageGuard {
    private UsageGuard() {
    }

    public static boolean isAllowed(Context context, boolean mobileDataAllowed) {
        if (mobileDataAllowed) {
            return true;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network == null || network.getType() != ConnectivityManager.TYPE_MOBILE;
    }
}
