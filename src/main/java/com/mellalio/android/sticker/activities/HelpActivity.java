/*
 * Shows the same six video slides as the first-run intro as a help screen, without loading data or
 * returning a result. Skip, done and back all end in onBackPressed, which closes the screen with a
 * fade.
 */
package com.mellalio.android.sticker.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.fragments.IntroFragment;

public class HelpActivity extends AppIntro {


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        onBackPressed();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the closing activity uses the fade animations instead
        // of the default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(IntroFragment.newInstance(R.raw.vid_1, getString(R.string.intro_1)));
        addSlide(IntroFragment.newInstance(R.raw.vid_2, getString(R.string.intro_2)));
        addSlide(IntroFragment.newInstance(R.raw.vid_3, getString(R.string.intro_3)));
        addSlide(IntroFragment.newInstance(R.raw.vid_4, getString(R.string.intro_4)));
        addSlide(IntroFragment.newInstance(R.raw.vid_5, getString(R.string.intro_5)));
        // The last slide gets an extra true flag that the other five do not.
        addSlide(IntroFragment.newInstance(R.raw.vid_6, getString(R.string.intro_6), true));

        // Initial Settings
        showSkipButton(false);
        nextButton.setVisibility(View.INVISIBLE);
        isVibrateOn = false;
        setFadeAnimation();
    }
}
