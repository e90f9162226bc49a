/*
 * Computes both fields once, in the constructor, from SubscriptionManager's current service state
 * and subscription record. The time-limited states depend on the day count. Free, Expired and
 * every other state map straight to a fixed text and icon.
 */
package com.telteno.ms.ui;

import android.app.Activity;

import com.telteno.ms.R;
import com.telteno.ms.settings.ServiceState;

import app.core.SubscriptionManager;
import app.core.TimeRecord;

/**
 * The subscription line of a screen: its text (ˊ) and status icon (ॱ), from the current service
 * state and the days left (the expired text once past the date).
 */
public class SubscriptionStatusInfoProvider {
    public enum SubscriptionStatusClient {
        HOME_VIEW
    }

    public final String ˊ;
    public final int ॱ;

    public SubscriptionStatusInfoProvider(Activity activity, SubscriptionStatusClient client) {
        SubscriptionManager sm = SubscriptionManager.getInstance();
        ServiceState state = sm.getServiceState();
        TimeRecord record = sm.getSubscriptionInfo();
        // A missing record or date gives -1, so a time-limited state shows the expired text with
        // the red icon. For example, daysSince() of 5 gives the trial or valid text formatted with
        // 5 and a green icon, while 0 already counts as expired.
        long daysLeft = record != null && record.date != null ? record.daysSince() : -1;
        switch (state) {
            case Trial:
                ˊ = daysLeft > 0 ? activity.getString(R.string.subscription_status_trial, daysLeft)
                        : activity.getString(R.string.subscription_status_expired);
                ॱ = daysLeft > 0 ? R.drawable.status_green : R.drawable.status_red;
                break;
            case Valid:
            case Subscribed:
            case Resigned:
                ˊ = daysLeft > 0 ? activity.getString(R.string.subscription_status_valid, daysLeft)
                        : activity.getString(R.string.subscription_status_expired);
                ॱ = daysLeft > 0 ? R.drawable.status_green : R.drawable.status_red;
                break;
            case Free:
                ˊ = activity.getString(R.string.subscription_status_free);
                ॱ = R.drawable.status_yellow;
                break;
            case Expired:
                ˊ = activity.getString(R.string.subscription_status_expired);
                ॱ = R.drawable.status_red;
                break;
            // Any state not listed above, such as Undefined, gets the no-subscription text and a
            // red icon.
            default:
                ˊ = activity.getString(R.string.subscription_status_none);
                ॱ = R.drawable.status_red;
                break;
        }
    }
}
