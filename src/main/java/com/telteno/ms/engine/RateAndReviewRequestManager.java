/*
 * Tracks a rate-and-review prompt status in a static cache that loads lazily from stored settings,
 * with -1 meaning not loaded yet. markReviewEligible moves the status from 0 to 1,
 * isReviewRequested reports whether it is 1, and requestReview or dismissReview set it to 2, which
 * the shown calls never leave.
 */
package com.telteno.ms.engine;

import android.content.Context;

import com.telteno.ms.settings.ApplicationSettings;

import app.core.AdminChecks;
import app.core.PrefStore;

public final class RateAndReviewRequestManager {
    private static int cachedStatus = -1;

    private RateAndReviewRequestManager() {
    }

    /**
     * Stores 2 before launching the review, so the prompt is not offered again even if the launch
     * fails.
     */
    public static void requestReview(Context activity) {
        setStatus(2);
        AdminChecks.launchReview(activity);
    }

    public static boolean isReviewRequested() {
        if (cachedStatus == -1) {
            cachedStatus = ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS);
        }
        return cachedStatus == 1;
    }

    public static void markReviewEligible() {
        if (cachedStatus == -1) {
            cachedStatus = ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS);
        }
        // Only status 0 can move to 1; a status of 2 is never reopened here.
        if (cachedStatus == 0) {
            setStatus(1);
        }
    }

    public static void dismissReview() {
        setStatus(2);
    }

    /**
     * Writes to settings only when the value differs from the cache; from the unloaded state -1,
     * any status is written.
     */
    private static void setStatus(int status) {
        if (status != cachedStatus) {
            cachedStatus = status;
            PrefStore settings = ApplicationSettings.getInstance();
            settings.putValue(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS,
                    settings.serializer.toJson(status, Integer.TYPE));
        }
    }
}
