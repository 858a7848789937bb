/*
 * Fills CameraActivity's view fields from a root view, looking each one up by its layout ID, and
 * sets them all back to null in unbind. The constructor fails on the first view that is missing or
 * has the wrong type, and unbind can run only once.
 */
package com.mellalio.android.sticker.activities;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellalio.android.sticker.R;
import com.wonderkiln.camerakit.CameraView;

import in.ishankhanna.UberProgressView;

public class CameraActivity_ViewBinding implements Unbinder {
    /**
     * Held until unbind, which clears it so that a second call can be detected.
     */
    private CameraActivity target;

    public CameraActivity_ViewBinding(CameraActivity activity, View view) {
        this.target = activity;
        // findRequiredViewAsType throws when the ID is missing or the view is not the given class,
        // and the quoted field name appears in the error. galleryBtn is bound to R.id.next.
        activity.masking = Utils.findRequiredViewAsType(view, R.id.masking, "field 'masking'", FrameLayout.class);
        activity.frag_placeholder = Utils.findRequiredViewAsType(view, R.id.frag_placeholder, "field 'frag_placeholder'", FrameLayout.class);
        activity.takePicture = Utils.findRequiredViewAsType(view, R.id.takepicture, "field 'takePicture'", Button.class);
        activity.changeBtn = Utils.findRequiredViewAsType(view, R.id.change, "field 'changeBtn'", ImageView.class);
        activity.sticker_toggle = Utils.findRequiredViewAsType(view, R.id.sticker_toggle, "field 'sticker_toggle'", ImageView.class);
        activity.galleryBtn = Utils.findRequiredViewAsType(view, R.id.next, "field 'galleryBtn'", ImageView.class);
        activity.mCameraView = Utils.findRequiredViewAsType(view, R.id.camera, "field 'mCameraView'", CameraView.class);
        activity.progressBar = Utils.findRequiredViewAsType(view, R.id.circularProgressBar, "field 'progressBar'", UberProgressView.class);
    }

    @Override
    public void unbind() {
        CameraActivity target = this.target;
        // A second unbind throws IllegalStateException, because the first call already set target
        // to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.masking = null;
        target.frag_placeholder = null;
        target.takePicture = null;
        target.changeBtn = null;
        target.sticker_toggle = null;
        target.galleryBtn = null;
        target.mCameraView = null;
        target.progressBar = null;
    }
}
