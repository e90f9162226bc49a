/*
 * Loads, in the background, one list entry per installed package reported by the scan state store,
 * each with its loaded label and icon, sorted by label with a locale-aware Collator. The app's own
 * package is shown with the label and icon of BrowserActivity and carries that class name.
 * deliverResult caches the list so refreshOnStart can redeliver it at once. refreshOnStart also
 * registers change listeners the first time, and forces a new load when content changed, nothing
 * is cached, or locale, UI mode, screen layout or density changed. onReset cancels work, drops the
 * cache and unregisters the listeners.
 */
package com.telteno.ms.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.core.AppControlListener;
import app.core.AppControlManager2;
import app.core.AppControlSetting;
import app.core.BaseAsyncLoader;
import app.core.Listener;
import app.core.ProtectionManager;

public class ApplicationListAsyncTaskLoader extends BaseAsyncLoader
{
	/**
	 * Created once with the default locale's Collator and shared by every loader instance.
	 */
	private static Comparator<IconCheckBoxListAdapter.ListItem> labelComparator = new Comparator<IconCheckBoxListAdapter.ListItem>()
	{
		private Collator collator = Collator.getInstance();

		@Override
		public final int compare(IconCheckBoxListAdapter.ListItem name1, IconCheckBoxListAdapter.ListItem name2)
		{
			return collator.compare(name1.text, name2.text);
		}
	};
	private PackageManager packageManager;

	private final Listener<AppControlSetting> settingsListener = new Listener<AppControlSetting>()
	{
		@Override
		public final void onSettingChanged(AppControlSetting setting)
		{
			// Of all settings, only a change to TIME_LIMITS_ENABLED marks the content changed and
			// so triggers a reload.
			if (setting == AppControlSetting.TIME_LIMITS_ENABLED)
				onContentChanged();
		}
	};

	private List<IconCheckBoxListAdapter.AppControlListItem> items;
	private ApplicationAccessModeSettingsChangedListener accessModeListener;

	private InterestingConfigChanges configChanges = new InterestingConfigChanges();

	@Override
	public Object loadInBackground()
	{
		return loadAppItems();
	}

	@Override
	public void onCanceled(Object data)
	{
		super.onCanceled((List<IconCheckBoxListAdapter.AppControlListItem>) data);
	}

	@Override
	public void deliverResult(Object data)
	{
		List list = (List) data;
		isReset();
		// The list is cached even while the loader is stopped, so the next refreshOnStart can hand
		// it out without reloading.
		items = list;
		if (isStarted())
			super.deliverResult(list);
	}

	final class ApplicationAccessModeSettingsChangedListener implements AppControlListener
	{
		private ApplicationListAsyncTaskLoader loader = ApplicationListAsyncTaskLoader.this;

		@Override
		public final void onChanged(boolean changed)
		{
			// onChanged(false) is ignored; only true marks the content changed.
			if (changed)
				loader.onContentChanged();
		}
	}

	// Stores some Resources stuff to help determine when to reload the list.
	public static class InterestingConfigChanges
	{
		/**
		 * Last seen configuration and density; density starts at 0, so the first refreshOnStart
		 * counts a density change whenever the display reports a nonzero density.
		 */
		final Configuration configuration = new Configuration();
		int density;
	}

	public ApplicationListAsyncTaskLoader(Context context)
	{
		super(context);
		packageManager = getContext().getPackageManager();
	}

	// Builds the sorted list of installed apps.
	private List<IconCheckBoxListAdapter.AppControlListItem> loadAppItems()
	{
		List<PackageInfo> installedApps = ProtectionManager.getInstance().getScanStateStore().getInstalledPackageInfos();
		String packageToReplace = MobileSecurityApplication.getAppContext().getPackageName();
		// Only the own-package entry carries a class name; the else branch resets it to null for
		// every other package.
		String curBrowserClass = null;

		List<IconCheckBoxListAdapter.AppControlListItem> entries = new ArrayList<>(installedApps.size());

		String package_label;
		Drawable icon;

		for (PackageInfo info : installedApps)
		{
			package_label = info.applicationInfo.loadLabel(packageManager).toString();
			icon = info.applicationInfo.loadIcon(packageManager);
			if (packageToReplace.equals(info.packageName))
			{
				// Replace our own app icon with the browser icon.
				ComponentName componentName = new ComponentName(MobileSecurityApplication.getAppContext(), BrowserActivity.class);
				try
				{
					// A NameNotFoundException here leaves the package's own label and icon and a
					// null class name.
					PackageItemInfo browserActivityInfo = packageManager.getActivityInfo(componentName, PackageManager.MATCH_DEFAULT_ONLY);
					icon = browserActivityInfo.loadIcon(packageManager);
					package_label = browserActivityInfo.loadLabel(packageManager).toString();
					curBrowserClass = BrowserActivity.class.getName();
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Browser activity not found: keep the app's own icon and label.
				}
			}
			else
				curBrowserClass = null;
			entries.add(new IconCheckBoxListAdapter.AppControlListItem(info.applicationInfo.packageName, curBrowserClass, icon, package_label));
		}

		// Sort the list
		Collections.sort(entries, labelComparator);
		return entries;
	}

	@Override
	public void refreshOnStart()
	{
		// Read once so the delivery and the reload check below see the same cache.
		final List<IconCheckBoxListAdapter.AppControlListItem> data = items;

		if (data != null)
			deliverResult(data);

		// Registration happens once per start and reset cycle; onReset unregisters and nulls the
		// listener so the next start registers again.
		if (accessModeListener == null)
		{
			accessModeListener = new ApplicationAccessModeSettingsChangedListener();
			AppControlManager2 controlMgr = ProtectionManager.getInstance().getScanStateStore();
			controlMgr.registerListener(accessModeListener);
			// settingsListener is passed to supportsSettings here and to hasAllSettings in
			// onReset.
			controlMgr.supportsSettings(settingsListener);
		}

		// Check if anything changed that warrants creating a fresh list, such “dark screen” to “light screen”.
		InterestingConfigChanges changes = configChanges;
		Resources res = getContext().getResources();
		// updateFrom copies the current values into the stored configuration and returns a bit
		// mask of the fields that differed.
		int configDiffs = changes.configuration.updateFrom(res.getConfiguration());
		boolean configChanged = false;
		boolean densityChanged = changes.density != res.getDisplayMetrics().densityDpi;
		// For example, a language switch sets CONFIG_LOCALE and forces a reload, while a change
		// that only sets a bit outside these three, such as CONFIG_ORIENTATION alone, does not.
		if (densityChanged || (configDiffs & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0)
		{
			// Update affected configuration items.
			changes.density = res.getDisplayMetrics().densityDpi;
			configChanged = true;
		}
		// takeContentChanged also clears the flag that onContentChanged set while the loader was
		// stopped.
		if (takeContentChanged() || data == null || configChanged)
		{
			// Create a new dataset.
			forceLoad();
		}
	}

	@Override
	public void onStopLoading()
	{
		// Cancels any load in progress; a list that was already delivered stays cached until
		// onReset.
		cancelLoad();
	}

	@Override
	public void onReset()
	{
		super.onReset();

		onStopLoading();

		// Clean up the objects held by the loader's fields.
		if (items != null)
			items = null;

		if (accessModeListener != null)
		{
			AppControlManager2 controlMgr = ProtectionManager.getInstance().getScanStateStore();
			controlMgr.unregisterListener(accessModeListener);

			accessModeListener = null;
			controlMgr.hasAllSettings(settingsListener);
		}
	}
}
