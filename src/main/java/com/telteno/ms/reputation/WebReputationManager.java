package com.telteno.ms.reputation;

/**
 * Status of the web reputation service that rates the in-app browser's pages, as the reputation
 * client (app.core.UrlReputationClient) reports it: -9 after the service answered, 0 when a query
 * got no answer and before any query.
 */
public final class WebReputationManager {
    private static volatile int status;

    private WebReputationManager() {
    }

    public static int getReputationStatus() {
        return status;
    }

    public static void setReputationStatus(int reported) {
        status = reported;
    }
}
