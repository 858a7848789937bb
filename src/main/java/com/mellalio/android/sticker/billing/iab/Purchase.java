package com.mellalio.android.sticker.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the store sends it: the purchase JSON (INAPP_PURCHASE_DATA) and its
 * signature (INAPP_DATA_SIGNATURE). The signature is over the JSON text exactly as received.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String sku;

    public Purchase(String json, String signature) throws JSONException {
        // Kept verbatim, because the signature covers these exact characters and re-serialising
        // the JSON could change them.
        this.originalJson = json;
        this.signature = signature;
        // A missing productId gives an empty SKU. Malformed JSON throws.
        sku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
