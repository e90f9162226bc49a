package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One page's tile in the home grid, tagged GRID_ITEM_TAG_<PageType>.
 */
public class GridItemView extends LinearLayout {
    public GridItemView(Context context) {
        super(context);
    }

    public GridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
