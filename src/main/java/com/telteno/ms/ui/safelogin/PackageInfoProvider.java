package com.telteno.ms.ui.safelogin;

import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.InstalledApp;

/**
 * This class provides {@link InstalledApp} objects for package names.
 * It keeps them in a map, so that they can be looked up directly by package name
 * during processing of JavaScript calls.
 */
class PackageInfoProvider {
	/** The {@link InstalledApp} objects, keyed by package name. */
	final Map<String, InstalledApp> packageInfos = new HashMap<>();


	/**
	 * Creates an {@link PackageInfoProvider} object by filling provided {@link PackageInfo} objects
	 * into a hash map as {@link InstalledApp} objects, identified by package names.
	 * @param packageInfos the list of PackageInfo objects
	 */
	PackageInfoProvider(List<PackageInfo> packageInfos) {
		for(PackageInfo info:packageInfos) {
			this.packageInfos.put(info.packageName, new InstalledApp(info));
		}
	}

}
