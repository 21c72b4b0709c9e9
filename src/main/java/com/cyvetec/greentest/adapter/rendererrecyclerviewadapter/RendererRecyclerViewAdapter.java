/*
 * Dispatches RecyclerView work by item type. getItemViewType reads the item's type, and
 * onCreateViewHolder asks the renderer registered under that type for a holder. onBindViewHolder
 * then hands the item and the holder to that same renderer.
 */
package com.cyvetec.greentest.adapter.rendererrecyclerviewadapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that hands each item to the renderer registered for its type. It keeps the
 * list it is given, so a caller that changes that list only needs to notify.
 */
public class RendererRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keyed by renderer type; registering a second renderer with the same type replaces the first.
     */
    private final SparseArray<ViewRenderer> renderers = new SparseArray<>();
    private List<? extends ItemModel> items = new ArrayList<>();

    public void registerRenderer(ViewRenderer renderer) {
        renderers.put(renderer.getType(), renderer);
    }

    public void setItems(List<? extends ItemModel> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The type returned here must have a registered renderer. SparseArray.get returns null for
        // an unknown key, and the later create or bind call would then fail.
        return items.get(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return renderers.get(viewType).createViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemModel item = items.get(position);
        renderers.get(item.getType()).bindView(item, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
