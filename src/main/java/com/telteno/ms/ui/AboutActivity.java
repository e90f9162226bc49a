/*
 * Fills an about screen with labelled rows: app version, scan engine token, fixed component
 * versions, device id, update database version, push flags and a footer. Every row goes through
 * setRowValue, which formats a string resource only when the row is visible. The rows are rebuilt
 * on every resume so that feature access changes made elsewhere show up. A link TextView
 * highlights while pressed and opens its own text as a URL on release. Seven taps on the version
 * label reveal a developer button that sends a crash log.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.TrackableActivity;

import app.core.ActivationHelper;
import app.core.CrashLogger;
import core.DateFormatter;
import app.core.DeviceIdProvider;
import app.core.ErrorDialogHelper;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.TimeSpan;
import app.core.ScanServiceConnection;

public class AboutActivity extends TrackableActivity implements View.OnClickListener {
    private View developerOptionsView;
    private View legalButton;
    private View rateButton;
    private String url;
    private View developerToolsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation lock is applied before the layout is inflated.
        UiHelper.lockOrientationForSmallScreen(this);
        setContentView(R.layout.activity_about);
        findViewById(R.id.button_open_source_licenses).setOnClickListener(this);
        findViewById(R.id.button_privacy_policy).setOnClickListener(this);
        this.legalButton = findViewById(R.id.button_legal);
        this.legalButton.setOnClickListener(this);
        findViewById(R.id.version_label).setOnClickListener(this);
        this.rateButton = findViewById(R.id.button_rate_and_review);

        ActivationHelper.getInstance();
        // The rate button gets a click listener only when parental control is off. Otherwise the
        // button and its info label are removed from the layout.
        boolean pinFunctionalityDisabled = !ProtectionFeature.PARENTAL_CONTROL.isEnabled(this);
        if (pinFunctionalityDisabled) {
            this.rateButton.setOnClickListener(this);
        } else {
            findViewById(R.id.rate_and_review_info_label).setVisibility(View.GONE);
            this.rateButton.setVisibility(View.GONE);
        }

        // The dashboard link is revealed and made clickable only when url is non-empty. It stays
        // at its layout default otherwise.
        this.url = "";
        if (!TextUtils.isEmpty(this.url)) {
            View viewLoginToDashboard = findViewById(R.id.loginToDashboardText);
            viewLoginToDashboard.setVisibility(View.VISIBLE);
            viewLoginToDashboard.setOnClickListener(this);
        }

        // Restarts the seven-tap count each time the activity is created. Recreating the screen
        // therefore hides the developer options again.
        tapCount = 0;
        developerOptionsView = findViewById(R.id.button_developer_options);
        developerOptionsView.setOnClickListener(this);
        developerToolsView = findViewById(R.id.text_developer_options_info);
    }

    @Override
    public void onResume() {
        super.onResume();

        Resources res = getResources();

        // The version row is formatted with two arguments: the installed versionName and a fixed
        // label.
        try {
            setRowValue(res,
                    View.VISIBLE,
                    R.id.version_label,
                    R.string.about_version_info,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    "Guardly"
            );
        } catch (PackageManager.NameNotFoundException nnfe) {
            // we know the package exists
        }

        // Shows the scan engine row only while the anti-virus connection exists. The GONE call
        // passes 0 as the resource, which is never read because nothing is formatted for hidden
        // rows.
        ScanServiceConnection conn = ProtectionManager.getInstance().antiVirus;
        if (null != conn) {
            setRowValue(res, View.VISIBLE,
                    R.id.scanengine_label, R.string.about_scan_engine_info,
                    conn.getToken());
        } else {
            setRowValue(res, View.GONE, R.id.scanengine_label, 0);
        }

        setRowValue(res,
                View.VISIBLE,
                R.id.anti_root_label,
                R.string.about_anti_root_info,
                "v1.0-102-g9c4951f"
        );


        // web and browsing protection versions are only shown when browsing protection is accessible
        ProtectionFeature pf = ProtectionFeature.BROWSING_PROTECTION;
        // Access is decided by the access level of the current subscription, not by whether the
        // feature is switched on.
        ProtectionFeature.AccessLevel al = ProtectionFeature.AccessLevel.forCurrentSubscription();
        boolean authorized = al.grantsAccess(this, pf);

        if (authorized) {
            setRowValue(res,
                    View.VISIBLE,
                    R.id.browsingprotection_label,
                    R.string.about_browsing_protection_info,
                    "2.0-444-gd7e807d"
            );

            setRowValue(res,
                    View.VISIBLE,
                    R.id.web_protection_label,
                    R.string.about_web_protection_info,
                    "0.1-62-g91d0641"
            );
        } else {
            // Both rows are hidden rather than left stale, because onResume can run again after
            // access changes.
            setRowValue(res,
                    View.GONE,
                    R.id.browsingprotection_label,
                    R.string.about_browsing_protection_info,
                    0);
            setRowValue(res,
                    View.GONE,
                    R.id.web_protection_label,
                    R.string.about_web_protection_info,
                    0);
        }

        // Shows "-" when no device id can be obtained, so the row never shows an empty value.
        final String deviceId = DeviceIdProvider.getDeviceId(this);

        setRowValue(res,
                View.VISIBLE,
                R.id.device_id_label,
                R.string.about_device_id,
                deviceId != null ? deviceId : "-"
        );


        // app update information
        FsmsUpdateInformation fsmsUpdateInformation = FsmsUpdateInformation.getInstance(this);
        // Formats the version held in the update information as a date before placing it in the
        // row.
        setRowValue(res,
                View.VISIBLE,
                R.id.update_information_label,
                R.string.system_update_information_db_version,
                DateFormatter.format(fsmsUpdateInformation.getVersion())
        );


        //push
        int startServiceFlagsFromApp = TimeSpan.getPushFlags();

        Object[] pushStatus = new Object[4];
        pushStatus[0] = ErrorDialogHelper.instance.checkAvailability(this) == 0;
        String packagePath = FsmsUpdateInformation.getInstance(ActivationHelper.getInstance().context).getPackagePath();
        pushStatus[1] = packagePath != null && packagePath.length() != 0;
        pushStatus[2] = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID);
        pushStatus[3] = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);

        // Only the push flags reach the row. The flag value is shown as its decimal string.
        setRowValue(res,
                View.VISIBLE,
                R.id.push_notification_info_label,
                R.string.push_notification_info,
                String.valueOf(startServiceFlagsFromApp)
        );

        setRowValue(res,
                View.VISIBLE,
                R.id.copyright_label, R.string.about_footer,
                "2019");

        // Wraps the existing label text in a URLSpan covering the whole text so it is styled as a
        // link. Opening is handled by the touch listener below, not by the span.
        final TextView textView = (TextView)findViewById(R.id.urlLink);
        final CharSequence currentTextGet = textView.getText();
        final SpannableString currentTextSet = new SpannableString(currentTextGet);
        currentTextSet.setSpan(new URLSpan(""), 0, currentTextSet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(currentTextSet, TextView.BufferType.SPANNABLE);
        // A second copy with a gray background is kept ready, so swapping the text on touch is all
        // it takes to show the pressed state.
        final SpannableString currentTextSetFocus = new SpannableString(currentTextSet);
        currentTextSetFocus.setSpan(new BackgroundColorSpan(Color.GRAY), 0, currentTextSet.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Set an OnTouchListener to perform actions when the TextView is clicked
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every action returns true, so the view consumes the whole gesture, including
                // moves and any action not listed.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Highlight the link while it is pressed
                        textView.setText(currentTextSetFocus);
                        // Returning false on DOWN would mean the UP event never reaches this
                        // listener, and the link would never open.
                        return true; // Must return true for the subsequent UP event

                    case MotionEvent.ACTION_UP:
                        // Remove the highlight and open the link
                        textView.setText(currentTextSet, TextView.BufferType.SPANNABLE);

                        // The displayed text itself is used as the address. Changing the label
                        // text changes where the link goes.
                        UiHelper.openUrl(AboutActivity.this, currentTextGet.toString());

                        // Calls performClick so that the accessibility click is still reported,
                        // since the touch listener consumes the event.
                        view.performClick();
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        // Remove the highlight
                        textView.setText(currentTextSet, TextView.BufferType.SPANNABLE);
                        return true;

                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        // The open-source, privacy, dashboard, version and developer ids are compared with fixed
        // resource ids. The legal and rate branches compare with the stored views' ids. A click
        // that matches no branch does nothing.
        if (viewId == R.id.button_open_source_licenses) {
            UiHelper.openUrl(this, getString(R.string.url_open_source_licenses));
        } else if (viewId == R.id.button_privacy_policy) {
            UiHelper.openUrl(this, getString(R.string.url_privacy_policy));
        } else if (viewId == legalButton.getId()) {
            startActivity(new Intent(this, LegalActivity.class));
        } else if (viewId == R.id.loginToDashboardText) {
            // Reads url at click time. The listener is attached only when url was non-empty in
            // onCreate.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(browserIntent);
        } else if (viewId == rateButton.getId()) {
            RateAndReviewRequestManager.requestReview(this);
        } else if (viewId == R.id.version_label) {
            // The count keeps rising past seven. For example, the seventh tap shows both developer
            // views and every later tap shows them again, which has no further effect.
            tapCount++;
            if (tapCount >= 7) {
                developerOptionsView.setVisibility(View.VISIBLE);
                developerToolsView.setVisibility(View.VISIBLE);
            }
        } else if (viewId == R.id.button_developer_options) {
            CrashLogger.sendCrashLog(this, "com.telteno.ms.fsafe");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so that the fade animations replace the default exit
        // transition.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Formats and sets the text for a TextView.
     *
     * @param res        -  used for fetching strings.
     * @param visibility - one of View.VISIBLE, View.GONE or View.INVISIBLE.
     * @param viewId     - the id of the TextView.
     * @param strId      - the resource id of the string to be formated, only used when visible.
     * @param values     - these values are formated into the string.
     */
    private void setRowValue(Resources res, int visibility, int viewId, int strId, Object... values) {
        // When visibility is not VISIBLE, strId and values are ignored and only the visibility
        // changes. The view keeps whatever text it had before.
        TextView tv = (TextView) findViewById(viewId);
        if (visibility == View.VISIBLE) {
            // values are applied as format arguments to the string resource. A format with more
            // placeholders than values throws at this call.
            String text = res.getString(strId, values);
            tv.setText(text);
        }

        tv.setVisibility(visibility);
    }

    /**
     * Counts taps on the version label since the last onCreate.
     */
    private int tapCount = 0;
}
