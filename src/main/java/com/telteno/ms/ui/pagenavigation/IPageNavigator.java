package com.telteno.ms.ui.pagenavigation;

/**
 * Shows the main screen's pages. The PageType ordinals are stored and sent in links, so the order
 * stays: HOME first, SETTINGS last.
 */
public interface IPageNavigator {
    enum PageType {
        HOME,
        ANTI_VIRUS,
        FINDER,
        PARENTAL_CONTROL,
        SUBSCRIBE,
        SAFE_BROWSER,
        SAFE_HOME,
        STATISTICS,
        UNINSTALL,
        ABOUT,
        YOUNITED,
        SETTINGS
    }

    void navigateTo(PageType page);
}
