package com.telteno.ms.settings;

import android.util.Patterns;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

/**
 * Remote setting items backed by ApplicationSettings keys. An item is dirty once the request gave
 * it a value or an editable flag; isModified() writes a received value that differs from the
 * stored one to the item's keys. Items without keys are stored by their handler.
 */
public abstract class RemoteAppSettingItem<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {
    private final ApplicationSettings.Key[] keys;
    private boolean received;

    protected RemoteAppSettingItem(ApplicationSettings.Key... keys) {
        this.keys = keys == null ? new ApplicationSettings.Key[0] : keys;
    }

    /** The value parsed from the node text, or null when the text is not accepted. */
    protected abstract E parse(String text);

    /** The value as it is written to the store. */
    protected Object stored(E v) {
        return v;
    }

    @Override
    protected final boolean setText(String text) {
        E v = parse(text);
        if (v == null) {
            return false;
        }
        value = v;
        received = true;
        return true;
    }

    public final boolean isDirty() {
        return received || enabled != null;
    }

    public final boolean isModified() {
        if (value == null) {
            return false;
        }
        ApplicationSettings settings = ApplicationSettings.getInstance();
        String json = settings.serializer.toJson(stored(value));
        boolean modified = false;
        for (ApplicationSettings.Key key : keys) {
            if (key != null && !json.equals(settings.getString(key))) {
                settings.putValue(key, json);
                modified = true;
            }
        }
        return modified;
    }

    /** Stores the value where it changed; true when anything changed or was received. */
    public final boolean apply() {
        return isModified() | isDirty();
    }

    /** "1" is true, "0" false. */
    public static class RemoteAppSettingBooleanItem extends RemoteAppSettingItem<Boolean> {
        public RemoteAppSettingBooleanItem(ApplicationSettings.Key... keys) {
            super(keys);
        }

        @Override
        protected Boolean parse(String text) {
            Integer flag = FeatureRemoteSettingHandler.parseFlag(text);
            return flag == null ? null : flag == 1;
        }
    }

    /** An integer within [min, max]; a 0..1 range is a flag and is stored as a boolean. */
    public static class RemoteAppSettingIntegerItem extends RemoteAppSettingItem<Integer> {
        private final int min;
        private final int max;

        public RemoteAppSettingIntegerItem(int min, int max, ApplicationSettings.Key key) {
            super(key);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Integer parse(String text) {
            Integer v = FeatureRemoteSettingHandler.parseInteger(text);
            return v == null || v < min || v > max ? null : v;
        }

        @Override
        protected Object stored(Integer v) {
            return min == 0 && max == 1 ? (Object) (v == 1) : v;
        }
    }

    /** Any text; the key may be null. */
    public static class RemoteAppSettingStringItem extends RemoteAppSettingItem<String> {
        public RemoteAppSettingStringItem(ApplicationSettings.Key key) {
            super(key);
        }

        @Override
        protected String parse(String text) {
            return text;
        }
    }

    /** An e-mail address, or "null" to clear it; stored by AntiTheftRemoteSettingsHandler. */
    public static class EmailAddressItem extends RemoteAppSettingStringItem {
        public EmailAddressItem() {
            super(null);
        }

        @Override
        protected String parse(String text) {
            return text != null && ("null".equals(text) || Patterns.EMAIL_ADDRESS.matcher(text).matches()) ? text : null;
        }
    }
}
