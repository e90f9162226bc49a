/*
 * Holds x and y scale factors, both starting at 1, and an optional update listener for an Android
 * ValueAnimator.
 */
package app.core;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;

@SuppressLint({"NewApi"})
public final class ValueAnimatorConfig {
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public ValueAnimator.AnimatorUpdateListener updateListener;

    public ValueAnimatorConfig() {}

    public ValueAnimatorConfig(ValueAnimator.AnimatorUpdateListener animatorUpdateListener) { updateListener = animatorUpdateListener;    }
}
