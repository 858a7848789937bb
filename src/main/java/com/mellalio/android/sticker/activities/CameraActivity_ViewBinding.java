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
     * Each field must exist in the layout under the given id and match its type; the lookup's
     * description string names the field in error messages. galleryBtn is bound to the view with
     * id next.
     */
    public CameraActivity_ViewBinding(CameraActivity activity, View view) {
        activity.masking = Utils.b(view, R.id.masking, "field 'masking'", FrameLayout.class);
        activity.frag_placeholder = Utils.b(view, R.id.frag_placeholder, "field 'frag_placeholder'", FrameLayout.class);
        activity.takePicture = Utils.b(view, R.id.takepicture, "field 'takePicture'", Button.class);
        activity.changeBtn = Utils.b(view, R.id.change, "field 'changeBtn'", ImageView.class);
        activity.sticker_toggle = Utils.b(view, R.id.sticker_toggle, "field 'sticker_toggle'", ImageView.class);
        activity.galleryBtn = Utils.b(view, R.id.next, "field 'galleryBtn'", ImageView.class);
        activity.mCameraView = Utils.b(view, R.id.camera, "field 'mCameraView'", CameraView.class);
        activity.progressBar = Utils.b(view, R.id.circularProgressBar, "field 'progressBar'", UberProgressView.class);
    }
}
