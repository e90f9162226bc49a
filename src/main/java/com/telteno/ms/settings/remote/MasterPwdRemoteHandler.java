/*
 * Applies remote master password settings: /Value carries either the password or "0", and /Salt
 * carries the salt. Both are parsed into one composite item whose salt is a nested item registered
 * under its own path. apply requires a parsed editable flag. "0" clears the stored password, but
 * only when the flag is 1; any other value is saved with the salt when either one differs from
 * what is stored. A missing flag, "0" with flag 0, or a password without a salt all set failed.
 */
package com.telteno.ms.settings.remote;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.RemoteAppSettingItem.RemoteAppSettingStringItem;

/**
 * <p>Handler to parse and apply master password remote settings.</p>
 *
 */
public class MasterPwdRemoteHandler extends FeatureRemoteSettingHandler {
    private final String saltPath = "/Salt";
    private final String offValue = "0";

    public MasterPwdRemoteHandler() {
        RemoteMasterPasswordItem masterPasword = new RemoteMasterPasswordItem();
        itemsByPath.put("/Value", masterPasword);
        // The salt item is shared with the password item, so parsing /Salt fills the
        // value.saltItem that apply reads.
        itemsByPath.put(saltPath, masterPasword.saltItem);
    }

    @Override
    final boolean apply() {
        boolean changed = false;
        RemoteMasterPasswordItem value = (RemoteMasterPasswordItem)itemsByPath.get("/Value");
        if (value != null) {
            if (value.value != null) {
                // Without a parsed Editable flag the request fails at once, so nothing is written
                // and isDirty is not reported.
                if (value.enabled == null) {
                    failed = true;
                    return false;
                }

                if (offValue.equals(value.value)) {
                    // master password is to be disabled
                    if (!value.enabled) {
                        failed = true;
                        return false;
                    }
                    if (FSMSPasswordUtility.hasPassword()) {
                        FSMSPasswordUtility.savePassword(null, null);
                        changed = true;
                    }
                } else {
                    if (value.saltItem.value != null) {
                        String oldSalt = ApplicationSettings.getInstance().getString(
                            ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT);
                        String oldPassword = ApplicationSettings.getInstance().getString(
                            ApplicationSettings.Key.SHARED_MASTER_PASSWORD);
                        // The password is saved when either it or the salt differs; for example,
                        // the same password with a new salt is still saved.
                        if (!value.value.equals(oldPassword) ||
                            !value.saltItem.value.equals(oldSalt)) {
                            FSMSPasswordUtility.savePassword(value.value, value.saltItem.value);
                            changed = true;
                        }
                    } else {
                        // A password arriving without a salt sets failed, but the isDirty result
                        // below is still reported.
                        failed = true;
                    }
                }
            }
            changed |= value.isDirty();
        }
        return changed;
    }

    class RemoteMasterPasswordItem extends RemoteAppSettingStringItem {
        /**
         * The salt item is built with a null settings key and is only read through this field.
         */
        private final RemoteAppSettingStringItem saltItem
            = new RemoteAppSettingStringItem(null);

        public RemoteMasterPasswordItem() {
            super(ApplicationSettings.Key.SHARED_MASTER_PASSWORD);
        }
    }
}
