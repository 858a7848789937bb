/*
 * Checks the screen that edits a picture chosen from the device. openChosenPicture serves a
 * 300×400 blue PNG from memory under a content URI and clicks the main screen's gallery button. It
 * answers the chooser with that URI, opens the GalleryActivity that the main screen then starts,
 * and draws its image view until the picture has loaded. The tests save the picture with a
 * sticker, try back and the album button while a save runs, and check that a sticker that fails to
 * load and a save that cannot be written both end the progress bar.
 */
package com.mellalio.android.sticker;

import static com.mellalio.android.sticker.CameraActivityTest.colour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.mellalio.android.sticker.activities.AlbumActivity;
import com.mellalio.android.sticker.activities.GalleryActivity;
import com.mellalio.android.sticker.activities.MainActivity;
import com.mellalio.android.sticker.utils.AppConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * Before each test, connects the category server, storage, permissions and billing service
     * through Host.connect; after it, stops the server.
     */
    @Rule
    public final Host.StandIns standIns = new Host.StandIns();

    /** A blue picture written by the test, chosen through the main screen's gallery button. */
    private GalleryActivity openChosenPicture() {
        Bitmap blue = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A content URI as the chooser gives (a file URI would reach BitmapFactory.decodeFile,
        // which Robolectric cannot run on Java 17 without opening java.io)
        Uri picture = Uri.parse("content://picker/picture.png");
        // The supplier builds a new stream on each call, so the picture can be opened more than
        // once.
        shadowOf(Host.app().getContentResolver()).registerInputStreamSupplier(picture,
                () -> new ByteArrayInputStream(png.toByteArray()));
        MainActivity main = CameraActivityTest.startMain();
        main.findViewById(R.id.main_gallery).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The gallery button asks for a picture with a chooser intent under request code 1.
        // Returning RESULT_OK with the URI as data makes the main screen start the gallery screen.
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));

        GalleryActivity gallery = CameraActivityTest.open(GalleryActivity.class, shadowOf(main).getNextStartedActivity());
        SubsamplingScaleImageView image = gallery.findViewById(R.id.imageView);
        // The view loads its picture when it is drawn, as the screen would draw it
        Canvas screen = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
        // Each round idles the main looper for 50 ms, then draws the view into an off-screen
        // canvas of its size and checks isReady. After 10 seconds waitFor gives up and the
        // assertion fails.
        assertTrue(Host.waitFor(() -> {
            image.draw(screen);
            return image.isReady();
        }, 10000));
        return gallery;
    }

    /**
     * NATIVE graphics mode makes bitmaps hold real pixels, so the saved picture's colours can be
     * checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenPictureIsSavedWithSticker() throws IOException {
        GalleryActivity gallery = openChosenPicture();
        CameraActivityTest.tapCategory(gallery, 0);
        CameraActivityTest.pickSticker(gallery, 0);

        Bitmap saved = CameraActivityTest.save(gallery);
        // The saved picture is as tall as the gallery layout. The sticker covers its centre, while
        // a point near the top is still the blue picture.
        assertEquals(gallery.findViewById(R.id.galleryLayout).getHeight(), saved.getHeight());
        assertEquals('r', colour(saved, 0.5f, 0.5f));
        assertEquals('b', colour(saved, 0.5f, 0.1f));
    }

    @Test
    public void backAndAlbumAreIgnoredWhileSaving() {
        GalleryActivity gallery = openChosenPicture();
        View progress = gallery.findViewById(R.id.circularProgressBar);
        // Clears what is queued so far, so the null check below sees only activities started after
        // the save began.
        shadowOf(gallery).clearNextStartedActivities();
        gallery.findViewById(R.id.takepicture).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While the progress bar shows, back does not finish the activity and the album button
        // starts nothing.
        gallery.onBackPressed();
        gallery.findViewById(R.id.next).performClick();
        assertFalse(gallery.isFinishing());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        assertTrue(Host.waitFor(() -> progress.getVisibility() == View.GONE, 10000));
        gallery.findViewById(R.id.next).performClick();
        assertEquals(AlbumActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void deadStickerLinkAndFailedWriteEndProgress() throws IOException {
        GalleryActivity gallery = openChosenPicture();
        View progress = gallery.findViewById(R.id.circularProgressBar);
        // The category server has no file for this URL, so loading fails; the progress bar still
        // goes away and nothing is added to the masking layer.
        gallery.onStickerSelected(AppConstants.CATEGORIES_URL + "/missing.png");
        assertTrue(Host.waitFor(() -> progress.getVisibility() == View.GONE, 10000));
        assertEquals(0, ((ViewGroup) gallery.findViewById(R.id.masking)).getChildCount());

        // A file stands where the picture folder goes, so the picture cannot be written
        assertTrue(new File(AppConstants.getImageDirectory()).createNewFile());
        gallery.findViewById(R.id.takepicture).performClick();
        assertTrue(Host.waitFor(() -> progress.getVisibility() == View.GONE, 10000));
        // The latest toast is not the take string, so the failed write does not show that message.
        assertNotEquals(gallery.getString(R.string.take), ShadowToast.getTextOfLatestToast());
    }
}
