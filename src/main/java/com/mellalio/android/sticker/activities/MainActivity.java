/*
 * MainActivity runs the home screen. In onCreate it opens the database and preferences, may launch
 * the intro screen, starts in-app billing setup, and wires the toolbar and menu buttons. Each
 * onResume fetches the category list from the server with Volley and syncs it into the local
 * database, then asks billing for the inventory. The inventory listener marks purchased categories
 * as bought. The billing helper is a shared field that onDestroy sets to null, and the async
 * callbacks test for null so they stop once the activity is gone.
 */
package com.mellalio.android.sticker.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellalio.android.sticker.AppController;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.billing.iab.IabHelper;
import com.mellalio.android.sticker.billing.iab.IabResult;
import com.mellalio.android.sticker.billing.iab.Inventory;
import com.mellalio.android.sticker.billing.iab.PurchaseConfig;
import com.mellalio.android.sticker.database.StickerDatabase;
import com.mellalio.android.sticker.utils.AppConstants;
import com.mellalio.android.sticker.utils.DialogUtils;
import com.mellalio.android.sticker.utils.ImageUtils;
import com.mellalio.android.sticker.fragments.AboutFragment;
import com.mellalio.android.sticker.models.Category;
import com.mellalio.android.sticker.models.CategoryImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database and prefs fields are set in onCreate before any callback reads them. Only helper is
 * cleared again, in onDestroy.
 */
public class MainActivity extends BaseActivity {
    protected static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Billing helper created in setupBilling. It is null after onDestroy has disposed of it, which
     * both billing callbacks check before doing anything.
     */
    IabHelper helper;
    private StickerDatabase database;
    private SharedPreferences prefs;

    /**
     * Runs when an asynchronous inventory query finishes. It returns without changes if the helper
     * is gone or the query failed; otherwise it writes ownership into the database. It only ever
     * sets bought to true, so a purchase missing from the inventory does not unmark a category
     * already stored as bought.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            android.util.Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                android.util.Log.d(TAG, "Error: " + result.getMessage());
                return;
            }

            android.util.Log.d(TAG, "Query inventory was successful.");

            // A "premium" purchase unlocks every category; otherwise unlock only the purchased ones.
            boolean subRes = inventory.getPurchase("premium") != null;

            android.util.Log.d(TAG, "User is " + (subRes ? "PREMIUM" : "NOT PREMIUM"));
            if (subRes) {
                database.markAllBought();
            } else {
                // Each stored category code doubles as its purchase SKU: category cat_5 is marked
                // bought when the inventory holds a purchase under cat_5.
                List<Category> cats = database.getAllCategories();
                for (Category cat : cats) {
                    boolean pRes = inventory.getPurchase(cat.getCode()) != null;
                    if (pRes) {
                        cat.setBought(true);
                        // Only categories with a purchase are written back, one update per
                        // purchased category.
                        database.updateCategory(cat);
                    }
                }
            }
            android.util.Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    /**
     * Reads the firstStart flag on a new thread, treating a missing flag as true, and if it is
     * true launches the intro with request code 2. onActivityResult clears the flag only on
     * RESULT_OK, so an intro that was not completed shows again on the next start.
     */
    private void showIntroIfFirstStart(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                    if (prefs.getBoolean("firstStart", true)) {
                        Intent i = new Intent(MainActivity.this, IntroActivity.class);
                        startActivityForResult(i,2);
                }
            }
        }).start();
    }
    /**
     * Queues a GET for the category list on the shared Volley queue and returns at once. The
     * listener does the actual work, so the database changes some time after onResume has
     * returned.
     */
    private void loadCategories() {
        // Collects every code in the response so categories the server no longer lists can be
        // removed afterwards.
        final List<String> cats = new ArrayList<>();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                AppConstants.CATEGORIES_URL,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        android.util.Log.d(TAG, "Load Cats Response: " + response);
                        try {
                            JSONArray categories = response.getJSONArray("cat");
                            for (int ii = 0; ii < categories.length(); ii++) {
                                JSONObject cat = categories.getJSONObject(ii);
                                // Server codes get a cat_ prefix, so code 5 becomes cat_5. This
                                // prefixed value is what the database lookups, the free list and
                                // the billing SKUs all use.
                                String catCode = "cat_" + cat.getString("code");
                                String update_date = cat.getString("last_update");
                                cats.add(catCode);
                                // Insert unknown categories, refresh known ones when the server copy changed
                                if (database.isValueAbsent("cats", "code", catCode)) {
                                    Category category = new Category();
                                    category.setType("Sport");
                                    category.setCode(catCode);
                                    category.setLastUpdate(update_date);
                                    category.setFaName(cat.getString("fa_name"));
                                    category.setEnName(cat.getString("en_name"));
                                    // A new category starts as bought only when its prefixed code
                                    // appears in AppConstants.FREE_CATEGORIES. Paid ones are
                                    // unlocked later by the inventory listener.
                                    category.setBought(Arrays.asList(AppConstants.FREE_CATEGORIES).contains(catCode));
                                    JSONArray imageUrls = cat.getJSONArray("images");
                                    ArrayList<CategoryImage> images = new ArrayList<>();
                                    for (int jj = 0; jj < imageUrls.length(); jj++) {
                                        CategoryImage image = new CategoryImage();
                                        image.setCode(catCode);
                                        image.setUrl(imageUrls.getString(jj));
                                        images.add(image);
                                    }
                                    category.setLinks(images);
                                    database.insertCategory(category);
                                } else if (database.hasDifferentLastUpdate(update_date, catCode)) {
                                    // The existing row is reloaded so that its bought flag and
                                    // type survive. Only the names, the date and the image links
                                    // are replaced from the server copy.
                                    Category category = database.getCategory(catCode);
                                    category.setCode(catCode);
                                    category.setLastUpdate(update_date);
                                    category.setFaName(cat.getString("fa_name"));
                                    category.setEnName(cat.getString("en_name"));
                                    JSONArray imageUrls = cat.getJSONArray("images");
                                    ArrayList<CategoryImage> images = new ArrayList<>();
                                    for (int jj = 0; jj < imageUrls.length(); jj++) {
                                        CategoryImage image = new CategoryImage();
                                        image.setCode(catCode);
                                        image.setUrl(imageUrls.getString(jj));
                                        images.add(image);
                                    }
                                    category.setLinks(images);
                                    database.updateCategory(category);
                                }
                            }
                            // Runs only after the whole array has parsed. A JSONException anywhere
                            // jumps to the catch and skips this call, so a malformed response
                            // deletes nothing. An empty array passes an empty list here.
                            database.removeMissingCategories(cats);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged, and the database keeps its previous
                // categories.
                android.util.Log.e(TAG, "Load categories Error: " + error.getMessage());
            }

        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonRequest, "req_get_cats");
    }

    /**
     * Looks up each menu view in activity_main and attaches a click handler, so it must run after
     * setContentView. The handlers open activities, external links or a dialog, and none of them
     * touch billing or the database.
     */
    private void setupMenuButtons() {
        FloatingActionButton gallery, camera, album, purchase;
        gallery = findViewById(R.id.main_gallery);
        camera = findViewById(R.id.main_camera);
        album = findViewById(R.id.main_album);
        purchase = findViewById(R.id.main_purchase);
        ImageView star = findViewById(R.id.menu_star);
        ImageView mellalio = findViewById(R.id.menu_mellalio);
        ImageView info = findViewById(R.id.menu_info);
        ImageView help = findViewById(R.id.menu_help);
        // These three social buttons come from a different floating action button library than the
        // material buttons above.
        com.github.clans.fab.FloatingActionButton fb = findViewById(R.id.menu_fb);
        com.github.clans.fab.FloatingActionButton inst = findViewById(R.id.menu_insta);
        com.github.clans.fab.FloatingActionButton tel = findViewById(R.id.menu_tel);
        String facebookUrl = "https://www.facebook.com/stickerstudio";
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ImageUtils.newFacebookIntent(getPackageManager(), facebookUrl));
            }
        });
        inst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageUtils.openInstagram(MainActivity.this);
            }
        });
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/stickerstudio"));
                startActivity(telegram);
            }
        });
        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CameraActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 sends the picked image to onActivityResult, which forwards its
                // Uri to GalleryActivity.
                startActivityForResult(Intent.createChooser(intent, "انتخاب تصویر"), 1);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AlbumActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PurchaseActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store app is targeted by package name. If it is not installed, startActivity
                // throws ActivityNotFoundException; the catch then shows a message and opens the
                // web page instead. The next handler follows the same pattern.
                Intent rate = new Intent(Intent.ACTION_EDIT);
                rate.setData(Uri.parse("bazaar://details?id=com.mellalio.android.sticker"));
                rate.setPackage("com.farsitel.bazaar");
                try {
                    startActivity(rate);
                } catch (ActivityNotFoundException e) {
                    DialogUtils.showMessage(MainActivity.this, "اپلیکیشن کافه بازار برای اجرا نصب نمیباشد.");
                    ImageUtils.openUrl(MainActivity.this, "http://www.stickerstudio.example/apps");
                }
            }
        });
        mellalio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent rate = new Intent(Intent.ACTION_VIEW);
                rate.setData(Uri.parse("bazaar://collection?slug=by_author&aid=stickerstudio"));
                rate.setPackage("com.farsitel.bazaar");
                try {
                    startActivity(rate);
                } catch (ActivityNotFoundException e) {
                    DialogUtils.showMessage(MainActivity.this, "اپلیکیشن کافه بازار برای اجرا نصب نمیباشد.");
                    ImageUtils.openUrl(MainActivity.this, "http://www.stickerstudio.example/apps");
                }
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown as a cancelable dialog fragment under the tag dialog.
                DialogFragment fragment = AboutFragment.newInstance();
                fragment.setCancelable(true);
                fragment.show(getSupportFragmentManager(), "dialog");
            }
        });
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    /**
     * Called from onResume to re-apply purchases. It returns quietly while setup is unfinished or
     * another async billing call is running; in those cases the query issued by the setup
     * callback, or a later resume, does the sync. An in-progress exception is only logged.
     */
    private void queryInventory() {
        if (!helper.isSetupDone()) return;
        if (helper.isAsyncInProgress()) return;
        try {
            helper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            logPurchaseError("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Creates the helper with the configured public key and starts asynchronous setup. On success
     * the callback issues the first inventory query, so ownership is synced once per activity
     * creation, independent of onResume.
     */
    private void setupBilling() {
        android.util.Log.d(TAG, "Creating IAB helper.");
        helper = new IabHelper(this, PurchaseConfig.PUBLIC_KEY);
        helper.enableDebugLogging(false);
        android.util.Log.d(TAG, "Starting setup.");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                android.util.Log.d(TAG, "Setup finished.");
                // Setup failure is only logged, and no inventory query is made from here.
                if (!result.isSuccess()) {
                    logPurchaseError("Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null)
                    return;

                android.util.Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    helper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    logPurchaseError("Error querying inventory. Another async operation in progress.");
                }
            }
        });

    }

    /**
     * Installs the toolbar as the action bar with its title shown and the home and up icons
     * hidden. Any navigation click is mapped to back.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Shared sink for billing errors. It only logs, so billing problems are never shown to the
     * user.
     */
    void logPurchaseError(String msg) {
        android.util.Log.e(TAG, "**** Purchase Error: " + msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            Uri selectedImageUri = data.getData();
            Intent i = new Intent(this, GalleryActivity.class);
            i.putExtra("imageUri", selectedImageUri);
            startActivity(i);
        }
        if (requestCode==2){
            if (resultCode == RESULT_OK) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("firstStart",false);
                edit.apply();
            }
            // Backing out of the intro leaves firstStart set and triggers back handling on this
            // screen as well.
            if (resultCode == RESULT_CANCELED) {
                onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The database and preferences must be ready before showIntroIfFirstStart and the billing
        // callbacks run, because both read them.
        database = StickerDatabase.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        showIntroIfFirstStart();
        setupBilling();
        setupToolbar();
        setupMenuButtons();
    }
    /**
     * Disposes of the helper and sets the field to null so pending billing callbacks see null and
     * return. If dispose throws, the catch still clears the field.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        android.util.Log.d(TAG, "Destroying helper.");
        try {
            if (helper != null) {
                helper.dispose();
                helper = null;
            }
        } catch (Exception ignore) {
            helper = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both run on every resume, including the first. They are independent asynchronous
        // requests, so the inventory may be applied before or after newly fetched categories are
        // inserted. A category inserted after the query stays unbought until a later resume
        // re-queries.
        loadCategories();
        queryInventory();
    }
}
