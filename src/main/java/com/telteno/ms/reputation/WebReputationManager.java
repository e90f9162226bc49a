package com.telteno.ms.reputation;

/**
 * Status of the web reputation service that rates the in-app browser's pages: -9 while it serves
 * ratings. No service reports a status in this build, so it stays 0 and links open in an external
 * browser.
 */
public final class WebReputationManager {
    private static volatile int status;

    private WebReputationManager() {
    }

    public static int getReputationStatus() {
        return status;
    }
}
