/*
 * Warns that browser protection is degraded, listing the device's default browser and one fixed
 * browser package if it is installed. The list is built while the view is created, and if neither
 * is found the dialog dismisses itself at once. The OK button only dismisses, so the listener
 * receives the default BUTTON_NEGATIVE or a restored code.
 */
package com.telteno.ms.ui.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import app.core.AdminChecks;
import app.core.DeviceIdProvider;

public class BPDegradedDialog extends BaseDialog implements View.OnClickListener
{
    private Button okButton;
    private TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.bp_degraded_dlg_layout, container);

        messageView = (TextView)view.findViewById(R.id.bp_degraded_message);

        okButton = (Button)view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);

        Context context = MobileSecurityApplication.getAppContext();
        // May return null; TextUtils.isEmpty below also skips an empty name.
        String defaultApp = AdminChecks.getDefaultBrowser(context);
        String chromeInstalled = null;
        if (DeviceIdProvider.isPackageInstalled(context, "com.android.chrome"))
        {
            chromeInstalled = "com.android.chrome";
        }

        // An empty but non-null default name still takes this branch and produces a message with
        // an empty list.
        if ((defaultApp != null || chromeInstalled != null))
        {
            StringBuffer sb = new StringBuffer();
            // Each package found ends with a newline. With both found, the list is the default
            // browser's package, a newline, the fixed package, then another newline.
            sb.append(!TextUtils.isEmpty(defaultApp) ? defaultApp + "\n" : "");
            sb.append(!TextUtils.isEmpty(chromeInstalled) ? chromeInstalled + "\n" : "");
            String defaultMsg = getString(R.string.browser_protection_degraded_msg_2, sb.toString(), "Guardly Web");
            messageView.setText(defaultMsg);
        }
        else
        {
            // Dismisses during view creation when there is nothing to list; the view is still
            // returned.
            dismissDialog(true);
        }
        return view;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == okButton.getId())
        {
            dismissDialog(true);
        }
    }
}
