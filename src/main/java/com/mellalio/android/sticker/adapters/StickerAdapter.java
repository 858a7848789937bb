package com.mellalio.android.sticker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import c.b.a.f;
import c.b.a.j;

import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.models.CategoryImage;

import in.ishankhanna.UberProgressView;

import java.util.ArrayList;

/**
 * Shows sticker images; a tap reloads a sticker that failed or is still loading instead of
 * choosing it.
 */
public class StickerAdapter extends RecyclerView.g<StickerAdapter.StickerViewHolder> {

    private final Context context;
    private StickerClickListener clickListener;
    private ArrayList<CategoryImage> stickers;


    /**
     * Starts empty so stickers can be appended one by one through addSticker.
     */
    public StickerAdapter(Context context) {
        this.context = context;
        stickers = new ArrayList<>();
    }

    public StickerAdapter(Context context, ArrayList<CategoryImage> stickers) {
        this.context = context;
        this.stickers = stickers;
    }

    @Override
    public int a() {
        return stickers.size();
    }


    public void setClickListener(StickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void b(final StickerViewHolder holder, int i) {
        final CategoryImage sticker = stickers.get(i);
        holder.progressBar.setVisibility(View.VISIBLE);
        // Error icon is hidden on every bind, so it never carries over from a recycled row.
        holder.errorIcon.setVisibility(View.GONE);
        f req = j.b(context).a(sticker.getUrl());
        req.e();
        req.a_6(0.2f);
        req.d();
        req.a_10(c.b.a.q.i.b_2.ALL);
        req.a_11(new c.b.a.u.d_2<String, c.b.a.q.k.e.b_2>() {
            @Override
            public boolean a(c.b.a.q.k.e.b_2 resource, String model, c.b.a.u.h.j<c.b.a.q.k.e.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean a(Exception e, String model, c.b.a.u.h.j<c.b.a.q.k.e.b_2> target, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                // Rebinding the failed row starts a fresh load attempt.
                StickerAdapter.this.c(holder.f());
                return false;
            }
        });

        req.a(holder.thumbnail);

        // A click on a sticker that is still loading or failed reloads it instead
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.progressBar.getVisibility() == View.GONE && holder.errorIcon.getVisibility() == View.GONE) {
                    // Unlike the other adapters there is no null check, so a listener must be set
                    // before loaded stickers are tapped.
                    clickListener.onStickerClick(view, sticker.getUrl());
                } else {
                    StickerAdapter.this.c(holder.f());
                }
            }
        });
    }

    public void addSticker(CategoryImage sticker) {
        stickers.add(sticker);
        // Notifies only the appended last index, so the rows already shown are not rebound.
        d(stickers.size() - 1);
    }

    @Override
    public StickerViewHolder b(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker, parent, false);
        return new StickerViewHolder(itemView);
    }

    public interface StickerClickListener {
        public void onStickerClick(View view, String sticker);

    }

    public void clearStickers() {
        stickers.clear();
        c();
    }

    public static class StickerViewHolder extends RecyclerView.d0 {

        private ImageView thumbnail;
        private UberProgressView progressBar;
        private ImageView errorIcon;
        public final View root;

        public StickerViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = (ImageView) view.findViewById(R.id.sticker_icon);
            progressBar = (UberProgressView) view.findViewById(R.id.circularProgressBar);
            errorIcon = (ImageView) view.findViewById(R.id.sticker_error);
        }
    }
}
