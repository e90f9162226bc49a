package app.core;

import android.content.Context;

/**
 * Wipes the device's data through device admin (remote WIPE command); nothing happens while the
 * app is not an active device admin.
 */
public final class DataWiper implements Runnable {
    private final Context context;

    public DataWiper(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        DeviceAdminManager admin = DeviceAdminManager.getInstance();
        if (admin.isAdminEnabled()) {
            admin.policyManager.wipeData(0);
        } else {
            Log2.log("DataWiper", "wipe skipped: device admin not active (" + context.getPackageName() + ")");
        }
    }
}
