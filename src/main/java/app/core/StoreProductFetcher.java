/*
 * Talks to the purchase server for one store. getSkuList requests the product list, returns its
 * SKU names and refills sessionCache with each SKU's subscription length, quota and type.
 * verifySignature wraps the receipt and signature into a purchase request. That request is
 * identified by a token when one is set, and otherwise by a license key and an optional uuid. Both
 * methods build on request from PurchaseServer and turn JSON failures into a BillingException or a
 * false result.
 */
package app.core;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class StoreProductFetcher extends PurchaseServer {
    StoreProductFetcher(
            final String store,
            final String registrationToken,
            final String uuid,
            final String oneId) {
        super(store, registrationToken, uuid, oneId);
    }

    @Override
    protected final List<String> getSkuList() throws BillingException {
        final JSONObject product = request("product", null, uuid);
        // The cache is replaced before parsing, so a failure partway leaves it empty or partial
        // rather than holding the previous list.
        this.sessionCache = new HashMap<>();

        try {
            final JSONObject productList = product.getJSONObject("product_list");

            final int count = productList.length();
            final Iterator<String> i = productList.keys();

            final List<String> skuList = new LinkedList<>();
            while (i.hasNext()) {
                final String sku = i.next();
                skuList.add(sku);

                final JSONObject skuData = productList.getJSONObject(sku);
                final AbstractMap<String, String> cache = new HashMap<>();
                // optString gives an empty string for a missing field, so every SKU gets all three
                // entries.
                cache.put("subscription_length", skuData.optString("subscription_length"));
                cache.put("subscription_quota", skuData.optString("subscription_quota"));
                cache.put("subscription_type", skuData.optString("subscription_type"));
                this.sessionCache.put(sku, cache);
            }

            return skuList;
        } catch (JSONException e) {
            // Malformed product JSON becomes BillingException code -2002; errors from request
            // itself propagate unchanged.
            throw new BillingException(-2002,e.toString());
        }
    }

    @Override
    protected final boolean verifySignature(
            final String signature,
            final String signedData,
            final String payload) {
        try {
            final JSONObject request = new JSONObject();
            // The signature argument is parsed as JSON. It must hold productId, and also
            // developerPayload when neither a payload nor a token is given.
            final JSONObject verifyData = new JSONObject(signature);

            final JSONObject purchaseData = new JSONObject();
            purchaseData.put("receipt", signature);
            purchaseData.put("signature", signedData);
            request.put("purchase_data", purchaseData);

            final String productId = verifyData.getString("productId");
            request.put("product_id", productId);

            // A non-null token takes precedence, and the license key and uuid are then not sent.
            if (this.oneIdToken != null) {
                final JSONObject identification = new JSONObject();
                identification.put("authentication_token", this.oneIdToken);
                request.put("identification", identification);
            } else {
                final JSONObject identification = new JSONObject();
                // An explicit payload is used as the license key; otherwise the key is derived
                // from the receipt's developerPayload.
                identification.put(
                        "license_key", (payload == null) ?
                                LicenseKeyUtils.getLicenseKey(verifyData.getString("developerPayload")) :
                                payload);
                if (this.uuid != null)
                    identification.put("uuid", this.uuid);
                request.put("identification", identification);
            }

            // The response is ignored; success means only that neither request nor the JSON
            // building threw.
            request("purchase", request, null);
            return true;
        } catch (JSONException | BillingException e) {
            return false;
        }
    }
}
