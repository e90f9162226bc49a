/*
 * Holds one PageItem per page type and switches MainActivity's content between page fragments.
 * navigateTo either opens a separate screen or action for pages without a fragment class, or
 * replaces the fragment; it then sets the title and asks the registered menu to refresh.
 * setPageWarning stores a level in this instance's items and refreshes the menu and grid when they
 * are registered. isPageAvailable is static and reads its own copy of the items, so it needs only
 * a Context.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.R;
import com.telteno.ms.ui.AboutActivity;
import com.telteno.ms.ui.AntiVirusFragmentScanResults;
import com.telteno.ms.ui.FinderFragment;
import com.telteno.ms.ui.HomeFragment;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.ParentalControlFragment;
import com.telteno.ms.ui.SafeBrowserFragment;
import com.telteno.ms.ui.SubscribeFragment;
import com.telteno.ms.ui.UiHelper;

import java.util.EnumMap;

import app.core.BaseFragment;
import app.core.ProtectionFeature;

/**
 * Shows the page fragments of MainActivity in its content frame and keeps each page's warning
 * level for the drawer menu and the home grid.
 */
public class PageNavigator implements IPageNavigator {
    public enum PageWarningLevel {
        NONE,
        MEDIUM
    }

    /**
     * Page description; a null fragmentClass marks a page opened as its own screen or action, and
     * a null feature marks a page open to every subscription.
     */
    public static class PageItem {
        public Class<?> fragmentClass;
        public final int titleResId;
        final ProtectionFeature feature;
        PageWarningLevel warningLevel = PageWarningLevel.NONE;

        PageItem(Class<?> fragmentClass, int titleResId, ProtectionFeature feature) {
            this.fragmentClass = fragmentClass;
            this.titleResId = titleResId;
            this.feature = feature;
        }

        public PageWarningLevel getWarningLevel() {
            return warningLevel;
        }
    }

    /**
     * Builds a fresh map on each call, so PAGES and every navigator's pageItems hold separate
     * PageItem objects, and a warning set in one never shows in another.
     */
    private static EnumMap<PageType, PageItem> createItems() {
        EnumMap<PageType, PageItem> items = new EnumMap<>(PageType.class);
        items.put(PageType.HOME, new PageItem(HomeFragment.class, R.string.page_home, null));
        items.put(PageType.ANTI_VIRUS, new PageItem(AntiVirusFragmentScanResults.class, R.string.page_anti_virus, ProtectionFeature.ANTI_VIRUS));
        items.put(PageType.FINDER, new PageItem(FinderFragment.class, R.string.page_finder, ProtectionFeature.FINDER));
        items.put(PageType.PARENTAL_CONTROL, new PageItem(ParentalControlFragment.class, R.string.page_parental_control, ProtectionFeature.PARENTAL_CONTROL));
        items.put(PageType.SUBSCRIBE, new PageItem(SubscribeFragment.class, R.string.page_subscribe, null));
        items.put(PageType.SAFE_BROWSER, new PageItem(SafeBrowserFragment.class, R.string.page_safe_browser, ProtectionFeature.BROWSING_PROTECTION));
        items.put(PageType.STATISTICS, new PageItem(null, R.string.statistics_title, null));
        items.put(PageType.ABOUT, new PageItem(null, R.string.page_about, null));
        items.put(PageType.SETTINGS, new PageItem(null, R.string.settings, null));
        return items;
    }

    private static final EnumMap<PageType, PageItem> PAGES = createItems();

    public final EnumMap<PageType, PageItem> pageItems = createItems();
    public BaseFragment currentFragment;
    public PageType currentPage;
    private final MainActivity activity;
    /**
     * Null until a menu or grid registers; every use checks for null.
     */
    NavigationMenuManager menu;
    NavigationGridManager grid;

    public PageNavigator(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Whether the page can be shown: a page of a feature needs the feature granted by the current
     * subscription, or, when ignoreSubscription is set, only the feature in this product.
     */
    public static boolean isPageAvailable(Context context, PageType page, boolean ignoreSubscription) {
        PageItem item = PAGES.get(page);
        if (item == null) {
            return false;
        }
        // Pages without a feature, such as HOME, SUBSCRIBE and ABOUT, are always available.
        if (item.feature == null) {
            return true;
        }
        return ignoreSubscription ? item.feature.isAvailable(context)
                : ProtectionFeature.AccessLevel.forCurrentSubscription().grantsAccess(context, item.feature);
    }

    @Override
    public void navigateTo(PageType page) {
        PageItem item = pageItems.get(page);
        if (item == null) {
            return;
        }
        // These pages launch something instead of a fragment and leave currentPage, the title and
        // the menu as they were.
        if (item.fragmentClass == null) {
            if (page == PageType.ABOUT) {
                activity.startActivity(new Intent(activity, AboutActivity.class));
            } else if (page == PageType.STATISTICS) {
                UiHelper.showProtectionStatistics();
            } else if (page == PageType.SETTINGS) {
                UiHelper.openSettings(activity, false);
            }
            return;
        }
        // A fragment is only rebuilt when it would differ: tapping HOME while the HomeFragment is
        // shown keeps it, but a missing fragment or one of another class is replaced.
        if (page != currentPage || currentFragment == null || currentFragment.getClass() != item.fragmentClass) {
            showFragment(item.fragmentClass);
        }
        currentPage = page;
        activity.setTitle(item.titleResId);
        if (menu != null) {
            // Refreshing moves the selected row to the new current page.
            menu.refresh();
        }
    }

    /** Replaces the page in the content frame with a new fragment of the given class. */
    public void showFragment(Class<?> fragmentClass) {
        BaseFragment fragment;
        try {
            // Needs a public no-argument constructor and a BaseFragment subclass; a reflection
            // failure becomes an IllegalStateException.
            fragment = (BaseFragment) fragmentClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragmentClass.getName()).commitAllowingStateLoss();
        currentFragment = fragment;
    }

    public void setPageWarning(PageType page, PageWarningLevel level) {
        PageItem item = pageItems.get(page);
        // Setting the level a page already has returns early, so menu and grid are not rebuilt for
        // nothing.
        if (item == null || item.warningLevel == level) {
            return;
        }
        item.warningLevel = level;
        if (menu != null) {
            menu.refresh();
        }
        if (grid != null) {
            grid.refresh();
        }
    }
}
