package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that stays tappable while disabled, so that a tap can explain why it is disabled;
 * {@link #enabled} holds its state.
 */
public class FsmsButton extends Button {
    public boolean enabled = true;

    public FsmsButton(Context context) {
        super(context);
    }

    public FsmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setAlpha(enabled ? 1f : 0.5f);
    }
}
