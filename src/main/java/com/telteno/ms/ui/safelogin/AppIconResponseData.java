package com.telteno.ms.ui.safelogin;

/**
 * This class packets data which is required to reply back to the web page, when it
 * asks for a certain app icon.
 */
class AppIconResponseData {

	/** The package name of the app which was queried */
	String packageName;

	/** The name of the callback function that should be invoked to provide the app icon data */
	String callbackName;

	/** The icon data of the app in question */
	String iconData;


	/**
	 * Creates an {@link AppIconResponseData} instance
	 * @param packageName the package name of the app in question
	 * @param callbackName the name of the callback function, in which the icon data should be provided
	 * @param iconData the icon data
	 */
	AppIconResponseData(String packageName, String callbackName, String iconData) {
		this.packageName = packageName;
		this.callbackName = callbackName;
		this.iconData = iconData;
	}

}
