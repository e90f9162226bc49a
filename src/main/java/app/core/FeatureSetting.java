package app.core;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

/**
 * Remote setting items of a feature that carry the feature's options along.
 */
public final class FeatureSetting {
    private FeatureSetting() {
    }

    /** An integer value; its editable flag switches every remote anti-theft command. */
    public static class IntegerFeatureSetting extends FeatureRemoteSettingHandler.RemoteSettingItem<Integer> {
        public final RemoteCommand.Option[] features;

        public IntegerFeatureSetting() {
            this.features = RemoteCommand.Option.values();
        }

        @Override
        protected boolean setText(String text) {
            value = FeatureRemoteSettingHandler.parseInteger(text);
            return value != null;
        }
    }
}
