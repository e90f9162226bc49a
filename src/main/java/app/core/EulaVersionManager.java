package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;

/**
 * Compares the latest licence terms version with the one the user accepted.
 */
public final class EulaVersionManager {
    private EulaVersionManager() {
    }

    public static String getLatestVersion(Context context) {
        return ApplicationSettings.getInstance().getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
    }

    /** True when newer terms are known than the ones the user accepted. */
    public static boolean isEulaUpdateNeeded() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        String latest = settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
        return settings.getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)
                && !TextUtils.isEmpty(latest)
                && !latest.equals(settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));
    }
}
