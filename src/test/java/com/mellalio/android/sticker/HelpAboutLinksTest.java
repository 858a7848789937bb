/*
 * Checks the main screen's menu items. Help opens a six-page pager whose first page shows a GIF
 * and whose last page centres its caption, and Done closes it with a fade. About shows the
 * manifest's version. Each link item starts a view intent for an app when one is installed and for
 * a web page otherwise. Before each test, setUp stores firstStart as false and builds
 * MainActivity; click() then reads the activity that a menu click starts.
 */
package com.mellalio.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mellalio.android.sticker.activities.HelpActivity;
import com.mellalio.android.sticker.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutLinksTest {
    private static final String APPS_PAGE = "http://www.stickerstudio.example/apps";
    private static final String FACEBOOK_PAGE = "https://www.facebook.com/stickerstudio";
    @Rule
    public final Host.StandIns standIns = new Host.StandIns();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // commit() writes at once, so the flag is stored before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("firstStart", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(200);
    }

    /**
     * Each call takes the next started intent off the queue: what the click started, or null if it
     * started nothing.
     */
    private Intent click(int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** The page whose caption is that text, once its view is up. */
    private static View page(HelpActivity help, int caption) {
        // Pages whose fragment has no view yet are skipped, since the pager builds views only near
        // its current item; that is why the last page is looked up after moving to it. When no
        // page matches, an AssertionError names the caption.
        for (Fragment f : help.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            if (v != null && help.getString(caption).equals(((TextView) v.findViewById(R.id.intro_desc)).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no page " + help.getString(caption));
    }

    @Test
    public void helpShowsSixPagesAndDoneClosesWithFade() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, click(R.id.menu_help)).setup().get();
        Host.run(200);
        ViewPager pager = help.findViewById(R.id.view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        View first = page(help, R.string.intro_1);
        assertTrue(((ImageView) first.findViewById(R.id.intro_gif)).getDrawable() instanceof GifDrawable);
        // A rule of 0 means CENTER_IN_PARENT is not set, so the first page's caption is not
        // centred while the last page's is.
        assertEquals(0, ((RelativeLayout.LayoutParams) first.findViewById(R.id.intro_desc).getLayoutParams())
                .getRule(RelativeLayout.CENTER_IN_PARENT));

        // Moves to the sixth page (index 5) without smooth scrolling, then runs the looper so its
        // fragment view is built.
        pager.setCurrentItem(5, false);
        Host.run(200);
        View last = page(help, R.string.intro_6);
        assertNotEquals(0, ((RelativeLayout.LayoutParams) last.findViewById(R.id.intro_desc).getLayoutParams())
                .getRule(RelativeLayout.CENTER_IN_PARENT));
        help.findViewById(R.id.done).performClick();
        assertTrue(help.isFinishing());
        // Done both finishes the activity and sets fade_in and fade_out as its transition.
        assertEquals(R.anim.fade_in, shadowOf(help).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(help).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void aboutShowsManifestVersion() {
        main.findViewById(R.id.menu_info).performClick();
        Host.run(200);
        View about = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // 1.0: the manifest's versionName
        assertEquals("نسخه : 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void linksOpenBazaarAndSocialApps() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.enabled = true;
        shadowOf(main.getPackageManager()).installPackage(facebook);

        // Both store items name the store's package, one with a details link for this app and one
        // with a collection link for its author. The Instagram item names its app's package, and
        // the Telegram item is a plain web link.
        Intent rate = click(R.id.menu_star);
        assertEquals("com.farsitel.bazaar", rate.getPackage());
        assertEquals("bazaar://details?id=com.mellalio.android.sticker", rate.getDataString());
        Intent apps = click(R.id.menu_mellalio);
        assertEquals("com.farsitel.bazaar", apps.getPackage());
        assertView("bazaar://collection?slug=by_author&aid=stickerstudio", apps);
        assertView("fb://facewebmodal/f?href=" + FACEBOOK_PAGE, click(R.id.menu_fb));
        Intent insta = click(R.id.menu_insta);
        assertEquals("com.instagram.android", insta.getPackage());
        assertView("http://instagram.com/_u/stickerstudio", insta);
        assertView("https://telegram.me/stickerstudio", click(R.id.menu_tel));
    }

    @Test
    public void missingAppsFallBackToWebPages() {
        // With checkActivities on, startActivity throws ActivityNotFoundException for any intent
        // that nothing resolves. Only the three web URLs get a ResolveInfo, so each app-specific
        // intent fails and the app falls back to its web page.
        shadowOf(Host.app()).checkActivities(true);
        for (String url : new String[]{APPS_PAGE, FACEBOOK_PAGE, "http://instagram.com/stickerstudio"}) {
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
        }
        for (int id : new int[]{R.id.menu_star, R.id.menu_mellalio}) {
            // Resets the toasts so the one checked comes from this click. Both store items fall
            // back to the apps page with the same toast text.
            ShadowToast.reset();
            assertView(APPS_PAGE, click(id));
            assertEquals("اپلیکیشن کافه بازار برای اجرا نصب نمیباشد.", ShadowToast.getTextOfLatestToast());
        }
        // No social app is installed in this test, so these items open their web pages.
        assertView(FACEBOOK_PAGE, click(R.id.menu_fb));
        assertView("http://instagram.com/stickerstudio", click(R.id.menu_insta));
    }
}
