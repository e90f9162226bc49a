package com.telteno.ms.engine;

/**
 * The dialog (or page) MainActivity shows on start, as ApplicationStartupDialogTypeProvider picks it.
 */
public enum ApplicationStartupDialogType {
    SidegradePromoDialog,
    PushNotificationDialog,
    EulaUpdated,
    ParentalControlMalfunction,
    Subscribe,
    Home,
    SafeLoginRequired,
    Statistics,
    RateAndReviewRequest,
    None
}
