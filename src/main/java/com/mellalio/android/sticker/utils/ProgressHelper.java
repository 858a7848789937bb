/*
 * Wraps one non-cancellable ProgressDialog for a screen; hideProgress dismisses it only while it
 * is showing.
 */
package com.mellalio.android.sticker.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Holds a screen's progress dialog.
 */
public class ProgressHelper {
    private final ProgressDialog dialog;

    public ProgressHelper(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void hideProgress() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
