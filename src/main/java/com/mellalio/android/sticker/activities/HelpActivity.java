package com.mellalio.android.sticker.activities;

import android.os.Bundle;
import android.view.View;

import com.github.paolorotolo.appintro.a_2;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.fragments.IntroFragment;

/**
 * Replays the intro pages only. Both finishing callbacks simply close the screen.
 */
public class HelpActivity extends a_2 {


    @Override
    public void c(b.j.a.d_2 currentFragment) {
        onBackPressed();
    }

    @Override
    public void d(b.j.a.d_2 currentFragment) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade applies to every exit, including the two callbacks that route through here.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Six pages, each a raw video with its caption. Only the last page is built with the extra
        // true argument.
        b(IntroFragment.newInstance(R.raw.vid_1, getString(R.string.intro_1)));
        b(IntroFragment.newInstance(R.raw.vid_2, getString(R.string.intro_2)));
        b(IntroFragment.newInstance(R.raw.vid_3, getString(R.string.intro_3)));
        b(IntroFragment.newInstance(R.raw.vid_4, getString(R.string.intro_4)));
        b(IntroFragment.newInstance(R.raw.vid_5, getString(R.string.intro_5)));
        b(IntroFragment.newInstance(R.raw.vid_6, getString(R.string.intro_6), true));

        // Initial Settings
        b(false);
        D.setVisibility(View.INVISIBLE);
        O = false;
        s();
    }
}
