package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.Intent;
import android.widget.TextView;

import app.core.ProtectionManager;

/**
 * Base feature view that opens the infection list when the launching intent asks for it.
 */
public abstract class AntiVirusBaseFragmentInfections extends BaseFeatureView {

    @Override
    public void onResume() {
        super.onResume();
        // The layout must contain status_label, or this fails on resume.
        TextView title = (TextView) getView().findViewById(R.id.status_label);
        FeatureViewTitleTextSizeSetter.fitFeatureTitle(title);

        Intent intent = getActivity().getIntent();
        boolean showInfections = intent.getBooleanExtra("intent_show_infections", false);
        if (showInfections) {
            //Consume extra to not show infections screen twice
            intent.removeExtra("intent_show_infections");
            getActivity().setIntent(intent);
        }

        if (showInfections) {
            Intent infectionsIntent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
            // CLEAR_TOP reuses an existing infection list instance instead of stacking a second
            // one.
            infectionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startIntent(infectionsIntent);
        } else {
            // Refresh the scan state if needed
            if (ProtectionManager.getInstance().getScanStateHandler().needsRefresh()) {
                ProtectionManager.getInstance().getScanStateHandler().refreshState();
            }
        }
    }
}
