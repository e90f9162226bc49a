package com.telteno.ms.tracking.local.businesslogic;

/**
 * Decides whether local statistics are tracked and clears an expiry time once it has passed.
 */
public interface LocalStatsBusinessLogic {
    /**
     * Checks whether local statistics logic is enabled or not.
     *
     * @return {@code true} if local statistics logic is enabled, {@code false} otherwise.
     */
    boolean isEnabled();

    /**
     * Resets the stored expiry time once it has passed.
     */
    void resetExpiry();
}
