package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.core.ProtectionFeature;
import app.core.ProtectionManager;

/**
 * Feature view for parental control: its status and switch, and the parent's app lists (apps to
 * block, apps with time limits) and the app privacy ratings. The switch and the app lists go
 * through BaseFeatureView's security-code gate, which applies while parental control is on.
 */
public class ParentalControlFragment extends BaseFeatureView implements View.OnClickListener {
    // Action ids clear of BaseFeatureView's own messages 1, 3, 4 and 5.
    private static final int MSG_TURN_ON = 10;
    private static final int MSG_TURN_OFF = 11;
    private static final int MSG_UPDATE_STATUS = 12;
    private static final int MSG_BLOCKED_APPS = 13;
    private static final int MSG_TIME_LIMITS = 14;

    private TextView statusText;
    private Switch featureSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.parental_control_feature_view, container, false);
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        featureSwitch = (Switch) rootView.findViewById(R.id.feature_switch);
        featureSwitch.setOnClickListener(this);
        rootView.findViewById(R.id.blocked_apps_button).setOnClickListener(this);
        rootView.findViewById(R.id.time_limits_button).setOnClickListener(this);
        rootView.findViewById(R.id.app_privacy_button).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
    }

    @Override
    protected final String getKeyPrefix() {
        return "ParentalControlFragment";
    }

    @Override
    public void onClick(View v) {
        if (v == featureSwitch) {
            // The switch keeps showing the stored state until the change has gone through.
            boolean on = featureSwitch.isChecked();
            updateStatus();
            onSettingChange(on ? MSG_TURN_ON : MSG_TURN_OFF);
        } else if (v.getId() == R.id.blocked_apps_button) {
            onSettingChange(MSG_BLOCKED_APPS);
        } else if (v.getId() == R.id.time_limits_button) {
            onSettingChange(MSG_TIME_LIMITS);
        } else {
            startActivity(new Intent(getActivity(), AppPrivacyRatingActivity.class));
        }
    }

    /** The switch shows the parent's setting; the status whether parental control applies. */
    private void updateStatus() {
        boolean on = ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity());
        featureSwitch.setChecked(ParentalControlSettings.getInstance().isParentalControlEnabled());
        statusText.setText(on ? R.string.parental_control_on : R.string.parental_control_off);
        statusText.setTextColor(getResources().getColor(on ? R.color.featureViewStatusOK : R.color.featureViewStatusNotOK));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_TURN_ON:
        case MSG_TURN_OFF:
            ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), msg.what == MSG_TURN_ON);
            handler.sendEmptyMessage(MSG_UPDATE_STATUS);
            return true;
        case MSG_UPDATE_STATUS:
            updateStatus();
            return true;
        case MSG_BLOCKED_APPS:
        case MSG_TIME_LIMITS:
            startActivity(new Intent(getActivity(), ParentalControlApplicationListActivity.class)
                    .putExtra("extra_is_set_time_limits_mode", msg.what == MSG_TIME_LIMITS));
            return true;
        default:
            return super.handleMessage(msg);
        }
    }
}
