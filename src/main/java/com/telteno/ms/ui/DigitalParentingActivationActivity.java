package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * Asks a child profile to turn on parental control; MainActivity closes if it is still off afterwards.
 */
public class DigitalParentingActivationActivity extends MessageActivity {

    public DigitalParentingActivationActivity() {
        super(R.string.digital_parenting_title, R.string.digital_parenting_text);
    }
}
