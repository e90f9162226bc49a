/*
 * Handles push-token work items by their intent action: "register" and "register_forced" carry a
 * token, while "unregister" needs none. Registration stores the token with the current app version
 * in ApplicationSettings and reports the token to the server. It then notifies PushService and
 * registers an ANTITHEFT_FINDER receiver with ProtectionManager. Unregistration clears both
 * settings, notifies PushService and removes that receiver. The stored app version is what
 * isRegistrationValid compares against, so an app update makes an existing registration count as
 * stale and triggers a fresh one.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.push.PushService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.TrackingHelper;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class FcmRegistrationService extends BaseIntentService {

  private Context context = MobileSecurityApplication.getAppContext();
  /**
   * Evaluated once when the service object is built, and treated as available only when the check
   * returns 0.
   */
  private final boolean fcmAvailable = ErrorDialogHelper.instance.checkAvailability(context) == 0;

  /**
   * Enables the service component first if its setting is anything but enabled, without killing
   * the app, so the work can be delivered; then queues it under job id 1000.
   */
  static void enqueueWork(final Context context, final Intent work) {
    ComponentName component = new ComponentName(context, FcmRegistrationService.class);
    PackageManager pm = context.getPackageManager();
    if (pm.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
      pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
    BaseIntentService.enqueueWork(context, FcmRegistrationService.class, 1000, work);
  }

  @Override public final void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (action == null || action.isEmpty()) {
      return;
    }

    String fcmToken = intent.getStringExtra("key_fcm_token");
    // Every action except "unregister" is dropped when the token is null or empty; an unrecognised
    // action that carries a token falls through the chain below and does nothing.
    if (!"unregister".equals(action) && (fcmToken == null || fcmToken.isEmpty())) {
      return;
    }

    if ("register".equals(action)) {
      handleRegistration(false, fcmToken);

    } else if ("register_forced".equals(action)) {
      handleRegistration(true, fcmToken);

    } else if ("unregister".equals(action)) {
      if (!fcmAvailable) {
        return;
      }
      if (isRegistrationValid(context)) {
        try {
          FirebaseInstanceId ins = FirebaseInstanceId.ˎ();
          // On the main thread this throw skips the remaining Firebase calls, and the catch below
          // swallows it, so local cleanup still runs.
          if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IOException("MAIN_THREAD");
          }
          final String defaultSenderId = Base64Util.encode(FirebaseInstanceId.ˋ.ˊ("").ˎ);
          ins.ॱ(ins.ˊ.ॱ(defaultSenderId));
          ins.ʽ();
        } catch (IOException e) {
          // ignored
        }

        // These settings are cleared even when the Firebase calls above failed or were skipped.
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.FCM_CLIENT_ID, (String) null);
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, (String) null);
        sendPushAction("unregister", null);
        ProtectionManager.getInstance().unregisterReceiver(context, ServiceReason.ANTITHEFT_FINDER);
      }
    }
  }

  private boolean registerClient(final String deviceRegistrationId) {
    String appVersion = FeatureGate.getAppVersion(context);

    // Batch edit so the id and its app version are committed together.
    ApplicationSettings.getInstance().beginBatchEdit();
    ApplicationSettings.getInstance().putString(ApplicationSettings.Key.FCM_CLIENT_ID, deviceRegistrationId);
    ApplicationSettings.getInstance().putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, appVersion);
    ApplicationSettings.getInstance().commit();

    // Send the registration id to the server.
    if (deviceRegistrationId != null && deviceRegistrationId.length() > 0) {
      InputStream stream = null;
      try {
        HttpRequestSender client = new HttpRequestSender(context);
        String baseUrl = client.params.getBase(MessageType.mmtSendGoogleCloudClientId);
        RequestParams config = client.params;
        Hashtable<String, String> params = new Hashtable<>();
        params.put("KEY", FsmsUpdateInformation.getInstance(config.context).getKey());
        if (deviceRegistrationId == null) {
          params.put("TYPE", "GCMUNREGISTER");
        } else {
          params.put("TYPE", "GCMREGISTER");
          params.put("REGISTRATION_KEY", deviceRegistrationId);
        }
        // The response stream is opened only so the request completes and is then closed; any
        // IOException is swallowed, so the PushService notice and receiver registration below
        // still happen when the server call fails.
        String requestUrl = HttpRequestSender.buildUrl(baseUrl, RequestParams.encode(params));
        URL url = new URL(requestUrl);
        stream = client.readStream(client.connector.open(url));
      } catch (IOException e) {
        // ignored
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException e) {
            // ignored
          }
        }
      }
    }

    sendPushAction("register", deviceRegistrationId);

    RegistrationTask task = new RegistrationTask();
    ProtectionManager.getInstance().registerReceiver(context, task, ServiceReason.ANTITHEFT_FINDER);
    return true;
  }

  /**
   * Check if the registration can be considered 'valid'. (e.g. it exists and is linked to current
   * app version).
   *
   * @param context a Context used to read shared resources
   * @return true if registration can be considered valid
   */
  private static boolean isRegistrationValid(final Context context) {
    final String registrationId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID);
    final String savedVersion =
        ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION);
    String appVersion = FeatureGate.getAppVersion(context);
    // Valid needs a non-empty stored id and a saved version equal to the current one, e.g. id
    // "abc" saved with "2.1" while running "2.1" gives true, but after moving to "2.2" it gives
    // false.
    return !((registrationId == null) || (registrationId.length() <= 0)) && appVersion.equals
        (savedVersion);
  }

  private void handleRegistration(boolean forceRegister, String token) {
    // The device check comes first and the server setting second, so even a forced registration is
    // refused when either fails.
    boolean validate = fcmAvailable;

    // Check that the server configuration supports FCM
    if (validate) {
      String fcmSetting = FsmsUpdateInformation
              .getInstance(ActivationHelper.getInstance().context).getFcmSetting();
      validate = fcmSetting != null && fcmSetting.length() != 0;
    }

    if (!validate) {
      ApplicationSettings.getInstance().putString(ApplicationSettings.Key.FCM_CLIENT_ID, (String) null);
      ApplicationSettings.getInstance().putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, (String) null);
      String fcmSetting = FsmsUpdateInformation
              .getInstance(ActivationHelper.getInstance().context).getFcmSetting();
      TrackingHelper.getInstance().onEvent(
              65,
              Integer.valueOf(TimeSpan.getPushFlags()),
              "Device or config fail. Fcm Available " + fcmAvailable + " FcmSupported " +
                      (fcmSetting != null && fcmSetting.length() != 0));
    } else if (forceRegister) {
      // Forced registration skips the validity check and always re-registers with the incoming
      // token.
      ApplicationSettings.getInstance().putString(ApplicationSettings.Key.FCM_CLIENT_ID, (String) null);
      ApplicationSettings.getInstance().putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, (String) null);
      onRegistrationDone(token);
    } else if (isRegistrationValid(context)) {
      sendPushAction("check_register", ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID));
      RegistrationTask task = new RegistrationTask();
      ProtectionManager.getInstance().registerReceiver(context, task, ServiceReason.ANTITHEFT_FINDER);
    } else {
      onRegistrationDone(token);
    }
  }

  private void onRegistrationDone(String token) {
    registerClient(token);
    TrackingHelper.getInstance().onEvent(65,
        Integer.valueOf(TimeSpan.getPushFlags()), "");
  }

  /**
   * clientId may be null, as with "unregister".
   */
  private void sendPushAction(final String action,
                              final String clientId) {
    Intent serviceRequest = new Intent(context, PushService.class);
    serviceRequest.setAction(action);
    serviceRequest.putExtra("client_id", clientId);
    PushService.enqueueWork(context, serviceRequest);
  }
}
