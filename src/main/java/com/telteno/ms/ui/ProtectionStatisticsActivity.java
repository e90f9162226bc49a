package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * Protection statistics screen.
 */
public class ProtectionStatisticsActivity extends MessageActivity {
    public static final String EXTRA_FROM_SETTINGS = "EXTRA_FROM_SETTINGS";

    public ProtectionStatisticsActivity() {
        super(R.string.statistics_title, R.string.statistics_text);
    }
}
