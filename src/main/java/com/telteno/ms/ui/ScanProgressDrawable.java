package com.telteno.ms.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Horizontal progress bar driven by the drawable level, 0 to 10000.
 */
public class ScanProgressDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final Resources resources;

    public ScanProgressDrawable(Resources resources) {
        super();
        this.resources = resources;
    }

    @Override
    protected boolean onLevelChange(int level) {
        // We do not need to cache anything, hence all changes
        // are reflected immediately
        invalidateSelf();
        // True tells Drawable that the level change altered the appearance.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        int level = getLevel();

        Rect bounds = getBounds();

        float width = bounds.width();

        // Draw the "selected" part in blue
        paint.setColor(0xFF00BAFF);
        // With left 0, width 200 and level 5000, blue ends at 99 and grey starts at 101, leaving a
        // 2-pixel gap. At level 0 the blue right edge is -1, so nothing blue is drawn.
        canvas.drawRect(bounds.left, bounds.top,
                (((float) level) * width / 10000f) - 1f, bounds.bottom, paint);

        // Draw the "unselected" part in grey
        paint.setColor(0xFFBFBFBF);
        canvas.drawRect(
                (float) (((float) level) * width / 10000f) + 1f,
                bounds.top,
                (float) bounds.right, bounds.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // No implementation required
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // No implementation required
    }

    @Override
    public int getOpacity() {
        // The gap between the two parts leaves translucent pixels
        return PixelFormat.TRANSLUCENT;
    }
}
