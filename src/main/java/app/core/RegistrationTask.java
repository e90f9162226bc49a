package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * The anti-theft finder's push receiver, registered once FCM registration is done: a push that is
 * not an in-app notification (no "pns_message_type_id") has each text value offered to the
 * ProtectionManager's command rules; the broadcast stops when a rule takes one. A value no rule
 * takes goes to RemoteATService, which runs it if it is a signed command (while protection is on,
 * no admin command rule takes pushes).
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
            } else if (value instanceof String) {
                Context context = MobileSecurityApplication.getAppContext();
                context.startService(new Intent(context, RemoteATService.class)
                        .setAction(RemoteATService.ACTION_COMMAND).putExtra(Intent.EXTRA_TEXT, (String) value));
            }
        }
        return false;
    }
}
