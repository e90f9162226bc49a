/*
 * Runs push registration work in the background, dispatched by intent action. onHandleIntent needs
 * a TENANT_ID and no pending tenant provisioning, then registers, checks registration, or
 * unregisters. A successful registration stores the returned push client id in settings and in a
 * file on external storage, and registers a PushMessageProcessor with ProtectionManager.
 * Unregistering clears both stores and removes that receiver.
 */
package com.telteno.ms.push;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import app.core.BaseIntentService;
import app.core.ProtectionManager;
import app.core.PushRegistrar;
import app.core.RegistrarResponseHandler;
import app.core.RegistrationCallback;
import app.core.RequestBuilder;
import app.core.ServiceReason;

import org.apache.http.client.methods.HttpPost;

public class PushService extends BaseIntentService {

     // Writes the push identity to external storage, or deletes the file when the identity is empty
     private static void storePushIdentity(final String identity) {
          // The identity lives in fsmsdat.txt at the root of external storage.
          final String path = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
                  .append("/fsmsdat.txt").toString();
          if (!TextUtils.isEmpty(identity)) {
               // FileWriter with append false replaces any earlier contents, and
               // try-with-resources closes the writer.
               try (final Writer writer = new BufferedWriter(new FileWriter(path, false))) {
                    writer.write(identity);
               }
               catch (IOException ex) {
               }
               return;
          }
          final File file = new File(path);
          if (file.exists()) {
               file.delete();
          }
     }
	 
     public static void enqueueWork(final Context context, final Intent intent) {
          // All work for this service is enqueued under the same fixed job id, 1005.
          enqueueWork(context, PushService.class, 1005, intent);
     }
     
	@Override
     public final void onHandleIntent(final Intent intent) {
          // Nothing is done without a TENANT_ID, because createRegistrar builds the registrar URL
          // from it.
          if (TextUtils.isEmpty("https://registrar.push.example") || TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.TENANT_ID)) || TextUtils.isEmpty("safe")) {
              return;
          }
          if (intent == null) {
              return;
          }
          // All actions wait while provisioning is pending; UpgradeInformationHandler.SETTINGS
          // clears this flag.
          if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
              return;
          }
          final String action = intent.getAction();
          if ("register".equals(action)) {
              // "register" forces a registration call, while "check_register" may reuse an
              // existing registration.
              this.register(intent.getStringExtra("client_id"), true);
          }
          else if ("check_register".equals(action)) {
              this.register(intent.getStringExtra("client_id"),false);
          }
          else if ("unregister".equals(action)) {
              final PushRegistrar registrar = createRegistrar(this);
              final RegistrationCallback callback = new RegistrationCallback() {
                   @Override
                   public final void onSuccess(final Object o) {
                        // Passing null deletes the identity file, because TextUtils.isEmpty(null)
                        // is true.
                        storePushIdentity(null);
                        ApplicationSettings.getInstance().putValue(ApplicationSettings.Key.PUSH_CLIENT_ID, null);
                        final Context appContext = MobileSecurityApplication.getAppContext();
                        ProtectionManager.getInstance().unregisterReceiver(appContext, ServiceReason.PUSH_BACKROUND);
                   }
                   
                   @Override
                   public final void onError(final Throwable t) {
                        final Object[] elements = new Object[1];
                        elements[0] = t.getMessage();
                   }
              };
              // Without a device token in the registrar's preferences, the error callback runs and
              // no request is sent.
              final String deviceToken = registrar.preferences.getString("deviceToken", "");
              if (deviceToken == null || deviceToken.isEmpty()) {
                   callback.onError(new RuntimeException("This device is not registered"));
                   return;
              }
              // The unsubscribe POST sends the device token and platform GCM to the registrar URL
              // plus "unsubscribe". RegistrarResponseHandler then reports the result to the
              // callback.
              final Map<String, String> params = new HashMap<>();
              params.put("device_token", deviceToken);
              params.put("platform", "GCM");
              final HttpPost post = RequestBuilder.createPost(RequestBuilder.buildUrl(registrar.registrarUrl, "unsubscribe"), params);
              registrar.httpClient.execute(post, new RegistrarResponseHandler(registrar, callback));
          }
     }
     
     private static PushRegistrar createRegistrar(final Context context) {
          // For example, tenant id "t1" yields the base URL followed by
          // "/api/pns/client/register/v1/t1".
          final StringBuilder sb = new StringBuilder("https://registrar.push.example");
          sb.append("/api/pns/client/register/v1/");
          sb.append(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.TENANT_ID));
          return new PushRegistrar(context, sb.toString(), "safe");
     }

     private void register(final String deviceToken, final boolean force) {
          // A null or empty token makes this a no-op.
          if (!TextUtils.isEmpty(deviceToken)) {
              final PushRegistrar registrar = createRegistrar(this);
              final String pushClientId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
              final Object[] elements = { force, deviceToken, registrar.preferences.getString("deviceToken", ""), pushClientId };
              // When the call is not forced, the token equals the stored one and a client id
              // exists, only the local receiver is registered again and no network call is made.
              // For example, check_register with token "abc", stored "abc" and client id "c1".
              if (!force && deviceToken.equals(registrar.preferences.getString("deviceToken", "")) && !TextUtils.isEmpty(pushClientId)) {
            	  final Context appContext = MobileSecurityApplication.getAppContext();
            	  final PushMessageProcessor pushMessageProcessor = new PushMessageProcessor();
            	  ProtectionManager.getInstance().registerReceiver(appContext, pushMessageProcessor,ServiceReason.PUSH_BACKROUND);
            	  return;
              }
              registrar.register(deviceToken, new RegistrationCallback() {
                   @Override
                   public final void onSuccess(final Object o) {
                        // The registrar's result is taken as the push client id string, which is
                        // written to both the file and PUSH_CLIENT_ID.
                        final String value = (String)o;
                        storePushIdentity(value);
                        ApplicationSettings.getInstance().putValue(ApplicationSettings.Key.PUSH_CLIENT_ID, value);
                        final Context appContext = MobileSecurityApplication.getAppContext();
                        final PushMessageProcessor pushMessageProcessor = new PushMessageProcessor();
                        ProtectionManager.getInstance().registerReceiver(appContext, pushMessageProcessor, ServiceReason.PUSH_BACKROUND);
                        TrackingHelper.getInstance().onEvent(66, "");
                   }
                   
                   @Override
                   public final void onError(final Throwable t) {
                        final Object[] elements = new Object[1];
                        elements[0] = t.getMessage();
                        // Failures log event 66 with the error message; success logs the same
                        // event with "".
                        TrackingHelper.getInstance().onEvent(66, t.getMessage());
                   }
              });
          }
     }
}
