/*
 * Shows sticker categories in a two-column grid and sells them through an in-app billing helper,
 * one SKU per category code or a single "premium" SKU that marks every category bought. onCreate
 * opens the database, starts helper setup, then builds the toolbar and list; a successful setup
 * queries inventory, and the inventory listener writes verified purchases into the database and
 * reloads the adapter. Both buy buttons launch a purchase flow with purchaseListener, which
 * onActivityResult feeds by passing the returned intent to the helper. The helper field is shared
 * by every callback and is nulled in onDestroy, so each callback checks it first.
 */
package com.mellalio.android.sticker.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.adapters.PurchaseAdapter;
import com.mellalio.android.sticker.billing.iab.IabHelper;
import com.mellalio.android.sticker.billing.iab.IabResult;
import com.mellalio.android.sticker.billing.iab.Inventory;
import com.mellalio.android.sticker.billing.iab.Purchase;
import com.mellalio.android.sticker.billing.iab.PurchaseConfig;
import com.mellalio.android.sticker.database.StickerDatabase;
import com.mellalio.android.sticker.fragments.PackPreviewFragment;
import com.mellalio.android.sticker.models.Category;
import com.mellalio.android.sticker.utils.DialogUtils;

import me.grantland.widget.AutofitTextView;

public class PurchaseActivity extends BaseActivity {

    /**
     * Set in setupIabHelper and cleared in onDestroy; a null value is how the callbacks tell that
     * the activity is gone.
     */
    IabHelper iabHelper;
    static final String TAG = PurchaseActivity.class.getSimpleName();
    private StickerDatabase stickerStore;
    private PurchaseAdapter stickerAdapter;

    /**
     * Runs after each inventory query, both after setup and after every successful purchase, and
     * rewrites bought flags from what the helper reports.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d(TAG, "Query inventory finished.");

            // onDestroy nulls the helper, so a query that finishes after destruction is dropped
            // before it touches the store or the adapter.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Error: " + result.getMessage());
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            Purchase premiumPurchase = inventory.getPurchase("premium");
            // A purchase counts only if it exists and passes PurchaseConfig.verifyPurchase; a
            // missing or unverified premium purchase falls through to the per-category check.
            boolean premiumState = (premiumPurchase != null && PurchaseConfig.verifyPurchase(premiumPurchase));
            Log.d(TAG, "User is " + (premiumState ? "PREMIUM" : "NOT PREMIUM"));

            if (premiumState) {
                stickerStore.markAllBought();
            } else {
                // Each category's code is looked up as a SKU. Flags are only ever set to true
                // here, so a category already bought in the store stays bought even if the
                // inventory lacks it.
                for (Category item : stickerStore.getAllCategories()) {
                    Purchase purchase = inventory.getPurchase(item.getCode());
                    boolean state = (purchase != null && PurchaseConfig.verifyPurchase(purchase));
                    if (state) {
                        item.setBought(true);
                        stickerStore.updateCategory(item);
                    }
                }
            }
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            // Reloaded from the store rather than from the inventory, so the grid shows the same
            // flags whichever branch ran.
            stickerAdapter.setItems(stickerStore.getAllCategories());
        }
    };

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Same destruction guard as the inventory listener: a flow that completes after
            // onDestroy changes nothing.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            // Flow failures are only logged, but a returned purchase that fails verification gets
            // an error dialog and is not recorded.
            if (!PurchaseConfig.verifyPurchase(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // The premium SKU needs no category lookup; any other SKU is treated as a category
            // code.
            if (purchase.getSku().equals("premium")) {
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                stickerStore.markAllBought();
                stickerAdapter.setItems(stickerStore.getAllCategories());
            } else {
                // getCategory may not return a usable item for an unknown SKU; any exception is
                // logged and swallowed, so a stray SKU leaves the store unchanged.
                try {
                    Category item = stickerStore.getCategory(purchase.getSku());
                    item.setBought(true);
                    stickerStore.updateCategory(item);
                    stickerAdapter.setItems(stickerStore.getAllCategories());
                    Log.d(TAG, "Purchase completed " + purchase.getSku());
                } catch (Exception ignored) {
                    Log.d(TAG, ignored.getMessage());
                }
            }
            // Re-querying lets the inventory listener reconcile the store with everything the
            // helper reports; queryInventory skips it while another async operation is running.
            queryInventory();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // Opened before setupViews, whose adapter is filled from this store.
        stickerStore = StickerDatabase.getInstance(this);

        setupIabHelper();
        setupToolbar();
        setupViews();
    }

    private void setupViews() {

        ImageButton buyBtn = findViewById(R.id.purchase_buy);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "Premium button clicked; launching purchase flow for upgrade.");
                // allStickersPurchased shows a message itself when it returns true, so a click
                // with nothing left to buy gives feedback instead of a purchase flow.
                if (iabHelper == null || allStickersPurchased())
                    return;

                try {
                    // Request code 10601 is shared with the per-category button, and the empty
                    // string is passed as the extra payload. An IllegalStateException shows the
                    // same message as a failed setup.
                    iabHelper.launchPurchaseFlow(PurchaseActivity.this, "premium", 10601, purchaseListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showError(getString(R.string.inapp_async));
                } catch (IllegalStateException e) {
                    showError(getString(R.string.inapp_cafe));
                }
            }
        });


        RecyclerView purchaseList = findViewById(R.id.purchase_list);
        purchaseList.setFocusable(false);
        purchaseList.setHasFixedSize(true);
        purchaseList.setNestedScrollingEnabled(false);
        // Two columns; the adapter starts with the store's current categories and is refreshed by
        // the billing callbacks.
        purchaseList.setLayoutManager(new GridLayoutManager(this, 2));
        stickerAdapter = new PurchaseAdapter(this, stickerStore.getAllCategories());
        purchaseList.setAdapter(stickerAdapter);
        // Tapping an item opens a preview dialog; its buy button purchases that item's code
        // directly, with no all-bought check.
        stickerAdapter.setClickListener(new PurchaseAdapter.PurchaseClickListener() {

            @Override
            public void onItemClick(View view, int position, Category item) {
                FragmentManager fm = getSupportFragmentManager();
                PackPreviewFragment previewFragment = PackPreviewFragment.newInstance(item);
                previewFragment.show(fm, "fragment_preview");
            }

            @Override
            public void onBuyClick(View view, int position, String code) {
                Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
                if (iabHelper == null) return;

                try {
                    iabHelper.launchPurchaseFlow(PurchaseActivity.this, code, 10601, purchaseListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showError(getString(R.string.inapp_async));
                } catch (IllegalStateException e) {
                    showError(getString(R.string.inapp_cafe));
                }
            }
        });
    }

    private void queryInventory() {
        // A query is started only after setup has finished and while no other async operation
        // runs; otherwise the call does nothing. The catch covers an operation that starts between
        // the check and the call.
        if (iabHelper.isSetupDone() && !iabHelper.isAsyncInProgress()) {
            try {
                iabHelper.queryInventoryAsync(inventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                showError(getString(R.string.inapp_async));
            }
        }
    }

    private void setupIabHelper() {
        Log.d(TAG, "Creating IAB helper.");
        // The helper is created with PurchaseConfig.PUBLIC_KEY, the same config class that
        // verifies purchases in the listeners.
        iabHelper = new IabHelper(this, PurchaseConfig.PUBLIC_KEY);
        iabHelper.enableDebugLogging(false);

        Log.d(TAG, "Starting setup.");
        // The inventory query is started only from this callback on success, so no query runs
        // before setup completes.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                // On failure the error is shown and no query runs, so the grid keeps the flags
                // already in the database.
                if (!result.isSuccess()) {
                    showError(getString(R.string.inapp_cafe));
                    return;
                }
                // Checked after the success test, so a setup that completes after onDestroy does
                // not query.
                if (iabHelper == null) return;
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryInventory();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is configured only when the layout has a toolbar; the back icon is tinted
        // black and calls onBackPressed.
        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            AutofitTextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(R.string.main_buy);
            Drawable backBtn = ContextCompat.getDrawable(this, R.drawable.ic_back);
            backBtn.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(backBtn);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Logs the message, then shows it in a dialog behind a fixed prefix.
     */
    void showError(String message) {
        Log.e(TAG, "**** Purchase Error: " + message);
        DialogUtils.showErrorDialog(this, " خطا: " + message);
    }

    /**
     * Returns true only when every category is flagged bought, which includes an empty category
     * list. In that case it also shows a message, so callers get a dialog as a side effect.
     */
    public boolean allStickersPurchased() {
        for (Category item : stickerStore.getAllCategories()) {
            if (!item.isBought()) {
                return false;
            }
        }
        DialogUtils.showMessage(this, "تمام برچسب ها خریداری شده است");
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (iabHelper == null) return;

        // Only results the helper reports as handled get a dialog here; the rest go to the
        // superclass.
        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");

            // With no intent there is no response code, so control falls through to the superclass
            // call.
            if (data != null) {
                String message;

                // The code is read from the RESPONSE_CODE extra, defaulting to -1 when absent. For
                // example 0 shows the purchase_success string and 4 its fixed message, while -1, 2
                // or any other unlisted value returns without a dialog.
                switch (data.getIntExtra("RESPONSE_CODE", -1)) {
                    case 0:
                        message = getString(R.string.purchase_success);
                        break;
                    case 1:
                        message = "عملیات لغو شد";
                        break;
                    case 3:
                        message = "عدم پشتیبانی API";
                        break;
                    case 4:
                        message = "این محصول برای فروش موجود نیست.";
                        break;
                    case 5:
                        message = "پارامترهای ارسالی به API معتبر نیستند";
                        break;
                    case 6:
                        message = "خطا در هنگام انجام عملیات پرداخت\n";
                        break;
                    case 7:
                        message = "خطا در خرید به دلیل اینکه این محصول در حال حاضر در «مالکیت» کاربر است.";
                        break;
                    case 8:
                        message = "خطا در مصرف، زیرا این محصول تحت «مالکیت» کاربر نیست.\n";
                        break;
                    // Unlisted codes return here, so for them neither a dialog nor
                    // super.onActivityResult runs.
                    default:
                        return;
                }
                DialogUtils.showMessage(this, message);
                return;
            }
        }
        // Reached when the helper did not handle the result or the intent is null.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        // dispose may throw; the helper is nulled either way, so later billing callbacks see null
        // and return.
        try {
            if (iabHelper != null) {
                iabHelper.dispose();
                iabHelper = null;
            }
        } catch (Exception ignored) {
            iabHelper = null;
        }
    }

}
