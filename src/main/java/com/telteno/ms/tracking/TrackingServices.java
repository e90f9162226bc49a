package com.telteno.ms.tracking;

/**
 * Marks the app's tracking service hub.
 */
public interface TrackingServices {
}
