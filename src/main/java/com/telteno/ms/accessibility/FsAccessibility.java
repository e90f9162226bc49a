package com.telteno.ms.accessibility;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Whether the app's accessibility service is switched on in the system settings.
 */
public final class FsAccessibility {
    private FsAccessibility() {
    }

    /** Nothing to set up: the state is read from the system settings on each check. */
    public static void init() {
    }

    /** True when one of this app's accessibility services is enabled. */
    public static boolean isEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        for (String service : services.split(":")) {
            if (service.startsWith(context.getPackageName() + "/")) {
                return true;
            }
        }
        return false;
    }
}
