package com.mellalio.android.sticker.utils;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.mellalio.android.sticker.R;

public class AnimationHelper {

    /**
     * Fades the view in (VISIBLE) or out (INVISIBLE, so it keeps its place).
     */
    public static void animateVisibility(View view, boolean show) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                show ? R.anim.fade_in : R.anim.fade_out));
        // The visibility changes at once, not when the fade ends.
        view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
