/*
 * Applies a remote anti-theft setting: the /Value integer turns anti-theft on or off and can
 * toggle listed remote-command features, and /EmailAddress stores or clears the contact address in
 * application settings. The constructor registers the items by path, parsing fills them in, and
 * apply reads them back, so apply must run after parsing. Turning anti-theft on requires device
 * admin to be active and a password to be stored, otherwise the handler marks itself failed.
 * Turning it on also switches the parental control features off, and turning it off clears the
 * password unless parental control is enabled.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.RemoteAppSettingItem;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.core.DeviceAdminManager;
import app.core.ExploitationProtection;
import app.core.FeatureSetting;
import core.ParentalControlRemoteItem;
import app.core.PrefStore;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.RemoteCommand;
import app.core.SecurityFeatureManager;
import core.SettingsEditor;
import app.core.XmlSettingItem;

/**
 * <p>Handler to parse and apply anti theft remote settings.</p>
 *
 */
public class AntiTheftRemoteSettingsHandler extends FeatureRemoteSettingHandler {

    /**
     * Items go into itemsByPath, the map that findItem uses for replace operations, so the base
     * applyValue reaches them by their plain path.
     */
    public AntiTheftRemoteSettingsHandler() {
        itemsByPath.put("/Value", new FeatureSetting.IntegerFeatureSetting());
        itemsByPath.put("/EmailAddress", new RemoteAppSettingItem.EmailAddressItem());
    }

    @Override
    final boolean apply() {
        boolean changed = false;

        // When no /Value node was parsed, value.value stays null: the on/off step is skipped, but
        // the feature list below can still be applied.
        FeatureSetting.IntegerFeatureSetting value = (FeatureSetting.IntegerFeatureSetting)itemsByPath.get("/Value");
        if (value != null) {
            if (value.value != null) {
                // Only 1 enables; any other integer, for example 0 or 5, is treated as a request
                // to disable.
                boolean antiTheftEnabled = (value.value == 1);
                // Disabling always goes ahead; enabling needs device admin and an existing
                // password, otherwise the else branch sets failed, which callers read through
                // hasFailed.
                if ((!antiTheftEnabled) || (DeviceAdminManager.getInstance().isAdminEnabled() &&
                    FSMSPasswordUtility.hasPassword())) {
                    Context context = MobileSecurityApplication.getAppContext();
                    // The password is cleared only when anti-theft is being disabled, parental
                    // control is off and a password exists; clearing counts as a change.
                    if (!antiTheftEnabled && !ProtectionFeature.PARENTAL_CONTROL.isEnabled(context) &&
                        FSMSPasswordUtility.hasPassword()) {
                        FSMSPasswordUtility.savePassword(null, null);
                        changed = true;
                    }

                    if (antiTheftEnabled) {
                        // Enabling anti-theft switches the parental control features off
                        ParentalControlSettings.getInstance().setParentalControlEnabled(false);
                        // App control's toggle and time limits are both switched off here,
                        // together with exploitation protection.
                        ProtectionManager.getInstance().getScanStateStore().applyToggle(false);
                        ExploitationProtection.getInstance().setExploitationProtection(false);
                        ProtectionManager.getInstance().getScanStateStore().setTimeLimitsEnabled(false);
                        // Builds a parental control item for the enabled key and pushes FALSE to
                        // every key it lists; the loop is skipped when the item has no keys.
                        ParentalControlRemoteItem parentalItem =
                            new ParentalControlRemoteItem(ParentalControlSettings.SettingKey.PARENTAL_CONTROL_ENABLED);
                        parentalItem.enabled = Boolean.FALSE;
                        if ((parentalItem.keys != null) && (parentalItem.keys.length != 0)) {
                            SettingsEditor parentalSettings = ParentalControlSettings.getInstance();
                            if (parentalItem.enabled != null) {
                                for (ParentalControlSettings.SettingKey key : parentalItem.keys) {
                                    parentalSettings.applySetting(key, parentalItem.enabled);
                                }
                            }
                        }
                        new XmlSettingItem.IntegerSetting().enabled = Boolean.FALSE;
                    }
                } else {
                    failed = true;
                }
            }
            // The feature options are applied only when an editable flag was parsed into enabled;
            // changed becomes true if any applySetting call reports a change.
            if ((value.features != null) && (value.features.length != 0)) {
                boolean featuresChanged = false;
                SettingsEditor editor = SecurityFeatureManager.getInstance().getRemoteCommands();
                if (value.enabled != null) {
                    for (RemoteCommand.Option opt : value.features) {
                        featuresChanged |= editor.applySetting(opt, value.enabled);
                    }
                }
                changed |= featuresChanged;
            }
        }
        // The address item is handled independently of /Value, so an address can be updated even
        // when the anti-theft state change failed.
        RemoteAppSettingItem.EmailAddressItem email =
            (RemoteAppSettingItem.EmailAddressItem)itemsByPath.get("/EmailAddress");
        if (email != null) {
            if (email.value != null) {
                PrefStore prefs = ApplicationSettings.getInstance();
                String prevEmail = prefs.getString(ApplicationSettings.Key.EMAIL_ADDRESS);
                // The literal text "null" clears the stored address, and it counts as a change
                // only if an address was stored before.
                if ("null".equals(email.value)) {
                    if (prevEmail != null) {
                        prefs.putValue(ApplicationSettings.Key.EMAIL_ADDRESS, null);
                        changed = true;
                    }
                } else {
                    // A stored null compares as different, so the first address received is always
                    // written.
                    if (!email.value.equals(prevEmail)) {
                        prefs.putValue(ApplicationSettings.Key.EMAIL_ADDRESS, email.value);
                        changed = true;
                    }
                }
            }
            // Whatever the item reports as dirty is added, so the result can be true even when the
            // stored address already matched.
            changed |= email.isDirty();
        }

        return changed;
    }
}
