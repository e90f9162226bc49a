package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Learns the latest licence terms version from the update server and compares it with the one
 * the user accepted.
 */
public final class EulaVersionManager {
    private EulaVersionManager() {
    }

    /**
     * The update server's licence terms version, as plain text; the one UpdateManager checks
     * against the accepted version after each update.
     */
    static final String VERSION_URL = "https://update.example/fsms/eula";

    /**
     * Asks the update server for the latest terms version and stores it; the last stored one
     * when the server can't answer.
     */
    public static String getLatestVersion(Context context) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                    String version = in.hasNext() ? in.next().trim() : "";
                    if (!version.isEmpty()) {
                        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.LATEST_EULA_VERSION, version);
                    }
                }
            }
            connection.disconnect();
        } catch (IOException e) {
        }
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
