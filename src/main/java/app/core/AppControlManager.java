/*
 * Decides per-app access on top of AppControlDatabase and an AppControlSettings store: which
 * policy applies to each package, the time ranges and daily limit for each weekday, and per-app
 * usage. The database refers to a package by the integer index from indexOf, and work on a package
 * with no index (-1) is skipped. Settings are written as JSON text from the store's serializer.
 * Policy lookups go through resolvePolicy, which first gives an unlisted package a default through
 * clearAppPolicy and then resolves category-based policies. Schedule maths uses seconds since
 * midnight and Calendar day-of-week numbers 1 to 7 against getDaySchedule.
 */
package app.core;

import android.arch.lifecycle.LiveData$2;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppControlManager implements AppControlManager2 {
    private static final String TABLE_CATEGORIES = "app_categories";
    private static final String TABLE_DAILY_LIMITS = "daily_limits";
    private static final String TABLE_LIST = "application_list";
    private static final String TABLE_TIME_LIMITS = "time_limits";
    private static final String TABLE_USAGE = "app_usage";
    private final String browserClassName;
    private final Context context;
    private final AppControlDatabase database;
    private final String packageName;
    private final AppControlSettings settings = new AppControlSettings();

    public AppControlManager(Context context) {
        // The database is given this manager's own settings instance rather than a separate one.
        this.database = new AppControlDatabase(this.settings);
        this.context = context;
        this.packageName = MobileSecurityApplication.getAppContext().getPackageName();
        this.browserClassName = BrowserActivity.class.getName();
    }

    @Override
    public final synchronized boolean checkPermissions(Context context) {
        // True only when the parental control feature is enabled for the given context and the
        // application control flag is set; if either is off the result is false.
        return ProtectionFeature.PARENTAL_CONTROL.isEnabled(context) && this.settings.getBoolean(AppControlSetting.APPLICATION_CONTROL_ENABLED);
    }

    @Override
    public final void setTimeLimitsEnabled(boolean z) {
        // Passes the flag to InterceptionService as an intent extra; nothing is written to the
        // settings store here.
        Intent intent = new Intent(this.context, InterceptionService.class);
        intent.putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", z);
        this.context.startService(intent);
    }

    @Override
    public final void setSetting(AppControlSetting key, boolean z) {
        PrefStore appControlSettings = this.settings;
        // The boolean is stored as the JSON text the store's serializer produces, not as a raw
        // value.
        String serialize = appControlSettings.serializer.toJson(Boolean.valueOf(z), Boolean.TYPE);
        appControlSettings.putValue(key, serialize);
    }

    @Override
    public final boolean isSettingEnabled(AppControlSetting key) {
        return this.settings.getBoolean(key);
    }

    @Override
    public final void setSettingInt(AppControlSetting key, int i) {
        PrefStore appControlSettings = this.settings;
        String serialize = appControlSettings.serializer.toJson(Integer.valueOf(i), Integer.TYPE);
        appControlSettings.putValue(key, serialize);
    }

    @Override
    public final void loadSettings(Map<AppControlSetting, Object> map) {
        this.settings.putAll(map);
    }

    @Override
    public final int getSettingInt(AppControlSetting key) {
        return this.settings.getInt(key);
    }

    @Override
    public final List<String> getPackageNames() {
        Set<String> launcherPackages = getLauncherPackages();
        List queryPackageNames = this.database.queryPackageNames("c1=?", new String[]{Integer.toString(AppControlManager2.AppPolicy.AllowAlways.code)});
        List<String> arrayList = new ArrayList<>();
        for (String str : launcherPackages) {
            if (queryPackageNames.contains(str)) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    @Override
    public final Set<String> getAppIds() {
        // Starts from the getBlockedAppIds set and adds every installed application; flag 8192 is
        // PackageManager's match-uninstalled flag, so apps removed with their data kept are
        // included too.
        Set<String> appIds = getBlockedAppIds();
        for (String str : appIds) {
        }
        PackageManager packageManager = this.context.getPackageManager();
        Iterator<ApplicationInfo> it = packageManager.getInstalledApplications(8192).iterator();
        while (it.hasNext()) {
            ApplicationInfo applicationInfo = it.next();
            appIds.add(applicationInfo.packageName);
            String str2 = applicationInfo.packageName;
        }
        return appIds;
    }

    @Override
    public final Set<String> getBlockedAppIds() {
        Set<String> hashSet = new HashSet<>();
        hashSet.add("android");
        Intent intent = new Intent("android.intent.action.DIAL");
        addPackagesForIntent(this.context, intent, hashSet);
        Intent intent2 = new Intent("android.intent.action.CALL_EMERGENCY");
        intent2.setData(Uri.fromParts("tel", "112", null));
        addPackagesForIntent(this.context, intent2, hashSet);
        hashSet.add("com.google.android.talk");
        Intent intent3 = new Intent("android.intent.action.SENDTO", Uri.parse("sms:"));
        addPackagesForIntent(this.context, intent3, hashSet);
        for (String str : SystemPackages.getSystemPackages(this.context)) {
            hashSet.add(str);
        }
        hashSet.add("com.google.android.googlequicksearchbox");
        hashSet.add("com.android.systemui.navigationbar");
        hashSet.add("com.android.systemui");
        hashSet.add("com.android.keyguard");
        addPackagesForIntent(this.context, new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), hashSet);
        return hashSet;
    }

    private static void addPackagesForIntent(Context context, Intent intent, Set<String> set) {
        PackageManager packageManager = context.getPackageManager();
        // Flag 65536 is MATCH_DEFAULT_ONLY, so only activities that accept the default category
        // are considered. Of those, only components returned by
        // ComponentHelper.getSystemComponents are added, and a null or empty query result adds
        // nothing.
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 65536);
        List<ComponentName> systemComponents = (queryIntentActivities != null && queryIntentActivities.size() != 0) ? ComponentHelper.getSystemComponents(packageManager, queryIntentActivities) : null;
        if (systemComponents != null) {
            for (ComponentName componentName : systemComponents) {
                componentName.getPackageName();
                set.add(componentName.getPackageName());
            }
        }
    }

    @Override
    public final List<PackageInfo> getInstalledPackageInfos() {
        PackageManager packageManager = this.context.getPackageManager();
        Set<String> launcherPackages = getLauncherPackages();
        LinkedList<PackageInfo> linkedList = new LinkedList<>();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(8192);
        for (PackageInfo packageInfo : installedPackages) {
            if (launcherPackages.contains(packageInfo.packageName)) {
                linkedList.add(packageInfo);
                String str = packageInfo.packageName;
            } else {
                String str2 = packageInfo.packageName;
            }
        }
        return linkedList;
    }

    /**
     * Packages that own a MAIN/LAUNCHER activity, minus the getBlockedAppIds set, the system
     * settings app, this app itself and the packages AdminChecks reports. Each call repeats all of
     * these PackageManager queries.
     */
    private Set<String> getLauncherPackages() {
        PackageManager packageManager = this.context.getPackageManager();
        Set<String> blockedAppIds = getBlockedAppIds();
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
        Set<String> hashSet = new HashSet<>();
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            String str = resolveInfo.activityInfo.packageName;
            if (!blockedAppIds.contains(str) && !"com.android.settings".equals(str)) {
                hashSet.add(str);
            }
        }
        hashSet.remove(this.packageName);
        hashSet.removeAll(AdminChecks.getAdminPackages(this.context));
        return hashSet;
    }

    @Override
    public final void refresh() {
        PrefStore appControlSettings = this.settings;
        // Only raises FORCE_REFRESH_APPS; the next applyToggle(true) passes the flag to
        // setDirtyIfNeeded and clears it.
        appControlSettings.putValue(AppControlSetting.FORCE_REFRESH_APPS, appControlSettings.serializer.toJson(Boolean.TRUE, Boolean.TYPE));
    }

    @Override
    public final synchronized void registerListener(AppControlListener listener) {
        AppControlDatabase appControlDatabase = this.database;
        // Duplicates are ignored, so a single unregisterListener call removes a listener that
        // registered twice.
        if (!appControlDatabase.listeners.contains(listener)) {
            appControlDatabase.listeners.add(listener);
        }
    }

    @Override
    public final synchronized void unregisterListener(AppControlListener listener) {
        this.database.listeners.remove(listener);
    }

    @Override
    public final synchronized boolean supportsSettings(Listener<AppControlSetting> listener) {
        // Both this method and hasAllSettings act on the settings store's listeners, not the
        // database's: this one adds, hasAllSettings removes, and each returns the store's result.
        return this.settings.addListener(listener);
    }

    @Override
    public final synchronized boolean hasAllSettings(Listener listener) {
        return this.settings.removeListener(listener);
    }

    @Override
    public final boolean isApplicationControlEnabled() {
        return this.settings.getBoolean(AppControlSetting.APPLICATION_CONTROL_ENABLED);
    }

    @Override
    public final synchronized boolean applyToggle(boolean z) {
        // Enabling succeeds only when setDirtyIfNeeded, given the current FORCE_REFRESH_APPS flag,
        // returns true; that flag is then reset and the enabled flag written. If it returns false,
        // nothing is written and false is returned. Disabling always writes false and returns
        // true.
        if (z) {
            if (this.database.setDirtyIfNeeded(this.settings.getBoolean(AppControlSetting.FORCE_REFRESH_APPS))) {
                PrefStore appControlSettings = this.settings;
                appControlSettings.putValue(AppControlSetting.FORCE_REFRESH_APPS, appControlSettings.serializer.toJson(Boolean.FALSE, Boolean.TYPE));
            } else {
                return false;
            }
        }
        PrefStore appControlSettings2 = this.settings;
        appControlSettings2.putValue(AppControlSetting.APPLICATION_CONTROL_ENABLED, appControlSettings2.serializer.toJson(Boolean.valueOf(z), Boolean.TYPE));
        return true;
    }

    @Override
    public final boolean isUsageTracked() {
        return this.settings.getBoolean(AppControlSetting.TIME_LIMITS_ENABLED);
    }

    @Override
    public final void setSyncEnabled(boolean z) {
        PrefStore appControlSettings = this.settings;
        // Writes TIME_LIMITS_ENABLED, the same flag isUsageTracked reads.
        appControlSettings.putValue(AppControlSetting.TIME_LIMITS_ENABLED, appControlSettings.serializer.toJson(Boolean.valueOf(z), Boolean.TYPE));
    }

    @Override
    public final synchronized ArrayList<String> getBlockedPackages() {
        AppControlDatabase appControlDatabase;
        String[] strArr;
        appControlDatabase = this.database;
        strArr = new String[]{Integer.toString(AppControlManager2.AppPolicy.BlockAlways.code)};
        AppControlManager2.AppPolicy appPolicy = AppControlManager2.AppPolicy.AllowWithTimeLimits;
        // Returns the packages whose policy code in column c1 equals BlockAlways.
        return appControlDatabase.queryPackageNames("c1=?", strArr);
    }

    @Override
    public final synchronized void resetAdHocTime() {
        // Wipes every setting in the store and all data in the database, not only the ad hoc time.
        this.settings.clear();
        this.database.clearAll();
    }

    @Override
    public final synchronized AppControlManager2.AppPolicy resolvePolicy(String str, String str2) {
        AppControlManager2.AppPolicy appPolicy;
        AppControlManager2.AppPolicy appPolicy2;
        // This app's own package with a class name is decided here: the browser activity gets
        // AllowWithTimeLimits and any other class AllowAlways. With a null class name, the package
        // goes through the normal lookup below.
        if (str2 != null && str.equals(this.packageName)) {
            String str3 = this.browserClassName;
            boolean equals = str3.equals(str2);
            return equals ? AppControlManager2.AppPolicy.AllowWithTimeLimits : AppControlManager2.AppPolicy.AllowAlways;
        }
        // A package with no row first gets a default policy stored by clearAppPolicy, so getPolicy
        // below reads a stored value.
        if (isAppBlocked(str)) {
            clearAppPolicy(str);
        }
        AppControlDatabase appControlDatabase = this.database;
        AppControlManager2.AppPolicy policy = appControlDatabase.getPolicy(str);
        // BasedOnCategory is resolved from the package's categories. With no index or an empty
        // category set, the result stays BlockAlways.
        if (policy == AppControlManager2.AppPolicy.BasedOnCategory) {
            AppControlManager2.AppPolicy appPolicy3 = AppControlManager2.AppPolicy.BlockAlways;
            int indexOf = appControlDatabase.indexOf(str);
            if (indexOf != -1) {
                Set<AppCategory> categories = appControlDatabase.getCategories(indexOf);
                if (categories.size() > 0) {
                    appPolicy3 = AppControlManager2.AppPolicy.AllowAlways;
                    // Example: categories whose policies are AllowAlways and AllowWithTimeLimits
                    // give AllowWithTimeLimits; a category mapped to BlockAlways ends the loop at
                    // once with BlockAlways.
                    Iterator<AppCategory> it = categories.iterator();
                    // The most restrictive category policy wins
                    while (true) {
                        if (!it.hasNext()) {
                            appPolicy2 = appPolicy3;
                            break;
                        }
                        AppControlManager2.AppPolicy policyForCategory = appControlDatabase.getPolicyForCategory(it.next());
                        switch (appPolicy3) {
                            case BasedOnCategory:
                                appPolicy3 = policyForCategory;
                                break;
                            case AllowAlways:
                                if (policyForCategory == AppControlManager2.AppPolicy.AllowWithTimeLimits || policyForCategory == AppControlManager2.AppPolicy.BlockAlways) {
                                    appPolicy3 = policyForCategory;
                                    break;
                                } else {
                                    break;
                                }
                            case AllowWithTimeLimits:
                                if (policyForCategory == AppControlManager2.AppPolicy.BlockAlways) {
                                    appPolicy3 = policyForCategory;
                                    break;
                                } else {
                                    break;
                                }
                            case BlockAlways:
                                break;
                            default:
                                appPolicy3 = AppControlManager2.AppPolicy.AllowAlways;
                                break;
                        }
                        // Stopping here is enough, because no later category can lower a
                        // BlockAlways result.
                        if (appPolicy3 == AppControlManager2.AppPolicy.BlockAlways) {
                            appPolicy2 = AppControlManager2.AppPolicy.BlockAlways;
                            break;
                        }
                    }
                    appPolicy = appPolicy2;
                    return appPolicy;
                }
            }
            policy = appPolicy3;
        }
        appPolicy = policy;
        return appPolicy;
    }

    @Override
    public final synchronized void setAppPolicy(String str, AppControlManager2.AppPolicy appPolicy) {
        AppControlDatabase appControlDatabase = this.database;
        // Every policy write marks the database dirty, including the defaults that clearAppPolicy
        // writes.
        appControlDatabase.setPolicy(str, appPolicy);
        appControlDatabase.setDirty(true);
    }

    @Override
    public final synchronized void clearAppPolicy(String str) {
        PrefStore applicationSettings;
        AppControlManager2.AppPolicy appPolicy;
        // Chooses and stores a default policy. Packages listed by SystemPackages get AllowAlways.
        // Otherwise, if the signed-in flag is set, an app with consent keeps the policy findPolicy
        // returns, or gets BlockAlways or AllowWithTimeLimits by BLOCK_NEW_APPS when there is
        // none; without consent it gets AllowWithTimeLimits. If the flag is not set,
        // BLOCK_NEW_APPS chooses between BlockAlways and AllowAlways.
        applicationSettings = ApplicationSettings.getInstance();
        Iterator<String> it = SystemPackages.getSystemPackages(this.context).iterator();
        boolean z = false;
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (it.next().equals(str)) {
                z = true;
                break;
            }
        }
        if (z) {
            appPolicy = AppControlManager2.AppPolicy.AllowAlways;
        } else if (applicationSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            if (this.settings.getBoolean(AppControlSetting.HAS_APP_CONTROL_CONSENT)) {
                appPolicy = this.database.findPolicy(str);
                boolean z2 = false;
                // z2 marks a block that came from the BLOCK_NEW_APPS default rather than from a
                // stored policy; only then is the app's id also put in the third list.
                if (appPolicy == null) {
                    if (this.settings.getBoolean(AppControlSetting.BLOCK_NEW_APPS)) {
                        appPolicy = AppControlManager2.AppPolicy.BlockAlways;
                        z2 = true;
                    } else {
                        appPolicy = AppControlManager2.AppPolicy.AllowWithTimeLimits;
                    }
                }
                DisManager.getInstance();
                if (DisManager.isEnabled()) {
                    // Any exception from building or queuing the entry is caught, so the policy is
                    // still stored below.
                    try {
                        InstalledApp installedApp = new InstalledApp(str);
                        ArrayList<InstalledApp> arrayList = new ArrayList<>();
                        arrayList.add(installedApp);
                        ArrayList<String> arrayList2 = new ArrayList<>();
                        if (z2) {
                            arrayList2.add(installedApp.id);
                        }
                        DisManager.queuePendingData(arrayList, null, arrayList2);
                    } catch (Exception e) {
                    }
                }
            } else {
                appPolicy = AppControlManager2.AppPolicy.AllowWithTimeLimits;
            }
        } else if (this.settings.getBoolean(AppControlSetting.BLOCK_NEW_APPS)) {
            appPolicy = AppControlManager2.AppPolicy.BlockAlways;
        } else {
            appPolicy = AppControlManager2.AppPolicy.AllowAlways;
        }
        setAppPolicy(str, appPolicy);
    }

    @Override
    public final synchronized void setPolicies(Map<String, AppControlManager2.AppPolicy> map, AppControlManager2.AppPolicy appPolicy) {
        this.database.removePolicies(map);
        this.database.insertPolicies(map, appPolicy);
    }

    @Override
    public final synchronized Doorman.TimeLimitRule getDaySchedule(int i) {
        return this.database.getDaySchedule(i);
    }

    @Override
    public final void setDaySchedule(Doorman.TimeLimitRule timeLimitRule) {
        synchronized (this) {
            // Replaces the day's ranges: every time_limits row for the day is deleted, then one
            // row is written per slot with c0 the day, c1 the start and c2 the end.
            AppControlDatabase appControlDatabase = this.database;
            int i = timeLimitRule.day;
            ArrayList<TimeSlot> arrayList = timeLimitRule.timeLimits;
            appControlDatabase.delete(TABLE_TIME_LIMITS, "c0=?", new String[]{String.valueOf(i)});
            for (TimeSlot timeSlot : arrayList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("c0", Integer.valueOf(i));
                contentValues.put("c1", Integer.valueOf(timeSlot.start));
                contentValues.put("c2", Integer.valueOf(timeSlot.end));
                try {
                    appControlDatabase.insert(TABLE_TIME_LIMITS, contentValues);
                } catch (Throwable th) {
                    throw th;
                }
            }
            int i2 = timeLimitRule.dailyLimit;
            boolean z = timeLimitRule.hasAdHoc;
            // The daily_limits row for the day holds c1 the daily limit and c2 the ad hoc flag. It
            // is updated when the query returns a cursor and inserted otherwise.
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("c0", Integer.valueOf(i));
            contentValues2.put("c1", Integer.valueOf(i2));
            contentValues2.put("c2", Boolean.valueOf(z));
            String[] strArr = {String.valueOf(i)};
            Cursor cursor = null;
            try {
                cursor = appControlDatabase.query(TABLE_DAILY_LIMITS, "c0=?", strArr, null);
                if (cursor != null) {
                    appControlDatabase.update(TABLE_DAILY_LIMITS, "c0=?", strArr, contentValues2);
                } else {
                    appControlDatabase.insert(TABLE_DAILY_LIMITS, contentValues2);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Saving a schedule resets AD_HOC_TIME to 0 through the store ProtectionManager
            // provides, not through this manager's settings field.
            ProtectionManager.getInstance().getScanStateStore().setSettingInt(AppControlSetting.AD_HOC_TIME, 0);
        }
    }

    @Override
    public final synchronized int getSyncInterval() {
        Number number;
        // Reads AD_HOC_TIME and gives 0 when the stored number is null.
        number = this.settings.getInt(AppControlSetting.AD_HOC_TIME);
        return number != null ? number.intValue() : 0;
    }

    @Override
    public final synchronized void setSettingsVersion(int i) {
        PrefStore appControlSettings = this.settings;
        // Writes AD_HOC_TIME, the value getSyncInterval returns.
        appControlSettings.putValue(AppControlSetting.AD_HOC_TIME, appControlSettings.serializer.toJson(Integer.valueOf(i), Integer.TYPE));
    }

    @Override
    public final synchronized int getSettingsVersion() {
        // Returns the database's total usage; getRemainingMinutes returns this same value.
        return this.database.getTotalUsage();
    }

    private synchronized void clearUsage() {
        // Deletes every app_usage row and resets AD_HOC_TIME to 0.
        this.database.delete(TABLE_USAGE, null, null);
        PrefStore appControlSettings = this.settings;
        appControlSettings.putValue(AppControlSetting.AD_HOC_TIME, appControlSettings.serializer.toJson(Integer.valueOf(0), Integer.TYPE));
    }

    @Override
    public final synchronized boolean isFirstRun() {
        Calendar calendar;
        boolean z;
        // Compares Clock's current time with the newest usage timestamp. If there is no timestamp,
        // or the helper check on the two dates returns false, all usage is cleared and true is
        // returned; otherwise usage is kept and false is returned.
        calendar = Clock.getCalendar(this.context);
        Date lastUsageDate = getLastUsageDate();
        z = false;
        if (lastUsageDate == null || !LiveData$2.ॱ(calendar.getTime(), lastUsageDate)) {
            clearUsage();
            z = true;
        }
        return z;
    }

    @Override
    public final synchronized int getAppPolicyCode(String str) {
        return this.database.getAppPolicyCode(str);
    }

    @Override
    public final synchronized void setTimeLimit(String str, int i) {
        // Writes i into column c1 of the package's app_usage row, keyed by its index in c0. An
        // existing row keeps its c2 timestamp and a new row gets c2 = 0. A package with no index
        // is skipped; after a write the database dirty flag is cleared.
        AppControlDatabase appControlDatabase = this.database;
        int indexOf = appControlDatabase.indexOf(str);
        if (indexOf != -1) {
            Cursor cursor = null;
            try {
                String[] strArr = {String.valueOf(indexOf)};
                cursor = appControlDatabase.query(TABLE_USAGE, "c0=?", strArr, null);
                ContentValues contentValues = new ContentValues();
                contentValues.put("c0", Integer.valueOf(indexOf));
                contentValues.put("c1", Integer.valueOf(i));
                contentValues.put("c2", Integer.valueOf(0));
                if (cursor != null) {
                    contentValues.put("c2", Long.valueOf(cursor.getLong(cursor.getColumnIndex("c2"))));
                    appControlDatabase.update(TABLE_USAGE, "c0=?", strArr, contentValues);
                } else {
                    appControlDatabase.insert(TABLE_USAGE, contentValues);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            appControlDatabase.setDirty(false);
        }
    }

    private synchronized Date getLastUsageDate() {
        AppControlDatabase appControlDatabase;
        appControlDatabase = this.database;
        // Sorting by c2 descending puts the newest timestamp first; when the query returns no
        // cursor the result is null.
        Cursor query = appControlDatabase.query(TABLE_USAGE, null, null, "c2 DESC");
        if (query != null) {
            long j = query.getLong(query.getColumnIndex("c2"));
            query.close();
            return new Date(j);
        }
        return null;
    }

    @Override
    public final synchronized Date getLastUpdate(String str) {
        return this.database.getLastUpdate(str);
    }

    @Override
    public final synchronized void setLastUpdate(String str, Date date) {
        // Works like setTimeLimit but for column c2: it stores the date in milliseconds and keeps
        // the existing c1 value, or 0 for a new row. Unlike setTimeLimit, it leaves the dirty flag
        // alone.
        AppControlDatabase appControlDatabase = this.database;
        int indexOf = appControlDatabase.indexOf(str);
        if (indexOf != -1) {
            Cursor cursor = null;
            try {
                String[] strArr = {String.valueOf(indexOf)};
                cursor = appControlDatabase.query(TABLE_USAGE, "c0=?", strArr, null);
                ContentValues contentValues = new ContentValues();
                contentValues.put("c0", Integer.valueOf(indexOf));
                contentValues.put("c1", Integer.valueOf(0));
                contentValues.put("c2", Long.valueOf(date.getTime()));
                if (cursor != null) {
                    contentValues.put("c1", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("c1"))));
                    appControlDatabase.update(TABLE_USAGE, "c0=?", strArr, contentValues);
                } else {
                    appControlDatabase.insert(TABLE_USAGE, contentValues);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public final synchronized void removeApp(String str) {
        // With consent recorded and DisManager enabled, the app's unique id is queued in the
        // second list before local data goes. Category rows (by c0) and the list row (by ID) are
        // then deleted by index; app_usage rows are left in place.
        if (this.settings.getBoolean(AppControlSetting.HAS_APP_CONTROL_CONSENT)) {
            DisManager.getInstance();
            if (DisManager.isEnabled()) {
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(InstalledApp.buildUniqueId(str));
                DisManager.queuePendingData(null, arrayList, null);
            }
        }
        AppControlDatabase appControlDatabase = this.database;
        int indexOf = appControlDatabase.indexOf(str);
        if (indexOf != -1) {
            String[] strArr = {String.valueOf(indexOf)};
            appControlDatabase.delete(TABLE_CATEGORIES, "c0=?", strArr);
            appControlDatabase.delete(TABLE_LIST, "ID=?", strArr);
        }
    }

    @Override
    public final synchronized boolean isAppBlocked(String str) {
        AppControlDatabase appControlDatabase = this.database;
        // Looks the package up by its mapped key in column c0. The result is true when no cursor
        // comes back, meaning the package has no entry; resolvePolicy relies on this to store a
        // default.
        String key = appControlDatabase.keyMapper.toKey(str);
        Cursor cursor = appControlDatabase.queryByColumn("c0", key);
        boolean z = cursor == null;
        if (cursor != null) {
            cursor.close();
        }
        return z;
    }

    @Override
    public final synchronized int getRemainingMinutes() {
        // Both callers take this as today's usage in ms and compare it with the day's limit.
        return getSettingsVersion();
    }

    @Override
    public final synchronized boolean isSyncPending() {
        // Reads MALFUNCTION_STATUS, the flag setForceRefresh writes.
        return this.settings.getBoolean(AppControlSetting.MALFUNCTION_STATUS);
    }

    @Override
    public final synchronized void setForceRefresh(boolean z) {
        PrefStore appControlSettings = this.settings;
        appControlSettings.putValue(AppControlSetting.MALFUNCTION_STATUS, appControlSettings.serializer.toJson(Boolean.valueOf(z), Boolean.TYPE));
    }

    @Override
    public final boolean isWithinCurfew(Calendar calendar) {
        // Converts the time to seconds since midnight (14:30:15 gives 52215) and checks it against
        // each of today's slots, both bounds included. Days run from 1 (Sunday) to 7 (Saturday),
        // as in Calendar.DAY_OF_WEEK.
        int i = (calendar.get(11) * 3600) + (calendar.get(12) * 60) + calendar.get(13);
        for (TimeSlot timeSlot : getDaySchedule(calendar.get(7)).timeLimits) {
            if (i >= timeSlot.start && i <= timeSlot.end) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int getCurfewMinutes(Calendar calendar) {
        // The result is in seconds, not minutes: the time until the next slot starts, or -1 when
        // now is already inside a slot or no slot is found in the seven days checked.
        if (isWithinCurfew(calendar)) {
            return -1;
        }
        int i = calendar.get(7);
        int i2 = (calendar.get(11) * 3600) + (calendar.get(12) * 60) + calendar.get(13);
        int i3 = 0;
        // Seconds until the next allowed range begins, looking up to a week ahead
        for (int i4 = 0; i4 < 7; i4++) {
            int i5 = i + i4;
            // Day numbers wrap after Saturday: 7 plus one gives 8, which becomes 1, Sunday.
            if (i5 > 7) {
                i5 -= 7;
            }
            ArrayList<TimeSlot> arrayList = getDaySchedule(i5).timeLimits;
            if (i == i5) {
                for (TimeSlot next : arrayList) {
                    if (next.start > i2) {
                        return next.start - i2;
                    }
                }
                // No later slot today, so i3 holds the seconds left until midnight, and each empty
                // day after it adds 86400. Example: at 80000 s with tomorrow's first slot at 3600,
                // the result is 6400 + 3600 = 10000.
                i3 = 86400 - i2;
            } else if (arrayList.size() > 0) {
                // Takes the first slot listed, which is the earliest start only if getDaySchedule
                // lists slots in start order.
                return arrayList.get(0).start + i3;
            } else {
                i3 += 86400;
            }
        }
        return -1;
    }

    @Override
    public final int getRemainingTime(Calendar calendar) {
        // Returns the second of day at which the allowed run containing now ends, or -1 when now
        // is outside every slot. Slots that touch (end + 1 == next start) are chained, which
        // assumes start order. Example: at 3700 with slots 3600–7200 and 7201–9000, the result is
        // 9000.
        if (!isWithinCurfew(calendar)) {
            return -1;
        }
        int i = calendar.get(7);
        int i2 = -1;
        Iterator<TimeSlot> it = getDaySchedule(i).timeLimits.iterator();
        while (true) {
            boolean z = true;
            if (!it.hasNext()) {
                break;
            }
            TimeSlot next = it.next();
            int i3 = (calendar.get(11) * 3600) + (calendar.get(12) * 60) + calendar.get(13);
            if (i3 < next.start || i3 > next.end) {
                z = false;
            }
            if (z) {
                i2 = next.end;
            } else if (i2 >= 0 && i2 + 1 == next.start) {
                i2 = next.end;
            }
        }
        // A run ending below 86400 ends today; one reaching 86400 is followed into the next day.
        if (i2 != 86400) {
            return i2;
        }
        // The range reaches midnight, so continue into the next day
        if (i < 7) {
            i++;
        } else {
            i = 1;
        }
        for (TimeSlot timeSlot : getDaySchedule(i).timeLimits) {
            // If the next day's first slot doesn't start at 0, the run stops at 86400. Example:
            // today 72000–86400, tomorrow 0–3600 and 3601–7200 gives 7200, a time of day on the
            // next day. With no slots tomorrow, 86400 is returned.
            if (i2 == 86400 && timeSlot.start != 0) {
                return i2;
            }
            if ((i2 == 86400 && timeSlot.start == 0) || i2 + 1 == timeSlot.start) {
                i2 = timeSlot.end;
            }
        }
        return i2;
    }

    @Override
    public final int getPolicyCode(AppControlManager2.AppPolicy appPolicy) {
        return this.database.getPolicyCode(appPolicy);
    }
}
