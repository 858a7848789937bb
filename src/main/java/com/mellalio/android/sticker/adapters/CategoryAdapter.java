/*
 * Lists sticker categories, each shown as an icon whose drawable is found through the category
 * code; the name text is set but kept hidden. Bought categories are tinted white, and a click
 * hands the category's links to an optional CategoryClickListener. Categories not yet bought are
 * tinted black, and a click shows a Snackbar whose action opens PurchaseActivity and finishes the
 * current activity. A long press on any row shows the category name through DialogUtils.showHint.
 */
package com.mellalio.android.sticker.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.activities.PurchaseActivity;
import com.mellalio.android.sticker.utils.DialogUtils;
import com.mellalio.android.sticker.models.Category;
import com.mellalio.android.sticker.models.CategoryImage;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {


    private ArrayList<Category> categories;
    private CategoryClickListener clickListener;
    private final Context context;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }


    public void setClickListener(CategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int i) {
        final Category category = categories.get(i);
        holder.name.setText(category.getFaName());
        // The name stays hidden on every bind; the user sees it only through the long-press hint.
        holder.name.setVisibility(View.GONE);
        // The category code doubles as a drawable name; with no match, getIdentifier returns 0.
        int resID = context.getResources().getIdentifier(category.getCode(), "drawable", context.getPackageName());
        holder.icon.setImageResource(resID);
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DialogUtils.showHint(context, category.getFaName());
                // Returning false leaves the long press unconsumed, so when the finger lifts, the
                // row's click listener set below also fires.
                return false;
            }
        });
        // Both branches set the tint, the text colour and a click listener. This way a recycled
        // row never keeps the state of a category it showed earlier.
        if (category.isBought()) {
            // Purchased: white tint, click passes the category's stickers on
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.white));
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        // The category's links are passed as the image list; the position is read
                        // when the click happens.
                        clickListener.onCategoryClick(view, holder.getAdapterPosition(), category.getLinks());
                    }
                }
            });
        } else {
            // Unpurchased stickers
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.black));
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The Snackbar is anchored to the clicked row and shows a fixed message for
                    // the long duration.
                    Snackbar snackbar = Snackbar
                            .make(view, "\u0627\u06cc\u0646 \u0628\u0633\u062a\u0647 \u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", Snackbar.LENGTH_LONG);
                    snackbar.setAction("\u0628\u0631\u0648 \u0628\u0647 \u0635\u0641\u062d\u0647 \u062e\u0631\u06cc\u062f", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, PurchaseActivity.class);
                            // REORDER_TO_FRONT brings an existing PurchaseActivity instance
                            // forward instead of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // After the start, the context is cast to Activity and finished, so
                            // the adapter must be built with an Activity as its context.
                            context.startActivity(intent);
                            ((Activity)context).finish();
                        }
                    });
                    snackbar.show();
                }
            });
        }
    }


    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(itemView);
    }

    public interface CategoryClickListener {
        public void onCategoryClick(View view, int position, ArrayList<CategoryImage> images);
    }

    /**
     * The holder is static, so it holds no reference to the adapter; it looks up its views once
     * when the row is inflated.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private AutofitTextView name;
        public final View root;

        public CategoryViewHolder(View view) {
            super(view);
            root = view;
            icon = view.findViewById(R.id.cat_icon);
            name = view.findViewById(R.id.cat_name);
        }
    }
}
