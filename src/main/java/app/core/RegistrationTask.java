package app.core;

import android.os.Bundle;

/**
 * The anti-theft finder's push receiver, registered once FCM registration is done: a push that is
 * not an in-app notification (no "pns_message_type_id") has each text value offered to the
 * ProtectionManager's command rules; the broadcast stops when a rule takes one.
 */
public final class RegistrationTask extends AbortableReceiver {
    @Override
    public boolean matchesFilter(Bundle bundle) {
        return !bundle.containsKey("pns_message_type_id");
    }

    @Override
    public boolean shouldAbort(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String
                    && ProtectionManager.getInstance().getServiceHelper().isAllowed((String) value)) {
                return true;
            }
        }
        return false;
    }
}
