/*
 * Works with PageNavigator in both directions: the constructor registers this manager as the
 * navigator's grid, and each tile click calls back into navigator.navigateTo. refresh clears the
 * grid before rebuilding it from navigator.pageItems, so running it again never doubles the tiles.
 */
package com.telteno.ms.ui.pagenavigation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.MainActivity;

import java.util.Map;

/**
 * Fills the home screen's grid with a tile per available feature page; a tap opens the
 * page. A page with a warning shows it on its tile.
 */
public class NavigationGridManager implements View.OnClickListener {
    private final MainActivity activity;
    private final PageNavigator navigator;
    public final ViewGroup gridLayout;

    public NavigationGridManager(MainActivity activity, PageNavigator navigator, ViewGroup gridLayout) {
        this.activity = activity;
        this.navigator = navigator;
        this.gridLayout = gridLayout;
        // Setting this back-reference is what links a new manager to its navigator.
        navigator.grid = this;
    }

    public void refresh() {
        gridLayout.removeAllViews();
        for (Map.Entry<IPageNavigator.PageType, PageNavigator.PageItem> entry : navigator.pageItems.entrySet()) {
            IPageNavigator.PageType page = entry.getKey();
            // Items without a feature, and pages that isPageAvailable rejects, get no tile.
            if (entry.getValue().feature == null || !PageNavigator.isPageAvailable(activity, page, false)) {
                continue;
            }
            GridItemView tile = (GridItemView) activity.getLayoutInflater().inflate(R.layout.homeview_grid_item, gridLayout, false);
            TextView title = (TextView) tile.findViewById(R.id.homeview_grid_item_title);
            title.setText(entry.getValue().titleResId);
            // Only the MEDIUM warning level shows the marker; any other level hides it.
            tile.findViewById(R.id.homeview_grid_item_warning).setVisibility(
                    entry.getValue().getWarningLevel() == PageNavigator.PageWarningLevel.MEDIUM ? View.VISIBLE : View.GONE);
            tile.setTag("GRID_ITEM_TAG_" + page.toString());
            tile.setOnClickListener(this);
            gridLayout.addView(tile);
        }
    }

    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();
        // Strips the prefix to get the enum name back; for example, GRID_ITEM_TAG_FINDER yields
        // FINDER.
        navigator.navigateTo(IPageNavigator.PageType.valueOf(tag.substring("GRID_ITEM_TAG_".length())));
    }
}
