/*
 * Carries the remote on/off value for browsing protection through one item registered under
 * /Value. apply turns the feature on for 1 and off for any other value, posting a change only when
 * the current state differs. It then applies the item itself and reports a change if either step
 * made one.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem;

import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public class SafeBrowsingRemoteSettingHandler extends FeatureRemoteSettingHandler {

    public SafeBrowsingRemoteSettingHandler() {
        this.itemsByPath.put("/Value", new RemoteAppSettingItem.RemoteAppSettingIntegerItem(0, 1,
                ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));
    }

    @Override
    public final boolean apply() {
        boolean applied = false;

        final Context context = MobileSecurityApplication.getAppContext();
        
        final RemoteAppSettingItem.RemoteAppSettingIntegerItem incomingItem =
                (RemoteAppSettingItem.RemoteAppSettingIntegerItem) this.itemsByPath.get("/Value");

        if (incomingItem != null) {
            // With no value present, the feature state is left untouched.
            if (incomingItem.value != null) {
                boolean enable = incomingItem.value == 1;
                boolean currentState = ProtectionFeature.BROWSING_PROTECTION.isEnabled(context);

                if (currentState != enable) {
                	ProtectionManager.getInstance()
                            .postFeatureChange(ProtectionFeature.BROWSING_PROTECTION.ordinal(), enable);
                    applied = true;
                }
            }
            // This runs even when no feature change was posted, so the item alone can still report
            // a change.
            applied = incomingItem.apply() ? true : applied;
        }
        return applied;
    }
}
