/*
 * Names the app-control settings, each tied through Keyed.getKey to a fixed int from 0 to 8.
 */
package app.core;

public enum AppControlSetting implements Keyed {
    SETTINGS_VERSION(0),
    APPLICATION_CONTROL_ENABLED(1),
    TIME_LIMITS_ENABLED(2),
    FORCE_REFRESH_APPS(3),
    AD_HOC_TIME(4),
    MALFUNCTION_STATUS(5),
    BLOCK_NEW_APPS(6),
    HAS_APP_CONTROL_CONSENT(7),
    REMOTE_APP_CONTROL_ENABLED(8);

    private final int value;

    /**
     * Keys are assigned explicitly here, so reordering the constants does not change what getKey
     * returns.
     */
    AppControlSetting(final int key) {
        this.value = key;
    }

    @Override
    public final int getKey() {
        return this.value;
    }
}
