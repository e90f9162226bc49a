/*
 * Presents a device compliance issue, reporting RESULT_OK from the confirm button and
 * BUTTON_NEGATIVE from the dismiss button, and it cannot be cancelled. For child profiles the
 * window is frameless and stretched to fill the screen; other profiles get an untitled dialog. The
 * title is replaced with the trial-expired text, and a boolean in the arguments picks one of two
 * recommendation texts.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.ActivationHelper;

public class DeviceComplianceDialog extends BaseDialog implements View.OnClickListener
{
    private View confirmView;
    private View cancelView;

    /**
     * args must be non-null, because containsKey is called on it.
     */
    public static DeviceComplianceDialog newInstance(Bundle args)
    {
        if (!args.containsKey("uifg"))
        {
        }
        DeviceComplianceDialog dlg = new DeviceComplianceDialog();
        dlg.setArguments(args);
        return dlg;
    }

    public DeviceComplianceDialog()
    {
        cancelable = false;
        if (dialog != null)
        {
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ApplicationSettings appSettings = ApplicationSettings.getInstance();
        // The same setting is read again in onStart; both reads must agree for the frameless style
        // to get the full-screen size.
        if (appSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD))
        {
            setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        }
        else
        {
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD))
        {
            // Set in onStart because the dialog window exists by then; MATCH_PARENT in both
            // directions fills the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.device_compliance, container);

        confirmView = view.findViewById(R.id.compliance_confirm_button);
        cancelView = view.findViewById(R.id.dismiss_button);

        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        ActivationHelper.getInstance();
        if (!"https://%1$s.api.example/client-api/v3/clients/me/products/app".isEmpty())
        {
            TextView title = (TextView) view.findViewById(R.id.title);

            title.setText(R.string.trial_expired_title);

            // showDetails is called as part of this title change; the colour 0xff00baff is fully
            // opaque (alpha ff).
            showDetails();
            title.setTextColor(0xff00baff);
        }

        if (getArguments() != null)
        {
            // A missing key defaults to false, which selects the secure-your-device text; true
            // selects the upgrade text. Both get the upgrade label and the product name as format
            // arguments. Without arguments, both texts keep their layout contents.
            boolean upgradeRequested = getArguments().getBoolean("uifg", false);
            ((TextView) view.findViewById(R.id.issue_text)).setText(getString(R.string.issue_found_text, "Guardly"));
            ((TextView) view.findViewById(R.id.recommendation_text)).setText(getString(
                    upgradeRequested ? R.string.upgrade_to_to_stay_protected : R.string.secure_your_device_text, getString(R.string.upgrade), "Guardly"));
        }
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // Compares against the ids of the stored views, so clicks on any other view do nothing.
        if (v.getId() == confirmView.getId())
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
