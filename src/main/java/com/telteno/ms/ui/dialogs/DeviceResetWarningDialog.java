/*
 * Warns that the device has no protection and closes from its dismiss button without setting a
 * result, so listeners receive BUTTON_NEGATIVE unless a code was restored. Signed-in users see a
 * fixed title and message, with the bullet list hidden. Other users see a message with the product
 * name and a bullet list built from the Android version and the protection features that are
 * available.
 */
package com.telteno.ms.ui.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.LearnMoreConfig;
import app.core.ProtectionFeature;

public class DeviceResetWarningDialog extends BaseDialog
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.device_reset_warning_dlg_layout, container);

        ApplicationSettings appsettings = ApplicationSettings.getInstance();
        if (appsettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING))
        {
            ((TextView) view.findViewById(R.id.device_reset_message_title)).setText(String.format(getString(R.string.device_has_no_protection)));
            ((TextView) view.findViewById(R.id.device_reset_message_extended)).setText(String.format(getString(R.string.device_has_no_protection_msg_1)));
            ((TextView) view.findViewById(R.id.device_reset_message_extended_list)).setVisibility(View.GONE);
        }
        else
        {
            ((TextView) view.findViewById(R.id.device_reset_message_extended)).setText(String.format(getString(R.string.device_has_no_protection_msg), "Guardly"));

            TextView textView = (TextView) view.findViewById(R.id.device_reset_message_extended_list);

            Context context = getActivity();

            // A line is appended only when its condition holds; if none hold, the list view shows
            // empty text.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // This bullet appears only below API level 24.
            if(Build.VERSION.SDK_INT <24)
            {
                LearnMoreConfig.appendBulletLine(sb, getString(R.string.device_has_no_protection_msg_5));
            }


            // Availability is checked with the activity context, and each available feature adds
            // one bullet.
            if (ProtectionFeature.FINDER.isAvailable(context))
            {
                LearnMoreConfig.appendBulletLine(sb, getString(R.string.device_has_no_protection_msg_3));
            }

            if (ProtectionFeature.PARENTAL_CONTROL.isAvailable(context))
            {
                LearnMoreConfig.appendBulletLine(sb, getString(R.string.device_has_no_protection_msg_4));
            }
            textView.setText(sb);
        }


        // Captured for the anonymous listener, where "this" would mean the listener itself.
        final DeviceResetWarningDialog _this = this;
        view.findViewById(R.id.dismiss_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No result fields are touched, so the default or restored code is delivered.
                _this.dismissDialog(false);
            }
        });
        return view;
    }
}
