package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * Settings screen of a child profile, whose settings the parent manages.
 */
public class SettingsActivityChild extends MessageActivity {

    public SettingsActivityChild() {
        super(R.string.settings, R.string.settings_locked_message);
    }
}
