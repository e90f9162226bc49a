package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * Tells how to reset a forgotten security code.
 */
public class ForgotSecurityCodeActivity extends MessageActivity {

    public ForgotSecurityCodeActivity() {
        super(R.string.forgot_code_title, R.string.forgot_code_text);
    }
}
