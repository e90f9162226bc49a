/*
 * Holds a static helper; the private constructor blocks instances.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

/**
 * Text view helpers.
 */
public final class TextViewUtilities {
    private TextViewUtilities() {
    }

    /** Makes the whole text of the view one clickable span. */
    public static void setClickableSpan(Activity activity, TextView view, ClickableSpan span) {
        SpannableString text = new SpannableString(view.getText());
        // The span runs from 0 to the length, so it covers the current text. The exclusive ends
        // keep text inserted at either edge later outside the span.
        text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        // Without LinkMovementMethod the span is drawn but taps never reach it.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
