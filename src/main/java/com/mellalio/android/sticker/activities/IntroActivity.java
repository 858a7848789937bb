/*
 * Shows the first-run video intro and, when the user leaves it by skip or done, downloads the
 * category list and syncs it into the local StickerDatabase before returning RESULT_OK. The sync
 * runs as a Volley request with a dialog that cannot be cancelled. New category codes are
 * inserted, and known codes are updated only when their last_update differs. A JSON error or a
 * network error closes the dialog but leaves the activity open. Back returns RESULT_CANCELED
 * without loading anything.
 */
package com.mellalio.android.sticker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.paolorotolo.appintro.AppIntro;
import com.mellalio.android.sticker.AppController;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.database.StickerDatabase;
import com.mellalio.android.sticker.fragments.IntroFragment;
import com.mellalio.android.sticker.models.Category;
import com.mellalio.android.sticker.models.CategoryImage;
import com.mellalio.android.sticker.utils.AppConstants;
import com.mellalio.android.sticker.utils.DialogUtils;
import com.mellalio.android.sticker.utils.ProgressHelper;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends AppIntro {
    private static final String TAG = IntroActivity.class.getSimpleName();
    private ProgressHelper progressHelper;
    private SpotsDialog progressDialog;
    /**
     * Shared database instance from getInstance, set in onCreate before any load can start.
     */
    private StickerDatabase dbHelper;


    /**
     * Shared by the success path, both error paths and onDestroy.
     */
    private void dismissDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Expects a JSON object whose "cat" array holds entries with code, last_update, fa_name,
     * en_name and an images array of URL strings. A missing key throws JSONException partway
     * through the loop. Entries handled before it have already been written to the database, and
     * the activity stays open.
     */
    private void loadCategories() {
        // Shown before the request is queued. Only dismissDialog closes it, and both Volley
        // callbacks call that.
        progressDialog.show();
        JsonObjectRequest categoriesReq = new JsonObjectRequest(Request.Method.GET, AppConstants.CATEGORIES_URL,
                null, response -> {
            Log.d(TAG, "Load Cats Response: " + response);
            try {
                JSONArray jsonArray = response.getJSONArray("cat");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Server codes get a "cat_" prefix; for example, code 7 is stored as "cat_7".
                    // Lookups and FREE_CATEGORIES use the prefixed form.
                    String catCode = "cat_" + jsonObject.getString("code");
                    String lastUpdate = jsonObject.getString("last_update");
                    // An unknown code inserts a new category with the type fixed to "Sport". It is
                    // marked bought only if its prefixed code appears in FREE_CATEGORIES.
                    if (dbHelper.isValueAbsent("cats", "code", catCode)) {
                        Category category = new Category();
                        category.setType("Sport");
                        category.setCode(catCode);
                        category.setLastUpdate(lastUpdate);
                        category.setFaName(jsonObject.getString("fa_name"));
                        category.setEnName(jsonObject.getString("en_name"));
                        category.setBought(Arrays.asList(
                                AppConstants.FREE_CATEGORIES).contains(catCode));

                        JSONArray catImages = jsonObject.getJSONArray("images");

                        ArrayList<CategoryImage> images = new ArrayList<>();

                        // Each URL becomes one CategoryImage tagged with the same prefixed code,
                        // in the server's order. An empty images array stores a category with no
                        // images.
                        for (int index = 0; index < catImages.length(); index++) {
                            CategoryImage categoryImage = new CategoryImage();
                            categoryImage.setCode(catCode);
                            categoryImage.setUrl(catImages.getString(index));

                            images.add(categoryImage);
                        }

                        category.setLinks(images);
                        dbHelper.insertCategory(category);
                    } else {
                        // A known code is rewritten only when hasDifferentLastUpdate is true for this
                        // last_update. The stored type and bought flag are kept, while the
                        // names, date and image list are replaced.
                        if (dbHelper.hasDifferentLastUpdate(lastUpdate, catCode)) {
                            // update the stored category
                            Category category = dbHelper.getCategory(catCode);

                            category.setCode(catCode);
                            category.setLastUpdate(lastUpdate);

                            category.setFaName(jsonObject.getString("fa_name"));
                            category.setEnName(jsonObject.getString("en_name"));

                            JSONArray catImages = jsonObject.getJSONArray("images");

                            ArrayList<CategoryImage> images = new ArrayList<>();

                            for (int index = 0; index < catImages.length(); index++) {
                                CategoryImage categoryImage = new CategoryImage();
                                categoryImage.setCode(catCode);
                                categoryImage.setUrl(catImages.getString(index));

                                images.add(categoryImage);
                            }

                            category.setLinks(images);
                            dbHelper.updateCategory(category);
                        }
                    }
                }
                // Reached only after every entry is processed. The activity then closes with
                // RESULT_OK.
                dismissDialog();
                finishWithResult();
            } catch (JSONException e) {
                e.printStackTrace();
                dismissDialog();
            }

        }, error -> {
            Log.e(TAG, "Load categories Error: " + error.getMessage());
            progressHelper.hideProgress();

            // The user sees the internet error dialog and stays on the intro, where skip or done
            // can send the request again.
            DialogUtils.showErrorDialog(IntroActivity.this,
                    getString(R.string.error_internet));
            dismissDialog();
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(categoriesReq, "req_get_cats");
    }

    private void finishWithResult() {
        Intent returnIntent = new Intent();
        // The empty intent carries no data; the caller only receives RESULT_OK.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        loadCategories();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        loadCategories();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so the user cannot dismiss it while the request runs.
        progressDialog = new SpotsDialog(this, R.style.Custom);
        progressDialog.setCancelable(false);

        addSlide(IntroFragment.newInstance(R.raw.vid_1, getString(R.string.intro_1)));
        addSlide(IntroFragment.newInstance(R.raw.vid_2, getString(R.string.intro_2)));
        addSlide(IntroFragment.newInstance(R.raw.vid_3, getString(R.string.intro_3)));
        addSlide(IntroFragment.newInstance(R.raw.vid_4, getString(R.string.intro_4)));
        addSlide(IntroFragment.newInstance(R.raw.vid_5, getString(R.string.intro_5)));
        addSlide(IntroFragment.newInstance(R.raw.vid_6, getString(R.string.intro_6), true));

        // Instances
        dbHelper = StickerDatabase.getInstance(this);
        progressHelper = new ProgressHelper(IntroActivity.this);

        // Initial Settings
        showSkipButton(false);
        nextButton.setVisibility(View.INVISIBLE);
        isVibrateOn = false;
        setFadeAnimation();
    }

    /**
     * Dismissing here keeps the dialog from outliving the activity if the activity is destroyed
     * mid-request.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dispose dialog resource
        dismissDialog();
    }
}
