/*
 * Full-screen dialog that pages through a list of Album pictures, loading each page's bitmap with
 * Glide into a zoomable view. The list and starting index are passed by newInstance straight into
 * fields, not into arguments, so they survive recreation only because the instance is retained in
 * onCreate. Each page change reaches showPicture through pageChangeListener, which updates the
 * counter, title and date and rebinds the share button to the picture now shown. setCurrentPage
 * also calls showPicture directly for the first page.
 */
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

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.models.Album;
import com.mellalio.android.sticker.utils.AppConstants;

import java.io.File;
import java.util.ArrayList;

public class ImageSliderFragment extends DialogFragment {

    /**
     * Must be set through newInstance before the view is created; getCount and showPicture read it
     * directly.
     */
    private ArrayList<Album> pictures;
    private ViewPager pager;
    private ImagePagerAdapter adapter;
    private TextView counter;
    private ImageButton shareButton;
    private TextView title;
    private TextView date;
    /**
     * Starting index, read only once by setCurrentPage when the view is built.
     */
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
    public void onDestroyView() {
        // This only matters for a retained instance, which onCreate always requests.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Shows the counter, title and date of the selected
     * image and lets the share button send it
     */
    private void showPicture(int currentPic) {
        // The counter is one-based: index 2 in a list of 5 shows 3 and 5.
        counter.setText((currentPic + 1) + " از " + pictures.size());
        Album current = pictures.get(currentPic);
        title.setText(current.getTitle());
        date.setText(current.getDate());
        // A new listener is set on each page change, capturing current, so sharing always sends
        // the picture on screen.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A content URI for the picture, which the receiving app may read.
                Uri imageUri = FileProvider.getUriForFile(getActivity(), AppConstants.FILE_PROVIDER,
                        new File(current.getPath()));
                // FileProvider needs AppConstants.FILE_PROVIDER to match a provider authority and
                // the file to lie under its configured paths; otherwise getUriForFile throws. The
                // read-permission flag lets the chosen app open the content URI.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ImageSliderFragment.this.startActivity(Intent.createChooser(shareIntent, "Share image File"));
            }
        });
    }

    /**
     * Controls Swiping through Images in ViewPager
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Called when a swipe or setCurrentItem changes the selected page.
        @Override
        public void onPageSelected(int index) {
            showPicture(index);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Jumps without animation, then calls showPicture itself, because onPageSelected is not fired
     * when the item is already current, e.g. position 0. showPicture reads the field position,
     * which equals the argument at the only call.
     */
    private void setCurrentPage(int position) {
        pager.setCurrentItem(position, false);
        showPicture(ImageSliderFragment.this.position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps pictures and position across configuration changes, since
        // they are not stored in a Bundle.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.fragment_image_slider, container, false);
        pager = container_view.findViewById(R.id.viewpager);
        counter = container_view.findViewById(R.id.lbl_count);
        title = container_view.findViewById(R.id.title);
        date = container_view.findViewById(R.id.date);
        ImageButton backButton = container_view.findViewById(R.id.backBtn);
        shareButton = container_view.findViewById(R.id.shareBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Tints the back icon white, using SRC_ATOP to keep its shape.
        backButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        adapter = new ImagePagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageChangeListener);

        // The adapter is set first so that setCurrentItem has pages to select.
        setCurrentPage(position);
        return container_view;
    }

    /**
     * One page per picture. Each page's view doubles as its key, which isViewFromObject checks by
     * identity.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is taken from the activity on each call; the field holds only the
            // latest one.
            inflater = (LayoutInflater) ImageSliderFragment.this.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.image_fullscreen_preview,
                    container, false);
            final SubsamplingScaleImageView imageView = viewLayout
                    .findViewById(R.id.image_preview);

            Album currentImage = pictures.get(position);
            // Loads the file path as a bitmap, showing a half-size thumbnail first and caching
            // both source and resized data on disk.
            BitmapTypeRequest<String> load = Glide.with(ImageSliderFragment.this.getActivity())
                    .load(currentImage.getPath())
                    .asBitmap();
            load.thumbnail(0.5f);
            load.diskCacheStrategy(DiskCacheStrategy.ALL);
            // The finished bitmap goes to the subsampling view through ImageSource.bitmap so it
            // can be zoomed and panned.
            load.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                    imageView.setImage(ImageSource.bitmap(resource));
                }
            });

            // The page must be added to the container here; the returned view is the key passed
            // back to destroyItem.
            container.addView(viewLayout);
            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                      Object object) {
            // Removes only the view; no other per-page state is kept.
            container.removeView((View) object);

        }

    }
}
