package com.telteno.ms.ui;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;

import app.core.Product;
import app.core.PurchaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class IabActivityHelper {
	
	interface IIabWrapper {
		void launchPurchase();
		void dispose();
		
		void setOperationStartedListener(IPurchaseOperationStartedListener listener);
	}
	
	PurchaseFragment helperFragment;
	
	/**
	 * Returns {"license_key": key}. A null key gives an empty object, and a JSONException gives
	 * back the bare key instead of JSON.
	 */
	static String buildLicenseJson(Context context) {
		String productLicence = FsmsUpdateInformation.getInstance(context).getLicenseKey();
		try {
			JSONObject json = new JSONObject();
			json.put("license_key", productLicence);
			json.toString(4);
			return json.toString();
		} catch (JSONException e) {
			return productLicence;
		}
	}

	/**
	 * Looks up the helper fragment by its tag if it is not cached yet.
	 * @return true if the helper fragment is available
	 */
	final boolean hasHelperFragment(Product product) {
		// A found fragment is cached. A failed lookup is retried on the next call.
		if (helperFragment == null) {
			helperFragment = (PurchaseFragment) product.findFragmentByTag(PurchaseFragment.class.getSimpleName());
		}
		return helperFragment != null;
	}
	
}
