/*
 * Shrinks title text views so that the longest single word from a fixed set of string resources
 * fits on one line, and caches one pixel size per title style. applyTitleSize computes the size on
 * the first use of a style and waits for a layout pass if the view is not yet measured. It then
 * reuses the cached size until clearCache empties it. minTextSize and horizontalPadding are static
 * and recomputed before each fit, so computeFittedSize always reads the values derived from the
 * most recent view.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.telteno.ms.R;

import java.util.EnumMap;

/**
 * Class to calculate the correct text size for the feature title so that the text fits nicely without being too big.
 */
class FeatureViewTitleTextSizeSetter {

    /**
     * Both are in pixels and derived from the vertical dpi. At a ydpi of 320, the padding is 16 ×
     * 2 = 32 and the floor is 16 × 2 = 32.
     */
    private static int minTextSize;
    private static int horizontalPadding;

    /**
     * The widest case is picked from the words in these strings. The STATUS and FEATURE styles
     * both use featureTitleIds; only MORE_MENU uses the second set.
     */
    private static final int[] featureTitleIds = {R.string.feature_allow,R.string.cont_dash_map,R.string.feature_deny,R.string.feature_block,R.string.app_name};
    private static final int[] moreMenuTitleIds = {R.string.settings,R.string.eula_open_dev_section_privacy_statement, R.string.feeback};

    private static int baseTextSize = 16;

    /**
     * A missing entry or a stored 0 both count as "not computed yet", which triggers a fresh fit.
     */
    private static EnumMap<TitleStyle, Float> cache = new EnumMap<>(TitleStyle.class);

    enum TitleStyle {
        STATUS,
        FEATURE,
        MORE_MENU;
    }

    private static void applyTitleSize(final TitleStyle style, final TextView titleView) {
        if (cache.get(style) == null || cache.get(style) == 0f) {
            horizontalPadding =
                    Math.round(titleView.getContext().getResources().getDisplayMetrics().ydpi / 160f * 16f);
            Context context = titleView.getContext();
            minTextSize = Math.round(baseTextSize * (context.getResources().getDisplayMetrics().ydpi / 160f));

            final String longestWord;
            
            if(TitleStyle.MORE_MENU == style){
                longestWord = longestWord(titleView.getContext(),moreMenuTitleIds);
            }else {
                longestWord = longestWord(titleView.getContext(), featureTitleIds);
            }
            
            // An unmeasured view has width 0, which would shrink the text straight to the floor,
            // so the fit waits for the first layout. The listener removes itself so it runs only
            // once.
            if (titleView.getMeasuredWidth() == 0) {
                // wait for measurement
                titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        float size = computeFittedSize(titleView.getTextSize(), titleView.getMeasuredWidth(), longestWord, titleView.getTypeface());
                        cache.put(style, size);
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    }
                });
            } else {
                // resize if needed
                float size = computeFittedSize(titleView.getTextSize(), titleView.getMeasuredWidth(), longestWord, titleView.getTypeface());
                cache.put(style, size);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cache.get(style));
        }
    }

    /**
     * Forces the next call for each style to measure and fit again.
     */
    public static void clearCache() {
        cache.clear();
    }

    public static void fitStatusTitle(final TextView titleView) {
        applyTitleSize(TitleStyle.STATUS, titleView);
    }

    public static void fitFeatureTitle(final TextView titleView) {
        applyTitleSize(TitleStyle.FEATURE, titleView);
    }

    /**
     * Calculates perfect text size. Assumes the text is single line.
     *
     * @param startSize - starting text size.
     * @param textViewWidth - view width that text should fit to.
     * @param text - text
     * @param fontFamily - font family.
     * @return new text size.
     */
    private static float computeFittedSize(float startSize, float textViewWidth, String text, Typeface fontFamily) {
        // Measures with a bold variant of the view's typeface and shrinks one pixel at a time
        // until the word is narrower than the width minus the padding, or the floor is reached.
        // For example, with a start of 40, width 300 and padding 32, a word measuring 280 keeps
        // shrinking until it is under 268. A start already fitting, or at or below minTextSize, is
        // returned unchanged.
        Paint textPaint = new Paint();
        textPaint.setTextSize(startSize);
        textPaint.setTypeface(Typeface.create(fontFamily, Typeface.BOLD));
        float textWidth = textPaint.measureText(text);

        while (startSize > minTextSize && textWidth >= (textViewWidth - horizontalPadding)) {
            startSize = startSize - 1;
            textPaint.setTextSize(startSize);
            textWidth = textPaint.measureText(text);
        }

        return startSize;
    }

    private static String longestWord(Context context, int[] resourceIds) {
        // Words are split on single spaces only. When two words have the same length, the first
        // one found is kept.
        String longestWordSoFar = "";
        for (int id : resourceIds) {
            String stringResource = context.getString(id);
            for (String word : stringResource.split(" ")) {
                if (word.length() > longestWordSoFar.length()) {
                    longestWordSoFar = word;
                }
            }
        }
        return longestWordSoFar;
    }
}
