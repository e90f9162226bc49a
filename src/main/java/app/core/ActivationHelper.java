package app.core;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;

/**
 * The build's activation configuration, loaded once on first use. This build is not preactivated:
 * activation comes from a stored activation code or a subscription.
 */
public final class ActivationHelper {
    private static volatile ActivationHelper instance;

    /** 0 while no activation is present, 1 once one is (set when the configuration is read). */
    public static int status;

    public final Context context;
    public final Resources resources;

    private ActivationHelper(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    public static ActivationHelper getInstance() {
        if (instance == null) {
            synchronized (ActivationHelper.class) {
                if (instance == null) {
                    instance = new ActivationHelper(MobileSecurityApplication.getAppContext());
                }
            }
        }
        status = isActivated() ? 1 : 0;
        return instance;
    }

    /** True for a preactivated build. */
    public static boolean isActivated() {
        return false;
    }

    public static boolean isDebugMode() {
        return false;
    }

    /** True when the build needs no sign-in. */
    public static boolean isLoginless() {
        return false;
    }

    /** True when trials can be started from the activation screen. */
    public static boolean isEnabled() {
        return true;
    }

    /** Licensed: a valid licence or a subscription is in force. */
    public static boolean isLicensed(TimeRecord record, ServiceState state) {
        return state == ServiceState.Valid || state == ServiceState.Subscribed;
    }

    /** The subscribe page is offered while no subscription is in force. */
    public static boolean shouldShowSubscribe(TimeRecord record, ServiceState state) {
        return state == ServiceState.Free || state == ServiceState.Trial || state == ServiceState.Expired
                || state == ServiceState.Resigned;
    }
}
