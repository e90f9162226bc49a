/*
 * Declares the app-control contract: per-app policies and block lists, installed package lookup,
 * weekly day schedules with daily limits and curfews, ad hoc and remaining time, keyed settings
 * with a version and sync flags, and change listeners. Policies travel either as AppPolicy values
 * or as their int codes. CosmosAppControlHandler, for one, writes day schedules and policies
 * through setDaySchedule, setPolicies and setSetting, and switches sync with setSyncEnabled.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AppControlManager2 {
    Set<String> getAppIds();

    ArrayList<String> getBlockedPackages();

    List<PackageInfo> getInstalledPackageInfos();

    void removeApp(String id);

    Set<String> getBlockedAppIds();

    Doorman.TimeLimitRule getDaySchedule(int date);

    int getCurfewMinutes(Calendar time);

    int getPolicyCode(AppControlManager2.AppPolicy policy);

    AppPolicy resolvePolicy(String id, String category);

    List<String> getPackageNames();

    boolean isWithinCurfew(Calendar time);

    void setTimeLimit(String id, int minutes);

    int getRemainingTime(Calendar time);

    Date getLastUpdate(String id);

    void setAppPolicy(String id, AppPolicy policy);

    boolean checkPermissions(Context context);

    void refresh();

    boolean hasAllSettings(
            Listener onTime);

    void setSetting(AppControlSetting setting, boolean value);

    void setPolicies(Map<String, AppPolicy> apps, AppPolicy unknown);

    void setDaySchedule(Doorman.TimeLimitRule policy);

    void clearAppPolicy(final String id);

    void resetAdHocTime();

    boolean isSettingEnabled(
            final AppControlSetting setting);

    int getSettingsVersion();

    boolean isSyncPending();

    void setSettingsVersion(final int version);

    void loadSettings(final Map<AppControlSetting, Object> projection);

    boolean supportsSettings(
            final Listener<AppControlSetting> listener);

    boolean applyToggle(final boolean toggle);

    void setLastUpdate(final String id, final Date value);

    void setTimeLimitsEnabled(final boolean enabledLimits);

    boolean isUsageTracked();

    void setForceRefresh(final boolean value);

    void setSyncEnabled(final boolean syncEnabled);

    int getSyncInterval();

    void setSettingInt(final AppControlSetting setting, final int amount);

    int getRemainingMinutes();

    boolean isFirstRun();

    int getAppPolicyCode(final String id);

    boolean isAppBlocked(final String id);

    void registerListener(final AppControlListener appControlListener);

    void unregisterListener(final AppControlListener appControlListener);

    boolean isApplicationControlEnabled();

    int getSettingInt(final AppControlSetting setting);

    /**
     * Each policy carries a distinct int code: BasedOnCategory is -1 and the other three run from
     * 0 to 2.
     */
    enum AppPolicy {
        BasedOnCategory(-1),
        BlockAlways(0),
        AllowAlways(1),
        AllowWithTimeLimits(2);

        /**
         * Reverse lookup from code to policy, filled once when the enum class initialises;
         * SparseArray keeps the int keys unboxed.
         */
        private static final SparseArray<AppPolicy> codeMap = new SparseArray<>();

        static {
            for (final AppPolicy i : AppPolicy.values())
                AppPolicy.codeMap.put(i.code, i);
        }

        final int code;

        AppPolicy(final int code) {
            this.code = code;
        }

        /**
         * Falls back to BasedOnCategory for any code not in the table, so fromCode(7) and
         * fromCode(-1) both give BasedOnCategory; it never returns null.
         */
        public static AppPolicy fromCode(final int code) {
            final AppPolicy res = AppPolicy.codeMap.get(code);
            return (res != null) ? res : AppPolicy.BasedOnCategory;
        }
    }
}
