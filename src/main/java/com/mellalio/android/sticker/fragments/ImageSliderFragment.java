package com.mellalio.android.sticker.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import c.b.a.j;
import c.b.a.u.h.g;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.models.Album;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen dialog that pages through album pictures and can share the one shown.
 */
public class ImageSliderFragment extends b.j.a.c_2 {

    private ArrayList<Album> pictures;
    private ViewPager pager;
    private ImagePagerAdapter adapter;
    private TextView counter;
    private ImageButton shareButton;
    private TextView title;
    private TextView date;
    private int position = 0;

    // static method to create instance of DialogFragment class
    public static ImageSliderFragment newInstance(int pos,
                                                  ArrayList<Album> pictures) {
        ImageSliderFragment frag = new ImageSliderFragment();
        frag.pictures = pictures;
        frag.position = pos;
        return frag;
    }

    /**
     * Clears the dialog's dismiss message before the view is destroyed
     */
    @Override
    public void M() {
        // Clearing the message keeps the dialog from sending it after the fragment's view is gone.
        if (e0() != null && v())
            e0().setDismissMessage(null);
        super.M();
    }

    /**
     * Shows the counter, title and date of the selected
     * image and lets the share button send it
     */
    private void showPicture(int currentPic) {
        // Counter is one-based: index 0 of 5 shows 1 then 5.
        counter.setText((currentPic + 1) + " از " + pictures.size());
        Album current = pictures.get(currentPic);
        title.setText(current.getTitle());
        date.setText(current.getDate());
        // The listener is replaced on each page change so sharing always sends the picture
        // currently shown.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain file URI built from the absolute path of the picture.
                Uri imageUri = Uri.parse("file://" +
                        new File(current.getPath()).getAbsolutePath());
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ImageSliderFragment.this.a(Intent.createChooser(shareIntent, "Share image File"));
            }
        });
    }

    /**
     * Controls Swiping through Images in ViewPager
     */
    ViewPager.j pageChangeListener = new ViewPager.j() {
        @Override
        public void b(int index) {
            showPicture(index);
        }

        @Override
        public void a(int arg0, float arg1, int arg2) {
        }

        @Override
        public void a(int arg0) {
        }
    };

    /**
     * The pager is moved without animation; the labels use the position field, which equals the
     * argument only as called from view setup.
     */
    private void setCurrentPage(int position) {
        pager.a(position, false);
        showPicture(ImageSliderFragment.this.position);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        h(true);
        // Full-screen black theme with no title bar.
        b(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.fragment_image_slider, container, false);
        pager = (ViewPager) container_view.findViewById(R.id.viewpager);
        counter = (TextView) container_view.findViewById(R.id.lbl_count);
        title = (TextView) container_view.findViewById(R.id.title);
        date = (TextView) container_view.findViewById(R.id.date);
        ImageButton backButton = container_view.findViewById(R.id.backBtn);
        shareButton = container_view.findViewById(R.id.shareBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d0();
            }
        });
        backButton.setColorFilter(b.f.d.a_2.a(d(), R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        adapter = new ImagePagerAdapter();
        pager.setAdapter(adapter);
        pager.a(pageChangeListener);

        // Applied after the adapter is set so the pager has pages to move to.
        setCurrentPage(position);
        return container_view;
    }

    public class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public int a() {
            return pictures.size();
        }

        @Override
        public boolean a(View view, Object object) {
            return view == object;
        }

        /**
         * Each page is inflated fresh and added to the container; the returned view is the key
         * that the comparison above and the removal below use.
         */
        @Override
        public Object a(ViewGroup container, int position) {
            inflater = (LayoutInflater) ImageSliderFragment.this.d()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.image_fullscreen_preview,
                    container, false);
            final SubsamplingScaleImageView imageView = viewLayout
                    .findViewById(R.id.image_preview);

            Album currentImage = pictures.get(position);
            c.b.a.c_2<String> load = j.a(ImageSliderFragment.this.d())
                    .a(currentImage.getPath())
                    .f();
            // Loads the image as a bitmap at half its size, caching both source and result, then
            // hands it to the zoomable view.
            load.a_6(0.5f);
            load.a_10(c.b.a.q.i.b_2.ALL);
            load.a(new g<Bitmap>() {
                @Override
                public void a(Bitmap resource, c.b.a.u.g.c_2 glideAnimation) {
                    imageView.setImage(ImageSource.bitmap(resource));
                }
            });

            container.addView(viewLayout);
            return viewLayout;
        }

        @Override
        public void a(ViewGroup container, int position,
                      Object object) {
            container.removeView((View) object);

        }

    }
}
