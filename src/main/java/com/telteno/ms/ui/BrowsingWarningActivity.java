/*
 * Screen that hosts one of two warning dialogs, chosen from the launching intent each time
 * fragments resume. extra_show_degrade selects the degraded-protection dialog; otherwise a
 * blocked-page warning shows the URL from extra_url. Each dialog is shown only if no fragment with
 * its tag exists yet. Any dialog result finishes the activity and calls startMainActivity, which
 * opens MainActivity only on API 23 or later with parental control off.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.dialogs.BPDegradedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;

import app.core.ProtectionFeature;
import app.core.Product;

public abstract class BrowsingWarningActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {
    public BrowsingWarningActivity() {
        // The byte constructor turns off the orientation lock in BaseFullScreenActivity.onCreate.
        super((byte) 0);
    }

    @Override
    public final void onResumeFragments() {
        super.onResumeFragments();
        Product fm = this.fragmentController.fragmentHost.fragmentManager;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("extra_show_degrade", false)) {
                // onResumeFragments runs on every resume, so the tag checks keep a second copy
                // from being added.
                if (fm.findFragmentByTag("dialog.degrade") == null) {
                    BPDegradedDialog dialog = new BPDegradedDialog();
                    dialog.shown = true;
                    dialog.show(this.fragmentController.fragmentHost.fragmentManager, "dialog.degrade");
                }
            } else if (fm.findFragmentByTag("dialog.blocked") == null) {
                Bundle args = new Bundle();
                args.putString("arg.blocked_url", intent.getStringExtra("extra_url"));
                BlockedPageWarningDialog dialog = BlockedPageWarningDialog.newInstance(args);
                dialog.shown = true;
                dialog.show(this.fragmentController.fragmentHost.fragmentManager, "dialog.blocked");
            }
        }
    }

    @Override
    protected final String createDialog(String str) {
        // No tag-tracked dialogs here; the warnings are fragments shown directly, so the base
        // class never re-shows anything.
        return null;
    }

    @Override
    public final void onDialogResult(String dialogTag, int resultCode, Bundle args) {
        // Every dialog result, whatever its code, closes this screen and may open the main screen.
        finish();
        startMainActivity(this);
    }

    public static void startMainActivity(Context context) {
        boolean belowApi23;
        if (Build.VERSION.SDK_INT < 23) {
            belowApi23 = true;
        } else {
            belowApi23 = false;
        }
        // Either parental control or an API level below 23 means no main screen is opened.
        if (!ProtectionFeature.PARENTAL_CONTROL.isEnabled(context) && !belowApi23) {
            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets this start from the application context, as well as from
            // a non-activity context passed by a caller.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("intent_show_sb", true);
            context.startActivity(intent);
        }
    }

    public static class BlockedPageWarningDialog extends BaseDialog implements View.OnClickListener {
        public static BlockedPageWarningDialog newInstance(Bundle args) {
            BlockedPageWarningDialog dialog = new BlockedPageWarningDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(1, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.blocked_page, container);
            String blockedUrl;
            // Missing arguments or a missing key both lead to an empty URL in the message.
            if (getArguments() == null) {
                blockedUrl = null;
            } else {
                blockedUrl = getArguments().getString("arg.blocked_url", null);
            }
            Object[] formatArgs = new Object[1];
            String displayUrl;
            if (blockedUrl == null) {
                displayUrl = "";
            } else {
                // Drop the scheme and shorten long addresses for display
                int schemeEnd;
                // After the scheme is cut, text over 30 characters is shortened. A slash at index
                // 35 keeps only the 35 characters before it; a slash at index 12 keeps the first
                // 30 characters plus an ellipsis. No slash leaves the text whole, and a string of
                // at most 30 characters only loses a trailing slash.
                if ((schemeEnd = blockedUrl.indexOf("://")) != -1) {
                    blockedUrl = blockedUrl.substring(schemeEnd + 3);
                }
                int slash;
                displayUrl = blockedUrl.length() > 30 && (slash = blockedUrl.indexOf('/')) != -1
                        ? slash >= 30 ? blockedUrl.substring(0, slash)
                        : blockedUrl.substring(0, 30) + "\u2026"
                        : blockedUrl.endsWith("/") ? blockedUrl.substring(0, blockedUrl.length() - 1) : blockedUrl;
            }
            formatArgs[0] = displayUrl;
            String newBlockedMessage = getString(R.string.settings_blocked_page_invalid, formatArgs);
            TextView tv = (TextView) view.findViewById(R.id.warning_message);
            tv.setText(newBlockedMessage);
            TextView messageTv = (TextView) view.findViewById(R.id.sub_warning_message);
            // The layout's sub-message has every %s replaced with the security assistant name.
            String message = (String) messageTv.getText();
            messageTv.setText(message.replaceAll("%s", getString(R.string.setting_security_assistant)));
            view.findViewById(R.id.browse).setOnClickListener(this);
            view.findViewById(R.id.feedback).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.browse) {
                Context context = MobileSecurityApplication.getAppContext();
                Intent browseIntent = new Intent("android.intent.action.MAIN");
                browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browseIntent.setClass(context, BrowserActivity.class);
                startActivity(browseIntent);
            }
            dismissDialog(false);
        }
    }
}
