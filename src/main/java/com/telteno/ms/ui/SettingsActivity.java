package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * The app's settings screen; "do_uninstall" asks it to offer uninstalling.
 */
public class SettingsActivity extends MessageActivity {

    public SettingsActivity() {
        super(R.string.settings, R.string.settings_text);
    }
}
