// Stands in for Bazaar's in-app billing service (bound with ir.cafebazaar.pardakht.InAppBillingService.BIND):
// billing is supported, nothing is owned unless a test adds it, and buying goes to a purchase
// screen that comes back cancelled.
package com.mellalio.android.sticker.standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BazaarBillingService extends Service {

    // Owned purchases: SKU, purchase JSON and signature at the same index
    private static final ArrayList<String> skus = new ArrayList<>();
    private static final ArrayList<String> purchaseData = new ArrayList<>();
    private static final ArrayList<String> signatures = new ArrayList<>();

    /** For tests only: the store reports this purchase as owned. */
    public static synchronized void addOwnedPurchase(String sku, String purchaseJson, String signature) {
        skus.add(sku);
        purchaseData.add(purchaseJson);
        signatures.add(signature);
    }

    /** For tests only: the store owns nothing again. */
    public static synchronized void clearPurchases() {
        skus.clear();
        purchaseData.clear();
        signatures.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // 0 ok, 3 billing unavailable
                return "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                // The SKU, type and payload are ignored, so every product opens the same screen;
                // Bazaar's service shows the product the SKU names.
                Intent buy = new Intent(BazaarBillingService.this, BazaarPurchaseActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(BazaarBillingService.this, 0,
                        buy, PendingIntent.FLAG_IMMUTABLE);
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putParcelable("BUY_INTENT", pendingIntent);
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                synchronized (BazaarBillingService.class) {
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(skus));
                    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
                    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
                }
                return bundle;
            }
        };
    }
}
