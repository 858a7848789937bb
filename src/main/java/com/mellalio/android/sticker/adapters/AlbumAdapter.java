/*
 * Shows album pictures in a RecyclerView and loads each one with Glide from the album's path, with
 * a progress view that spins until the load ends. Clicks and long presses reach an optional
 * AlbumClickListener only once that progress view is gone. The adapter holds the list it was
 * given, so clearItems and removeItem change the caller's list too. When a picture's load fails,
 * the row gets one automatic retry, tracked by path in a set shared by all rows.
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
import com.mellalio.android.sticker.models.Album;

import in.ishankhanna.UberProgressView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private Context context;
    private AlbumClickListener clickListener;
    private ArrayList<Album> albums;
    /**
     * Paths that have already had their one automatic retry. Entries are never removed, so each
     * path is retried at most once for the adapter's whole life, even if its row is recycled and
     * bound again later.
     */
    private final Set<String> reloaded = new HashSet<>();

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public ImageView thumbnail;
        private UberProgressView progressBar;

        public AlbumViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = view.findViewById(R.id.thumbnail);
            progressBar = view.findViewById(R.id.circularProgressBar);
        }
    }

    public AlbumAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int i) {
        final Album album = albums.get(i);
        // The bar is shown on every bind, recycled rows included, and only the load listener hides
        // it. While it is visible, the click handlers below ignore taps.
        holder.progressBar.setVisibility(View.VISIBLE);
        DrawableRequestBuilder<String> req = Glide.with(context).load(album.getPath());
        // Glide 3 builder methods change the request they are called on, so these separate calls
        // take effect without chaining. The preview is loaded at 30% of the target size.
        req.thumbnail(0.3f);
        req.centerCrop();
        req.diskCacheStrategy(DiskCacheStrategy.ALL);
        // Both callbacks return false, so Glide still handles the target itself: it sets the
        // drawable on success and any error drawable on failure.
        req.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                // After a picture's first failed load the row is rebound, which starts one new
                // request and shows the progress bar again; a second failure leaves the row empty.
                if (reloaded.add(album.getPath())) {
                    // Rebinding runs onBindViewHolder again, which builds a new request for the
                    // same path. The set check above keeps this from looping.
                    AlbumAdapter.this.notifyItemChanged(holder.getAdapterPosition());
                }
                return false;
            }
        });
        req.into(holder.thumbnail);
        // Clicks only count once the thumbnail has finished loading
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(holder.progressBar.getVisibility() == View.GONE){
                    if (clickListener != null) {
                        // The position is read at click time rather than captured at bind, so it
                        // matches the row's current place after other rows are removed. The whole
                        // backing list is passed along with it.
                        clickListener.onItemClick(view, holder.getAdapterPosition(), albums);
                    }
                }
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(holder.progressBar.getVisibility() == View.GONE){
                    if (clickListener != null) {
                        // Unlike a click, a long press passes the Album captured when the row was
                        // bound.
                        clickListener.onItemLongClick(view, holder.getAdapterPosition(), album);
                    }
                }
                // Returning true consumes the long press, so no click follows it on release.
                return true;
            }
        });

    }

    /**
     * May be null, or never set; clicks and long presses are then ignored.
     */
    public void setClickListener(AlbumClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout params in item_album resolve.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album, parent, false);

        return new AlbumViewHolder(itemView);
    }

    public void clearItems() {
        // Clearing also empties the list a caller got from getItems or passed into the constructor,
        // which the adapter keeps holding.
        albums.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Album> getItems() {
        return albums;
    }

    public void removeItem(int position) {
        // An out-of-range position throws from ArrayList before any notify happens.
        // notifyItemRemoved updates only that row instead of redrawing the whole list.
        albums.remove(position);
        notifyItemRemoved(position);
    }

    public Album getItem(int position) {
        return albums.get(position);
    }


    public interface AlbumClickListener {
        public void onItemClick(View view, int position, ArrayList<Album> albums);

        public void onItemLongClick(View view, int position, Album album);

    }
}
