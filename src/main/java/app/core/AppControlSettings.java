/*
 * Binds the AppControlSetting keys to a preference store under a fixed identifier string, and
 * seeds a default for all nine settings.
 */
package app.core;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;

/**
 * Default value for each setting, handed to PrefStore together with the app context and store
 * identifier.
 */
final class AppControlSettings extends PrefStore<AppControlSetting> {
    AppControlSettings() {
        super(
                MobileSecurityApplication.getAppContext(),
                "42c9cb94-d5a8-49a6-82a1-2c158122edbc",
                new HashMap<AppControlSetting, Object>() {{
                    // The version starts at 1 and the ad hoc time at 0; every other default is a
                    // Boolean.
                    this.put(AppControlSetting.SETTINGS_VERSION, 1);
                    this.put(AppControlSetting.APPLICATION_CONTROL_ENABLED, Boolean.FALSE);
                    this.put(AppControlSetting.TIME_LIMITS_ENABLED, Boolean.FALSE);
                    this.put(AppControlSetting.FORCE_REFRESH_APPS, Boolean.FALSE);
                    this.put(AppControlSetting.AD_HOC_TIME, 0);
                    this.put(AppControlSetting.MALFUNCTION_STATUS, Boolean.FALSE);
                    // BLOCK_NEW_APPS is the only setting that defaults to true; everything else
                    // starts off or at zero.
                    this.put(AppControlSetting.BLOCK_NEW_APPS, Boolean.TRUE);
                    this.put(AppControlSetting.HAS_APP_CONTROL_CONSENT, Boolean.FALSE);
                    this.put(AppControlSetting.REMOTE_APP_CONTROL_ENABLED, Boolean.FALSE);
                }}
        );
    }
}
