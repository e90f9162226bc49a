/*
 * Builds the navigation drawer's rows for MainActivity from the page navigator's page items and
 * sends taps back to the navigator. On start it registers itself as the navigator's menu, so
 * navigateTo and setPageWarning can call refresh, which rebuilds every row; onDestroy undoes that
 * registration. onAttach must run first, since every other method reads the stored activity.
 */
package com.telteno.ms.ui.pagenavigation;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.MainActivity;

import java.util.Map;

import app.core.BaseFragment;

/**
 * Fills MainActivity's drawer with one row per available page; a tap opens the page and closes
 * the drawer. A page with a warning shows it in its row.
 */
public class NavigationMenuManager extends BaseFragment implements View.OnClickListener {
    private MainActivity activity;

    public NavigationMenuManager() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Needs a MainActivity host; any other activity fails this cast.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.pageNavigator.menu = this;
        // A start whose intent chose no page shows the home page.
        if (activity.pageNavigator.currentPage == null) {
            // HOME has a fragment class, so navigateTo also calls refresh through the menu just
            // registered, and the rows get built twice on such a start.
            activity.pageNavigator.navigateTo(IPageNavigator.PageType.HOME);
        }
        refresh();
    }

    @Override
    public void onDestroy() {
        // Clears only its own registration, so a newer menu that already took the slot stays
        // hooked up.
        if (activity.pageNavigator != null && activity.pageNavigator.menu == this) {
            activity.pageNavigator.menu = null;
        }
        super.onDestroy();
    }

    void refresh() {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.navigation_menu);
        if (list == null) {
            return;
        }
        // Rows are rebuilt from scratch each time, so repeated calls never duplicate them.
        list.removeAllViews();
        PageNavigator navigator = activity.pageNavigator;
        // EnumMap iterates in PageType declaration order, which sets the row order; pages the
        // current subscription does not grant are skipped.
        for (Map.Entry<IPageNavigator.PageType, PageNavigator.PageItem> entry : navigator.pageItems.entrySet()) {
            if (!PageNavigator.isPageAvailable(activity, entry.getKey(), false)) {
                continue;
            }
            TextView row = (TextView) activity.getLayoutInflater().inflate(R.layout.navigation_menu_item, list, false);
            String title = getString(entry.getValue().titleResId);
            if (entry.getValue().getWarningLevel() == PageNavigator.PageWarningLevel.MEDIUM) {
                title = getString(R.string.page_warning, title);
                row.setTextColor(getResources().getColor(R.color.warning_text, null));
            }
            row.setText(title);
            row.setSelected(entry.getKey() == navigator.currentPage);
            // The tag carries the PageType that onClick hands to navigateTo.
            row.setTag(entry.getKey());
            row.setOnClickListener(this);
            list.addView(row);
        }
    }

    @Override
    public void onClick(View view) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.ˎ(Gravity.START);
        }
        activity.pageNavigator.navigateTo((IPageNavigator.PageType) view.getTag());
    }
}
