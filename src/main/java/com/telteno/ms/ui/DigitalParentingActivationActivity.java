package com.telteno.ms.ui;

import android.view.View;

import com.telteno.ms.R;

import app.core.ProtectionFeature;
import app.core.ProtectionManager;

/**
 * Asks a child profile to turn on parental control; OK turns it on as the parental control page's
 * switch does. MainActivity closes if it is still off afterwards.
 */
public class DigitalParentingActivationActivity extends MessageActivity {

    public DigitalParentingActivationActivity() {
        super(R.string.digital_parenting_title, R.string.digital_parenting_text);
    }

    @Override
    public void onClick(View view) {
        ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), true);
        setResult(RESULT_OK);
        super.onClick(view);
    }
}
