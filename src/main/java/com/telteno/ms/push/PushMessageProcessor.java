/*
 * Screens and handles push messages that arrive as a Bundle, through the AbortableReceiver hooks.
 * matchesFilter rejects bundles without a message type id, logs a tracking event for the rest, and
 * accepts them only while parental control is off. shouldAbort shows the message as an in-app
 * notification when both notification settings allow it, and always returns true. parseMessage
 * maps the bundle keys onto a PushNotificationMessage.
 */
package com.telteno.ms.push;

import android.content.Context;
import android.os.Bundle;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;

import java.net.URI;
import java.net.URISyntaxException;

import app.core.AbortableReceiver;
import app.core.AppNotifier;
import app.core.ProtectionFeature;

public class PushMessageProcessor extends AbortableReceiver {
	@Override
     public final boolean matchesFilter(final Bundle bundle) {
          final String pns_message_TYPE_ID = "pns_message_type_id";
          if (!bundle.containsKey(pns_message_TYPE_ID)) {
              return false;
          }
          // Tracking happens before the parental-control check, so messages rejected for that
          // reason are still logged. The second tracked value is true when in-app push display is
          // off.
          final String string = bundle.getString(pns_message_TYPE_ID, "");
          final boolean inAppEnabled = FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled();
          final String campaignId = bundle.getString("pns_campaign_id", "");
          TrackingHelper.getInstance().onEvent(41, string, Boolean.valueOf(!inAppEnabled), campaignId);
          final Context context = MobileSecurityApplication.getAppContext();
          return !ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
     }
     
	@Override
     public boolean shouldAbort(final Bundle bundle) {
          try {
              boolean b = false;
              // The message is shown only when both app notifications and in-app push
              // notifications are enabled.
              if (FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() && FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled()) {
                   b = true;
              }
              if (b) {
                   final PushNotificationMessage message = parseMessage(bundle);
                   final Context context = MobileSecurityApplication.getAppContext();
                   new AppNotifier(context).showNotification(-48, message, bundle);
              }
          }
          catch (URISyntaxException ex) {
          }
          // Returns true whether or not the notification was shown, including after a
          // URISyntaxException.
          return true;
     }
     
     public static PushNotificationMessage parseMessage(final Bundle bundle) throws URISyntaxException {
          // Missing keys default to "". An empty button URL parses to an empty relative URI rather
          // than throwing, while a malformed one throws URISyntaxException to the caller.
          return new PushNotificationMessage(bundle.getString("pns_message_type_id", ""), bundle.getString("pns_message_title", ""), bundle.getString("pns_message_body", ""), bundle.getString("pns_message_button_title", ""), new URI(bundle.getString("pns_message_button_url", "")), bundle.getString("pns_campaign_id", ""));
     }
}
