/*
 * Wraps the platform's checked-change callback so that the listener receives this item instead of
 * a plain CompoundButton.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * A settings row with a switch; tells its listener when the switch is turned.
 */
public class FsmsSimpleSwitchItem extends Switch {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(FsmsSimpleSwitchItem item, boolean isChecked);
    }

    public FsmsSimpleSwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The platform keeps a single checked-change listener, so each call replaces the previous one.
     */
    public void setOnCheckedChangedListener(final OnCheckedChangeListener listener) {
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The listener also runs for checked changes made in code with setChecked, not
                // only for user taps.
                listener.onCheckedChanged(FsmsSimpleSwitchItem.this, isChecked);
            }
        });
    }
}
