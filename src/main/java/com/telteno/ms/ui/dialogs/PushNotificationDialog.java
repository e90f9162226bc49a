/*
 * The message travels as a parcelable argument, so it is kept across recreation, and
 * onCreateDialog restores it into the field that onClick reads. A message with a link gets an open
 * button (its own title or a default) plus Cancel. One without a link gets only OK.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.R;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.ui.UiHelper;

/**
 * Shows a push message received while the app is in front; its button, if any, opens the link.
 */
public class PushNotificationDialog extends BaseDialog implements DialogInterface.OnClickListener {
    /**
     * Set in onCreateDialog; onClick depends on that having run.
     */
    private PushNotificationMessage message;

    /** Null when there is no message to show. */
    public static PushNotificationDialog newInstance(PushNotificationMessage message) {
        if (message == null) {
            return null;
        }
        PushNotificationDialog dialog = new PushNotificationDialog();
        Bundle args = new Bundle();
        args.putParcelable("push_message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = getArguments().getParcelable("push_message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(message.title)
                .setMessage(message.body);
        if (message.buttonUrl != null) {
            // A null buttonTitle falls back to the default open label.
            builder.setPositiveButton(message.buttonTitle != null ? message.buttonTitle : getString(R.string.push_dialog_open), this);
            builder.setNegativeButton(R.string.dlg_button_cancel, this);
        } else {
            builder.setPositiveButton(R.string.dlg_button_ok, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
        // The link is checked again because OK on a message without a link is also
        // BUTTON_POSITIVE.
        if (which == DialogInterface.BUTTON_POSITIVE && message.buttonUrl != null) {
            UiHelper.openUrl(getActivity(), message.buttonUrl.toString());
        }
    }
}
