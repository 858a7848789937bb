/*
 * Checks category purchases under Robolectric against StickerDatabase and the BazaarBillingService
 * and BazaarPurchaseActivity classes. It covers free categories on start, the purchase screen's
 * cards, the buy flow and its results, the pack preview, and owned or returned purchases carrying
 * SIG. Screens query the store's inventory in the background. queries counts the success message
 * logged under a screen's tag, so tests can wait for a first or second query before they read
 * bought(). Each purchase flow starts as an IntentSender request, and the tests send its request
 * code back with chosen results.
 */
package com.mellalio.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalio.android.sticker.activities.MainActivity;
import com.mellalio.android.sticker.activities.PurchaseActivity;
import com.mellalio.android.sticker.database.StickerDatabase;
import com.mellalio.android.sticker.models.Category;
import com.mellalio.android.sticker.models.CategoryImage;
import com.mellalio.android.sticker.standin.BazaarBillingService;
import com.mellalio.android.sticker.standin.BazaarPurchaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The one signature sent with every test purchase; the tests expect verification to reject it.
     */
    private static final String SIG = "c2lnbmF0dXJl";
    @Rule
    public final Host.StandIns standIns = new Host.StandIns();
    private StickerDatabase db;

    @Before
    public void setUp() throws Exception {
        db = StickerDatabase.getInstance(Host.app());
    }

    @Test
    public void startSetsUpBillingAndOnlyFreeCategoriesAreBought() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both the three synced categories and at least one logged inventory query must exist
        // before bought() is read.
        assertTrue(Host.waitFor(() -> db.getAllCategories().size() == 3 && queries("MainActivity") >= 1, 5000));
        // Only cat_1, the one code in AppConstants.FREE_CATEGORIES, ends up bought.
        assertEquals(List.of("cat_1"), bought());
    }

    @Test
    public void purchaseScreenListsBuysAndPreviewsCategories() {
        // The test expects cards in insertion order: card 0 is the bought cat_1 with one sticker,
        // and card 1 is the unbought cat_2 with two.
        category("cat_1", true, 1);
        category("cat_2", false, 2);
        PurchaseActivity screen = openPurchaseScreen();
        View free = item(screen, 0), paid = item(screen, 1);
        // The icon and background drawables are the resources named after the code, cat_2 and
        // cat_2_bg.
        assertEquals(R.drawable.cat_2, shadowOf(((ImageView) paid.findViewById(R.id.cat_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.cat_2_bg, shadowOf(((ImageView) paid.findViewById(R.id.item_back)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.purchase_buy).getVisibility());
        assertEquals(1f, paid.getAlpha(), 0);
        // A bought card is dimmed to alpha 0.4, while the unbought one stays opaque and shows its
        // buy button.
        assertEquals(0.4f, free.getAlpha(), 0);
        free.findViewById(R.id.purchase_buy).performClick();
        // Buying a category that is already owned only shows the already_bought toast.
        assertEquals(screen.getString(R.string.already_bought), ShadowToast.getTextOfLatestToast());

        // A buy goes to the store's purchase screen, which comes back cancelled
        ShadowActivity.IntentSenderRequest request = buy(screen);
        // The store's screen is started from the application context, so its intent is read from
        // the application's shadow.
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(BazaarPurchaseActivity.class.getName(), started.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(BazaarPurchaseActivity.class, started).setup().get();
        // The store activity's result code and data are passed back under the flow's request code.
        shadowOf(screen).callOnActivityResult(request.requestCode,
                shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertEquals("عملیات لغو شد", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("cat_1"), bought());

        // A tap on the card previews the pack
        paid.performClick();
        // Lets the fragment transaction for the preview run before the fragment is looked up by
        // its tag.
        Host.run(300);
        DialogFragment preview = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_preview");
        View dialog = preview.getDialog().getWindow().getDecorView();
        // The preview shows the category's fa_name, a count of its 2 stickers, and one adapter
        // item per image link.
        assertEquals("ستاره‌ها", ((TextView) dialog.findViewById(R.id.packDesc)).getText().toString());
        assertEquals("تعداد 2 برچسب ", ((TextView) dialog.findViewById(R.id.packCount)).getText().toString());
        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.sticker_preview)).getAdapter().getItemCount());
        preview.dismiss();

        // With every category bought, the first buy button found gives the fixed toast asserted
        // below instead of starting a flow.
        db.markAllBought();
        screen.findViewById(R.id.purchase_buy).performClick();
        assertEquals("تمام برچسب ها خریداری شده است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unverifiedPurchasesUnlockNothing() {
        // Owned purchases for premium and cat_2, both signed with SIG, are set up before the main
        // screen queries the inventory.
        BazaarBillingService.addOwnedPurchase("premium", json("premium"), SIG);
        BazaarBillingService.addOwnedPurchase("cat_2", json("cat_2"), SIG);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.waitFor(() -> db.getAllCategories().size() == 3 && queries("MainActivity") >= 1, 5000));
        // Pausing and resuming makes the main screen query again, which the next wait counts.
        main.pause().resume();
        assertTrue(Host.waitFor(() -> queries("MainActivity") >= 2, 5000));
        assertEquals(List.of("cat_1"), bought());

        // The purchase screen's own query, then a purchase the store reports as made
        PurchaseActivity screen = openPurchaseScreen();
        ShadowActivity.IntentSenderRequest request = buy(screen);
        // A store result reporting success, carrying purchase data for cat_2 and SIG in the extras
        // the screen reads.
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json("cat_2"))
                .putExtra("INAPP_DATA_SIGNATURE", SIG));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Verification fails, so an error dialog shows the store's error text after a fixed
        // prefix, cat_2 stays unbought and its card stays opaque.
        assertEquals(" خطا: Error purchasing. Authenticity verification failed.", message.getText().toString());
        assertEquals(List.of("cat_1"), bought());
        assertEquals(1f, item(screen, 1).getAlpha(), 0);
    }

    @Test
    public void onlyTheFlowsRequestCodeIsHandledAndItsResponseCodeGivesTheMessage() {
        // A category with no stickers is enough, since only the buy flow is used.
        category("cat_2", false, 0);
        PurchaseActivity screen = openPurchaseScreen();
        ShadowActivity.IntentSenderRequest request = buy(screen);
        Intent owned = new Intent().putExtra("RESPONSE_CODE", 7);
        // A result under any other request code is ignored, so no toast appears.
        shadowOf(screen).callOnActivityResult(request.requestCode + 1, Activity.RESULT_OK, owned);
        assertNull(ShadowToast.getLatestToast());
        // Under the flow's own code, RESPONSE_CODE 7 picks the message asserted below.
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK, owned);
        assertEquals("خطا در خرید به دلیل اینکه این محصول در حال حاضر در «مالکیت» کاربر است.",
                ShadowToast.getTextOfLatestToast());
    }

    private PurchaseActivity openPurchaseScreen() {
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Waits for the purchase screen's own inventory query, logged under its tag.
        assertTrue(Host.waitFor(() -> queries("PurchaseActivity") >= 1, 5000));
        return screen;
    }

    /** Clicks the buy button of the last category and returns the purchase flow it started. */
    private ShadowActivity.IntentSenderRequest buy(PurchaseActivity screen) {
        RecyclerView list = screen.findViewById(R.id.purchase_list);
        // Buttons are reached through view holders, so the item must already be laid out;
        // findViewHolderForAdapterPosition returns null otherwise.
        item(screen, list.getAdapter().getItemCount() - 1).findViewById(R.id.purchase_buy).performClick();
        return shadowOf(screen).getLastIntentSenderRequest();
    }

    private static View item(PurchaseActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.purchase_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each finished query adds one log entry whose message is exactly this text.
     */
    private static long queries(String tag) {
        return ShadowLog.getLogsForTag(tag).stream()
                .filter(log -> log.msg.equals("Query inventory was successful.")).count();
    }

    private List<String> bought() {
        return db.getAllCategories().stream().filter(Category::isBought).map(Category::getCode)
                .collect(Collectors.toList());
    }

    private static String json(String sku) {
        // Minimal purchase data: json of cat_2 gives productId cat_2 with the fixed orderId 1 and
        // purchaseToken t.
        return "{\"productId\":\"" + sku + "\",\"orderId\":\"1\",\"purchaseToken\":\"t\"}";
    }

    /**
     * Stores a category straight into the database with the given bought flag and that many image
     * links, numbered 2_1 up to 2_n whatever the code.
     */
    private void category(String code, boolean bought, int stickers) {
        Category category = new Category();
        category.setCode(code);
        category.setFaName("ستاره‌ها");
        category.setBought(bought);
        ArrayList<CategoryImage> links = new ArrayList<>();
        for (int i = 1; i <= stickers; i++) {
            CategoryImage image = new CategoryImage();
            image.setCode(code);
            image.setUrl("http://127.0.0.1:8765/stickers/2_" + i + ".png");
            links.add(image);
        }
        category.setLinks(links);
        db.insertCategory(category);
    }
}
