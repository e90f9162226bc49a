/*
 * Tells the user that an app is blocked, showing that app's icon and a message, and offers a
 * sign-in button to users who have not signed in. newInstance stores the caller's arguments. Their
 * string entry is used as the blocked app's package name, which onViewCreated resolves through
 * PackageManager once the views exist. Every click dismisses the dialog, but only the sign-in
 * button sets RESULT_OK, so the close button reports the default or restored code.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

public class ApplicationBlockedDialog extends BaseDialog implements View.OnClickListener
{
    private Button signInButton;

    /**
     * args must be non-null, since its string entry is read before it is stored as the arguments.
     */
    public static ApplicationBlockedDialog newInstance(Bundle args)
    {
        ApplicationBlockedDialog dlg = new ApplicationBlockedDialog();
        if (!TextUtils.isEmpty(args.getString("o8e8f b,mru8o")))
        {
        }
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.application_blocked_dialog_layout, container);

        view.findViewById(R.id.blocked_app_close_button).setOnClickListener(this);


        signInButton = (Button) view.findViewById(R.id.blocked_app_sign_in_button);
        signInButton.setOnClickListener(this);

        // Signed-in users do not get the sign-in button; GONE also removes the space it would
        // take.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING))
        {
            signInButton.setVisibility(View.GONE);
        }
        else
        {
            signInButton.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Stays null when there are no arguments or the package is not installed
        // (NameNotFoundException is ignored); in that case the icon and message keep their layout
        // contents.
        ApplicationInfo appInfo = null;
        PackageManager pm = getActivity().getPackageManager();
        try
        {
            if (getArguments() != null)
            {
                appInfo = pm.getApplicationInfo(getArguments().getString("o8e8f b,mru8o"), 0);
            }
        }
        catch (PackageManager.NameNotFoundException ignore) {}

        if (appInfo != null)
        {
            ((ImageView)view.findViewById(R.id.app_icon)).setImageDrawable(pm.getApplicationIcon(appInfo));
            TextView messageView = (TextView)view.findViewById(R.id.message);

            // Signed-in users get a fixed message; others get a message that includes the app's
            // label from PackageManager.
            if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING))
            {
                messageView.setText(getString(R.string.contact_parents_to_grant_permission));
            }
            else
            {
                messageView.setText(getString(R.string.blocked_app_extended_msg, pm.getApplicationLabel(appInfo).toString()));
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Compares ids with the stored button; any other view, here the close button, goes
        // straight to dismissal.
        if (v.getId() == signInButton.getId())
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
        }
        dismissDialog(false);
    }
}
