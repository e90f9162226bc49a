package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Subclasses examine the payload bundle of the ordered push broadcast and decide whether to
 * consume it.
 */
public abstract class AbortableReceiver extends BroadcastReceiver {
    public abstract boolean matchesFilter(Bundle bundle);
    public abstract boolean shouldAbort(Bundle bundle);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Only the action PushService2 sends is handled. Its bundle travels under the matching
        // extra key.
        if (!"98dfjkhf a97".equals(action)) {
            return;
        }
        Bundle extras = (Bundle) intent.getParcelableExtra("alhkd726  eq");
        if (extras == null) {
            return;
        }
        if (!this.matchesFilter(extras)) {
            return;
        }

        if (!this.shouldAbort(extras)) {
            return;
        }
        // Aborting stops lower-priority receivers of the ordered broadcast from getting it.
        this.abortBroadcast();
    }
}
