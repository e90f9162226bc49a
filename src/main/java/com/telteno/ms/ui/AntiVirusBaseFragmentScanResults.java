/*
 * Shows anti-virus scan results in a feature view: a status icon and text, counts for infected,
 * ignored and suspicious items, and buttons. refreshStatus reads the scan state handler and the
 * infection monitor from ProtectionManager and passes the derived counts to updateStatus. The view
 * registers as a settings listener between onResume and onPause. When anti-virus is off, on resume
 * or after either scan-trigger setting changes, it posts the runnable that resets and refreshes
 * the scan state on the UI thread instead of redrawing.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.settings.ApplicationSettings;

import app.core.InfectionStatusMonitor;
import app.core.Listener;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

/**
 * Base feature view that shows the anti-virus scan results.
 */
public abstract class AntiVirusBaseFragmentScanResults extends AntiVirusBaseFragmentInfections implements View.OnClickListener, Listener {


    /**
     * Uses the simple class name, so every subclass shares the same prefix.
     */
    @Override
    protected final String getKeyPrefix() {
        return AntiVirusBaseFragmentScanResults.class.getSimpleName();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feature_base_view, container, false);
        this.statusText = (TextView) view.findViewById(R.id.status_label);
        this.statusText.setText(R.string.feature_status_ok);
        getResources();
        this.statusText.setTextColor(0xff00be5f);

        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);

        view.findViewById(R.id.accessory).setVisibility(View.GONE);

        view.findViewById(R.id.left_button).setVisibility(View.GONE);

        // INVISIBLE keeps the status view's space in the layout, unlike the GONE views above.
        view.findViewById(R.id.status_view).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.status_icon).setVisibility(View.VISIBLE);

        view.findViewById(R.id.right_button).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.summary)).setText(R.string.anti_virus_status);

        this.secondaryButton = (Button) view.findViewById(R.id.right_button);
        this.secondaryButton.setOnClickListener(this);

        this.actionButton = (Button) view.findViewById(R.id.action_button);
        this.actionButton.setOnClickListener(this);

        this.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        // Passes the new view directly, because getView() returns null until onCreateView has
        // returned.
        refreshStatus(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added on every resume and removed in onPause, so the two calls must stay paired.
        ApplicationSettings.getInstance().addListener(this);
        // When anti-virus is off, the scan state is reset and refreshed instead, and the status
        // rows keep their previous values.
        if (!ProtectionFeature.ANTI_VIRUS.isEnabled(getActivity().getApplicationContext())) {
            getActivity().runOnUiThread(new AntiVirusBaseFragmentScanResults$1(this));
            return;
        }
        refreshStatus(getView());
    }


    /**
     * Sets action button visibility and the matching secondary button background.
     *
     * @param actionButtonVisible Whether action button should be visible.
     */
    protected final void setActionButtonVisible(boolean actionButtonVisible) {
        this.actionButton.setVisibility(actionButtonVisible ? View.VISIBLE : View.GONE);
        if (actionButtonVisible) {
            InfectionStatusMonitor monitor = ProtectionManager.getInstance().settingsHelper;
            // The button count is the stored infected plus suspicious totals. For example, 3
            // infected and 2 suspicious give "5".
            this.actionButton.setText(getString(R.string.feature_virus_infection_view_all, monitor.infectedCount + monitor.suspiciousCount));
        }
        // The secondary button background changes together with the action button's visibility.
        this.secondaryButton.setBackgroundResource(actionButtonVisible ? R.drawable.dialog_button_background_color : R.drawable.dialog_button_background);
    }


    @Override
    public void onPause() {
        // Removed before super.onPause, matching the addListener in onResume.
        ApplicationSettings.getInstance().removeListener(this);
        super.onPause();
    }


    /**
     *
     * @param rootView from view
     * @param infected is infected
     * @param infectionCount counter infection
     * @param ignored - ignored counter
     * @param suspiciousCount - suspicious counter
     */
    private void updateStatus(View rootView, boolean infected, int infectionCount, int ignored, int suspiciousCount) {
        TextView infectionCountView = (TextView) rootView.findViewById(R.id.infection_count);
        TextView ignoredCountView = (TextView) rootView.findViewById(R.id.ignored_count);
        TextView suspiciousCountView = (TextView) rootView.findViewById(R.id.suspicious_count);
        infectionCountView.setText(getString(R.string.feature_virus_infection_count, infectionCount));
        ignoredCountView.setText(getString(R.string.feature_virus_disregarded_count, ignored));
        suspiciousCountView.setText(getString(R.string.feature_virus_suspicious_count, suspiciousCount));
        // The infected case shows the infection summary. Otherwise the default summary is shown.
        if (infected) {
            TextView summaryView = (TextView) rootView.findViewById(R.id.summary);
            this.statusIcon.setImageResource(R.drawable.status_yellow);
            summaryView.setText(R.string.feature_virus_infection_summary);
            this.statusText.setText(R.string.view_home_status_infections_title);
            getResources();
            this.statusText.setTextColor(0xffffab00);
        } else {
            this.statusIcon.setImageResource(R.drawable.tick_mark);
            ((TextView) rootView.findViewById(R.id.summary)).setText(R.string.anti_virus_status);
            this.statusText.setText(R.string.feature_status_ok);
            Resources resources = getResources();
            // Black when any suspicious or ignored items exist, green when both are zero.
            this.statusText.setTextColor(resources.getColor((suspiciousCount + ignored > 0) ? R.color.home_state_indicator_black : R.color.home_state_indicator_green));
        }
    }


    private void refreshStatus(View rootView) {
        InfectionStatusMonitor monitor = ProtectionManager.getInstance().settingsHelper;
        ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
        // All counts default to zero and infected to false when either source is null, which gives
        // the OK display.
        int ignored = 0;
        int suspiciousCount = 0;
        int infectionCount = 0;
        boolean infected = false;
        InfectionStatusMonitor settingsHelper = monitor;
        if (scanStateHandler != null) {
            infected = scanStateHandler.infected;
            infectionCount = scanStateHandler.infectionCount;
        }
        if (settingsHelper != null) {
            // Stored harmful items that the scan state does not count as harmful.
            ignored = settingsHelper.infectedCount - infectionCount;
            suspiciousCount = settingsHelper.suspiciousCount;
        }
        updateStatus(rootView, infected, infectionCount, ignored, suspiciousCount);
    }

    @Override
    public final void onSettingChanged(Object object) {
        ApplicationSettings.Key key = (ApplicationSettings.Key) object;
        // Only the two scan-trigger settings are checked, and only when anti-virus is disabled.
        // Other keys are ignored.
        if ((key == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION || key == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) && !ProtectionFeature.ANTI_VIRUS.isEnabled(getActivity().getApplicationContext())) {
            getActivity().runOnUiThread(new AntiVirusBaseFragmentScanResults$1(this));
        }
    }


    /**
     * Assigned in onCreateView. It must exist before refreshStatus runs, because updateStatus
     * always sets its image.
     */
    protected ImageView statusIcon;


    private Button actionButton;


    private Button secondaryButton;


    private TextView statusText;


    private final String logTag = AntiVirusBaseFragmentScanResults.class.getSimpleName();
}
