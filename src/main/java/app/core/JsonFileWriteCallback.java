package app.core;

/**
 * Told about a settings file being rewritten (PrefStore.resetSettings).
 */
public interface JsonFileWriteCallback {
    void onBeforeWrite();

    void onFailedToWriteSettingsFile(boolean backupCreated);

    void onFailedToRenewSettingsFile();
}
