/*
 * Shows stickers in a RecyclerView and loads each one with Glide from its URL; a progress view
 * spins while it loads, and an error icon appears if it fails. A tap on a loaded sticker hands its
 * URL to the StickerClickListener. A tap on a row that is still loading or has failed rebinds it,
 * which starts a new load. Stickers can be added one at a time or cleared together; the
 * one-argument constructor starts with the adapter's own empty list.
 */
package com.mellalio.android.sticker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.models.CategoryImage;

import in.ishankhanna.UberProgressView;

import java.util.ArrayList;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    private final Context context;
    private StickerClickListener clickListener;
    private ArrayList<CategoryImage> stickers;


    /**
     * Starts with the adapter's own empty list, meant to be filled through addSticker.
     */
    public StickerAdapter(Context context) {
        this.context = context;
        stickers = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so addSticker and clearStickers also change it.
     */
    public StickerAdapter(Context context, ArrayList<CategoryImage> stickers) {
        this.context = context;
        this.stickers = stickers;
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }


    public void setClickListener(StickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(final StickerViewHolder holder, int i) {
        final CategoryImage sticker = stickers.get(i);
        holder.progressBar.setVisibility(View.VISIBLE);
        // Resetting both indicators on every bind gives recycled rows and retries a clean start
        // before the new request.
        holder.errorIcon.setVisibility(View.GONE);
        DrawableRequestBuilder<String> req = Glide.with(context).load(sticker.getUrl());
        // crossFade fades in the loaded image. The thumbnail is a preview at 20% of the target
        // size.
        req.crossFade();
        req.thumbnail(0.2f);
        req.centerCrop();
        req.diskCacheStrategy(DiskCacheStrategy.ALL);
        req.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                // The error icon shows; a tap on the failed row starts a fresh load attempt.
                holder.errorIcon.setVisibility(View.VISIBLE);
                return false;
            }
        });

        req.into(holder.thumbnail);

        // A click on a sticker that is still loading or failed reloads it instead
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.progressBar.getVisibility() == View.GONE && holder.errorIcon.getVisibility() == View.GONE) {
                    // setClickListener must have been called before a loaded sticker is tapped,
                    // since this call has no null check.
                    clickListener.onStickerClick(view, sticker.getUrl());
                } else {
                    // notifyItemChanged runs onBindViewHolder again, which shows the progress
                    // view, hides the error icon and issues a new Glide request.
                    StickerAdapter.this.notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });
    }

    public void addSticker(CategoryImage sticker) {
        stickers.add(sticker);
        // The new sticker is the last element. For example, adding to a list of 3 gives size 4,
        // and row 3 is reported as inserted.
        notifyItemInserted(stickers.size() - 1);
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker, parent, false);
        return new StickerViewHolder(itemView);
    }

    public interface StickerClickListener {
        public void onStickerClick(View view, String sticker);

    }

    public void clearStickers() {
        // With the two-argument constructor, this also empties the list the caller passed in.
        stickers.clear();
        notifyDataSetChanged();
    }

    /**
     * A static holder that looks up the sticker image, the progress view and the error icon once
     * per inflated row.
     */
    public static class StickerViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private UberProgressView progressBar;
        private ImageView errorIcon;
        public final View root;

        public StickerViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = view.findViewById(R.id.sticker_icon);
            progressBar = view.findViewById(R.id.circularProgressBar);
            errorIcon = view.findViewById(R.id.sticker_error);
        }
    }
}
