package com.telteno.ms.ups;

/**
 * Holder of the UPS feature, created when the engine starts.
 */
public final class UpsManager {
    private static UpsManager instance;

    private UpsManager() {
    }

    public static synchronized UpsManager getInstance() {
        if (instance == null) {
            instance = new UpsManager();
        }
        return instance;
    }
}
