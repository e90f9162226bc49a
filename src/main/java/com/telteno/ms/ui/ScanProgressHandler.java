package com.telteno.ms.ui;

import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * Shows the running scan's progress on the bar the home screen hands over (held weakly); the bar
 * is hidden while no scan runs.
 */
public class ScanProgressHandler {
    public WeakReference<ProgressBar> progressBarRef = new WeakReference<>(null);
    public boolean scanning;
    public int progress;
    public int max = 100;

    public void updateProgress() {
        ProgressBar bar = progressBarRef.get();
        if (bar == null) {
            return;
        }
        bar.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
        bar.setMax(max);
        bar.setProgress(progress);
    }
}
