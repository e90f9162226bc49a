/*
 * Checked error for settings that cannot be built; CosmosAppControlHandler turns it into a null
 * schedule.
 */
package app.core;

public final class SettingsException extends Exception {
    public SettingsException() {
    }

    public SettingsException(final String message) {
        super(message);
    }
}
