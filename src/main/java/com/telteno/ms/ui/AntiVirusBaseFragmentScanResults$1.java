/*
 * Runnable that sets the shared scan state handler to IDLE, then resets it and refreshes its
 * state. Because IDLE is assigned just before the check, the reset runs on every call.
 */
package com.telteno.ms.ui;

import app.core.ProtectionManager;

class AntiVirusBaseFragmentScanResults$1 implements java.lang.Runnable {
    private com.telteno.ms.ui.AntiVirusBaseFragmentScanResults results;

    AntiVirusBaseFragmentScanResults$1(com.telteno.ms.ui.AntiVirusBaseFragmentScanResults results) {
        super();
        this.results = results;
    }

    @Override
    public void run() {
        ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
        scanStateHandler.scanningState = ScanStateHandler.ScanningState.IDLE;
        if (scanStateHandler.scanningState == ScanStateHandler.ScanningState.IDLE) {
            scanStateHandler.reset();
        }
        scanStateHandler.refreshState();
    }
}
