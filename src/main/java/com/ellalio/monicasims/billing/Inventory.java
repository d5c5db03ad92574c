package com.ellalio.monicasims.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details, by SKU, from an inventory query.
 */
public class Inventory {
    final Map<String, Purchase> mPurchases = new HashMap<>();
    final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
