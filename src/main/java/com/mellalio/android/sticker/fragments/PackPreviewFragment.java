/*
 * Shows one category's stickers in a title-less dialog with a transparent background: a horizontal
 * list of its links, its Persian name and a sticker count. The category is passed by newInstance
 * into a field, not into arguments, and stays available across configuration changes only because
 * the instance is retained.
 */
package com.mellalio.android.sticker.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalio.android.sticker.R;
import com.mellalio.android.sticker.adapters.StickerAdapter;
import com.mellalio.android.sticker.models.Category;

public class PackPreviewFragment extends DialogFragment {

    private Category category;

    public static PackPreviewFragment newInstance(Category category) {
        PackPreviewFragment packPreviewFragment = new PackPreviewFragment();
        packPreviewFragment.category = category;
        return packPreviewFragment;
    }


    public PackPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is non-null only while shown as a dialog; the transparent window shows just
        // the layout.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflater.inflate(R.layout.fragment_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView iconList = view.findViewById(R.id.sticker_preview);
        iconList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter is given the category's links directly.
        StickerAdapter adapter = new StickerAdapter(getActivity(), category.getLinks());
        iconList.setAdapter(adapter);

        adapter.setClickListener(new StickerAdapter.StickerClickListener() {
            @Override
            public void onStickerClick(View view, String link) {

            }
        });

        TextView desc = view.findViewById(R.id.packDesc);
        TextView count = view.findViewById(R.id.packCount);

        // The count is assembled from pieces; for example, 12 links shows the leading label, then
        // 12, then the trailing label.
        desc.setText(category.getFaName());
        count.setText("تعداد ");
        count.append(String.valueOf(category.getLinks().size()));
        count.append(" برچسب ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the category field through recreation, since it is not saved anywhere else.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
