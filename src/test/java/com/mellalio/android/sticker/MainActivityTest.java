/*
 * Checks that the main screen, set up and run for 300 ms, shows its toolbar as the action bar
 * titled with the app name, along with its gallery, camera, album and purchase buttons.
 */
package com.mellalio.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.mellalio.android.sticker.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host.StandIns standIns = new Host.StandIns();

    @Test
    public void mainScreenShowsToolbarAndButtons() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(300);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(main.getSupportActionBar());
        assertTrue(toolbar.isShown());
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle().toString());
        // isShown also requires every parent to be visible, not just the view itself.
        for (int id : new int[]{R.id.main_gallery, R.id.main_camera, R.id.main_album, R.id.main_purchase}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }
}
