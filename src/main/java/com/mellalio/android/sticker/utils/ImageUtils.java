/*
 * Builds view intents for social pages and web links, and draws a text watermark onto a copy of a
 * bitmap. The intent helpers prefer the installed Facebook or Instagram app and fall back to a
 * plain URL; openInstagram reuses openUrl for its fallback.
 */
package com.mellalio.android.sticker.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

public class ImageUtils {
    private static final String INSTAGRAM_PAGE = "http://instagram.com/_u/stickerstudio";
    private static final String INSTAGRAM_WEB = "http://instagram.com/stickerstudio";

    /**
     * Opens the page in the Facebook app when it is installed and enabled, else in the browser.
     */
    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            // getApplicationInfo throws NameNotFoundException when the app is absent; the empty
            // catch then keeps the web URI, as a disabled app does.
            ApplicationInfo info = pm.getApplicationInfo("com.facebook.katana", 0);
            if (info.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static void openInstagram(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(INSTAGRAM_PAGE));
        // setPackage limits the intent to that app, so without it installed startActivity throws
        // ActivityNotFoundException and the catch opens the web page instead.
        intent.setPackage("com.instagram.android");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(context, INSTAGRAM_WEB);
        }
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Returns a copy of the picture with the text drawn in its bottom-right corner.
     */
    public static Bitmap applyWatermark(Context context, Bitmap source, String text) {
        // A Canvas draws only into a mutable bitmap, so a writable ARGB_8888 copy is made and the
        // source is left unchanged.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(180);
        // The text size is a twentieth of the width with a floor of 12: 1080 px wide gives 54, and
        // 200 px gives 10, so 12 is used.
        paint.setTextSize(Math.max(12, result.getWidth() / 20f));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        float margin = paint.getTextSize() / 2;
        // x puts the text's right edge one margin from the right side; y is the baseline one
        // margin above the bottom. With size 54 the margin is 27.
        canvas.drawText(text, result.getWidth() - paint.measureText(text) - margin,
                result.getHeight() - margin, paint);
        return result;
    }
}
