/*
 * Wraps the device policy service and this app's admin receiver component. It is created lazily
 * from the application context, and isAdminEnabled reports whether that receiver is currently an
 * active device admin.
 */
package app.core;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * The app's device administrator (the anti-theft admin receiver).
 */
public final class DeviceAdminManager {
    private static DeviceAdminManager instance;

    public final DevicePolicyManager policyManager;
    public final ComponentName adminComponent;

    private DeviceAdminManager(Context context) {
        policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The receiver is named by a string, so renaming that class leaves isAdminEnabled
        // returning false.
        adminComponent = new ComponentName(context, "com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver");
    }

    public static synchronized DeviceAdminManager getInstance() {
        if (instance == null) {
            instance = new DeviceAdminManager(MobileSecurityApplication.getAppContext());
        }
        return instance;
    }

    public boolean isAdminEnabled() {
        return policyManager.isAdminActive(adminComponent);
    }
}
