/*
 * Builds its row in code: a vertical title-and-description block that takes the spare width,
 * followed by a check box. The check box only shows the state, and the owner flips it through
 * setChecked. setEditable greys the parts and records the flag in enabled. The row itself still
 * receives taps, so the owner can react even when the row is not editable.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: title, description and a check box. It stays tappable while not editable, so
 * that a tap can explain why; {@link #enabled} holds whether it is editable.
 */
public class FsmsSettingItem extends LinearLayout {
    public boolean enabled = true;
    private final TextView title;
    private final TextView description;
    private final CheckBox checkBox;

    public FsmsSettingItem(Context context) {
        this(context, null);
    }

    public FsmsSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        title = new TextView(context);
        description = new TextView(context);
        texts.addView(title);
        texts.addView(description);
        // A zero width with weight 1 lets the texts fill what is left after the check box's
        // natural width.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        checkBox = new CheckBox(context);
        // With the check box neither clickable nor focusable, taps and focus go to the row, so the
        // row alone decides what a tap does.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox);
        if (attrs != null) {
            // A nonzero resource id in android:text is resolved to its text. Otherwise the literal
            // attribute value is used, which is null when the attribute is absent.
            title.setText(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0) != 0
                    ? context.getText(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0))
                    : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
        }
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setDescription(CharSequence text) {
        description.setText(text);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Only the children are enabled or disabled, never the row itself.
     */
    public void setEditable(boolean editable) {
        enabled = editable;
        checkBox.setEnabled(editable);
        title.setEnabled(editable);
        description.setEnabled(editable);
    }
}
