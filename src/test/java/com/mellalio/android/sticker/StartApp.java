/*
 * Connects the category server and the other services through Host.connect instead of a rule, and
 * stops the server in finally even when a screen fails.
 */
package com.mellalio.android.sticker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mellalio.android.sticker.activities.MainActivity;
import com.mellalio.android.sticker.standin.CategoryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: its launcher activity, then each activity it starts by itself
 * (the intro on a first start), and writes a picture of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CategoryServer server = Host.connect(CategoryServer.defaultDataFile());
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN)).setup().get();
            // Runs the looper for 1.5 seconds before drawing each screen, so posted work has run.
            Host.run(1500);
            System.out.println("Main screen: " + Host.screen(main, "main").getAbsolutePath());
            Intent next = shadowOf(main).getNextStartedActivity();
            // Follows the chain of started activities. Each started intent's component class is
            // built and set up with that intent, drawn under its simple name, and then asked for
            // the next activity it started. The loop ends at the first activity that starts
            // nothing.
            while (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity started = Robolectric.buildActivity(type, next).setup().get();
                Host.run(1500);
                String name = type.getSimpleName();
                System.out.println(name + ": " + Host.screen(started, name).getAbsolutePath());
                next = shadowOf(started).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }
}
