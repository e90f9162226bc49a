package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * Shows the quick tip of the type in "com.telteno.fsms.QuickTipsType".
 */
public class QuickTipsActivity extends MessageActivity {

    public QuickTipsActivity() {
        super(R.string.quick_tips_title, R.string.quick_tips_text);
    }
}
