/*
 * Remote setting item that turns one on/off text into a Boolean for the parental-control setting
 * keys it was built with.
 */
package core;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;
import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * A remote on/off item ("1"/"0") for one or more parental-control settings.
 */
public class ParentalControlRemoteItem extends FeatureRemoteSettingHandler.RemoteSettingItem<Boolean> {
    public final ParentalControlSettings.SettingKey[] keys;

    public ParentalControlRemoteItem(ParentalControlSettings.SettingKey... keys) {
        this.keys = keys;
    }

    @Override
    protected boolean setText(String text) {
        // Any flag other than 1 gives false; an unparsable text leaves value null and returns
        // false.
        Integer flag = FeatureRemoteSettingHandler.parseFlag(text);
        value = flag == null ? null : flag == 1;
        return value != null;
    }
}
