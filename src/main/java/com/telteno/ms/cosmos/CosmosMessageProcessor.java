/*
 * Push-message receiver that claims two message types, a settings refresh and a node deletion,
 * identified by the pns_message_type_id extra. For a refresh it requests a non-forced settings
 * fetch and records a tracking event. A deletion is claimed and aborted with no further action
 * here.
 */
package com.telteno.ms.cosmos;

import android.os.Bundle;

import com.telteno.ms.tracking.TrackingHelper;

import app.core.AbortableReceiver;

public class CosmosMessageProcessor extends AbortableReceiver {
    @Override
    public final boolean matchesFilter(Bundle extras) {

        if (extras.containsKey("pns_message_type_id")
                && (extras.get("pns_message_type_id").equals("cosmos.settings.refresh")
                || extras.get("pns_message_type_id").equals("cosmos.node.deleted")))
            return true;
        else {
            return false;
        }
    }

    @Override
    public final boolean shouldAbort(Bundle extras) {

        if (extras.containsKey("pns_message_type_id") && extras.get("pns_message_type_id").equals("cosmos.settings.refresh")) {

            CosmosManager cosmos = CosmosManager.getInstance();
            // requestSettings is static. Reaching it through getInstance also ensures the
            // singleton, with its listeners and receiver, exists.
            cosmos.requestSettings(false);
            TrackingHelper.getInstance().onEvent(51);
            return true;
        } else if (extras.containsKey("pns_message_type_id") && extras.get("pns_message_type_id").equals("cosmos.node.deleted")) {
            return true;
        }
        else{
            return false;
        }
    }
}
