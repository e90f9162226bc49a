package com.telteno.ms.settings;

import java.util.HashSet;

/**
 * Kinds of notification the user can switch on or off (stored by name in APP_NOTIFICATIONS).
 */
public enum FsmsNotification {
    SHOW_APP_NOTIFICATIONS,
    SHOW_IN_APP_PUSH_NOTIFICATION,
    SHOW_TRUSTED_BANKING_SITE_NOTIFICATION,
    SHOW_BROWSER_ENFORCEMENT_NOTIFICATION,
    SHOW_WIFI_WARN_NOTIFICATION,
    SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION;

    /** Whether the user has this kind switched on (APP_NOTIFICATIONS; all on while unset). */
    public boolean isEnabled() {
        HashSet<?> names = ApplicationSettings.getInstance().get(ApplicationSettings.Key.APP_NOTIFICATIONS, HashSet.class);
        return names == null || names.contains(name());
    }

    /** All kinds are on by default. */
    public static HashSet<String> defaultNotifications() {
        HashSet<String> names = new HashSet<>();
        for (FsmsNotification n : values()) {
            names.add(n.name());
        }
        return names;
    }
}
