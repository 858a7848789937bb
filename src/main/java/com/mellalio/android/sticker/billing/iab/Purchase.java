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
    private final String orderId;
    private final String token;

    public Purchase(String json, String signature) throws JSONException {
        this.originalJson = json;
        this.signature = signature;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        orderId = o.optString("orderId");
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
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
