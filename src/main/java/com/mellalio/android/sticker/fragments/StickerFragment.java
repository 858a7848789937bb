/*
 * Sticker picker with two horizontal lists: the categories stored in StickerDatabase, and the
 * stickers of the tapped category. Tapping a category either fills the sticker list and fades it
 * in, or hides it if that category's stickers are already shown. Both animations run 100 ms after
 * the tap. A tapped sticker's link goes to the host activity through OnStickerSelectedListener,
 * which the host must implement or onAttach throws.
 */
package com.mellalio.android.sticker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.adapters.CategoryAdapter;
import com.mellalio.android.sticker.adapters.StickerAdapter;
import com.mellalio.android.sticker.database.StickerDatabase;
import com.mellalio.android.sticker.models.Category;
import com.mellalio.android.sticker.models.CategoryImage;
import com.mellalio.android.sticker.utils.AnimationHelper;

import java.util.ArrayList;

public class StickerFragment extends Fragment {


    /**
     * Stores the string in the argument bundle under the key param1.
     */
    public static StickerFragment newInstance(String param1) {
        StickerFragment fragment = new StickerFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    public StickerFragment() {
        // Required empty public constructor
    }

    private StickerDatabase database;

    /**
     * The host activity, set in onAttach and cleared in onDetach so that no callbacks reach a
     * detached host.
     */
    private OnStickerSelectedListener listener;
    private RecyclerView iconList;
    private StickerAdapter stickerAdapter;

    public interface OnStickerSelectedListener {
        void onStickerSelected(String link);
    }

    /**
     * Does nothing while the fragment is detached.
     */
    public void notifyStickerSelected(String link) {
        if (listener != null)
            listener.onStickerSelected(link);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnStickerSelectedListener) {
            listener = (OnStickerSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnStickerSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database field is the shared StickerDatabase instance, fetched once per fragment
        // instance.
        setRetainInstance(true);
        if (getArguments() != null) {
            getArguments().getString("param1");
        }

        database = StickerDatabase.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sticker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView categoryList = view.findViewById(R.id.sticker_category);
        iconList = view.findViewById(R.id.sticker_icons);
        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        categoryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        iconList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // Reads every category and its links synchronously while the view is being set up.
        ArrayList<Category> categories = database.getAllCategories();

        CategoryAdapter adapter = new CategoryAdapter(getActivity(), categories);
        stickerAdapter = new StickerAdapter(getActivity());

        categoryList.setAdapter(adapter);
        iconList.setAdapter(stickerAdapter);

        // A one-element array, because the anonymous listener can only capture effectively final
        // locals and still needs to update this value. -1 means no category has been shown yet.
        final Integer[] lastSelected = {-1};

        adapter.setClickListener(new CategoryAdapter.CategoryClickListener() {
            @Override
            public void onCategoryClick(View view, int position, ArrayList<CategoryImage> categoryImages) {
                Handler handler = new Handler();
                Runnable animationAction;
                // load and show the category's stickers, unless they are already
                // shown for this category, in which case hide the list
                if (iconList.getVisibility() == View.INVISIBLE || lastSelected[0] != position) {
                    // Hide, refill, then fade in. Example: with category 2 shown, tapping 2 again
                    // hides the list, while tapping 3 refills it with category 3's stickers.
                    iconList.setVisibility(View.INVISIBLE);
                    stickerAdapter.clearStickers();
                    lastSelected[0] = position;
                    for (CategoryImage image : categoryImages) {
                        stickerAdapter.addSticker(image);
                    }
                    animationAction = new Runnable() {
                        @Override
                        public void run() {
                            AnimationHelper.animateVisibility(iconList, true);
                        }
                    };
                } else {
                    animationAction = new Runnable() {
                        @Override
                        public void run() {
                            AnimationHelper.animateVisibility(iconList, false);
                        }
                    };
                }

                // The Handler is bound to the main thread's looper, since it is created inside a
                // click callback, so the animation runs on the UI thread after 100 ms.
                handler.postDelayed(animationAction, 100);
            }
        });

        stickerAdapter.setClickListener(new StickerAdapter.StickerClickListener() {
            @Override
            public void onStickerClick(View view, String link) {
                // Passes the tapped sticker's link up to the host activity.
                notifyStickerSelected(link);
            }
        });
    }


}
