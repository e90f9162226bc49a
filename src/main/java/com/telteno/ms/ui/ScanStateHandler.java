package com.telteno.ms.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.ms.settings.ApplicationSettings;

import app.core.InfectionStatusMonitor;
import app.core.ProtectionManager;
/**
 * The anti-virus scan state the screens show: idle or scanning, progress, infections, and the
 * screen that currently shows it. Message 501 rereads the state.
 */
public final class ScanStateHandler implements Handler.Callback {
    public enum ScanningState {
        IDLE,
        SCANNING
    }

    private static volatile ScanStateHandler current;

    public volatile ScanningState scanningState = ScanningState.IDLE;
    public final ScanProgressHandler progressHandler = new ScanProgressHandler();
    public final Handler handler = new Handler(Looper.getMainLooper(), this);
    public boolean infected;
    public int infectionCount;
    private boolean refreshNeeded = true;

    public ScanStateHandler() {
        current = this;
    }

    /** The scan state of a running scan, null when none runs. */
    public static ScanningState getCurrentState() {
        ScanStateHandler handler = current;
        return handler != null && handler.scanningState == ScanningState.SCANNING ? handler.scanningState : null;
    }

    public boolean isScanning() {
        return scanningState == ScanningState.SCANNING;
    }

    public boolean isIdle() {
        return scanningState == ScanningState.IDLE;
    }

    /** Marks the screen showing the scan state (active) or that it left. */
    public synchronized void setActive(boolean active, Context screen) {
        if (active) {
            refreshNeeded = true;
        }
    }

    /** The page class that shows this scan state on MainActivity's anti-virus page. */
    public synchronized Class<?> getActivityClass() {
        return AntiVirusFragmentScanResults.class;
    }

    public synchronized boolean needsRefresh() {
        return refreshNeeded;
    }

    /** Reads the infection state the scans stored; the count is that of the stored harmful items. */
    public synchronized void refreshState() {
        infected = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
        InfectionStatusMonitor monitor = ProtectionManager.getInstance().settingsHelper;
        infectionCount = monitor != null ? monitor.infectedCount : 0;
        progressHandler.scanning = isScanning();
        refreshNeeded = false;
    }

    public synchronized void reset() {
        scanningState = ScanningState.IDLE;
        infected = false;
        infectionCount = 0;
        progressHandler.scanning = false;
        progressHandler.progress = 0;
        refreshNeeded = true;
    }

    public void stopScan() {
        reset();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 501) {
            return false;
        }
        refreshState();
        return true;
    }
}
