/*
 * Connects a DrawerLayout to the action bar's home button. The layout reports drag progress to the
 * listener methods, which store the clamped position in SlideDrawable and redraw it. Opening and
 * closing also switch the home button's content description between the open and close strings.
 * IndicatorInfo finds the action bar's indicator setters by reflection, or else the up-indicator
 * ImageView in the view tree; the constructor does not create it.
 */
package app.core;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;

import com.telteno.ms.R;

import java.lang.reflect.Method;

/**
 * Ties a DrawerLayout to the action bar's home button: the indicator slides with the start drawer.
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {
    public final Activity activity;
    public final DrawerLayout drawerLayout;
    public final SlideDrawable slider;
    public boolean drawerIndicatorEnabled = true;
    public final int openDrawerContentDescRes;
    public final int closeDrawerContentDescRes;
    /** Set when the activity supplies its own indicator handling; none does. */
    public Object delegate;
    /**
     * Left null by the constructor, so any use must create it first.
     */
    public IndicatorInfo indicatorInfo;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.slider = new SlideDrawable(activity.getResources().getDisplayMetrics().density);
        this.openDrawerContentDescRes = R.string.drawer_open;
        this.closeDrawerContentDescRes = R.string.drawer_close;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Clamping keeps the drawable's inset between zero and a quarter of its width, even if the
        // layout reports an offset out of range.
        slider.position = Math.min(1f, Math.max(0f, slideOffset));
        slider.invalidateSelf();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Forces the fully open position, so the icon ends exactly open even if the last slide
        // event stopped short.
        onDrawerSlide(drawerView, 1f);
        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeActionContentDescription(openDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Forces the fully closed position for the same reason.
        onDrawerSlide(drawerView, 0f);
        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeActionContentDescription(closeDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** Three bars that close up into an arrow as the drawer opens. */
    public static class SlideDrawable extends Drawable {
        /**
         * Ranges from 0 (closed) to 1 (open); onDrawerSlide writes it.
         */
        public float position;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        SlideDrawable(float density) {
            this.density = density;
            paint.setColor(0xFFFFFFFF);
            // A stroke of 2 dp, scaled by screen density.
            paint.setStrokeWidth(2 * density);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = getIntrinsicWidth();
            // The outer bars start further right as the drawer opens. At density 2, width is 48
            // px, so when fully open the inset is 12 px and the bars sit at y 12, 24 and 36.
            float inset = position * w / 4;
            for (int i = 0; i < 3; i++) {
                float y = (i + 1) * w / 4;
                // The middle bar always spans the full width; only the top and bottom bars take
                // the inset.
                canvas.drawLine(i == 1 ? 0 : inset, y, w, y, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) (24 * density);
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) (24 * density);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the bars cover only part of the bounds and setAlpha
            // can change.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** The action bar's indicator setters, found by reflection on platforms that hide them. */
    public static class IndicatorInfo {
        public Method setIndicatorMethod;
        public Method setContentDescriptionMethod;
        public ImageView upIndicatorView;

        public IndicatorInfo(Activity activity) {
            try {
                // Looks the setters up on ActionBar by reflection. If either is missing, the
                // lookup throws NoSuchMethodException and the fallback runs instead.
                setIndicatorMethod = android.app.ActionBar.class.getDeclaredMethod("setHomeAsUpIndicator", Drawable.class);
                setContentDescriptionMethod = android.app.ActionBar.class.getDeclaredMethod("setHomeActionContentDescription", Integer.TYPE);
            } catch (NoSuchMethodException e) {
                View home = activity.findViewById(android.R.id.home);
                if (home != null && home.getParent() instanceof android.view.ViewGroup) {
                    // The fallback takes the first child of the home view's parent, and uses it
                    // only if it is an ImageView; otherwise upIndicatorView stays null.
                    View up = ((android.view.ViewGroup) home.getParent()).getChildAt(0);
                    if (up instanceof ImageView) {
                        upIndicatorView = (ImageView) up;
                    }
                }
            }
        }
    }
}
