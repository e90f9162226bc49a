/*
 * A tap on the switch becomes a turn-on or turn-off id that ends up in handleMessage. Turning on
 * checks the subscription first, then the lock command. Only when both pass is the change posted
 * and location tried. Dialog results send the user to the setup activity, the location settings or
 * the subscribe page. A successful setup result then retries the turn-on. The on state is not kept
 * in a field: each read asks the package manager whether the SD-card receiver is enabled.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.telteno.ms.R;
import com.telteno.ms.ui.dialogs.DeviceComplianceDialog;
import com.telteno.ms.ui.dialogs.DeviceResetWarningDialog;
import com.telteno.ms.ui.dialogs.EnableDeviceAdministratorDialog;
import com.telteno.ms.ui.dialogs.EnableLocationServicesDialog;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;

import app.core.DeviceAdminManager;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.RemoteCommand;
import app.core.SecurityFeatureManager;

/**
 * Feature view for anti-theft (Finder): its status and switch. A turn of the switch goes through
 * BaseFeatureView's security-code gate. Turning on needs the feature in the subscription (else the
 * compliance dialog offers the upgrade), then a screen lock and device admin (set up through
 * AntiTheftSettingUpActivity), and asks for location services when they are off. While it is on
 * without device admin, the page warns that the device is no longer protected.
 */
public class FinderFragment extends BaseFeatureView implements View.OnClickListener {
    // Action ids clear of BaseFeatureView's own messages 1, 3, 4 and 5.
    private static final int MSG_TURN_ON = 10;
    /**
     * The turn-off id posts the change without any precondition checks.
     */
    private static final int MSG_TURN_OFF = 11;
    /**
     * This id is sent after each posted change so the switch and status are reread.
     */
    private static final int MSG_UPDATE_STATUS = 12;
    /**
     * This request code marks the result coming back from AntiTheftSettingUpActivity.
     */
    private static final int REQUEST_SET_UP = 9001;
    /**
     * The dialog tags below are what onDialogResult uses to tell the dialogs apart.
     */
    private static final String COMPLIANCE_DIALOG = "finder.compliance_dialog";
    private static final String ADMIN_DIALOG = "finder.device_admin_dialog";
    private static final String LOCATION_DIALOG = "finder.location_dialog";
    private static final String RESET_WARNING_DIALOG = "finder.reset_warning_dialog";

    private TextView statusText;
    private Switch featureSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.finder_feature_view, container, false);
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        featureSwitch = (Switch) rootView.findViewById(R.id.feature_switch);
        featureSwitch.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
        // The warning appears on every resume while the feature is on and device admin is off.
        if (isOn(getActivity()) && !DeviceAdminManager.getInstance().isAdminEnabled()) {
            new DeviceResetWarningDialog().show(getFragmentManager(), RESET_WARNING_DIALOG);
        }
    }

    @Override
    protected final String getKeyPrefix() {
        return "FinderFragment";
    }

    /** The switch keeps showing the applied state until the change has gone through. */
    @Override
    public void onClick(View v) {
        // The user's choice must be read before updateStatus, because updateStatus resets the
        // switch to the applied state.
        boolean on = featureSwitch.isChecked();
        updateStatus();
        onSettingChange(on ? MSG_TURN_ON : MSG_TURN_OFF);
    }

    /** Anti-theft is on while its SD-card receiver is, which the FINDER feature change switches. */
    private static boolean isOn(Context context) {
        // Only the explicit ENABLED state counts as on. The default state and the disabled state
        // both read as off.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, OnSdCardMountedReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private void updateStatus() {
        boolean on = isOn(getActivity());
        featureSwitch.setChecked(on);
        statusText.setText(on ? R.string.finder_on : R.string.finder_off);
        statusText.setTextColor(getResources().getColor(on ? R.color.featureViewStatusOK : R.color.featureViewStatusNotOK));
    }

    private void postChange(boolean enabled) {
        ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.FINDER.ordinal(), enabled);
        // Queuing the refresh instead of calling updateStatus directly rereads the receiver state
        // on a later pass of the handler.
        handler.sendEmptyMessage(MSG_UPDATE_STATUS);
    }

    private void turnOn() {
        postChange(true);
        // The feature has already been posted on at this point. A false result from the locate
        // command only adds the location prompt.
        if (!SecurityFeatureManager.getInstance().executeCommand(RemoteCommand.Command.COMMAND_LOCATE)) {
            new EnableLocationServicesDialog().show(getFragmentManager(), LOCATION_DIALOG);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_TURN_ON:
            // A feature that is not enabled opens the compliance dialog. Its "uifg" flag is true
            // when the current subscription's access level does not grant FINDER.
            if (!ProtectionFeature.FINDER.isEnabled(getActivity())) {
                Bundle args = new Bundle();
                args.putBoolean("uifg", !ProtectionFeature.AccessLevel.forCurrentSubscription()
                        .grantsAccess(getActivity(), ProtectionFeature.FINDER));
                DeviceComplianceDialog.newInstance(args).show(getFragmentManager(), COMPLIANCE_DIALOG);
            } else if (!SecurityFeatureManager.getInstance().executeCommand(RemoteCommand.Command.COMMAND_LOCK)) {
                new EnableDeviceAdministratorDialog().show(getFragmentManager(), ADMIN_DIALOG);
            } else {
                turnOn();
            }
            return true;
        case MSG_TURN_OFF:
            postChange(false);
            return true;
        case MSG_UPDATE_STATUS:
            updateStatus();
            return true;
        default:
            // Other ids, including the base class's own messages, are passed on to the base class.
            return super.handleMessage(msg);
        }
    }

    @Override
    public void onDialogResult(String dialogTag, int resultCode, Bundle args) {
        super.onDialogResult(dialogTag, resultCode, args);
        // The base class handles every result first. After that, only OK results lead to any
        // action here.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (ADMIN_DIALOG.equals(dialogTag)) {
            startActivityForResult(new Intent(getActivity(), AntiTheftSettingUpActivity.class), REQUEST_SET_UP);
        } else if (LOCATION_DIALOG.equals(dialogTag)) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (COMPLIANCE_DIALOG.equals(dialogTag)) {
            ((MainActivity) getActivity()).pageNavigator.navigateTo(IPageNavigator.PageType.SUBSCRIBE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result from the setup activity, such as cancel, leaves the feature off.
        if (requestCode == REQUEST_SET_UP && resultCode == Activity.RESULT_OK) {
            turnOn();
        }
    }
}
