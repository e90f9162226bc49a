package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

/**
 * Opens the Safe account pages (sign-in and the account's own view).
 */
public final class SafeLauncher {
    private SafeLauncher() {
    }

    /** Signs in to the Safe account again. */
    public static void reloginSafe(Context context) {
        Intent intent = new Intent(context, SafeLoginActivity.class);
        intent.putExtra("safe.create.account", false);
        intent.putExtra("safe.isrelogin", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the Safe account of a signed-in user; false when the user has none. */
    public static boolean openSafeApp(Activity activity) {
        if (TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID))) {
            return false;
        }
        Intent intent = new Intent(activity, SafeLoginActivity.class);
        intent.putExtra("safe.create.account", false);
        intent.putExtra("safe.start.main.on.back", true);
        activity.startActivity(intent);
        return true;
    }
}
