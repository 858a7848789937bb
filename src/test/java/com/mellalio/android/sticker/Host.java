package com.mellalio.android.sticker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.mellalio.android.sticker.database.StickerDatabase;
import com.mellalio.android.sticker.standin.BazaarBillingService;
import com.mellalio.android.sticker.standin.CategoryServer;
import com.mellalio.android.sticker.standin.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part, as Android would: registers the stand-ins (category server, Bazaar's
 * billing service, MediaStore, TedPermission's provider), mounts storage, grants permissions, runs
 * the looper.
 */
public final class Host {
    /**
     * Action of the app's billing bind; the resolve info and binder below are registered under it.
     */
    public static final String BAZAAR_BIND = "ir.cafebazaar.pardakht.InAppBillingService.BIND";

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the category server on the data file and connects the other stand-ins; the app's
     * database singleton and the file provider's folders start anew, as in a new process.
     */
    public static CategoryServer connect(File categories) throws Exception {
        // Private field names are read by reflection; if either is renamed this throws
        // NoSuchFieldException.
        Field database = StickerDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
        // The purchase lists are static and would otherwise carry over between tests.
        BazaarBillingService.clearPurchases();
        CategoryServer server = new CategoryServer(categories);
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Public folders such as Pictures sit in the external storage directory, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(TedPermissionProvider.class, app().getPackageName() + ".tedpermissionprovider");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Bind intents must name a package; the shadow hands out the binder below for this intent.
        Intent bind = new Intent(BAZAAR_BIND).setPackage("com.farsitel.bazaar");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.farsitel.bazaar";
        info.serviceInfo.name = BazaarBillingService.class.getName();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, info);
        // The service runs in this process, so IInAppBillingService.Stub.asInterface finds the
        // local object behind this binder.
        IBinder binder = Robolectric.setupService(BazaarBillingService.class).onBind(bind);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.farsitel.bazaar", BazaarBillingService.class.getName()), binder);
        return server;
    }

    /** A test's stand-ins on the default data: connected before it, the server stopped after it. */
    public static class StandIns extends ExternalResource {
        private CategoryServer server;

        @Override
        protected void before() throws Throwable {
            server = connect(CategoryServer.defaultDataFile());
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Runs the main looper in bounded steps until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier done, long millis) {
        // Wall-clock deadline; each round idles the looper 50 ms of its own time, and the 20 ms
        // sleep lets other threads work.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked before the deadline, so one that turns true in the last
            // round still counts.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void run(long millis) {
        // The condition never holds, so this always runs for the full time.
        waitFor(() -> false, millis);
    }

    /** Answers TedPermission's check that the activity started, with the permissions granted. */
    public static void grantPermissions() {
        // This takes the next started activity off the queue even when it is not TedPermission's.
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(TedPermissionActivity.class.getName())) {
            Robolectric.buildActivity(TedPermissionActivity.class, next).setup();
        }
        run(100);
    }

    /** Draws the activity's window into target/screens/name.png. */
    public static File screen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must be laid out: createBitmap throws on zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
