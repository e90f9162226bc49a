package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.tracking.TrackingHelper;

/**
 * The install referrer the store handed over at installation, as stored when it arrived.
 */
public final class InstallReferrerReader {
    private InstallReferrerReader() {
    }

    /** Null when none arrived. */
    public static String getReferrer(Context context) {
        String referrer = ((TrackingHelper) TrackingHelper.getInstance()).settings
                .getString(TrackingHelper.TrackingSettingsKey.REFERRER);
        return TextUtils.isEmpty(referrer) ? null : referrer;
    }
}
