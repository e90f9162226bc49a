/*
 * Holds three app lists (installed apps, uninstalled app strings and auto-blocked app strings) and
 * turns them into the JSON body DisService posts. Every constructor goes through init, which
 * copies a base item's lists first and then appends the given lists. DisManager and DisService use
 * this to stack new data onto stored data, and isAnyItemsToSend decides whether a send is due.
 */
package com.telteno.ms.dis;

import android.content.Context;

import java.util.ArrayList;

import app.core.InstalledApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

class DisSettingItem {
    /**
     * After construction none of the three lists is null, because init always assigns a fresh
     * list. isAnyItemsToSend and getDisJson rely on this.
     */
    private ArrayList<InstalledApp> mInstalledApps;
    private ArrayList<String> mUninstalledApps;
    private ArrayList<String> mAutoBlockedApps;

    DisSettingItem() {
        init(null, null, null, null);
    }

    DisSettingItem(ArrayList<InstalledApp> installedApps,
                   ArrayList<String> uninstalledApps,
                   ArrayList<String> autoBlockedApps) {
        init(installedApps, uninstalledApps, autoBlockedApps, null);
    }

    DisSettingItem(ArrayList<InstalledApp> newInstalledApps,
                   ArrayList<String> newUninstalledApps,
                   ArrayList<String> autoBlockedApps, DisSettingItem newDisData) {
        init(newInstalledApps, newUninstalledApps, autoBlockedApps, newDisData);
    }

    /**
     * The second argument is the base and the first is appended to it. A null first item gives a
     * copy of the second; a null second gives a copy of the first.
     */
    DisSettingItem(DisSettingItem disSettingsItem, DisSettingItem newDisData) {
        if (disSettingsItem == null) {
            init(null, null, null, newDisData);
        } else {
            init(disSettingsItem.getInstalledApps(),
                 disSettingsItem.getUninstalledApps(),
                 disSettingsItem.getAutoBlockedApps(),
                 newDisData
            );
        }
    }

    private ArrayList<InstalledApp> getInstalledApps() {
        return mInstalledApps;
    }

    private ArrayList<String> getUninstalledApps() {
        return mUninstalledApps;
    }

    private ArrayList<String> getAutoBlockedApps() {
        return mAutoBlockedApps;
    }

    boolean isAnyItemsToSend() {
        // True if any of the three lists has at least one entry, null entries included.
        return mInstalledApps.size() > 0 ||
                mUninstalledApps.size() > 0 ||
                mAutoBlockedApps.size() > 0;
    }

    private void init(ArrayList<InstalledApp> newInstalledApps,
                      ArrayList<String> newUninstalledApps,
                      ArrayList<String> newAutoBlockedApps,
                      DisSettingItem newDisData) {
        // Copying through new ArrayList keeps the later addAll calls from changing the base item's
        // lists.
        mInstalledApps = (newDisData == null) ?
                new ArrayList<InstalledApp>() :
                new ArrayList<InstalledApp>(newDisData.getInstalledApps());
        mUninstalledApps = (newDisData == null) ?
                new ArrayList<String>() : new ArrayList<String>(newDisData.getUninstalledApps());
        mAutoBlockedApps = (newDisData == null) ?
                new ArrayList<String>() : new ArrayList<String>(newDisData.getAutoBlockedApps());

        // Null lists are skipped, so a caller may pass null for any list it has no changes in.
        if (newInstalledApps != null) {
            mInstalledApps.addAll(newInstalledApps);
        }
        if (newUninstalledApps != null) {
            mUninstalledApps.addAll(newUninstalledApps);
        }
        if (newAutoBlockedApps != null) {
            mAutoBlockedApps.addAll(newAutoBlockedApps);
        }
    }

    public String getDisJson(Context context) {
        JsonObject installedAppsObject = new JsonObject();
        JsonObject app;
        // Apps are keyed by id in one JSON object, so two entries with the same id keep only the
        // later one. An app queued twice sends its newest data.
        for (InstalledApp installedApp : mInstalledApps) {
            String key = installedApp.id;
            app = installedApp.toJson();
            installedAppsObject.add(key, app);
        }

        // uninstalled_apps
        JsonArray uninstalledAppsArray = new JsonArray();
        for (String uninstalledApp : mUninstalledApps) {
            // Null strings are written as JSON null rather than dropped, so the array length
            // matches the list size.
            uninstalledAppsArray.add(uninstalledApp == null ? JsonNull.INSTANCE : new JsonPrimitive(uninstalledApp));
        }

        // auto blocked apps
        JsonArray autoBlockedAppsArray = new JsonArray();
        for (String autoBlockedApp : mAutoBlockedApps) {
            autoBlockedAppsArray.add(autoBlockedApp == null ? JsonNull.INSTANCE :
                                               new JsonPrimitive(autoBlockedApp));
        }

        // An item with one uninstalled string "x" and nothing else yields installed_apps {},
        // uninstalled_apps ["x"], auto_blocked_apps [] and the fixed tenant_name.
        JsonObject json = new JsonObject();
        json.add(
                "installed_apps", installedAppsObject);
        json.add(
                "uninstalled_apps", uninstalledAppsArray);
        json.add(
                "auto_blocked_apps", autoBlockedAppsArray);
        JsonElement tenantName = new JsonPrimitive("fsafe");
        JsonElement tenant = tenantName == null ? JsonNull.INSTANCE : tenantName;
        json.add("tenant_name", tenant);


        return json.toString();
    }
}
