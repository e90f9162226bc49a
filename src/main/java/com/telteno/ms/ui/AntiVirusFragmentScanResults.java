package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import app.core.InfectionStatusMonitor;
import app.core.ProtectionManager;
import app.core.ScanServiceConnection;

/**
 * The anti-virus page of MainActivity: the scan results of its base, "scan now" on the right
 * button, and "view all" opening the infection list while infected or suspicious items remain.
 * A running scan shows its progress on the page's bar.
 */
public class AntiVirusFragmentScanResults extends AntiVirusBaseFragmentScanResults {

    @Override
    public void onResume() {
        // The page shows the stored scan state on every resume, also one that opens the infection list.
        ProtectionManager.getInstance().getScanStateHandler().refreshState();
        super.onResume();
        InfectionStatusMonitor monitor = ProtectionManager.getInstance().settingsHelper;
        setActionButtonVisible(monitor != null && monitor.infectedCount + monitor.suspiciousCount > 0);
        ScanProgressHandler progress = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
        progress.progressBarRef = new java.lang.ref.WeakReference<>((ProgressBar) getView().findViewById(R.id.progress_bar));
        progress.updateProgress();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_button) {
            startIntent(new Intent(getActivity(), AntiVirusInfectionListActivity.class));
        } else if (v.getId() == R.id.right_button) {
            ScanServiceConnection connection = ProtectionManager.getInstance().antiVirus;
            if (connection != null) {
                ScanStateHandler state = ProtectionManager.getInstance().getScanStateHandler();
                state.scanningState = ScanStateHandler.ScanningState.SCANNING;
                state.progressHandler.scanning = true;
                state.progressHandler.updateProgress();
                connection.startScan();
            }
        }
    }
}
