/*
 * A camera screen that places chosen stickers over the live preview and burns them into each
 * captured photo. Picked stickers are loaded with Glide into StickerViews, which are added to the
 * masking frame and tracked in the stickers list. When a JPEG arrives, savePhoto renders the
 * masking layer to a bitmap, rotates and stretches the photo to that size, and draws the layer on
 * top. It then adds a watermark, writes the file and registers it in MediaStore before calling
 * onPhotoReady. The visibility of progressBar serves as a busy flag that capture, the gallery
 * button, back and sticker loading all check.
 */
package com.mellalio.android.sticker.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.fragments.StickerFragment;
import com.mellalio.android.sticker.models.StickerView;
import com.mellalio.android.sticker.utils.AnimationHelper;
import com.mellalio.android.sticker.utils.AppConstants;
import com.mellalio.android.sticker.utils.ImageUtils;
import com.wonderkiln.camerakit.CameraKit;
import com.wonderkiln.camerakit.CameraKitError;
import com.wonderkiln.camerakit.CameraKitEvent;
import com.wonderkiln.camerakit.CameraKitEventListener;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraKitVideo;
import com.wonderkiln.camerakit.CameraView;

import in.ishankhanna.UberProgressView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivity extends BaseActivity implements StickerFragment.OnStickerSelectedListener {

    /**
     * These fields are package-private so that CameraActivity_ViewBinding can assign them during
     * ButterKnife.bind in onCreate.
     */
    FrameLayout masking;
    FrameLayout frag_placeholder;
    Button takePicture;
    ImageView changeBtn;
    ImageView sticker_toggle;
    ImageView galleryBtn;
    CameraView mCameraView;
    UberProgressView progressBar;

    /**
     * StickerViews in the order they were added. onEdit moves the one being edited to the end, and
     * the child order in masking stays as it was.
     */
    private ArrayList<View> stickers;
    // Retries made so far for the sticker being loaded
    private int stickerRetries;

    /**
     * The Bitmap.createBitmap overload with a matrix shifts the result to fit the rotated bounds.
     * At 90 or 270 degrees, width and height swap; for example, 4000x3000 becomes 3000x4000.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }

    private void addSticker(final Bitmap b){
        // Each sticker fills masking through MATCH_PARENT, so its own view handles where the
        // bitmap sits within that area.
        final StickerView sticker = new StickerView(CameraActivity.this);
        sticker.setBitmap(b);
        sticker.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick() {
                stickers.remove(sticker);
                masking.removeView(sticker);
            }

            @Override
            public void onEdit(StickerView stickerView) {
                // If the sticker is already last, nothing changes; otherwise it is moved to the
                // end. For example, editing A in [A,B,C] gives [B,C,A].
                int position = stickers.indexOf(stickerView);
                if (position == stickers.size() - 1) {
                    return;
                }
                StickerView s = (StickerView)stickers.remove(position);
                stickers.add(stickers.size(), s);
            }

            @Override
            public void onTop(StickerView stickerView) {

            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        masking.addView(sticker, lp);
        stickers.add(sticker);
    }

    /**
     * false hides the panel and shows the chevron icon, and true shows the panel with the close
     * icon. onStickerSelected calls it with false before loading a sticker.
     */
    private void toggleStickerPanel(boolean open){
        if (!open){
            AnimationHelper.animateVisibility(frag_placeholder, false);
            sticker_toggle.setImageResource(R.drawable.ic_chevron_left_black_48dp);
        } else {
            AnimationHelper.animateVisibility(frag_placeholder, true);
            sticker_toggle.setImageResource(R.drawable.ic_close_black_48dp);
        }
    }

    private void savePhoto(final byte[] jpeg) {

            // All the work runs inside a runnable on the UI thread, including decoding, scaling
            // and file writing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This must run before captureView(masking) below: it shows progress and turns
                    // edit mode off on every sticker before the layer is rendered.
                    prepareEditing();

                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(new ByteArrayInputStream(jpeg));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    int rotation;
                    // An unreadable EXIF gives 0 and a missing tag gives 1, and both fall to the
                    // default rotation of 0. Mirrored orientations also fall to 0.
                    int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) : 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotation = 270;
                            break;
                        default:
                            rotation = 0;
                    }

                    final File dir = new File(AppConstants.getImageDirectory());

                    // A folder that can't be created ends the capture with a toast and
                    // onPhotoReady(null), without saving anything.
                    if (!dir.exists() && !dir.mkdirs()) {
                        Log.d("Camera", "Can't create directory to save image.");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(CameraActivity.this, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                            }
                        });
                        onPhotoReady(null);
                        return;
                    }

                    String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                    // The name has only one-second resolution, so two captures within the same
                    // second get the same file path.
                    String photoFile = "ST_" + date + ".jpg";
                    String filename = dir.getPath() + File.separator + photoFile;

                    File pictureFile = new File(filename);
                    FileOutputStream outputStream;
                    try {
                        // Stickers are drawn over the photo, scaled to the sticker layer's size
                        final Bitmap stickerLayer = captureView(masking);
                        // captureView needs masking to have a non-zero size: Bitmap.createBitmap
                        // throws for a width or height of 0, and that exception lands in the outer
                        // catch.
                        final int width_mask = stickerLayer.getWidth();
                        final int height_mask = stickerLayer.getHeight();

                        final Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, null);
                        // The photo is first rotated upright and then stretched to the sticker
                        // layer's size, so the layer drawn at 0,0 covers it exactly.
                        final Bitmap bmap = Bitmap.createScaledBitmap(rotateBitmap(photo, rotation), width_mask, height_mask, false);

                        final Matrix mtx = new Matrix();
                        final Paint paint = new Paint();
                        // The ARGB_8888 canvas has the size of the sticker layer. The photo is
                        // drawn with an identity matrix, so it starts at the origin.
                        Bitmap bmOverlay = Bitmap.createBitmap(bmap.getWidth(), bmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmOverlay);
                        canvas.drawBitmap(bmap, mtx, paint);
                        canvas.drawBitmap(stickerLayer, 0, 0, null);

                        // ImageUtils.applyWatermark draws the given text onto the combined bitmap,
                        // and its result is the bitmap written to disk.
                        Bitmap finalImage = ImageUtils.applyWatermark(CameraActivity.this, bmOverlay, "#برچسب");

                        try {
                            outputStream = new FileOutputStream(filename);
                            // The file is written as JPEG at quality 85, closed, and then registered
                            // in MediaStore by its absolute path.
                            finalImage.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                            outputStream.close();
                            // The row records the capture time in milliseconds, the JPEG MIME type
                            // and the absolute file path. AlbumActivity later finds images by that
                            // same DATA column.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            values.put(MediaStore.MediaColumns.DATA, pictureFile.getAbsolutePath());
                            CameraActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } catch (IOException e) {
                            e.printStackTrace();
                            onPhotoReady(null);
                            return;
                        }
                        // A non-null result is what makes onPhotoReady show the saved toast.
                        onPhotoReady("done");
                    } catch (Exception e) {
                        // A failed capture ends like a saved one, without the saved toast.
                        onPhotoReady(null);
                    }
                }
            });
    }

    /**
     * Progress is hidden immediately, so capture and the other guarded actions work again at once.
     * Edit mode comes back on every sticker in masking 1000 ms later.
     */
    private void onPhotoReady(String result) {
        if (result != null) {
            Toast.makeText(CameraActivity.this, R.string.take, Toast.LENGTH_SHORT).show();
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                for (int i = 0 ; i < masking.getChildCount(); i ++){
                    ((StickerView)masking.getChildAt(i)).setInEdit(true);
                }
            }
        }, 1000);

        progressBar.setVisibility(View.GONE);
    }

    private void setListeners(){

        // Only onImage does anything: each JPEG from the camera goes to savePhoto. Errors, video
        // and other events are ignored.
        mCameraView.addCameraKitListener(new CameraKitEventListener() {
            @Override
            public void onError(CameraKitError cameraKitError) {
            }

            @Override
            public void onImage(final CameraKitImage cameraKitImage) {
                savePhoto(cameraKitImage.getJpeg());
            }

            @Override
            public void onVideo(CameraKitVideo cameraKitVideo) {
            }

            @Override
            public void onEvent(CameraKitEvent cameraOptions) {
            }
        });

        takePicture.setOnClickListener(view -> {
            // While a save is in progress, taps on the shutter are ignored, so only one capture
            // runs at a time.
            if (progressBar.getVisibility() != View.VISIBLE){
                mCameraView.captureImage();
            }

        });

        changeBtn.setOnClickListener(v -> {
            // Front switches to back and back switches to front. If the camera reports neither
            // facing, nothing changes.
            if (mCameraView.isFacingFront()) {
                mCameraView.setFacing(CameraKit.Constants.FACING_BACK);
            } else if (mCameraView.isFacingBack()) {
                mCameraView.setFacing(CameraKit.Constants.FACING_FRONT);
            }
        });

        galleryBtn.setOnClickListener(v -> {
            if (progressBar.getVisibility() != View.VISIBLE) {
                startActivity(new Intent(CameraActivity.this, AlbumActivity.class));
            }
        });

        sticker_toggle.setOnClickListener(view -> {
            // The icon follows the panel's current visibility, the same way as toggleStickerPanel.
            if (frag_placeholder.getVisibility() == View.VISIBLE){
                AnimationHelper.animateVisibility(frag_placeholder, false);
                sticker_toggle.setImageResource(R.drawable.ic_chevron_left_black_48dp);
            } else {
                AnimationHelper.animateVisibility(frag_placeholder, true);
                sticker_toggle.setImageResource(R.drawable.ic_close_black_48dp);
            }
        });

    }

    /**
     * Called first in savePhoto; onPhotoReady reverses both steps.
     */
    private void prepareEditing(){
        progressBar.setVisibility(View.VISIBLE);

        for (int i = 0 ; i < masking.getChildCount(); i ++) {
            ((StickerView) masking.getChildAt(i)).setInEdit(false);
        }
    }

    @Override
    public void onStickerSelected(final String path) {
        // A new sticker loads only when no other work is showing progress. On a failed load the
        // method calls itself again, at most twice; then the pick is dropped.
        if (progressBar.getVisibility() == View.GONE){
            toggleStickerPanel(false);
            progressBar.setVisibility(View.VISIBLE);
            // DiskCacheStrategy.SOURCE tells Glide to cache the original source data on disk.
            BitmapTypeRequest<String> bitmapRequest = Glide.with(this).load(path).asBitmap();
            bitmapRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            bitmapRequest.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                    progressBar.setVisibility(View.GONE);
                    stickerRetries = 0;
                    addSticker(bitmap);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    progressBar.setVisibility(View.GONE);
                    // Traced: the first failure sees 0 and retries, and the second sees 1 and
                    // retries. The third sees 2, so the count resets and nothing is added, for
                    // three load attempts in all.
                    if (stickerRetries++ < 2) {
                        onStickerSelected(path);
                    } else {
                        stickerRetries = 0;
                    }
                }
            });

        }
    }

    /**
     * Renders the view as it is now, at its current width and height, into a new ARGB_8888 bitmap.
     */
    public Bitmap captureView(View view) {
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bigCanvas = new Canvas(bm);
        view.draw(bigCanvas);
        return bm;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while progress shows, so the screen can't close during a save or a
        // sticker load.
        if (progressBar.getVisibility() != View.VISIBLE){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        ButterKnife.bind(this);

        // A grant does nothing here, and a denial finishes the activity. The camera still starts
        // in onResume.
        TedPermission.create()
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                    }
                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        finish();
                    }
                })
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();

        // The sticker panel fragment is added only on a fresh start. After a recreation, the
        // fragment manager restores the one that was there.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frag_placeholder, StickerFragment.newInstance(""), "sticker");
            ft.commit();
        }
        stickers = new ArrayList<>();
        setListeners();
    }

    @Override
    protected void onPause() {
        // The camera preview runs only while the activity is in the foreground: it stops on pause
        // and starts again on resume.
        mCameraView.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraView.start();
    }
}
