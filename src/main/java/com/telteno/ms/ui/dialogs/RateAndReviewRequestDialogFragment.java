/*
 * One handler serves both buttons and keeps the pressed one as the result code. The positive
 * button asks RateAndReviewRequestManager for a review with the current activity, and any other
 * value dismisses the request.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.R;
import com.telteno.ms.engine.RateAndReviewRequestManager;

/**
 * Asks the user to rate the app: "Rate" opens the review, "Later" dismisses the request.
 */
public class RateAndReviewRequestDialogFragment extends BaseDialog implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_review_title)
                .setMessage(R.string.rate_review_message)
                .setPositiveButton(R.string.about_rate_and_review, this)
                .setNegativeButton(R.string.rate_review_later, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
        // Every non-positive value, not just the Later button, ends in dismissReview.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            RateAndReviewRequestManager.requestReview(getActivity());
        } else {
            RateAndReviewRequestManager.dismissReview();
        }
    }
}
