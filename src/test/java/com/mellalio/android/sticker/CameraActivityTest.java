/*
 * Exercises the camera screen's sticker layer and its saving under Robolectric, through static
 * helpers that CategoriesTest also calls. startMain waits until the main screen's sync has stored
 * three categories. open builds a started activity from its intent and grants permissions.
 * tapCategory and pickSticker put a loaded sticker over the picture, and save presses the shutter
 * and decodes the single saved file. colour reduces a pixel to a letter, so the saved picture's
 * content can be checked at fractions of its size.
 */
package com.mellalio.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellalio.android.sticker.activities.CameraActivity;
import com.mellalio.android.sticker.activities.MainActivity;
import com.mellalio.android.sticker.activities.PurchaseActivity;
import com.mellalio.android.sticker.database.StickerDatabase;
import com.mellalio.android.sticker.models.StickerView;
import com.mellalio.android.sticker.utils.AppConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Rule
    public final Host.StandIns standIns = new Host.StandIns();

    /** The main screen after its sync stored the server's categories (cat_1 free, the rest locked). */
    static MainActivity startMain() {
        // With firstStart false the main screen skips the intro.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("firstStart", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> StickerDatabase.getInstance(main).getAllCategories().size() == 3, 10000));
        return main;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected screen before building it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.grantPermissions();
        return activity;
    }

    static void tapCategory(Activity a, int index) {
        RecyclerView categories = a.findViewById(R.id.sticker_category);
        // The category strip must show all three categories before a row is tapped.
        assertTrue(Host.waitFor(() -> categories.getChildCount() == 3, 5000));
        categories.getChildAt(index).performClick();
        Host.run(300);
    }

    /** Taps a loaded sticker of the shown category and waits for it over the picture. */
    static StickerView pickSticker(Activity a, int index) {
        RecyclerView icons = a.findViewById(R.id.sticker_icons);
        ViewGroup masking = a.findViewById(R.id.masking);
        // The child count before the tap marks the index where the new sticker is added.
        int before = masking.getChildCount();
        // The icon is tapped only once its row's progress bar is gone.
        assertTrue(Host.waitFor(() -> icons.getChildCount() > index && icons.getChildAt(index)
                .findViewById(R.id.circularProgressBar).getVisibility() == View.GONE, 10000));
        icons.getChildAt(index).performClick();
        assertTrue(Host.waitFor(() -> masking.getChildCount() == before + 1, 10000));
        return (StickerView) masking.getChildAt(before);
    }

    /** Presses the shutter / save button; returns the one picture in the image folder once the toast tells it is saved. */
    static Bitmap save(Activity a) throws IOException {
        a.findViewById(R.id.takepicture).performClick();
        // The arrival of the toast with the R.string.take text marks the file as written.
        assertTrue(Host.waitFor(() -> a.getString(R.string.take).equals(ShadowToast.getTextOfLatestToast()), 10000));
        File[] files = new File(AppConstants.getImageDirectory()).listFiles();
        // The folder must hold exactly one file, the picture just saved.
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The pixel at a fraction of the picture, as its dominant channel: 'r', 'g', 'b' or 'w' (white). */
    static char colour(Bitmap b, float fx, float fy) {
        // Fractions map to pixels by truncation: on a 400 by 300 picture, 0.1 and 0.5 give pixel
        // (40, 150).
        int p = b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
        int r = Color.red(p), g = Color.green(p), bl = Color.blue(p);
        if (Math.min(r, Math.min(g, bl)) > 200) return 'w';
        // Red and blue each need a lead of over 60 on both other channels; green needs over 60 on
        // red but only over 20 on blue. So (40, 200, 150) gives 'g', (230, 40, 30) gives 'r', and
        // anything else gives '?'.
        return r > g + 60 && r > bl + 60 ? 'r' : g > r + 60 && g > bl + 20 ? 'g' : bl > r + 60 && bl > g + 60 ? 'b' : '?';
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stickerFromBoughtCategoryIsSavedOverTheFrame() throws IOException {
        MainActivity main = startMain();
        main.findViewById(R.id.main_camera).performClick();
        CameraActivity camera = open(CameraActivity.class, shadowOf(main).getNextStartedActivity());
        // Category 0 is cat_1, the free one.
        tapCategory(camera, 0);
        pickSticker(camera, 0);

        Bitmap photo = save(camera);
        // The saved picture is as wide as the sticker layer.
        assertEquals(camera.findViewById(R.id.masking).getWidth(), photo.getWidth());
        // With the sticker placed, the centre is red and the corner, away from the sticker, is
        // green.
        assertEquals('r', colour(photo, 0.5f, 0.5f));
        assertEquals('g', colour(photo, 0.1f, 0.1f));
        File file = new File(AppConstants.getImageDirectory()).listFiles()[0];
        // The saved file must be registered in MediaStore under its absolute path.
        try (Cursor c = camera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getAbsolutePath(), c.getString(0));
        }
    }

    @Test
    public void failedSavesEndProgressWithoutSavedToast() throws IOException {
        // The camera is opened directly; startMain still runs first so that the categories are
        // stored.
        CameraActivity camera = open(CameraActivity.class, new Intent(startMain(), CameraActivity.class));
        View progress = camera.findViewById(R.id.circularProgressBar);
        // A file stands where the picture folder goes, so the picture cannot be written
        File folder = new File(AppConstants.getImageDirectory());
        assertTrue(folder.createNewFile());
        camera.findViewById(R.id.takepicture).performClick();
        // Progress must end even though the write failed, and the saved-picture toast must not
        // appear.
        assertTrue(Host.waitFor(() -> progress.getVisibility() == View.GONE, 10000));
        assertNotEquals(camera.getString(R.string.take), ShadowToast.getTextOfLatestToast());

        // The folder's name leads into a file, so the folder cannot be made
        File blocker = new File(folder.getParentFile(), "blocker");
        // The plain file is removed so that the symbolic link can take the folder's path.
        assertTrue(folder.delete() && blocker.createNewFile());
        Files.createSymbolicLink(folder.toPath(), new File(blocker, "Sticker").toPath());
        camera.findViewById(R.id.takepicture).performClick();
        assertTrue(Host.waitFor(() -> progress.getVisibility() == View.GONE, 10000));
        assertEquals("Can't create directory to save image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockedCategoryShowsSnackbarLeadingToPurchase() {
        CameraActivity camera = open(CameraActivity.class, new Intent(startMain(), CameraActivity.class));
        // Category 1 is cat_2, which is locked after the sync.
        tapCategory(camera, 1);
        RecyclerView icons = camera.findViewById(R.id.sticker_icons);
        // A locked category loads no stickers and keeps the icon strip hidden.
        assertEquals(0, icons.getAdapter().getItemCount());
        assertNotEquals(View.VISIBLE, icons.getVisibility());

        // The snackbar's text and action views use the Material library's ids.
        TextView text = camera.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("این بسته خریداری نشده است.", text.getText().toString());
        camera.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deleteHandleRemovesStickerFromLayerAndCaptures() throws IOException {
        CameraActivity camera = open(CameraActivity.class, new Intent(startMain(), CameraActivity.class));
        tapCategory(camera, 0);
        StickerView sticker = pickSticker(camera, 0);

        // The handle sits on the top-left corner of the 128 px sticker, centred and scaled to fit
        float r = 14 * camera.getResources().getDisplayMetrics().density;
        int w = sticker.getWidth(), h = sticker.getHeight();
        // s scales the 128 px image to fit the view minus one radius on each side, and never above
        // 1. With density 1 and a 300 by 300 view, (300 - 28) / 128 is 2.125, so s is 1 and the
        // touch lands at (86, 86).
        float s = Math.min(1f, Math.min((w - 2 * r) / 128f, (h - 2 * r) / 128f));
        // A true return means the sticker consumed the touch on its delete handle.
        assertTrue(sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                (w - 128 * s) / 2, (h - 128 * s) / 2, 0)));
        assertEquals(0, ((ViewGroup) camera.findViewById(R.id.masking)).getChildCount());

        Bitmap photo = save(camera);
        // Without the sticker, the centre of the saved picture is white.
        assertEquals('w', colour(photo, 0.5f, 0.5f));
    }
}
