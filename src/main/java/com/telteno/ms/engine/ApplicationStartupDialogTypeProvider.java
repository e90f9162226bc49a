/*
 * Picks the single dialog to show at app start by testing conditions in a fixed priority order and
 * returning the first that applies, or None. The two static flags are set from elsewhere and are
 * one-shot: getStartupDialogType clears each flag when it returns that flag's dialog, so the same
 * request is not shown twice. The expired-subscription check also stores the date it fired, which
 * limits how often that branch can return.
 */
package com.telteno.ms.engine;

import android.arch.lifecycle.LiveData$2;
import android.content.Context;

import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

import app.core.ActivationHelper;
import app.core.Clock;
import app.core.EulaVersionManager;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SubscriptionManager;
import app.core.TimeRecord;
import app.core.TrialDateProvider;

public final class ApplicationStartupDialogTypeProvider {

    /**
     * Pending one-shot requests, consumed and reset by getStartupDialogType.
     */
    private static boolean safeLoginRequired = false;
    private static boolean pushNotificationPending = false;

    private ApplicationStartupDialogTypeProvider() {
    }

    public static void setSafeLoginRequired(boolean enable) {
        ApplicationStartupDialogTypeProvider.safeLoginRequired = enable;
    }

    public static void setPushNotificationPending(boolean enable) {
        ApplicationStartupDialogTypeProvider.pushNotificationPending = enable;
    }

    public static ApplicationStartupDialogType getStartupDialogType(Context context) {

        ActivationHelper.getInstance();
        if (!"".isEmpty()) {
            return ApplicationStartupDialogType.SidegradePromoDialog;
        }

        // Checked before the EULA, so a pending push dialog wins over every later check, and its
        // flag is cleared on return.
        if (pushNotificationPending) {
            pushNotificationPending = false;
            return ApplicationStartupDialogType.PushNotificationDialog;
        }

        if (EulaVersionManager.isEulaUpdateNeeded()) {
            return ApplicationStartupDialogType.EulaUpdated;
        }

        // Requires both a pending scan-state sync and parental control being enabled.
        if (ProtectionManager.getInstance().getScanStateStore().isSyncPending()
                && ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
            return ApplicationStartupDialogType.ParentalControlMalfunction;
        }

        ActivationHelper.getInstance();
        if (!"https://portal.example/activate/v2/".isEmpty()) {
            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
            TimeRecord subscriptionInfo = subscriptionManager.getSubscriptionInfo();
            int status = subscriptionInfo.type;
            // For an expired subscription, the dialog is rate-limited through
            // EXPIRED_DIALOG_LAST_SHOWN_DATE.
            if (status == TimeRecord.Category.EXPIRED) {
                Date lastExpiredDate = ApplicationSettings.getInstance().getDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE);
                Clock clock = Clock.getInstance();
                Date currentDate;
                // An overrideTime other than -1000 overrides the current date. Otherwise the trial
                // date provider supplies it.
                if (clock.overrideTime != -1000L) {
                    currentDate = new Date(clock.overrideTime);
                } else {
                    currentDate = TrialDateProvider.getInstance(context).getDate();
                }

                // Fires when no date is stored, when the stored date equals the settings epoch, or
                // when LiveData$2.ॱ returns false for the current and last dates. The date is
                // saved before the choice between Subscribe and Home, so either result counts as
                // shown.
                if (lastExpiredDate == null || lastExpiredDate.equals(ApplicationSettings.epoch) || !LiveData$2.ॱ(currentDate, lastExpiredDate)) {
                    ApplicationSettings.getInstance().putDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, currentDate);

                    ActivationHelper.getInstance();
                    if (ActivationHelper.shouldShowSubscribe(subscriptionInfo, subscriptionManager.getServiceState())) {
                        return ApplicationStartupDialogType.Subscribe;
                    } else {
                        return ApplicationStartupDialogType.Home;
                    }
                }
            }
        }

        // Reached only when no earlier dialog was chosen. If another dialog wins, the flag stays
        // set and is handled on a later call.
        if (safeLoginRequired) {
            safeLoginRequired = false;
            return ApplicationStartupDialogType.SafeLoginRequired;
        }

        ProtectionManager.getInstance();
        boolean reviewAllowed;
        // Review requests are offered only while parental control is off.
        if (!ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
            ActivationHelper.getInstance();
            reviewAllowed = true;
        } else {
            reviewAllowed = false;
        }
        if (reviewAllowed && RateAndReviewRequestManager.isReviewRequested()) {
            return ApplicationStartupDialogType.RateAndReviewRequest;
        }

        return ApplicationStartupDialogType.None;
    }
}
