package app.core;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase server type 1: the plain product list and purchase submission, with no account
 * identification.
 */
final class LegacyServer extends PurchaseServer {
    LegacyServer(String server) {
        super(server, null, null, null);
    }

    @Override
    protected final List<String> getSkuList() throws BillingException {
        final JSONObject product = request("product", null, null);
        try {
            final List<String> skuList = new LinkedList<>();
            final Iterator<String> i = product.getJSONObject("product_list").keys();
            while (i.hasNext()) {
                skuList.add(i.next());
            }
            return skuList;
        } catch (JSONException e) {
            throw new BillingException(-2002, e.toString());
        }
    }

    @Override
    protected final boolean verifySignature(String signedData, String signature, String orderHash) {
        try {
            final JSONObject purchaseData = new JSONObject();
            purchaseData.put("receipt", signedData);
            purchaseData.put("signature", signature);
            final JSONObject request = new JSONObject();
            request.put("purchase_data", purchaseData);
            request("purchase", request, orderHash);
            return true;
        } catch (JSONException | BillingException e) {
            return false;
        }
    }
}
