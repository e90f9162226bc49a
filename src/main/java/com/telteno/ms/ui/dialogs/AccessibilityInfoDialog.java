/*
 * Shows an untitled dialog that explains how to turn on an accessibility service and reports the
 * user's choice through BaseDialog. onCreateView inflates the layout and routes both buttons to
 * onClick. The message text includes the confirm button's own caption, so the instructions name
 * the button the user must press. onClick stores RESULT_OK or BUTTON_NEGATIVE before dismissing,
 * and BaseDialog passes that code to the listener it finds.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * Shows information how to enable Accessibility Service in the system and asks user confirmation.
 */
public class AccessibilityInfoDialog extends BaseDialog implements View.OnClickListener
{
    /**
     * Kept so onClick can compare the clicked view's id; set in onCreateView.
     */
    private Button confirmButton;
    private View cancelView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.accessibility_dialog_layout, container);

        confirmButton = (Button)view.findViewById(R.id.dlg_b1);
        cancelView = view.findViewById(R.id.dlg_b2);

        // Both buttons share this dialog as their listener, and onClick tells them apart by id.
        confirmButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        ((TextView)view.findViewById(R.id.icon)).setActivated(true);
        ((TextView)view.findViewById(R.id.content_tv)).setText(getString(R.string.accessibility_dlg_message, "Guardly", ((Button)confirmButton).getText()));

        return view;
    }

    @Override
    public void onClick(View v)
    {
        // RESULT_OK is -1, the same value as DialogInterface.BUTTON_POSITIVE, so a listener cannot
        // tell the two apart.
        if (v.getId() == confirmButton.getId())
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismissDialog(false);
        }
        else if (v.getId() == cancelView.getId())
        {
            resultCode = DialogInterface.BUTTON_NEGATIVE;
            resultData = null;
            dismissDialog(false);
        }
    }
}
