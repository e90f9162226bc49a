/*
 * Applies merged remote values to app control. handle first turns the time section into seven day
 * schedules and writes them, together with the sync flag, to the manager. Only after that, and
 * only when consent is already stored, does it turn the application list into per-package
 * policies. applySettings finally writes the policies, a default policy for unlisted apps, and the
 * BLOCK_NEW_APPS and REMOTE_APP_CONTROL_ENABLED settings. A parse failure in either step makes
 * handle return false, but schedules already written stay in place.
 */
package app.core;

import com.telteno.ms.cosmos.CosmosMergedValues;
import com.telteno.ms.cosmos.ICosmosValuesHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class CosmosAppControlHandler implements ICosmosValuesHandler {
    private final String handlerName;

    public CosmosAppControlHandler() {
        this.handlerName = "AppCtrlCosmosValuesHandler";
    }

    /**
     * Returns true once settings are applied and false if the schedule or policy parse fails.
     * enabled starts as true, so the no-consent path clears BLOCK_NEW_APPS.
     */
    @Override
    public final boolean handle(final CosmosMergedValues values) {
        boolean enabled = true;
        final Map<String, Doorman.TimeLimitRule> schedule =
                buildTimeSchedule(values.common.time);

        // Consent is read from the stored setting, not from the incoming values, and it decides
        // whether remote app policies are used at all.
        final boolean consent =
                ProtectionManager.getInstance().getScanStateStore().isSettingEnabled(
                        AppControlSetting.HAS_APP_CONTROL_CONSENT);

        if (schedule == null) {
            return false;
        }

        final AppControlManager2 manager =
                ProtectionManager.getInstance().getScanStateStore();
        // Schedules are written even without consent; only the policies depend on it.
        manager.setSyncEnabled(values.common.time.enabled);
        for (final Map.Entry<String, Doorman.TimeLimitRule> entry : schedule.entrySet()) {
            manager.setDaySchedule(entry.getValue());
        }

        if (consent) {
            final Map<String, AppControlManager2.AppPolicy> apps =
                    buildAppPolicies(values.common.applications);

            if (apps == null) {
                return false;
            }

            // The assignment also stores allow_unknown in enabled. True gives AllowWithTimeLimits
            // as the default and clears BLOCK_NEW_APPS; false gives BlockAlways and sets it.
            final AppControlManager2.AppPolicy defaultPolicy =
                    (enabled = values.common.applications.control.allow_unknown) ?
                            AppControlManager2.AppPolicy.AllowWithTimeLimits :
                            AppControlManager2.AppPolicy.BlockAlways;

            return applySettings(values.common.applications.control.enabled, apps, defaultPolicy,
                    enabled);
        }
        // Without consent, there are no per-app policies, AllowWithTimeLimits is the default,
        // BLOCK_NEW_APPS is false and REMOTE_APP_CONTROL_ENABLED is false.
        return applySettings(false, new HashMap(),
                AppControlManager2.AppPolicy.AllowWithTimeLimits, enabled);
    }

    /**
     * Builds one rule per weekday, keyed by lowercase day name, so the same keys can be looked up
     * in the quota and curfew sections. Any SettingsException drops the whole map and yields null.
     */
    private static Map<String, Doorman.TimeLimitRule> buildTimeSchedule(
            final CosmosMergedValues.Common.Time time) {
        try {
            final HashMap<String, Doorman.TimeLimitRule> scheduleMap = new HashMap<>(7);
            scheduleMap.put("sunday", new Doorman.TimeLimitRule(Calendar.SUNDAY));
            scheduleMap.put("monday", new Doorman.TimeLimitRule(Calendar.MONDAY));
            scheduleMap.put("tuesday", new Doorman.TimeLimitRule(Calendar.TUESDAY));
            scheduleMap.put("wednesday", new Doorman.TimeLimitRule(Calendar.WEDNESDAY));
            scheduleMap.put("thursday", new Doorman.TimeLimitRule(Calendar.THURSDAY));
            scheduleMap.put("friday", new Doorman.TimeLimitRule(Calendar.FRIDAY));
            scheduleMap.put("saturday", new Doorman.TimeLimitRule(Calendar.SATURDAY));

            if (time.quota.enabled) {
                for (final Map.Entry<String, Doorman.TimeLimitRule> entry : scheduleMap.entrySet()) {
                    final CosmosMergedValues.Common.Time.Quota.QuotaDay quota =
                            time.quota.getDay(entry.getKey());
                    // Days missing from the quota, or switched off there, keep their default rule.
                    if (quota == null || !quota.enabled) continue;

                    final Doorman.TimeLimitRule daySchedule = entry.getValue();
                    // The duration is multiplied by 1000, so 3600 becomes 3,600,000.
                    daySchedule.setDailyLimit(quota.duration * 1000);
                    // This is always true here, since disabled days were skipped above.
                    daySchedule.hasAdHoc = quota.enabled;
                }
            }

            if (time.curfew.enabled) {
                for (final Map.Entry<String, Doorman.TimeLimitRule> entry : scheduleMap.entrySet()) {
                    final CosmosMergedValues.Common.Time.Curfew.CurfewDay quota =
                            time.curfew.getDay(entry.getKey());
                    // Only a missing day is skipped; each listed range becomes a TimeSlot, and an
                    // empty range list gives an empty slot list.
                    if (quota == null) continue;

                    final ArrayList<TimeSlot> ranges = new ArrayList<>();
                    for (
                            final CosmosMergedValues.Common.Time.Curfew.CurfewDay.Range range
                            : quota.ranges) {
                        final TimeSlot slot = new TimeSlot(
                                range.from,
                                range.until);
                        ranges.add(slot);
                    }
                    final Doorman.TimeLimitRule daySchedule = entry.getValue();
                    daySchedule.setTimeLimits(ranges);
                }
            }

            return scheduleMap;
        } catch (SettingsException e) {
            return null;
        }
    }

    /**
     * Maps each control entry to a policy keyed by its packageId, not by the map key, so a
     * repeated packageId keeps the last one seen. Any exception, such as a null entry, yields
     * null.
     */
    private static Map<String, AppControlManager2.AppPolicy> buildAppPolicies(
            final CosmosMergedValues.Common.Applications values) {
        final Map<String, AppControlManager2.AppPolicy> map = new HashMap<>();
        try {
            for (final Map.Entry<String, CosmosMergedValues.Common.Applications.Control.ControlApp>
                    entry : values.control.map.entrySet()) {
                AppControlManager2.AppPolicy policy =
                        AppControlManager2.AppPolicy.AllowWithTimeLimits;

                final CosmosMergedValues.Common.Applications.Control.ControlApp app =
                        entry.getValue();
                // Disallowed apps are blocked only when control is enabled; otherwise they keep
                // AllowWithTimeLimits. Allowed apps without a time limit get AllowAlways, while
                // allowed=true with time_limited=true stays AllowWithTimeLimits.
                if (!app.allowed) {
                    if (values.control.enabled) {
                        policy = AppControlManager2.AppPolicy.BlockAlways;
                    }
                } else if (!app.time_limited) {
                    policy = AppControlManager2.AppPolicy.AllowAlways;
                }
                map.put(app.packageId, policy);
            }
        } catch (Exception e) {
            return null;
        }
        return map;
    }

    private static boolean applySettings(
            final boolean enabled,
            final Map<String, AppControlManager2.AppPolicy> values,
            final AppControlManager2.AppPolicy defaultPolicy,
            final boolean allowUnknown) {
        final AppControlManager2 manager =
                ProtectionManager.getInstance().getScanStateStore();
        manager.setPolicies(values, defaultPolicy);
        // BLOCK_NEW_APPS is the inverse of allowUnknown. The method has no failure path and always
        // returns true.
        manager.setSetting(AppControlSetting.BLOCK_NEW_APPS, !allowUnknown);
        manager.setSetting(AppControlSetting.REMOTE_APP_CONTROL_ENABLED, enabled);
        return true;
    }
}
