/*
 * Shows one intro page: a GIF resource played once, with a description that can be centered in its
 * layout. The GIF is started again each time the page becomes visible to the user through
 * setUserVisibleHint. The resource id, text and centering flag are set straight into fields by
 * newInstance and are not kept in arguments.
 */
package com.mellalio.android.sticker.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.mellalio.android.sticker.R;

import java.io.IOException;

import me.grantland.widget.AutofitTextView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class IntroFragment extends Fragment {
    /**
     * The two-argument newInstance leaves this false.
     */
    private boolean centered = false;
    int gifResource;
    String description;

    private GifDrawable gifDrawable;

    public static IntroFragment newInstance(int res, String desc) {
        IntroFragment introFragment = new IntroFragment();
        introFragment.gifResource = res;
        introFragment.description = desc;
        return introFragment;
    }

    public static IntroFragment newInstance(int res, String desc, boolean centered) {
        IntroFragment introFragment = new IntroFragment();
        introFragment.gifResource = res;
        introFragment.description = desc;
        introFragment.centered = centered;
        return introFragment;
    }

    public IntroFragment() {
        // Required empty public constructor
    }

    /**
     * Recycling frees the GIF's native memory. This requires the GIF to have loaded in
     * onViewCreated; after a failed load the field is null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gifDrawable.recycle();
        gifDrawable = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.intro_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GifImageView gifImageView = view.findViewById(R.id.intro_gif);
        AutofitTextView intro_desc = view.findViewById(R.id.intro_desc);
        intro_desc.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                intro_desc.getLayoutParams();

        try {
            gifDrawable = new GifDrawable(getResources(), gifResource);
            gifImageView.setImageDrawable(gifDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // addRule with 0 clears CENTER_IN_PARENT, so the layout's own placement applies.
        if (centered)
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        else
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

        intro_desc.setLayoutParams(layoutParams);


        // A loop count of 1 plays the animation once; setUserVisibleHint replays it when the page
        // is shown again.
        gifDrawable.setLoopCount(1);
        intro_desc.setText(description);
    }

    /**
     * Before the view exists, gifDrawable is null and nothing is started; a GIF that is already
     * playing is left alone.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (gifDrawable != null && !gifDrawable.isPlaying())
                gifDrawable.start();
        }
    }
}
