// Stand-in Play billing service: answers unpaid (no purchases, buying is cancelled); only a test's own call adds a purchase or product.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public final ArrayList<String> skuDetails = new ArrayList<String>();
    public final ArrayList<String> types = new ArrayList<String>();
    public final ArrayList<String> ownedSkus = new ArrayList<String>();
    public final ArrayList<String> purchaseData = new ArrayList<String>();
    public final ArrayList<String> signatures = new ArrayList<String>();
    public final ArrayList<String> consumedTokens = new ArrayList<String>();

    /** Test's own call: a product the store lists (JSON as the store gives it). */
    public void addProduct(String json) {
        skuDetails.add(json);
    }

    /** Test's own call: a purchase the store reports as owned. */
    public void addPurchase(String type, String sku, String json, String signature) {
        types.add(type);
        ownedSkus.add(sku);
        purchaseData.add(json);
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 for any version and type, while the Play Store answers 3 where billing is
        // unavailable.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> list = new ArrayList<String>();
        for (String json : skuDetails) {
            for (String sku : wanted) {
                if (json.contains("\"" + sku + "\"") && json.contains("\"" + type + "\"")) {
                    list.add(json);
                }
            }
        }
        b.putStringArrayList("DETAILS_LIST", list);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        // Never gives a BUY_INTENT, unlike the Play Store, which answers 0 with a pending intent
        // for the purchase screen.
        b.putInt("RESPONSE_CODE", 1);
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        // All matches come in one answer: continuationToken is ignored and
        // INAPP_CONTINUATION_TOKEN is never set.
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> sigs = new ArrayList<String>();
        for (int i = 0; i < purchaseData.size(); i++) {
            if (types.get(i).equals(type)) {
                items.add(ownedSkus.get(i));
                data.add(purchaseData.get(i));
                sigs.add(signatures.get(i));
            }
        }
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        consumedTokens.add(purchaseToken);
        int i = -1;
        for (int k = 0; k < purchaseData.size(); k++) {
            if (purchaseData.get(k).contains("\"" + purchaseToken + "\"")) {
                i = k;
            }
        }
        if (i < 0) {
            return 8;
        }
        types.remove(i);
        ownedSkus.remove(i);
        purchaseData.remove(i);
        signatures.remove(i);
        return 0;
    }
}
