package com.telteno.ms.settings.remote;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Base for feature handlers: applyValue fills items as nodes arrive, then apply() writes them out
 * and reports whether anything changed; failed marks a rejected request.
 */
public abstract class FeatureRemoteSettingHandler {
    protected boolean failed = false;
    protected final HashMap<String, RemoteSettingItem<?>> itemsByPath
            = new HashMap<String, RemoteSettingItem<?>>();

    /**
     * Default value and editable node paths.
     */
    private String valuePath = "/Value";
    private String editablePath = "/Editable";

    private int defaultFlag = 1;


    /**
     * Holds the non-replace items; replace items live in itemsByPath.
     */
    private HashMap<SettingKey, RemoteSettingItem<?>> itemsByKey;


    protected FeatureRemoteSettingHandler() {
        itemsByKey = new HashMap<SettingKey, RemoteSettingItem<?>>();
    }

    /**
     * <p>Looks up the item for a path and node operation.</p>
     * Replace items are stored by path alone, all other operations by
     * a <code>SettingKey</code> built from path and operation.
     * @param element The node element corresponding to the path of the setting
     *                key
     * @param path The base key of the setting
     * @return The stored item, or null if there is none
     */
    protected final RemoteSettingItem<?> findItem(
            String path, RemoteSettingsWorker.NodeElement element) {
        if (element == RemoteSettingsWorker.NodeElement.NODE_REPLACE) {
            return itemsByPath.get(path);
        }
        return itemsByKey.get(new SettingKey(path, element));
    }

    /**
     * Must mirror the split in findItem, or stored items could not be found again.
     */
    protected final void putItem(SettingKey key, RemoteSettingItem<?> item) {
        if (key.element == RemoteSettingsWorker.NodeElement.NODE_REPLACE) {
            itemsByPath.put(key.path, item);
        } else {
            itemsByKey.put(key, item);
        }
    }

    final boolean hasFailed() {
        return failed;
    }

    abstract boolean apply();

    /**
     * Only 0 or 1 survive; e.g. "2", "-1", "abc", "" and null give null, while "01" parses to 1.
     */
    public static final Integer parseFlag(String in) {
        Integer flag = null;
        if ((in != null) && (in.length() > 0)) {
            try {
                flag = Integer.parseInt(in);
                if ((flag < 0) || (flag > 1)) {
                    flag = null;
                }
            } catch (NumberFormatException e) {
                // not a number, flag stays null
            }
        }
        return flag;
    }

    /**
     * Any integer; "abc", "" and null give null.
     */
    public static final Integer parseInteger(String in) {
        if ((in != null) && (in.length() > 0)) {
            try {
                return Integer.parseInt(in);
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return null;
    }

    /**
     * <p>Removes the <code>/Value</code> or <code>/Editable</code> part from a node path.</p>
     * @param key The xml path that uniquely identifies a particular settings node
     * @return The key value stored in the HashMap
     */
    protected static String baseKey(String key) {
        // The bare paths map to "/Value", so a top-level editable flag lands on the /Value item.
        if ("/Editable".equals(key) || "/Value".equals(key)) return "/Value";
        if (key.contains("/Value")) {
            // Every occurrence is removed, e.g. "/Scheduled/Value" becomes "/Scheduled".
            return key.replaceAll("/Value", "");
        } else if (key.contains("/Editable")) {
            return key.replaceAll("/Editable", "");
        }
        return key;
    }

    void applyValue(String path, Node value, RemoteSettingsWorker.NodeElement nodeElement) {
        String text;
        // Text is trimmed, and a null node gives null text.
        text = (value != null) ? (value.getTextContent().trim()) : null;

        RemoteSettingItem<?> item = findItem(baseKey(path), nodeElement);
        if (item != null) {
            // Paths ending in /Editable set the enabled flag instead of the value.
            if (path.endsWith(editablePath)) {
                item.parseEnabled(text);
            } else {
                item.setText(text);
            }
        }
    }

    /**
     * Represents a setting item. A setting item can either have a
     * value setting, an enable/disable state or both.
     * @param <E> Type of the item's value
     */
    public static abstract class RemoteSettingItem<E> {
        /**
         * A null value means no value was received for this item.
         */
        public E value = null;
        public Boolean enabled;

        protected RemoteSettingItem() {
        }

        /**
         * <p>Parses the node text into the item's value.</p>
         * @param text The text value to be set on the field
         */
        protected abstract boolean setText(String text);

        /**
         * Parses the editable flag of the item; only "0" and "1" are accepted.
         * @param enableSetting The enable setting text in string format to be parsed and set
         */
        protected final void parseEnabled(String enableSetting) {
            // Only the single characters "0" and "1" are accepted; null or anything else leaves
            // enabled unchanged.
            if ((enableSetting != null) && (enableSetting.length() == 1)) {
                try {
                    int val = Integer.parseInt(enableSetting);
                    if ((val == 0) || (val == 1)) {
                        this.enabled = (val == 1);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * <p>Key made of a node path and an operation type; two keys are
     * equal when their path and operation tag are equal.</p>
     */
    public class SettingKey {
        /**
         * <p>Enclosing handler for which the Setting key type is defined.</p>
         */
        private FeatureRemoteSettingHandler owner;

        /**
         * <p>The xml path of the node which has changed.</p>
         */
        String path;

        /**
         * <p>The intended XML based operation to be performed upon the setting key.</p>
         */
        RemoteSettingsWorker.NodeElement element;

        public SettingKey(String path, RemoteSettingsWorker.NodeElement element) {
            this.owner = FeatureRemoteSettingHandler.this;
            this.path = path;
            this.element = element;
        }

        /**
         * Path and tag are concatenated, e.g. "/Blacklist" plus the tag name, and hashCode derives
         * from this string.
         */
        public String toString() {
            return path + element.tagName;
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public boolean equals(Object obj) {
            if (obj instanceof SettingKey)
                return this.hashCode() == obj.hashCode();
            return super.equals(obj);
        }
    }
}
