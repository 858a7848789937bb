/*
 * Shows purchasable categories as cards, each with an icon, a background image and a name, with
 * both images found through the category code. A card not yet bought is fully opaque and raised,
 * and shows a buy button that reports the code through onBuyClick. A bought card is flat at 40%
 * opacity, with its button hidden. A tap on the card reaches onItemClick in either state, and
 * setItems swaps the whole list and redraws every row.
 */
package com.mellalio.android.sticker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.utils.DialogUtils;
import com.mellalio.android.sticker.models.Category;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.PurchaseViewHolder> {


    private ArrayList<Category> items;
    private PurchaseClickListener clickListener;
    private final Context context;

    public PurchaseAdapter(Context context, ArrayList<Category> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the reference instead of copying into the old list, so the old list is no longer
     * read or changed by the adapter.
     */
    public void setItems(ArrayList<Category> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    public void setClickListener(PurchaseClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(final PurchaseViewHolder holder, final int i) {
        final Category item = items.get(i);
        holder.name.setText(item.getFaName());
        // The drawable is named after the category code; with no match, getIdentifier returns 0.
        int iconID = context.getResources().getIdentifier(item.getCode(), "drawable", context.getPackageName());
        holder.icon.setImageResource(iconID);
        try {
            // The background drawable is looked up as the code plus "_bg"; with no match the lookup
            // gives 0.
            int backID = context.getResources().getIdentifier(item.getCode() + "_bg", "drawable", context.getPackageName());
            holder.background.setImageResource(backID);
        } catch (Exception ignored) {}

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // Passes the Category captured at bind, together with the position read at
                    // click time.
                    clickListener.onItemClick(view, holder.getAdapterPosition(), item);
                }
            }
        });

        // Both branches reset visibility, alpha, elevation and the button listener, so a recycled
        // card never shows the bought state of another category.
        if (!item.isBought()) {
            holder.buyButton.setVisibility(View.VISIBLE);
            holder.card.setAlpha(1.0f);
            // Elevation is given in pixels, here 7, which lifts cards not yet bought above the
            // flat bought ones.
            holder.card.setCardElevation(7);
            // Purchase Sticker Click Listener
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onBuyClick(view, holder.getAdapterPosition(), item.getCode());
                    }
                }
            });
        } else {
            // Sticker bought, hide buy button
            holder.buyButton.setVisibility(View.INVISIBLE);
            // A bought card lies flat with alpha 0.4. Its button is INVISIBLE rather than GONE, so
            // it keeps its space and the card layout does not shift.
            holder.card.setCardElevation(0);
            holder.card.setAlpha(0.4f);
            // The hidden button gets a listener that shows an "already bought" message. This
            // replaces any buy listener left from a category the recycled row showed earlier.
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.showMessage(context, context.getString(R.string.already_bought));
                }
            });
        }
    }


    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_purchase, parent, false);

        return new PurchaseViewHolder(itemView);
    }

    public interface PurchaseClickListener {
        public void onItemClick(View view, int position, Category item);

        public void onBuyClick(View view, int position, String code);
    }

    /**
     * A static holder that looks up the card, both images, the name and the buy button once per
     * inflated row.
     */
    public static class PurchaseViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private CardView card;
        private AutofitTextView name;
        private ImageView background;
        private ImageButton buyButton;

        public PurchaseViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.cat_icon);
            name = itemView.findViewById(R.id.cat_name);
            buyButton = itemView.findViewById(R.id.purchase_buy);
            card = itemView.findViewById(R.id.card_view);
            background = itemView.findViewById(R.id.item_back);
        }
    }
}
