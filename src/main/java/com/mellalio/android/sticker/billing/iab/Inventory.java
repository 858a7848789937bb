package com.mellalio.android.sticker.billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, keyed by SKU. IabHelper puts only verified ones here.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    /** Returns the purchase of this SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // Keyed by SKU, so a later purchase with the same SKU replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }
}
