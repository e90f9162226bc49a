/*
 * Keeps parental-control flags and per-category allow/block maps in a PrefStore, JSON-encoding
 * each value with the store's serializer. getInstance builds the single instance, deletes a
 * leftover database-backed store, and writes SETTINGS_VERSION as 1 when it is not yet positive.
 * Category state lives in two maps: CATEGORY_SETTINGS, edited one category at a time by putFlag
 * and read by getCode, and DIGI_PARENTING_CATEGORY_SETTINGS, replaced whole by applyFlags, which
 * also empties the first map. getBlockedCategories reads one map or the other depending on an
 * application-wide signed-in flag.
 */
package com.telteno.parentalcontrol;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.core.ActivationHelper;
import app.core.FlagStore;
import app.core.Keyed;
import app.core.LegacyDatabase;
import app.core.PrefStore;

/**
 * Parental-control settings kept through PrefStore under the keys below. There is one instance
 * per process, and public reads and writes synchronize on it.
 */
public final class ParentalControlSettings extends PrefStore<ParentalControlSettings.SettingKey> implements FlagStore, core.SettingsEditor<ParentalControlSettings.SettingKey> {
	/**
	 * These codes are handed to PrefStore, and the constructor checks them with hasUniqueKeys,
	 * so a new key needs a code not used here.
	 */
	public enum SettingKey implements Keyed {

		PARENTAL_CONTROL_ENABLED(0),
		CATEGORY_CONTROL_ENABLED(1),
		CATEGORY_SETTINGS(2),
		DIGI_PARENTING_CATEGORY_SETTINGS(3),
		SETTINGS_VERSION(4);

		private final int code;

		private SettingKey(final int code) {
			this.code = code;
		}

		@Override
		public final int getKey() {
			return this.code;
		}
	}

	private static ParentalControlSettings instance = null;

	public static synchronized ParentalControlSettings getInstance() {
		if (ParentalControlSettings.instance == null) {
			ParentalControlSettings.instance = new ParentalControlSettings();
			// Drop the old database-backed settings store if it is still present
			if (Arrays.asList(MobileSecurityApplication.getAppContext().databaseList()).contains("ParentalControlSettings.db")) {
				// The legacy handle is closed and cleared before deleteDatabase removes the file,
				// so the file is not deleted while this handle still has it open.
				final LegacyDatabase legacyDatabase = LegacyDatabase.getInstance();
				legacyDatabase.close();
				legacyDatabase.clear();
				MobileSecurityApplication.getAppContext().deleteDatabase("ParentalControlSettings.db");
			}

			// A stored version of zero or less is overwritten with 1, so later calls in new
			// processes find 1 and skip this step.
			if ((ParentalControlSettings.instance != null) && (ParentalControlSettings.instance.getInt(SettingKey.SETTINGS_VERSION)) <= 0) {
				final PrefStore prefStore = ParentalControlSettings.instance;
				prefStore.putValue(SettingKey.SETTINGS_VERSION, prefStore.serializer.toJson(Integer.valueOf(1), Integer.TYPE));
			}
		}

		return ParentalControlSettings.instance;
	}

	/**
	 * Maps a category key to true when the category is allowed and false when it is blocked, which
	 * is how getCode and listDisabledCategories read it. It is written and read whole as one
	 * serialized object.
	 */
	public static final class CategorySettings {
		public Map<String, Boolean> CategoryStatuses = new HashMap<String, Boolean>();
	}

	private ParentalControlSettings() {
		// The map from createDefaultSettings is handed to PrefStore together with the store name.
		super(MobileSecurityApplication.getAppContext(), "7ae370e7-31f1-40cf-9a17-d70c92243ef9", ParentalControlSettings.createDefaultSettings());
		hasUniqueKeys(SettingKey.values());
	}

	public final synchronized boolean isParentalControlEnabled() {
		return getBoolean(SettingKey.PARENTAL_CONTROL_ENABLED);
	}

	public final synchronized void setParentalControlEnabled(boolean enabled) {
		super.putValue(SettingKey.PARENTAL_CONTROL_ENABLED, serializer.toJson(Boolean.valueOf(enabled), Boolean.TYPE));
	}

	/** Stores the flag under the key; true when it differs from the stored one. */
	@Override
	public final synchronized boolean applySetting(SettingKey key, Boolean enabled) {
		// Null input returns false without writing, and an equal value also skips the write, so
		// repeating the same flag causes no store update.
		if (enabled == null || enabled.equals(getBoolean(key))) {
			return false;
		}
		super.putValue(key, serializer.toJson(enabled, Boolean.TYPE));
		return true;
	}

	/**
	 * If the default map is what is stored, a category from the default allow list such as NEWS
	 * reads 1 and ADULT reads 0. Right after applyFlags the map is empty, so every category reads
	 * -1.
	 */
	@Override
	public final synchronized int getCode(String cat) {
		CategorySettings settings = get(SettingKey.CATEGORY_SETTINGS, CategorySettings.class);
		if (settings != null && settings.CategoryStatuses != null) {
			Boolean enable = settings.CategoryStatuses.get(cat);

			if (enable == null)
				return -1;
			if (enable)
				return 1;

			return 0;
		}
		return -1;
	}

	/**
	 * Reads the whole CATEGORY_SETTINGS map, changes one entry and writes the whole map back, but
	 * only when the stored value is missing or different. For example, a false flag for a key
	 * already stored as false writes nothing. A null stored object starts a fresh empty map.
	 */
	@Override
	public final synchronized void putFlag(String cat, boolean enable) {
		CategorySettings settings = get(SettingKey.CATEGORY_SETTINGS, CategorySettings.class);
		if (settings == null)
			settings = new CategorySettings();

		Boolean currentEnable = settings.CategoryStatuses.get(cat);
		if (currentEnable == null || currentEnable.booleanValue() != enable) {
			settings.CategoryStatuses.put(cat, enable);
			put(SettingKey.CATEGORY_SETTINGS, settings, CategorySettings.class);
		}
	}

	/**
	 * These are the categories the default map covers, in the order its entries are filled. Of the
	 * 25 entries, createDefaultSettings allows 8 and blocks the other 17.
	 */
	public static final OrspCommon.OrspCategory[] categories = new OrspCommon.OrspCategory[] { OrspCommon.OrspCategory.ADULT, OrspCommon.OrspCategory.DRUGS, OrspCommon.OrspCategory.ALCOHOL_AND_TOBACCO, OrspCommon.OrspCategory.ABORTION, OrspCommon.OrspCategory.CULTS, OrspCommon.OrspCategory.DISTURBING, OrspCommon.OrspCategory.OCCULTS, OrspCommon.OrspCategory.SELFHARM, OrspCommon.OrspCategory.GAMBLING, OrspCommon.OrspCategory.HACKING, OrspCommon.OrspCategory.ILLEGAL, OrspCommon.OrspCategory.WAREZ, OrspCommon.OrspCategory.VIOLENCE, OrspCommon.OrspCategory.HATE, OrspCommon.OrspCategory.DATING, OrspCommon.OrspCategory.SHOPPING, OrspCommon.OrspCategory.AUCTIONS, OrspCommon.OrspCategory.WEAPONS, OrspCommon.OrspCategory.MILITARY, OrspCommon.OrspCategory.NEWS, OrspCommon.OrspCategory.BLOGS, OrspCommon.OrspCategory.CHAT, OrspCommon.OrspCategory.FORUM, OrspCommon.OrspCategory.SOCIAL_NETWORKING, OrspCommon.OrspCategory.UNKNOWN };

	/**
	 * When HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING is set, the map written by applyFlags is read;
	 * otherwise the locally edited CATEGORY_SETTINGS map is used.
	 */
	public final synchronized Vector<String> getBlockedCategories() {
		if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
			return listDisabledCategories(SettingKey.DIGI_PARENTING_CATEGORY_SETTINGS);
		}
		else {
			return listDisabledCategories(SettingKey.CATEGORY_SETTINGS);
		}
	}

	/**
	 * Returns the keys whose value is false, in the map's own iteration order. A missing object or
	 * map yields an empty Vector rather than null.
	 */
	private Vector<String> listDisabledCategories(SettingKey defaultSetting) {
		final Vector<String> blocked = new Vector<String>();
		final CategorySettings settings = get(defaultSetting, CategorySettings.class);
		if (settings != null && settings.CategoryStatuses != null) {
			for (Map.Entry<String, Boolean> entry : settings.CategoryStatuses.entrySet()) {
				if (!entry.getValue())
					blocked.add(entry.getKey());
			}
		}
		return blocked;
	}

	public final synchronized Map<String, Boolean> getCategoryStatuses() {
		return get(SettingKey.CATEGORY_SETTINGS, CategorySettings.class).CategoryStatuses;
	}

	/**
	 * Replaces the category state in one batch: the control flag, the caller's statuses as the
	 * digital-parenting map, and an empty CATEGORY_SETTINGS, so local per-category edits stop
	 * counting.
	 */
	@Override
	public final synchronized boolean applyFlags(boolean enabled, Map<String, Boolean> statuses) {
		ActivationHelper.getInstance();
		final boolean validConfigExists = !"https://%1$s.api.example/client-api/v3/clients/me/products/main".isEmpty();
		if (!validConfigExists) {
			return false;
		}

		// The three writes commit together. If any of them throws, cancelBatchEdit drops the
		// pending edit and the error is rethrown, instead of committing part of the change.
		beginBatchEdit();
		try {
			super.putValue(SettingKey.CATEGORY_CONTROL_ENABLED, serializer.toJson(Boolean.valueOf(enabled), Boolean.TYPE));
			CategorySettings catSettings = new CategorySettings();
			catSettings.CategoryStatuses = statuses;
			put(SettingKey.DIGI_PARENTING_CATEGORY_SETTINGS, catSettings, CategorySettings.class);
			put(SettingKey.CATEGORY_SETTINGS, new CategorySettings(), CategorySettings.class);

			commit();
		}
		catch (final Throwable e) {
			cancelBatchEdit();
			throw e;
		}

		return true;
	}

	/**
	 * Builds the first-run values: both enable flags false and one CATEGORY_SETTINGS entry for
	 * each element of categories. SETTINGS_VERSION and the digital-parenting map get no default
	 * here.
	 */
	private static final Map<SettingKey, Object> createDefaultSettings() {
		MobileSecurityApplication.getAppContext();
		List<OrspCommon.OrspCategory> temp_cat = new ArrayList<OrspCommon.OrspCategory>() {
			{
				add(OrspCommon.OrspCategory.AUCTIONS);
				add(OrspCommon.OrspCategory.SHOPPING);
				add(OrspCommon.OrspCategory.BLOGS);
				add(OrspCommon.OrspCategory.NEWS);
				add(OrspCommon.OrspCategory.CHAT);
				add(OrspCommon.OrspCategory.FORUM);
				add(OrspCommon.OrspCategory.SOCIAL_NETWORKING);
				add(OrspCommon.OrspCategory.UNKNOWN);
			}
		};
		final CategorySettings settings = new CategorySettings();
		for(OrspCommon.OrspCategory cat : categories) {
			final String catName = cat.key;
			// A category is allowed only if temp_cat holds it. For example, ADULT is absent, so
			// its key maps to false, while NEWS maps to true.
			final boolean enabled = temp_cat.contains(cat);
			settings.CategoryStatuses.put(catName, enabled);
		}

		Map<SettingKey, Object> map = new HashMap<SettingKey, Object>() {
			// This field's initializer runs before the initializer block below, so initialized is
			// already false when the two flags are put.
			private boolean initialized = false;
			{
				put(SettingKey.PARENTAL_CONTROL_ENABLED, Boolean.valueOf(initialized));
				put(SettingKey.CATEGORY_CONTROL_ENABLED, Boolean.valueOf(initialized));
				put(SettingKey.CATEGORY_SETTINGS, settings);
			}
		};
		return map;
	}
}
