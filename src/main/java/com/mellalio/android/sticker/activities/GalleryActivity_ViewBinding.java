/*
 * Connects the five ButterKnife view fields of GalleryActivity to views in the layout, and clears
 * them again on unbind. Each lookup is required, so a missing id or a view of the wrong type fails
 * when binding instead of later. takePicture comes from R.id.takepicture and galleryBtn from
 * R.id.next.
 */
package com.mellalio.android.sticker.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellalio.android.sticker.R;

public class GalleryActivity_ViewBinding implements Unbinder {
    private GalleryActivity target;

    public GalleryActivity_ViewBinding(GalleryActivity galleryActivity, View view) {
        this.target = galleryActivity;
        galleryActivity.masking = Utils.findRequiredViewAsType(view, R.id.masking, "field 'masking'", FrameLayout.class);
        galleryActivity.frag_placeholder = Utils.findRequiredViewAsType(view, R.id.frag_placeholder, "field 'frag_placeholder'", FrameLayout.class);
        galleryActivity.takePicture = Utils.findRequiredViewAsType(view, R.id.takepicture, "field 'takePicture'", ImageButton.class);
        galleryActivity.sticker_toggle = Utils.findRequiredViewAsType(view, R.id.sticker_toggle, "field 'sticker_toggle'", ImageView.class);
        galleryActivity.galleryBtn = Utils.findRequiredViewAsType(view, R.id.next, "field 'galleryBtn'", ImageView.class);
    }

    @Override
    public void unbind() {
        GalleryActivity target = this.target;
        // The target is cleared first, so a second unbind throws instead of clearing the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.masking = null;
        target.frag_placeholder = null;
        target.takePicture = null;
        target.sticker_toggle = null;
        target.galleryBtn = null;
    }
}
