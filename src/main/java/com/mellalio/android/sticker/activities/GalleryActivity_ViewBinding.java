package com.mellalio.android.sticker.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.b.a_2;

import com.mellalio.android.sticker.R;

/**
 * Binds five layout views into the activity's fields. takePicture uses the id takepicture, and
 * galleryBtn is bound to R.id.next.
 */
public class GalleryActivity_ViewBinding implements Unbinder {
    public GalleryActivity_ViewBinding(GalleryActivity galleryActivity, View view) {
        galleryActivity.masking = a_2.b(view, R.id.masking, "field 'masking'", FrameLayout.class);
        galleryActivity.frag_placeholder = a_2.b(view, R.id.frag_placeholder, "field 'frag_placeholder'", FrameLayout.class);
        galleryActivity.takePicture = a_2.b(view, R.id.takepicture, "field 'takePicture'", ImageButton.class);
        galleryActivity.sticker_toggle = a_2.b(view, R.id.sticker_toggle, "field 'sticker_toggle'", ImageView.class);
        galleryActivity.galleryBtn = a_2.b(view, R.id.next, "field 'galleryBtn'", ImageView.class);
    }
}
