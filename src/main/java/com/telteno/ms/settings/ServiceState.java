package com.telteno.ms.settings;

/**
 * Subscription state of the product.
 */
public enum ServiceState {
    Undefined,
    Free,
    Trial,
    Valid,
    Subscribed,
    Resigned,
    Expired
}
