/*
 * Wraps the store's in-app billing service in a helper whose calls must come in order: construct
 * it, call startSetup and wait for success, run launchPurchaseFlow or queryInventoryAsync, then
 * dispose. The setupDone, disposed and asyncInProgress flags gate every public operation, so only
 * one purchase flow or inventory query runs at a time. A purchase leaves through
 * startIntentSenderForResult and returns when the activity passes its result to
 * handleActivityResult, which matches the stored request code and listener. Inventory queries page
 * through owned items on a worker thread and post the result back through a main-looper Handler.
 */
package com.mellalio.android.sticker.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Bazaar's in-app billing service (billing API v3): setup, owned purchases and the
 * purchase flow. All listeners are called on the main thread; none is called after dispose().
 */
public class IabHelper {

    // Response codes of the billing service
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported by startSetup when no service answers the bind intent or binding fails.
     */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own error codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Helper codes are negative, so they never equal the service's OK code or the unavailable code
     * 3.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;

    static final String BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    /**
     * setPackage on the bind intent limits resolution and binding to this one package.
     */
    static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";
    static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;

    // Bundle and intent keys of the billing API
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String TAG = "IabHelper";

    private final Context context;
    private final String signatureBase64;
    /**
     * Posts inventory results from the worker thread back onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;

    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * At most one async operation runs at a time; asyncOperation keeps its name for the error
     * message of a second start.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    /**
     * Null until onServiceConnected succeeds, and again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConn;

    // The purchase flow waiting for its activity result
    private int requestCode;
    /**
     * Non-null while a purchase flow waits for handleActivityResult; together with requestCode it
     * tells that flow's result apart from other activity results.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    /** Thrown when an operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** base64PublicKey: the app's key; owned purchases not signed with it are left out. */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so the helper holds no activity, and the same context
        // binds and unbinds the service.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Binds to Bazaar's billing service and checks that it supports in-app items. Without Bazaar
     * the listener gets "billing unavailable" at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup runs once per helper; a second call throws instead of binding a second connection.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose() is dropped, so no listener runs after
                // it.
                if (disposed) return;
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                // asInterface returns null for a null binder; setup then fails with the
                // remote-exception code.
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Billing service is not reachable."));
                    return;
                }
                try {
                    // Any non-zero answer goes to the listener unchanged and setupDone stays
                    // false, so later operations throw.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only on this success path; launchPurchaseFlow and queryInventoryAsync check
                // it.
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(BAZAAR_PACKAGE);
        // Resolving first means a device without the store package gets BILLING_UNAVAILABLE at
        // once, inside startSetup, before any bind is tried; a false return from bindService ends
        // the same way.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()
                && context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
            // Kept only when binding succeeded, so dispose unbinds just a connection that exists.
            serviceConn = conn;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the service; the helper cannot be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        // Clearing setupDone and setting disposed makes every later public operation throw, and
        // pending inventory results are dropped when their post runs.
        setupDone = false;
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        disposed = true;
        serviceConn = null;
        service = null;
        // Dropping the listener makes handleActivityResult return false for a flow started before
        // dispose.
        purchaseListener = null;
    }

    /**
     * Starts the store's purchase screen for the SKU; its result comes back to the activity's
     * onActivityResult, which must pass it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // These checks run before flagStartAsync, so an IllegalStateException leaves the async
        // flag as it was; flagStartAsync itself throws IabAsyncInProgressException while another
        // operation runs.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as OK here, since getResponseCode maps null to
            // 0.
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Each early exit clears the async flag before calling the listener, so the
                // listener may start a new operation.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "No buy intent from the billing service."), null);
                return;
            }
            // Stored before the purchase screen starts so handleActivityResult can match it; the
            // async flag stays set until that result arrives.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // An empty Intent is the fill-in and all flag arguments are zero.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The screen never started, so no result will come to clear the pending flow.
            purchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Returns false for results of other requests. Otherwise ends the purchase flow, reports it to
     * its listener and returns true. The purchase is passed on unverified: the caller checks it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with request code 1001 pending, a result for code 42 returns false and the
        // pending flow stays untouched.
        if (purchaseListener == null || requestCode != this.requestCode) return false;

        // The listener is copied and cleared, and the flag ended, before any callback, so each
        // flow reports once and its listener may start another operation.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // Missing extras or a missing code both read as OK, so RESULT_OK with purchase data and no
        // code goes down the success path.
        int responseCode = getResponseCode(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        logDebug("Purchase result: " + resultCode + ", response " + responseCode);

        // Success needs both the activity result and the service code to be OK; RESULT_OK with a
        // non-zero code is a purchase problem, RESULT_CANCELED keeps the service code, and any
        // other result code is unknown.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Purchase parses the JSON for its SKU; malformed JSON ends the flow with
                // BAD_RESPONSE.
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Asks the service for the owned in-app purchases on a background thread and hands the
     * verified ones to the listener on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        // Service and package name are read here on the calling thread, so the worker keeps using
        // this service even if dispose() clears the field meanwhile.
        final IInAppBillingService svc = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(svc, packageName, inventory);
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Inventory refresh successful.")
                            : new IabResult(response, "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // On any failure the listener gets a null inventory, even when earlier pages had
                // already added purchases.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result landing after dispose() is dropped without a callback.
                        if (disposed) return;
                        // Ending the flag on the main thread, before the callback, lets the
                        // listener start the next operation at once.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    // Reads all pages of owned purchases; keeps only those whose signature verifies.
    private int queryPurchases(IInAppBillingService svc, String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        // A null token asks for the first page; each reply may carry a token for the next one.
        String continueToken = null;
        do {
            Bundle owned = svc.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned.get(RESPONSE_CODE));
            // A failed page ends the whole query with that page's code.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;

            ArrayList<String> skus = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The three lists are parallel: entry i of each describes the same purchase, so a
            // missing list or a length mismatch is rejected as BAD_RESPONSE.
            if (skus == null || dataList == null || signatures == null
                    || skus.size() != dataList.size() || signatures.size() != dataList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // Unparsable JSON throws out of the loop, and the caller turns it into
                // BAD_RESPONSE for the whole query.
                Purchase purchase = new Purchase(dataList.get(i), signatures.get(i));
                // Checked against the key passed to the constructor; a purchase that fails is only
                // logged, so the inventory can hold fewer items than the store reported.
                if (PurchaseConfig.verifyPurchase(signatureBase64, purchase)) {
                    // Inventory keys by SKU, so a later purchase with the same SKU replaces the
                    // earlier one.
                    inventory.addPurchase(purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED for sku " + skus.get(i));
                }
            }
            // The loop ends when the reply carries no continuation token.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    // The service sends the code as int or long; no code at all means OK.
    private static int getResponseCode(Object o) {
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // Example: a Long 7 becomes 7; the cast keeps only the low 32 bits of larger values.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        Log.e(TAG, "Unexpected type for response code: " + o.getClass().getName());
        // Any other type, such as a String, yields BAD_RESPONSE rather than a guessed code.
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Example: querying inventory while "launchPurchaseFlow" is pending throws with both
        // operation names in the message.
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Called when an operation finishes; if it were skipped, flagStartAsync would refuse all later
     * operations.
     */
    private void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logDebug(String msg) {
        // Debug messages are logged only after enableDebugLogging(true).
        if (debugLog) Log.d(TAG, msg);
    }
}
