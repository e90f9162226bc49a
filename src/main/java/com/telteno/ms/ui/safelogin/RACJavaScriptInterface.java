package com.telteno.ms.ui.safelogin;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AppControlManager2;
import app.core.InstalledApp;
import app.core.ProtectionManager;
import app.core.SafeLiveData;

/**
 * This class provides JavaScript interface functions, which can be called by webpages.
 */
class RACJavaScriptInterface implements Handler.Callback {

	/** The handler to process messages before they are passed back to the UI thread */
	private Handler handler = new Handler(this);

	/** Info about installed apps as JSON, provided to JavaScript code using this interface */
	private String appInfo;

	/** A cached package info provider - for later lookups during execution of JavaScript */
	private PackageInfoProvider provider;

	/** An executor to run JavaScript calls in a background thread */
	ExecutorService executor;

	/** The callback, which is used to report results back to the main UI thread */
	SafeLiveData<AppIconResponseData> callback;


	/**
	 * Creates an interface object for provisioning of JavaScript data.
	 * The object holds a callback, which can be used to report back to the application UI.
	 * @param callback JavaScript callback interface object.
	 */
	RACJavaScriptInterface(SafeLiveData<AppIconResponseData> callback) {
		this.callback = callback;
		AppControlManager2 appControl = ProtectionManager.getInstance().getScanStateStore();
		provider = new PackageInfoProvider(appControl.getInstalledPackageInfos());
		executor = Executors.newSingleThreadExecutor();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				PackageInfoProvider provider = RACJavaScriptInterface.this.provider;
				String thisPackageName = MobileSecurityApplication.getAppContext().getPackageName();
				JsonObject json = new JsonObject();
				for(Map.Entry<String, InstalledApp> info:provider.packageInfos.entrySet()) {
					// skip this app
					if(!info.getKey().equals(thisPackageName)) {
						InstalledApp entry = info.getValue();
						String key = entry.id;
						JsonObject jsonMap = entry.toJson();
						json.add(key, jsonMap);
					}
				}
				String jsonString = json.toString();
				handler.sendMessage(Message.obtain(handler, 667, jsonString));
			}
		});
	}

	/**
	 * Gets the icon for the app that is identified with the provided package name.
	 * This runs under a separated thread while the response will be provided to the UI thread,
	 * where the named JavaScript callback gets called with the icon data.
	 *
	 * @param packageName The package name of the app to get the icon for
	 * @param callbackName The callback name of the JavaScript to call back when the response is ready
	 */
	@JavascriptInterface
	public void getAppIcon(final String packageName, final String callbackName) {

		if(executor != null) {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					PackageInfoProvider provider = RACJavaScriptInterface.this.provider;
					InstalledApp app = provider.packageInfos.get(packageName);
					String iconData = null;
					if(app != null) {
						iconData = app.getIconDataUri();
					}
					AppIconResponseData data = new AppIconResponseData(packageName, callbackName, iconData);
					handler.sendMessage(Message.obtain(handler, 666, data));
				}
			});
		}
	}

	/**
	 * Returns information about the installed apps on the phone (excluding this app) as JSON,
	 * or null while it has not been collected yet.
	 */
	@JavascriptInterface
	public String getAppInfo() {
		return appInfo;
	}

	@Override
	public boolean handleMessage(Message message) {
		boolean handled = true;
		if (message.what == 666) {
			final SafeLiveData<AppIconResponseData> callback = this.callback;
			if (callback != null) {
				callback.postValue((AppIconResponseData) message.obj);
			}
		} else if(message.what == 667) {
			appInfo = (String) message.obj;
		} else {
			handled = false;
		}

		return handled;
	}
}
