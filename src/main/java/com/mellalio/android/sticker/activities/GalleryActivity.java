/*
 * Lets the user place stickers over an image passed in the launching intent, then saves the
 * combined picture as a watermarked JPEG and registers it with MediaStore. Storage permissions are
 * checked first, and only when they are granted is the image URI read and initViews run, which
 * adds the sticker picker fragment and wires the buttons. A picked sticker comes back through
 * onStickerSelected, is loaded by Glide with retries, and is added by addSticker to both the
 * masking layer and stickerViews. SaveImageTask captures galleryLayout on the UI thread, then
 * watermarks and writes it in the background. The progress view's visibility acts as a busy flag
 * that the buttons, sticker selection and back all check.
 */
package com.mellalio.android.sticker.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.fragments.StickerFragment;
import com.mellalio.android.sticker.models.StickerView;
import com.mellalio.android.sticker.utils.AnimationHelper;
import com.mellalio.android.sticker.utils.AppConstants;
import com.mellalio.android.sticker.utils.ImageUtils;

import in.ishankhanna.UberProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends BaseActivity implements StickerFragment.OnStickerSelectedListener {
    private static final String TAG = GalleryActivity.class.getSimpleName();

    /**
     * Stickers in the order kept by addSticker and onEdit. The list is created in initViews, so it
     * stays null until permissions are granted.
     */
    private ArrayList<View> stickerViews;
    /**
     * Read from the "imageUri" extra only inside the permission-granted callback.
     */
    private Uri imageUri;
    // Retries made so far for the sticker being loaded
    private int stickerRetries;

    /**
     * These five views are assigned by GalleryActivity_ViewBinding when ButterKnife.bind runs in
     * onCreate. Masking must hold only StickerView children, because the save task casts every
     * child to StickerView.
     */
    FrameLayout masking;
    FrameLayout frag_placeholder;
    ImageButton takePicture;
    ImageView sticker_toggle;
    ImageView galleryBtn;

    private UberProgressView progressView;
    private SubsamplingScaleImageView imageView;
    private RelativeLayout galleryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // Binding has to come before initViews, which attaches listeners to the bound views.
        ButterKnife.bind(this);

        // initViews runs only from the granted callback. On denial the activity finishes without
        // building the screen.
        TedPermission.create().setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                imageUri = getIntent().getParcelableExtra("imageUri");
                initViews();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                finish();
            }
        })
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    private void addSticker(Bitmap bitmap) {
        // Each sticker fills the masking layer. Its callbacks capture this view, so deleting
        // removes exactly this sticker.
        final StickerView stickerView = new StickerView(GalleryActivity.this);
        stickerView.setBitmap(bitmap);
        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick() {
                // The view is dropped from both the tracking list and the layer, so the sticker
                // disappears and is no longer tracked.
                stickerViews.remove(stickerView);
                masking.removeView(stickerView);
            }

            @Override
            public void onTop(StickerView stickerView) {
            }

            @Override
            public void onEdit(StickerView stickerView) {
                // Moves the edited sticker to the end of stickerViews. For example, with [A, B,
                // C], editing A finds index 0 and the list becomes [B, C, A]. Only the list is
                // reordered; the children of masking keep their order.
                int index = stickerViews.indexOf(stickerView);
                if (index == stickerViews.size() - 1) {
                    return; // already the last one
                }
                StickerView removed = (StickerView) stickerViews.remove(index);
                stickerViews.add(stickerViews.size(), removed);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        masking.addView(stickerView, params);
        stickerViews.add(stickerView);
    }

    /**
     * true shows the sticker panel with a close icon, and false hides it with a chevron.
     * onStickerSelected passes false so the panel is closed while the sticker loads.
     */
    private void toggleStickerPanel(boolean toggle) {
        if (!toggle) {
            AnimationHelper.animateVisibility(frag_placeholder, false);
            sticker_toggle.setImageResource(R.drawable.ic_chevron_left_black_48dp);
        } else {
            AnimationHelper.animateVisibility(frag_placeholder, true);
            sticker_toggle.setImageResource(R.drawable.ic_close_black_48dp);
        }
    }

    private void initViews() {
        progressView = findViewById(R.id.circularProgressBar);
        galleryLayout = findViewById(R.id.galleryLayout);
        imageView = findViewById(R.id.imageView);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Selections made in this picker fragment arrive in onStickerSelected, which relies on
        // stickerViews being created just below.
        StickerFragment stickerSetsFragment = StickerFragment.newInstance("");

        ft.add(R.id.frag_placeholder, stickerSetsFragment);
        ft.commit();

        stickerViews = new ArrayList<>();

        // The base image is decoded straight from the URI passed in the intent.
        imageView.setImage(ImageSource.uri(imageUri));

        sticker_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same switch as toggleStickerPanel, but chosen by the panel's current visibility
                // instead of by an argument.
                if (frag_placeholder.getVisibility() == View.VISIBLE) {
                    AnimationHelper.animateVisibility(frag_placeholder, false);
                    sticker_toggle.setImageResource(R.drawable.ic_chevron_left_black_48dp);
                } else {
                    AnimationHelper.animateVisibility(frag_placeholder, true);
                    sticker_toggle.setImageResource(R.drawable.ic_close_black_48dp);
                }
            }
        });

        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a save or a sticker load shows the progress view, so AlbumActivity
                // is not opened in the middle of a task.
                if (progressView.getVisibility() != View.VISIBLE) {
                    Intent intent = new Intent(GalleryActivity.this, AlbumActivity.class);
                    startActivity(intent);
                }
            }
        });

        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPreExecute shows the progress view and onPostExecute hides it, so this check
                // keeps a second save from starting before the first ends.
                if (progressView.getVisibility() != View.VISIBLE) {
                    new SaveImageTask().execute("");
                }
            }
        });
    }

    /**
     * Runs in three steps. onPreExecute, on the UI thread, hides sticker handles and captures the
     * screen into bp. doInBackground watermarks and writes bp. onPostExecute reports the result
     * and restores the handles.
     */
    private class SaveImageTask extends AsyncTask<String, Void, String> {

        private String fileName;
        /**
         * Set by onPreExecute before doInBackground reads it, then replaced by the watermarked
         * copy.
         */
        private Bitmap bp;

        @Override
        protected String doInBackground(String... params) {

            File file = new File(AppConstants.getImageDirectory());
            if (!file.exists() && !file.mkdirs()) {
                Log.d(TAG, "Can't create directory to save image.");

                // doInBackground runs off the UI thread, so the toast is posted back to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(GalleryActivity.this, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                    }
                });

                return "";

            }
            String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

            // This gives a name like "ST_" + 14 digits + ".jpg", for example
            // ST_20240315101530.jpg.
            fileName = "ST_" + date + ".jpg";
            String filePath = file.getPath() + File.separator + fileName;
            File photoFile = new File(filePath);

            // A fixed watermark text is drawn onto the captured bitmap before it is compressed.
            bp = ImageUtils.applyWatermark(GalleryActivity.this, bp, "#برچسب");

            ContentValues values;
            try {
                FileOutputStream fos = new FileOutputStream(filePath);
                // Written as JPEG at quality 85 of 100. The stream is closed before the file is
                // registered with MediaStore.
                bp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.close();
                values = new ContentValues();

                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // The new row points MediaStore at the written file by absolute path, with the
                // current time as the date taken.
                values.put(MediaStore.MediaColumns.DATA, photoFile.getAbsolutePath());

                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            // "" means nothing was saved; onPostExecute then shows no saved toast.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.isEmpty()) {
                Toast.makeText(GalleryActivity.this, R.string.take, Toast.LENGTH_SHORT).show();
            }

            // The Handler is created in onPostExecute on the UI thread, so the handles come back
            // on that thread 1000 ms later. The progress view is hidden at once.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    for (int i = 0; i < masking.getChildCount(); i++) {
                        ((StickerView) masking.getChildAt(i)).setInEdit(true);
                    }
                }
            }, 1000);
            progressView.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
            // Edit handles are turned off before the capture so they are not drawn into the saved
            // bitmap. The views are drawn here, on the UI thread.
            for (int i = 0; i < masking.getChildCount(); i++) {
                ((StickerView) masking.getChildAt(i)).setInEdit(false);
            }
            bp = captureView(galleryLayout);
        }
    }

    public Bitmap captureView(View view) {
        // The bitmap matches the view's current size. A view that is not laid out yet has width or
        // height 0, and createBitmap throws IllegalArgumentException for that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw renders the view and all its children into the one bitmap.
        view.draw(canvas);
        return bitmap;
    }

    @Override
    public void onStickerSelected(final String baseUrl) {
        // Acts only when progress is GONE, so a selection made during a load or save is dropped.
        if (progressView.getVisibility() == View.GONE) {
            toggleStickerPanel(false);
            progressView.setVisibility(View.VISIBLE);
            BitmapTypeRequest<String> bitmapRequest = Glide.with(GalleryActivity.this)
                    .load(baseUrl)
                    .asBitmap();
            // SOURCE keeps the downloaded original data in the disk cache for later loads of the
            // same URL.
            bitmapRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            bitmapRequest.into(new SimpleTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                    progressView.setVisibility(View.GONE);
                    // A success resets the count, so the next sticker starts again at zero
                    // retries.
                    stickerRetries = 0;
                    addSticker(bitmap);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    // Progress is hidden before the retry so that the GONE check at the top passes
                    // again. The retry uses the same URL, at most twice.
                    progressView.setVisibility(View.GONE);
                    // retry loading the sticker
                    if (stickerRetries++ < 2) {
                        // Tracing the counter: the first failure compares 0 and retries, the
                        // second compares 1 and retries, and the third compares 2 and stops. One
                        // selection therefore makes at most three load attempts.
                        onStickerSelected(baseUrl);
                    } else {
                        // Reset so the next selection gets its own retries.
                        stickerRetries = 0;
                    }
                }

            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress view is visible, so the activity stays open during a
        // save or load.
        if (progressView.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }
}
