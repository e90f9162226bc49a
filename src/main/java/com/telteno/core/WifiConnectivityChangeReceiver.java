package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.ScheduledScanReceiver;

/**
 * Enabled only while a scheduled scan waits for a usable network (ScanScheduler.setReceiverEnabled):
 * each connectivity change hands the scheduled-scan alarm's intent to ScheduledScanReceiver again,
 * which runs the scan or keeps waiting.
 */
public class WifiConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent scan = new Intent(context, ScheduledScanReceiver.class);
        scan.setAction("lieuy ,b");
        context.sendBroadcast(scan);
    }
}
