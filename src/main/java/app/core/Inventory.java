package app.core;

import com.telteno.billing.v3.SkuDetails;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owned purchases and product details, keyed by SKU.
 */
public final class Inventory {
    public final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    public final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();
}
