/*
 * Each enum constant is one upgrade step, run through applyUpgrade with an UpgradeInformation that
 * holds the last and current OS API version and client version. A step that checks for a client
 * upgrade needs lastClientVersion to be non-zero and different from currentClientVersion, so a
 * lastClientVersion of 0 never counts as an upgrade. The steps read and write the shared
 * ApplicationSettings store and call the ProtectionManager, ActivationHelper and CosmosManager
 * singletons. SETTINGS is the only step that writes the stored versions and the provisioning flag.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.core.ActivationHelper;
import app.core.AppNotifier;
import app.core.PrefStore;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public enum UpgradeInformationHandler
{
	/**
	 * The scan state store is refreshed only when the OS API version changed between runs, for
	 * example last 28 and current 29; with 29 and 29 nothing happens.
	 */
	APPLICATION_CONTROL()
	{
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation)
		{
			boolean apiVersionChanged = true;
			if (upgradeInformation.lastApiVersion == upgradeInformation.currentApiVersion) {
				apiVersionChanged = false;
			}
			if (apiVersionChanged) {
				ProtectionManager.getInstance().getScanStateStore().refresh();
			}
		}
	}, 
	SAFE_BROWSER() {
		@Override
		public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
			// Starts SafeBrowsingService only if browsing protection is enabled, the OS moved from
			// an API version below 23 to 23 or above, and an earlier client version is on record.
			// For example, last API 22, current API 23 and lastClientVersion 5 starts it, while a
			// lastApiVersion of 23 or a lastClientVersion of 0 returns early.
			if (!ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION) || upgradeInformation.currentApiVersion < 23 || upgradeInformation.lastApiVersion >= 23 || upgradeInformation.lastClientVersion == 0) {
				return;
			}
			SafeBrowsingService.start();
		}
	}
     , 
     FEATURE_INIT() {
          @Override
          public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
               // Protection is started only once the service state has left Undefined. The second
               // argument is true just for a real client upgrade, and false on a first run
               // (lastClientVersion 0) or a restart on the same version.
               if (FsmsUpdateInformation.getInstance(context).getServiceState() != ServiceState.Undefined) {
                    ProtectionManager.getInstance().start(true, upgradeInformation.lastClientVersion != 0 && upgradeInformation.lastClientVersion != upgradeInformation.currentClientVersion);
               }
          }
     }
     , 
     BROWSER_HISTORY() {
          @Override
          public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
               boolean clientUpgraded = false;
               // Uses the same upgrade test as FEATURE_INIT, so a first run or an unchanged
               // version leaves safe browsing as it is.
               if (upgradeInformation.lastClientVersion != 0 && upgradeInformation.lastClientVersion != upgradeInformation.currentClientVersion) {
                    clientUpgraded = true;
               }
               if (clientUpgraded) {
                    ProtectionManager.getInstance();
                    ProtectionManager.resetSafeBrowsing();
               }
          }
     }
     ,
     SETTINGS() {
          @Override
          public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
               final boolean always = true;
               final PrefStore instance = ApplicationSettings.getInstance();
               // The last known OS API version is serialized to JSON and written only when it
               // changed, so unchanged launches do no write.
               final boolean apiVersionChanged = upgradeInformation.lastApiVersion != upgradeInformation.currentApiVersion ? true : false;
               if(apiVersionChanged){
            	   instance.putValue(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION,
            			   instance.serializer.toJson(Integer.valueOf(upgradeInformation.currentApiVersion), int.class));
               }
               final int currentClientVersion = upgradeInformation.currentClientVersion;
               // APP_VERSION is compared with the stored value rather than lastClientVersion, so
               // it is rewritten whenever the store holds a different number.
               if(instance.getInt(ApplicationSettings.Key.APP_VERSION)!=currentClientVersion){
            	   instance.putValue(ApplicationSettings.Key.APP_VERSION, instance.serializer.toJson(Integer.valueOf(currentClientVersion), int.class));
               }
               // For example, last 100 and current 101 gives true, and last 0 gives false; ANDing
               // with the constant true leaves the result unchanged.
               final boolean clientUpgraded = upgradeInformation.lastClientVersion != 0 && upgradeInformation.lastClientVersion != upgradeInformation.currentClientVersion && always;
               if (clientUpgraded && instance.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
                    ActivationHelper.getInstance();
                    boolean activated = false;
                    // The two labelled blocks compute activated as isActivated() OR a non-empty
                    // SAFE_ACTIVATION_CODE. The second block is skipped once the first has set it
                    // to true.
                    Label_0177: {
                         if (!ActivationHelper.isActivated()) {
                              break Label_0177;
                         }
                         activated = always;
                    }
                    Label_0185: {
                         if (activated) {
                              break Label_0185;
                         }
                         if (TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
                              activated = false;
                              break Label_0185;
                         }
                         activated = always;
                    }
                    // The provisioning flag is cleared only on a client upgrade with the flag set
                    // and the device activated or holding an activation code. Otherwise it stays
                    // true, and PushService.onHandleIntent keeps returning early.
                    if (activated) {
                         instance.putValue(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, instance.serializer.toJson(Boolean.FALSE, boolean.class));
                    }
               }
          }
     }
     ,
     SAFE2_TO_SAFE3() {
          @Override
          public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
          }
     }
     ,
     CHECK_DIGIPARENTING_LOGIN() {
          @Override
          public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
               boolean endpointMissing = true;
               ActivationHelper.getInstance();
               // Only when a client API endpoint is configured
               if (!"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
                    endpointMissing = false;
               }
               if (!endpointMissing) {
                    final boolean clientUpgraded = upgradeInformation.lastClientVersion != 0 && upgradeInformation.lastClientVersion != upgradeInformation.currentClientVersion;
                    if (clientUpgraded) {
                         final PrefStore instance = ApplicationSettings.getInstance();
                         // Login is required when the user has not signed in to remote app
                         // control, the previous client version is below 1720000000, and parental
                         // control is enabled. The result is passed on whether it is true or
                         // false.
                         final boolean safeLoginRequired = !instance.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) && upgradeInformation.lastClientVersion < 1720000000 && ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
                         ApplicationStartupDialogTypeProvider.setSafeLoginRequired(safeLoginRequired);
                         if (safeLoginRequired) {
                              // When login is required, a browsing notification with id -49 is
                              // posted and ProtectionManager is registered as a listener on the
                              // settings store.
                              new AppNotifier(MobileSecurityApplication.getAppContext()).createBrowsingNotification(-49);
                              instance.addListener(ProtectionManager.getInstance());
                         }
                    }
               }
          }
     }
     ,
     ACCESSIBILITY_FOR_PC() {
          @Override
          public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
               // FsAccessibility.init() runs on every call, before the enabled check reads its
               // state.
               FsAccessibility.init();
               // If the accessibility service is off, the API version is 23 or higher and parental
               // control is enabled, a forced scan-state refresh is set and ProtectionService is
               // made sure to be running.
               if (!FsAccessibility.isEnabled(context) && upgradeInformation.currentApiVersion >= 23
                         && ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
                    ProtectionManager.getInstance().getScanStateStore().setForceRefresh(true);
                    ProtectionService.ensureStarted(context);
               }
          }
     }
     ,
     PARENTAL_CONTROL_SETTINGS() {
          @Override
          public final void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation) {
               boolean clientUpgraded = false;
               if (upgradeInformation.lastClientVersion != 0 && upgradeInformation.lastClientVersion != upgradeInformation.currentClientVersion) {
                    clientUpgraded = true;
               }
               // Applies only to an upgrade from a client version below 1720000000, for example
               // from 1710000000 to 1720000001.
               if (clientUpgraded && upgradeInformation.lastClientVersion < 1720000000) {
                    ActivationHelper.getInstance();
                    // Only when a client API endpoint is configured
                    if (!"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
                         // For a user already signed in to digital parenting, settings are
                         // requested from CosmosManager with true and tracking event 68 is logged
                         // with the tag "on update".
                         if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                              CosmosManager.getInstance();
                              CosmosManager.requestSettings(true);
                              TrackingHelper.getInstance().onEvent(68, Boolean.TRUE, "on update");
                         }
                    }
                    else {
                         final ParentalControlSettings instance = ParentalControlSettings.getInstance();
                         if (instance.getCode(OrspCommon.OrspCategory.CHAT.key) == -1) {
                              final ParentalControlSettings.CategorySettings categorySettings = new ParentalControlSettings.CategorySettings();
                              final OrspCommon.OrspCategory[] categories = ParentalControlSettings.categories;
                              for (int i = 0; i < 25; ++i) {
                                   categorySettings.CategoryStatuses.put(categories[i].key, Boolean.FALSE);
                              }
                              instance.put(ParentalControlSettings.SettingKey.CATEGORY_SETTINGS, categorySettings, ParentalControlSettings.CategorySettings.class);
                         }
                    }
               }
          }
     }
     ;
	
	/**
	 * Each constant must implement this; upgradeInformation is dereferenced without a null check
	 * in every step that reads it.
	 */
	public abstract void applyUpgrade(final Context context, final UpgradeInformation upgradeInformation);

}
