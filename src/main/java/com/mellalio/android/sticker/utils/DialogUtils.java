/*
 * Static helpers that show feedback: a long or short toast, or an alert dialog whose single
 * confirm button just closes it.
 */
package com.mellalio.android.sticker.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mellalio.android.sticker.R;

public class DialogUtils {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A short hint, such as a category's name on a long press.
     */
    public static void showHint(Context context, String hint) {
        Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
    }

    /**
     * The positive button gets no listener, so pressing it only closes the dialog.
     */
    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
