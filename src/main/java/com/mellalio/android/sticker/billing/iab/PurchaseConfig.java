package com.mellalio.android.sticker.billing.iab;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The app's billing key and the purchase signature check.
 */
public class PurchaseConfig {

    private static final String TAG = "PurchaseConfig";

    // The app's RSA public key from Bazaar (base64, X.509). None exists for this app, so it stays
    // empty and no purchase verifies.
    public static final String PUBLIC_KEY = "";

    /** Checks the purchase's signature against PUBLIC_KEY. */
    public static boolean verifyPurchase(Purchase purchase) {
        return verifyPurchase(PUBLIC_KEY, purchase);
    }

    /**
     * SHA1withRSA check of the purchase JSON with the given base64 X.509 key; false when the key,
     * the data or the signature is empty, or the check fails.
     */
    static boolean verifyPurchase(String base64PublicKey, Purchase purchase) {
        // Empty inputs are rejected before any decoding or key parsing is tried.
        if (purchase == null || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(purchase.getOriginalJson())
                || TextUtils.isEmpty(purchase.getSignature())) {
            Log.w(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed bytes are the UTF-8 encoding of the JSON as received. This is why
            // Purchase keeps the original text.
            sig.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            // A signature that is not valid base64 throws and ends in the catch below.
            if (sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT))) {
                return true;
            }
            Log.w(TAG, "Signature verification failed.");
        } catch (Exception e) {
            // Bad key, bad base64 or no RSA provider: nothing verifies.
            Log.w(TAG, "Signature verification error: " + e);
        }
        // Anything short of a verified signature returns false. No exception leaves this method.
        return false;
    }
}
