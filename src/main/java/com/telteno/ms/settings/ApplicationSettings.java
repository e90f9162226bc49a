/*
 * Keeps the app's persistent settings in one PrefStore keyed by the Key enum, where each constant
 * carries a fixed int returned by getKey. getInstance builds the store lazily; on first creation
 * it copies values from a legacy settings database, deletes that database, and only then publishes
 * the instance. Defaults maps keys to default values handed to PrefStore, and the constructor then
 * sets four more defaults under the store lock. Typed setters turn values into strings (Gson JSON
 * for booleans and ints, PrefStore.DATE_FORMAT for dates) before calling putValue.
 * storeSharedPassword writes the password hash, salt and type as one batch.
 */
package com.telteno.ms.settings;

import android.os.Build;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import app.core.ActivationHelper;
import app.core.Clock;
import app.core.Keyed;
import app.core.PrefStore;

public class ApplicationSettings extends PrefStore<ApplicationSettings.Key> {
	
	/**
	 * Date(0) is the Unix epoch, 1970-01-01 00:00 UTC; every Date value in Defaults is this same
	 * object, either directly or through the five aliases below.
	 */
	public static final Date epoch = new Date(0L);
	private static final Date defaultLastUpdate = epoch;
	private static final Date defaultAntivirusUpdate = epoch;
	private static final Date defaultScheduledUpdate = epoch;
	private static final Date defaultPromotionTime = epoch;
	private static final Date defaultFullScan = epoch;
	/**
	 * The BROWSER_PLUGIN default is this constant's ordinal, not the constant itself, so NATIVE
	 * gives 1.
	 */
	private static BrowserPluginMode browserPluginMode = BrowserPluginMode.NATIVE;

	/**
	 * Volatile so that the unsynchronized first check in getInstance sees a fully built store once
	 * another thread has assigned it.
	 */
	private static volatile ApplicationSettings instance = null;
	// Guarded by the class lock; visible only to the thread that is migrating legacy settings.
	private static ApplicationSettings pending = null;
	/**
	 * Double-checked lazy creation: the fast path returns instance without locking, and the slow
	 * path builds the store under the class lock and runs legacy migration before publishing it.
	 */
	public static ApplicationSettings getInstance() {
		if (instance == null) {
			synchronized (ApplicationSettings.class) {
				if (instance == null) {
					// Only the thread holding the class lock can get here with pending set, since
					// Java monitors are reentrant; a nested getInstance call made during migration
					// gets the store being built instead of constructing a second one.
					if (pending != null) {
						return pending;
					}
					pending = new ApplicationSettings();
					// Migration runs only when FsmsSettings.db appears in the app's database list;
					// deleting that database afterwards means later starts skip this branch.
					if (Arrays.asList(MobileSecurityApplication.getAppContext().databaseList()).contains("FsmsSettings.db")) {
						OldApplicationSettings oldSettings = OldApplicationSettings.getInstance();
						oldSettings.migrate();
						oldSettings.removeLegacy();
						MobileSecurityApplication.getAppContext().deleteDatabase("FsmsSettings.db");
					}
					// Assigned only after migration, so threads waiting on the lock or reading
					// instance never see the store before the legacy values are copied in.
					instance = pending;
					pending = null;
				}
			}
		}
		return instance;
	}

    private ApplicationSettings() {
		super(MobileSecurityApplication.getAppContext(), "1a363135-3b50-43d7-af8a-0b2ded4e6cb9", new Defaults());
		MobileSecurityApplication.getAppContext();

		// Each put holds lock, so code that reads defaults under the same lock sees each update
		// whole.
		synchronized (lock) {
			// These four values differ from what Defaults puts for the same keys: NETWORK_TO_USE
			// is the int 0 here but OWN_OPERATOR_ONLY there, and the three flags are true here but
			// false there.
			defaults.put(Key.NETWORK_TO_USE, 0);
		}
		synchronized (lock) {
			defaults.put(Key.ENABLE_BROWSING_PROTECTION, true);
		}
		synchronized (lock) {
			defaults.put(Key.VIRUS_SCAN_UPON_INSTALLATION, true);
		}
		synchronized (lock) {
			defaults.put(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, true);
		}

		// Hands every Key constant to hasUniqueKeys; the ids skip 4, 19, 20, 25, 26 and 35, but no
		// id repeats.
		hasUniqueKeys(ApplicationSettings.Key.values());
	}

	/**
	 * Default values (a named class: the file ApplicationSettings$1 holds another class of that name).
	 */
	private static final class Defaults extends HashMap<ApplicationSettings.Key, Object> {
		/**
		 * Values mix types by key (Boolean, Integer, String, Date, an enum constant, the result of
		 * FsmsNotification.defaultNotifications() and null), and enum-based keys such as
		 * SHARED_MASTER_PASSWORD_TYPE and BROWSER_PLUGIN hold ordinals. Some keys, such as
		 * SHOULD_CLEAR_BROWSING_HISTORY and HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, get no entry
		 * here.
		 */
		Defaults() {
				put(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, false);
				put(ApplicationSettings.Key.PENDING_UPDATE, 0);
				put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, false);
				put(ApplicationSettings.Key.NETWORK_TO_USE, NetworkToUseType.OWN_OPERATOR_ONLY);
				put(ApplicationSettings.Key.LAST_UPDATE_DATE, defaultLastUpdate);
				put(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME, defaultScheduledUpdate);
				put(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME, defaultPromotionTime);
				put(ApplicationSettings.Key.LONG_SUBSCRIPTION_NUMBER, "");
				put(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
				put(ApplicationSettings.Key.LAST_FULL_SCAN_DATE, defaultFullScan);
				put(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, false);
				put(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, false);
				put(ApplicationSettings.Key.SDCARD_CONTAINS_INFECTIONS, false);
				put(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED, false);
				put(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, null);
				put(ApplicationSettings.Key.SCHEDULED_SCAN, false);
				put(ApplicationSettings.Key.SCAN_FREQUENCY, 2);
				put(ApplicationSettings.Key.SCAN_DAY, 6);
				// Computed once, when Defaults is built, so the default scan time is the clock
				// time at that moment: for example "21:05" if the map is created at 9:05 PM.
				put(ApplicationSettings.Key.SCAN_TIME, formatScanTime());
				put(ApplicationSettings.Key.INFECTION_STATUS, false);
				put(ApplicationSettings.Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE, defaultAntivirusUpdate);
				put(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION, null);
				// Stored as ordinal 0; FSMSPasswordUtility compares this int with the enum
				// ordinals to choose how to verify a password.
				put(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE, SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
				put(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT, null);
				put(ApplicationSettings.Key.FCM_CLIENT_ID, null);
				put(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, null);
				put(ApplicationSettings.Key.APP_VERSION, 0);
				put(ApplicationSettings.Key.BROWSER_PLUGIN, browserPluginMode.ordinal());
				put(ApplicationSettings.Key.SCAN_STARTED, false);
				put(ApplicationSettings.Key.EMAIL_ADDRESS, null);
				put(ApplicationSettings.Key.TRACKING_ALLOWED, false);
				put(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS, 0);
				put(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED, false);
				put(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, null);
				put(ApplicationSettings.Key.SAFE_USER_UUID, null);
				put(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, epoch);
				// The initial value is the API level of the device running the app.
				put(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION, Build.VERSION.SDK_INT);
				put(ApplicationSettings.Key.APP_NOTIFICATIONS, FsmsNotification.defaultNotifications());
				put(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, 0);
				put(ApplicationSettings.Key.AV_DATA_USAGE, 0);
				put(ApplicationSettings.Key.SAFE_LICENSE_UUID, null);
				put(ApplicationSettings.Key.DEPRECATED_BLOCK_NEW_APPS, true);
				put(ApplicationSettings.Key.PUSH_CLIENT_ID, null);
				put(ApplicationSettings.Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT, 0);
				put(ApplicationSettings.Key.CCR_CLIENT_UUID, null);
				put(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, null);
				put(ApplicationSettings.Key.SCHEDULED_SCAN_PENDING, false);
				put(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, false);
				put(ApplicationSettings.Key.SAFE_DEVICE_NAME, null);
				put(ApplicationSettings.Key.SAFE_PROFILE_NAME, null);
				put(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE, true);
				put(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE, epoch);
				put(ApplicationSettings.Key.SETTINGS_VERSION, 1);
				ActivationHelper.getInstance();
				put(ApplicationSettings.Key.TENANT_ID, "77180");
				ActivationHelper.getInstance();
				put(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);
				put(ApplicationSettings.Key.BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN, epoch);
		}
	}

    /**
     * Formats a time of day as 24-hour "HH:mm" in the default time zone. A fresh SimpleDateFormat
     * per call keeps concurrent callers from sharing one, because that class is not thread-safe.
     */
    public static String formatScanTime() {
        final DateFormat df = new SimpleDateFormat("HH:mm");
        final Clock clock = Clock.getInstance();
        // -1000 means no fixed time is set, so the current time is used
        return df.format(clock.overrideTime != -1000L ? new Date(clock.overrideTime) : new Date());
    }

    /** Settings screens lock every key for a child profile signed in to digital parenting. */
    public final boolean isEditable(Key key) {
        // The key argument does not change the result, which is false only when both flags are
        // true; a signed-in adult profile, or a child profile that has not signed in, gets true.
        return !(getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) && getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD));
    }

    public final void setInfectionStatus(boolean value) {
        // Booleans and ints are stored as their Gson JSON text, so true becomes "true" and 3
        // becomes "3".
        super.putValue(Key.INFECTION_STATUS, serializer.toJson(value, boolean.class));
    }

    public final void setPendingUpdate(int value) {
        super.putValue(Key.PENDING_UPDATE, serializer.toJson(value, int.class));
    }

    public final void setInitialEulaAccepted() {
        super.putValue(Key.IS_INITIAL_EULA_ACCEPTED, serializer.toJson(true, boolean.class));
    }

    public final void setLastUpdateDate(Date value) {
        // Dates are stored as text formatted by PrefStore.DATE_FORMAT; a null date is passed on as
        // null.
        super.putValue(Key.LAST_UPDATE_DATE, value != null ? PrefStore.DATE_FORMAT.get().format(value)
                                                           : null);
    }

    public final void setLastFullScanDate(Date value) {
        super.putValue(Key.LAST_FULL_SCAN_DATE, value != null ? PrefStore.DATE_FORMAT.get().format(value)
                                                              : null);
    }

    public final void setScheduledUpdateTime(Date value) {
        super.putValue(Key.SCHEDULED_UPDATE_TIME, value != null ? PrefStore.DATE_FORMAT.get().format(value)
                                                                : null);
    }

    public final void setScheduledPromotionTime(Date value) {
        // Unlike the three date setters above, this one has no null branch, so value must be
        // non-null.
        super.putValue(Key.SCHEDULED_PROMOTION_TIME, PrefStore.DATE_FORMAT.get().format(value));
    }

    public final void setRemoteSettingFileVersion(String value) {
        // Strings are stored as given, without JSON encoding.
        super.putValue(Key.REMOTE_SETTING_FILE_VERSION, value);
    }

    public final void setSoftwareUpdatePackagePath(String value) {
        super.putValue(Key.SOFTWARE_UPDATE_PACKAGE_PATH, value);
    }

    public final void setPromotionMessageUrlLaunched(boolean value) {
        super.putValue(Key.PROMOTION_MESSAGE_URL_LAUNCHED, serializer.toJson(value, boolean.class));
    }

    /**
     * Writes the hash, the salt and the REMOTE_SETTINGS_FORMAT type in one batch edit; on any
     * exception the batch is cancelled and false is returned, otherwise the method returns true
     * after commit. The stored type later sends FSMSPasswordUtility.verifyPassword to its PBKDF2
     * branch.
     */
    final boolean storeSharedPassword(String hash, String salt) {
        boolean success = false;
        beginBatchEdit();
        try {
            putString(Key.SHARED_MASTER_PASSWORD, hash);
            putString(Key.SHARED_MASTER_PASSWORD_SALT, salt);
            putInt(Key.SHARED_MASTER_PASSWORD_TYPE, SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal());
            commit();
            success = true;
        } catch (Exception e) {
            cancelBatchEdit();
        }

        return success;
    }

	public class ScanFrequency {
	}

	public class UpdateServiceType {
	}

	/**
	 * getKey returns the fixed id rather than the ordinal, so constants can be reordered or
	 * inserted without changing their ids; each id is distinct.
	 */
	public enum Key implements Keyed {
		ENABLE_BROWSING_PROTECTION(0),
		IS_INITIAL_EULA_ACCEPTED(1),
		NETWORK_TO_USE(2),
		LAST_UPDATE_DATE(3),
		LAST_ANTIVIRUS_DATABASE_UPDATE_DATE(5),
		SCHEDULED_UPDATE_TIME(6),
		SCHEDULED_PROMOTION_TIME(7),
		LONG_SUBSCRIPTION_NUMBER(8),
		PENDING_UPDATE(9),
		SOFTWARE_UPDATE_PACKAGE_PATH(10),
		LAST_FULL_SCAN_DATE(11),
		VIRUS_SCAN_UPON_INSTALLATION(12),
		VIRUS_SCAN_UPON_STORAGE_MOUNTED(13),
		SDCARD_CONTAINS_INFECTIONS(14),
		SCHEDULED_SCAN(15),
		SCAN_FREQUENCY(16),
		SCAN_DAY(17),
		SCAN_TIME(18),
		PROMOTION_MESSAGE_URL_LAUNCHED(21),
		SHARED_MASTER_PASSWORD(22),
		INFECTION_STATUS(23),
		SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST(24),
		REMOTE_SETTING_FILE_VERSION(27),
		SHARED_MASTER_PASSWORD_TYPE(28),
		SHARED_MASTER_PASSWORD_SALT(29),
		FCM_CLIENT_ID(30),
		FCM_REGISTRATION_APP_VERSION(31),
		APP_VERSION(32),
		BROWSER_PLUGIN(33),
		SCAN_STARTED(34),
		EMAIL_ADDRESS(36),
		TRACKING_ALLOWED(37),
		RATE_AND_REVIEW_REQUEST_STATUS(38),
		IS_BOOT_SCAN_ENABLED(39),
		SAFE_ACTIVATION_CODE(40),
		SAFE_USER_UUID(41),
		EXPIRED_DIALOG_LAST_SHOWN_DATE(42),
		LAST_KNOWN_OS_API_VERSION(43),
		APP_NOTIFICATIONS(44),
		UI_LAUNCHED_ON_EXPIRATION_COUNT(45),
		AV_DATA_USAGE(46),
		SAFE_LICENSE_UUID(47),
		DEPRECATED_BLOCK_NEW_APPS(48),
		PUSH_CLIENT_ID(49),
		WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT(50),
		CCR_CLIENT_UUID(51),
		CCR_CLIENT_PASSWORD(52),
		SCHEDULED_SCAN_PENDING(53),
		IS_SAFE_USER_PROFILE_TYPE_CHILD(54),
		SAFE_DEVICE_NAME(55),
		SAFE_PROFILE_NAME(56),
		CUSTOM_TERM_ACCEPTANCE(57),
		CONFIGURED_WIFI_NETWORKS_COUNT(58),
		USER_ENABLED_ACCESSIBILITY_ONCE(59),
		HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING(60),
		SHOULD_CLEAR_BROWSING_HISTORY(61),
		LAST_COSMOS_SETTINGS_CHECK_DATE(62),
		IS_DEVICE_COMPLIANCE_NOTE_SHOWN(63),
		CONFIGURED_WIFI_NETWORK_SSIDS(64),
		SETTINGS_VERSION(65),
		HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL(66),
		TENANT_ID(67),
		IS_TENANT_ID_PROVISIONING_NEEDED(68),
		CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME(69),
		ACCEPTED_EULA_VERSION(70),
		LATEST_EULA_VERSION(71),
		OPEN_SETTINGS_AFTER_OREO_UPDATE(72),
		BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN(73);

		private final int id;

		Key(int id) {
			this.id = id;
		}

		@Override
		public final int getKey() {
			return id;
		}
	}

	/**
	 * The constructor's NETWORK_TO_USE default, the int 0, equals ALL_OPERATORS.ordinal().
	 */
	public enum NetworkToUseType {
		ALL_OPERATORS,
		OWN_OPERATOR_ONLY
	}

	/**
	 * Settings hold the ordinal, so the order of the constants is part of the stored format: 1
	 * selects the PBKDF2 check in FSMSPasswordUtility, and any other value, or none at all, falls
	 * back to CryptoUtil matching.
	 */
	enum SharedPasswordType {
		PASSWORD_TYPE_DEFAULT,
		PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT
	}

	/**
	 * Stored by ordinal in BROWSER_PLUGIN, so DISABLED is 0, NATIVE is 1 and NOT_SUPPORTED is 2.
	 */
	public enum BrowserPluginMode {
		DISABLED,
		NATIVE,
		NOT_SUPPORTED,
	}
}
