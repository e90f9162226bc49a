/*
 * Runs anti-theft set-up as a chain of states. SECURITY_CODE asks for a screen lock unless the
 * device already has one. DEVICE_ADMIN asks for device admin unless it is already granted. DONE
 * finishes with RESULT_OK. Each state's enter records itself in the activity's state field, and
 * onActivityResult uses that field, not the request code, to decide whether to go on or cancel.
 * The static settingUp flag is true from onCreate until onDestroy.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import app.core.DeviceAdminManager;

/**
 * Walks the user through anti-theft set-up: a screen lock (security code) first, then device
 * admin. While it runs, OnDeviceAdminActionReceiver leaves admin activation to it.
 * Holds no anonymous classes: AntiTheftSettingUpActivity$1 is a written class.
 */
public class AntiTheftSettingUpActivity extends Activity {
    private static volatile boolean settingUp;

    /**
     * The last state entered, read by onActivityResult when a settings screen returns.
     */
    State state;

    public static boolean isSettingUp() {
        return settingUp;
    }

    enum State {
        SECURITY_CODE {
            @Override
            void enter(AntiTheftSettingUpActivity activity) {
                activity.state = this;
                // A device that is already secure goes straight to the admin step.
                if (((KeyguardManager) activity.getSystemService(KEYGUARD_SERVICE)).isDeviceSecure()) {
                    DEVICE_ADMIN.enter(activity);
                } else {
                    activity.startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), 1);
                }
            }
        },
        DEVICE_ADMIN {
            @Override
            void enter(AntiTheftSettingUpActivity activity) {
                activity.state = this;
                DeviceAdminManager admin = DeviceAdminManager.getInstance();
                if (admin.isAdminEnabled()) {
                    DONE.enter(activity);
                } else {
                    activity.startActivityForResult(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin.adminComponent), 2);
                }
            }
        },
        DONE {
            @Override
            void enter(AntiTheftSettingUpActivity activity) {
                activity.state = this;
                activity.setResult(RESULT_OK);
                activity.finish();
            }
        };

        abstract void enter(AntiTheftSettingUpActivity activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingUp = true;
        State.SECURITY_CODE.enter(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: the user sets a PIN, so state is SECURITY_CODE and the device is secure, and
        // the admin step follows. If the user then declines admin, state is DEVICE_ADMIN with
        // admin still off, so the result falls to the cancel branch.
        if (state == State.DEVICE_ADMIN && DeviceAdminManager.getInstance().isAdminEnabled()) {
            State.DONE.enter(this);
        } else if (state == State.SECURITY_CODE
                && ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isDeviceSecure()) {
            // The code is set: carries on to device admin once the screen lock settings are gone.
            getWindow().getDecorView().post(new AntiTheftSettingUpActivity$1(this));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared on destroy so the flag does not stay true once the activity is gone.
        settingUp = false;
        super.onDestroy();
    }
}
