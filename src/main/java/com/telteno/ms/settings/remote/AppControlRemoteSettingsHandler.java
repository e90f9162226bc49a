/*
 * Applies app control remote settings: /Value toggles app control, and /Blacklist entries are
 * deleted, added or replaced. Each operation gets its own item through putItem, which stores
 * replace items in the path map and the others in the key map; findItem splits lookups the same
 * way. applyValue is overridden so that list nodes are passed whole to the item. apply then
 * toggles the feature first, then runs the deletions, the additions and the full replacement, in
 * that order.
 */
package com.telteno.ms.settings.remote;

import app.core.AppControlManager2;
import app.core.ProtectionManager;
import app.core.XmlSettingItem;
import app.core.XmlSettingItem.IntegerSetting;
import app.core.XmlSettingItem.TimeLimitListSetting;

import org.w3c.dom.Node;

/**
 * <p>Handler to parse and apply app control remote settings.</p>
 *
 */
public class AppControlRemoteSettingsHandler extends FeatureRemoteSettingHandler {
    private final String blacklistPath = "/Blacklist";

    /**
     * <p>Default constructor</p>
     */
    public AppControlRemoteSettingsHandler() {
        // The three /Blacklist items share a path but not an operation: replace goes to
        // itemsByPath, while delete and add are kept in itemsByKey.
        putItem(new SettingKey("/Value", RemoteSettingsWorker.NodeElement.NODE_REPLACE),
            new IntegerSetting());
        putItem(new SettingKey(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_DELETE),
            new TimeLimitListSetting());
        putItem(new SettingKey(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_ADD),
            new TimeLimitListSetting());
        putItem(new SettingKey(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_REPLACE),
            new TimeLimitListSetting());
    }

    @Override
    final boolean apply() {
        boolean changed = false;

        AppControlManager2 appControl = ProtectionManager.getInstance().getScanStateStore();
        RemoteSettingItem<Integer> enableApp = (IntegerSetting)
                findItem("/Value", RemoteSettingsWorker.NodeElement.NODE_REPLACE);
        if (enableApp != null) {
            if (enableApp.value != null) {
                // Only 1 enables, and the toggle is applied only when it differs from the current
                // state.
                boolean appControlState = (enableApp.value == 1);
                if (appControlState != appControl.isApplicationControlEnabled()) {
                    appControl.applyToggle(appControlState);
                    changed = true;
                }
            }
        }

        TimeLimitListSetting deleteList = (TimeLimitListSetting)
                findItem(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_DELETE);
        if (deleteList != null) {
            appControl = ProtectionManager.getInstance().getScanStateStore();
            boolean deleted = false;
            // Each parsed entry is removed by its id; deleted becomes true whenever the list has
            // at least one entry, whatever removeApp does with it.
            for (int i = 0; i < deleteList.value.size(); i++) {
                appControl.removeApp(deleteList.value.get(i).id);
                deleted = true;
            }
            changed |= deleted;
        }

        TimeLimitListSetting addAppSetting = (TimeLimitListSetting)
                findItem(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_ADD);

        if (addAppSetting != null) {
            // The add and replace lists apply themselves, and their results are merged into
            // changed.
            changed |= addAppSetting.apply();
        }

        TimeLimitListSetting blacklist = (TimeLimitListSetting)
            findItem(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_REPLACE);
        if (blacklist != null) {
            changed |= blacklist.apply();
        }

        return changed;
    }

    /**
     * Only add, delete and replace operations are handled; list entries
     * are parsed from the node itself.
     */
    @Override
    final void applyValue(String path, Node value, RemoteSettingsWorker.NodeElement nodeElement) {
        // Any operation other than add, delete or replace is ignored.
        if ((nodeElement != RemoteSettingsWorker.NodeElement.NODE_ADD) &&
            (nodeElement != RemoteSettingsWorker.NodeElement.NODE_DELETE) &&
            (nodeElement != RemoteSettingsWorker.NodeElement.NODE_REPLACE)) return;
        // baseKey strips /Value or /Editable, so, for example, /Blacklist/Editable finds the
        // /Blacklist item for the same operation.
        XmlSettingItem setting = (XmlSettingItem)findItem(baseKey(path), nodeElement);
        if (setting != null) {
            if (path.endsWith("/Editable")) {
                // The editable text is read only for replace nodes; for add or delete,
                // parseEnabled receives null and leaves enabled unchanged.
                String text = (value != null && nodeElement == RemoteSettingsWorker.NodeElement.NODE_REPLACE)
                             ? value.getTextContent().trim() : null;
                setting.parseEnabled(text);
            } else {
                // The whole node is handed over, with a flag that tells the item whether it is
                // being parsed for a deletion.
                setting.parseNode(value, nodeElement == RemoteSettingsWorker.NodeElement.NODE_DELETE);
            }
        }
    }
}
