/*
 * Drives the album screen under Robolectric. Each test starts with two real JPEGs written into the
 * app's picture folder and registered in MediaStore. It then reaches the album through the main
 * screen's button and waits until every file has a row whose thumbnail load has ended. From there
 * the tests long-press rows for the share and delete menu, open the slider, add an undecodable
 * file, or delete everything. The folder field and its files are the state that helpers and
 * assertions share, and dialog and confirm read the latest dialog only after letting queued work
 * run.
 */
package com.mellalio.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mellalio.android.sticker.activities.AlbumActivity;
import com.mellalio.android.sticker.activities.CameraActivity;
import com.mellalio.android.sticker.activities.MainActivity;
import com.mellalio.android.sticker.adapters.AlbumAdapter;
import com.mellalio.android.sticker.models.Album;
import com.mellalio.android.sticker.utils.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    @Rule
    public final Host.StandIns standIns = new Host.StandIns();
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = new File(AppConstants.getImageDirectory());
        // With firstStart false the main screen does not launch the intro, so the next started
        // activity after the album button is the album itself.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("firstStart", false).commit();
        save("a.jpg");
        save("b.jpg");
    }

    /** Writes a JPEG into the image folder and registers it in MediaStore, as the camera does. */
    private void save(String name) throws Exception {
        // mkdirs returns false once the folder exists, as it does on the second call; that result
        // is not needed.
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 60 by 40 JPEG that thumbnails can decode, unlike the text written as c.jpg in
            // brokenPictureIsLoadedAgainOnlyOnce.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Main screen's album button, the permission grant, then the listing and its thumbnails. */
    private AlbumActivity openAlbum() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click only records the start, so the intent is read back and built into an activity
        // by hand.
        main.findViewById(R.id.main_album).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        Host.grantPermissions();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        assertTrue(Host.waitFor(() -> {
            // Rows are counted against the files on disk, not MediaStore rows, so an unregistered
            // file such as c.jpg must get a row too.
            if (grid.getChildCount() != folder.list().length) return false;
            for (int i = 0; i < grid.getChildCount(); i++) {
                // A row's progress bar is expected to be GONE once its thumbnail load has ended,
                // whether the load succeeded or failed.
                if (grid.getChildAt(i).findViewById(R.id.circularProgressBar).getVisibility() != View.GONE) return false;
            }
            return true;
        }, 10000));
        assertEquals(View.GONE, album.findViewById(R.id.empty_view).getVisibility());
        return album;
    }

    /** The chooser's picture, as the receiving app finds it: a content URI naming the file. */
    private static void assertShares(Intent chooser, Album picture) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared through a content URI, which another app can open, rather than a
        // file path.
        assertEquals("content", uri.getScheme());
        // Queried as a receiving app would query it, the URI must give the picture's title as
        // DISPLAY_NAME and the file's byte length as SIZE.
        try (Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(picture.getTitle(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(picture.getPath()).length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    private static AlertDialog dialog() {
        // Host.run(100) comes first so that a dialog shown after the click exists when
        // ShadowDialog.getLatestDialog is read.
        Host.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Matches the latest dialog's message against the expected text and presses its positive
     * button. Host.run(300) then lets the resulting work land before the caller asserts.
     */
    private static void confirm(String message) {
        AlertDialog confirm = dialog();
        assertEquals(message, ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
    }

    @Test
    public void albumListsSavedPicturesSharesAndDeletesOne() {
        AlbumActivity album = openAlbum();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        AlbumAdapter adapter = (AlbumAdapter) grid.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Kept before the deletion so that its path can be compared afterwards.
        Album first = adapter.getItem(0);
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable());

        // The long press is consumed: the click that would open the slider does not follow
        assertTrue(grid.getChildAt(1).performLongClick());
        // Menu position 1 shares the picture; position 0, used below, deletes it.
        dialog().getListView().performItemClick(null, 1, 1);
        // The shared picture is the long-pressed row's item, at position 1.
        assertShares(shadowOf(album).getNextStartedActivity(), adapter.getItem(1));

        assertTrue(grid.getChildAt(0).performLongClick());
        AlertDialog options = dialog();
        // The menu lists exactly the entries of R.array.image_setting.
        assertEquals(album.getResources().getStringArray(R.array.image_setting).length,
                options.getListView().getAdapter().getCount());
        options.getListView().performItemClick(null, 0, 0);
        confirm(album.getString(R.string.image_delete_message));

        // Deleting removes the file from disk and the item from the adapter, and leaves the other
        // picture as item 0.
        assertFalse(new File(first.getPath()).exists());
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, folder.list().length);
        assertNotEquals(first.getPath(), adapter.getItem(0).getPath());
    }

    @Test
    public void sliderCountsSwipesAndSharesPictureShown() {
        AlbumActivity album = openAlbum();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        Album first = ((AlbumAdapter) grid.getAdapter()).getItem(0);

        // Tapping the second row opens the slider at that picture; the fragment is then found by
        // its tag.
        grid.getChildAt(1).performClick();
        Host.run(300);
        DialogFragment slider = (DialogFragment) album.getSupportFragmentManager().findFragmentByTag("slideshow");
        View view = slider.getView();
        assertEquals("2 از 2", ((TextView) view.findViewById(R.id.lbl_count)).getText().toString());
        ((ViewPager) view.findViewById(R.id.viewpager)).setCurrentItem(0);
        Host.run(300);
        assertEquals("1 از 2", ((TextView) view.findViewById(R.id.lbl_count)).getText().toString());
        assertEquals(first.getTitle(), ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(first.getDate(), ((TextView) view.findViewById(R.id.date)).getText().toString());

        // Share takes the page now shown, not the row that was tapped.
        view.findViewById(R.id.shareBtn).performClick();
        assertShares(shadowOf(album).getNextStartedActivity(), first);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brokenPictureIsLoadedAgainOnlyOnce() throws Exception {
        // Native graphics make decoding real, so this text file fails to decode as a picture.
        Files.write(new File(folder, "c.jpg").toPath(), "not a picture".getBytes("UTF-8"));
        AlbumActivity album = openAlbum();
        // A one-element array, because the anonymous observer can only capture effectively final
        // locals.
        int[] rebinds = new int[1];
        ((RecyclerView) album.findViewById(R.id.recycler_view)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeChanged(int positionStart, int itemCount) {
                        rebinds[0]++;
                    }
                });
        Host.run(1000);
        // openAlbum has already waited for c.jpg's load to end; no item change in the following
        // second means the failure does not start the load again.
        assertEquals(0, rebinds[0]);
    }

    @Test
    public void deleteAllEmptiesFolderThenCameraButtonLeaves() {
        AlbumActivity album = openAlbum();
        shadowOf(album).clickMenuItem(R.id.action_deleteAll);
        confirm(album.getString(R.string.image_delete_message_all));

        assertEquals(0, folder.list().length);
        assertEquals(0, ((RecyclerView) album.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // With no items left, the empty view shows.
        assertEquals(View.VISIBLE, album.findViewById(R.id.empty_view).getVisibility());

        // The camera button starts CameraActivity and finishes the album.
        album.findViewById(R.id.album_camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertTrue(album.isFinishing());
    }
}
