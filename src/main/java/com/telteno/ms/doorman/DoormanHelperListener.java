package com.telteno.ms.doorman;

/**
 * Receives each services payload that DoormanHelper parses.
 */
public interface DoormanHelperListener {
    void onJsonReceived(DoormanServicesJSON services);
}
