/*
 * Reacts to device admin events for the app. On a disable request, if the finder feature is
 * enabled and the lock remote command is among the enabled commands, it runs that command. When
 * the lock succeeds it returns a warning string to be shown with the disable confirmation;
 * otherwise it returns null. On a password change, it sets a password-changed flag on the security
 * feature manager's listeners when either finder boolean resource is true.
 */
package com.telteno.antitheft.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.AntiTheftSettingUpActivity;

import app.core.AdminChecks;
import app.core.RemoteCommand;
import app.core.ProtectionFeature;
import app.core.SecurityFeatureManager;

/**
 * Receiver for tracking device admin changes.
 *
 */
public class OnDeviceAdminActionReceiver extends DeviceAdminReceiver {
    /**
     * Static and volatile so values written in one broadcast are visible to later receiver
     * instances and threads.
     */
    private static volatile boolean disableRequested = false;
    private static volatile boolean lockCommandEnabled = false;

    @Override
    public void onEnabled(Context context, Intent intent) {
        if (AntiTheftSettingUpActivity.isSettingUp()) {
            return;
        }

        if(context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.titleResId)
                || context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.descriptionResId)) {
            return;
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        disableRequested = false;

        if (ProtectionFeature.FINDER.isEnabled(context)) {
            SecurityFeatureManager sfm = SecurityFeatureManager.getInstance();
            if (sfm.getRemoteCommands().getEnabledCommands().contains(RemoteCommand.Command.COMMAND_LOCK)) {
                // The lock command's success result alone decides whether a warning is returned
                // below.
                lockCommandEnabled = sfm.executeCommand(RemoteCommand.Command.COMMAND_LOCK);
            } else {
                lockCommandEnabled = false;
            }
        } else {
            lockCommandEnabled = false;
        }

        // -1 marks "no warning". Returning null from onDisableRequested means no message is shown
        // with the disable prompt.
        int warningStringId = lockCommandEnabled ? 2131690094 : -1;
        if(warningStringId == -1) {
          return null;
        } else {
          return context.getString(warningStringId);
        }
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        if (AdminChecks.isAdminActive()) {
            return;
        }
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        // Reads the resources through the application context rather than the context passed to
        // this call.
        Context appContext = MobileSecurityApplication.getAppContext();
        if (appContext.getResources().getBoolean(ProtectionFeature.FINDER.titleResId)
                || appContext.getResources().getBoolean(ProtectionFeature.FINDER.descriptionResId)) {
            SecurityFeatureManager.getInstance().getListeners().setPasswordChanged(true);
        }
    }
}
