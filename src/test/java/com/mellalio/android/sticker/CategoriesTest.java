/*
 * Tests the category sync and the intro against a CategoryServer fed from a per-test copy of its
 * default JSON file. serve rewrites that copy to change what the server returns, and stored reads
 * the database back by code. The main screen syncs on start and again on resume. Without a
 * firstStart value it launches IntroActivity instead; the intro's Done button loads the
 * categories, and the intro's result decides whether MainActivity stays. Other tests cover a
 * sticker link that fails to load and a server that is down.
 */
package com.mellalio.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalio.android.sticker.activities.CameraActivity;
import com.mellalio.android.sticker.activities.IntroActivity;
import com.mellalio.android.sticker.activities.MainActivity;
import com.mellalio.android.sticker.database.StickerDatabase;
import com.mellalio.android.sticker.models.Category;
import com.mellalio.android.sticker.standin.CategoryServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CategoryServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = folder.newFile("categories.json");
        // newFile has already created the file, so the copy needs REPLACE_EXISTING; without it
        // Files.copy throws FileAlreadyExistsException.
        Files.copy(CategoryServer.defaultDataFile().toPath(), data.toPath(), REPLACE_EXISTING);
        // The server reads the copy, so serve changes what it returns and the default file stays
        // untouched.
        server = Host.connect(data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Map<String, Category> stored() {
        Map<String, Category> byCode = new HashMap<>();
        // Keyed by code, so a duplicate code would keep the last row read.
        for (Category c : StickerDatabase.getInstance(Host.app()).getAllCategories()) byCode.put(c.getCode(), c);
        return byCode;
    }

    private void serve(String json) throws Exception {
        // Single quotes become double quotes, so test JSON needs no escapes; an apostrophe inside
        // a value would change too.
        Files.write(data.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    /**
     * Builds one category entry with images inserted raw: a value of '4_1.png' gives images
     * ['4_1.png'], and an empty string gives an empty array. Codes are bare numbers here, and the
     * tests expect the stored codes to carry a cat_ prefix.
     */
    private static String cat(String code, String update, String name, String images) {
        return "{'code':'" + code + "','last_update':'" + update + "','fa_name':'" + name
                + "','en_name':'" + name + "','images':[" + images + "]}";
    }

    private static Intent startedIntro() {
        // An array slot so that the lambda can keep the intent it finds.
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(() -> (next[0] = shadowOf(Host.app()).getNextStartedActivity()) != null, 10000));
        assertEquals(IntroActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Swipes the intro to its last page, where Done shows, and presses it. */
    private static IntroActivity pressDone(Intent introIntent) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        // setCurrentItem moves the pager without touch events; the wait then lets Done become
        // visible.
        intro.getPager().setCurrentItem(intro.getSlides().size() - 1);
        assertTrue(Host.waitFor(() -> intro.findViewById(R.id.done).isShown(), 3000));
        intro.findViewById(R.id.done).performClick();
        return intro;
    }

    @Test
    public void resumeInsertsUpdatesAndRemovesCategories() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The default data gives three categories, of which only cat_1 is bought.
        assertTrue(Host.waitFor(() -> stored().size() == 3, 10000));
        assertTrue(stored().get("cat_1").isBought());
        assertFalse(stored().get("cat_2").isBought());

        // Category 1 keeps its update value; 2 gets a new one, a new name and a single image; 4 is
        // new; and 3 is left out.
        serve("{'cat':[" + cat("1", "2026-01-01", "Shapes", "'1_1.png'") + ","
                + cat("2", "2026-02-02", "Stars2", "'2_9.png'") + ","
                + cat("4", "2026-02-02", "New", "'4_1.png'") + "]}");
        // Resuming runs the sync again.
        main.pause().resume();
        assertTrue(Host.waitFor(() -> stored().containsKey("cat_4") && !stored().containsKey("cat_3"), 10000));
        Category stars = stored().get("cat_2");
        assertEquals("2026-02-02", stars.getLastUpdate());
        assertEquals("Stars2", stars.getEnName());
        assertEquals("Stars2", stars.getFaName());
        assertEquals(1, stars.getLinks().size());
        // The stored link is the full URL the server builds from the file name.
        assertEquals(server.imageUrl("2_9.png"), stars.getLinks().get(0).getUrl());
        // cat_1 kept its last_update: not rewritten
        assertEquals(3, stored().get("cat_1").getLinks().size());
        // A newly added paid category starts unbought.
        assertFalse(stored().get("cat_4").isBought());

        // cat_5 is stored before the entry without last_update fails: nothing is removed then
        serve("{'cat':[" + cat("5", "2026-03-03", "Five", "") + ",{'code':'6','images':[]}]}");
        main.pause().resume();
        assertTrue(Host.waitFor(() -> stored().containsKey("cat_5"), 10000));
        // cat_1, cat_2 and cat_4 all remain, even though this response leaves them out.
        assertTrue(stored().keySet().containsAll(Arrays.asList("cat_1", "cat_2", "cat_4")));
    }

    @Test
    public void deadStickerLinkShowsErrorIconAndItsPickEnds() throws Exception {
        // Category 1's only image, 9_9.png, is expected to fail to load.
        serve("{'cat':[" + cat("1", "2026-01-01", "Shapes", "'9_9.png'") + ","
                + cat("2", "2026-01-01", "Stars", "'2_1.png'") + ","
                + cat("3", "2026-01-01", "Colours", "'3_1.png'") + "]}");
        CameraActivity camera = CameraActivityTest.open(CameraActivity.class,
                new Intent(CameraActivityTest.startMain(), CameraActivity.class));
        // The screen's own progress bar; the sticker rows shown later have one under the same id
        View progress = camera.findViewById(R.id.circularProgressBar);
        CameraActivityTest.tapCategory(camera, 0);
        RecyclerView icons = camera.findViewById(R.id.sticker_icons);
        // One row whose error icon shows once the load fails, with its own progress bar hidden.
        assertTrue(Host.waitFor(() -> icons.getChildCount() == 1
                && icons.getChildAt(0).findViewById(R.id.sticker_error).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, icons.getChildAt(0).findViewById(R.id.circularProgressBar).getVisibility());

        // Selecting the dead link directly must end the screen's progress without adding a sticker
        // to the layer.
        camera.onStickerSelected(server.imageUrl("9_9.png"));
        assertTrue(Host.waitFor(() -> progress.getVisibility() == View.GONE, 10000));
        assertEquals(0, ((ViewGroup) camera.findViewById(R.id.masking)).getChildCount());
    }

    @Test
    public void introDoneStoresCategoriesAndIsNotShownAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a firstStart value the main screen starts the intro.
        Intent introIntent = startedIntro();
        // main's own sync has run; clear it so that what is stored now comes from the intro
        assertTrue(Host.waitFor(() -> stored().size() == 3, 10000));
        // Deletes every row of the cats table.
        StickerDatabase.getInstance(Host.app()).getWritableDatabase().delete("cats", null, null);

        IntroActivity intro = pressDone(introIntent);
        // The intro finishes with RESULT_OK after Done, and the three categories are then stored
        // again.
        assertTrue(Host.waitFor(intro::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(3, stored().size());
        assertTrue(stored().get("cat_1").isBought());
        assertFalse(stored().get("cat_3").isBought());

        // Handing the result back to main sets firstStart to false, so a later main screen starts
        // nothing.
        shadowOf(main).receiveResult(introIntent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("firstStart", true));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the new main screen time to start an activity before the check that it started
        // none.
        Host.run(500);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void introWithServerDownShowsErrorAndBackLeavesTheApp() {
        // With the server stopped, Done's load fails.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent introIntent = startedIntro();
        IntroActivity intro = pressDone(introIntent);
        // The intro shows an AlertDialog with the error_internet text and stays open.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(intro.getString(R.string.error_internet),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(intro.isFinishing());

        // Back cancels the intro; main then finishes, and firstStart is left unset or true.
        intro.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
        shadowOf(main).receiveResult(introIntent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        assertTrue(main.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("firstStart", true));
    }
}
