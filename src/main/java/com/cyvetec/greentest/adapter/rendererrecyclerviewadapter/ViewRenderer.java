/*
 * Base for one kind of row. The type given at construction is the key the adapter registers the
 * renderer under, and it must equal getType of the items it binds. Subclasses build holders from
 * the parent and fill them from a model.
 */
package com.cyvetec.greentest.adapter.rendererrecyclerviewadapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Creates and binds the rows of one item type.
 */
public abstract class ViewRenderer<M extends ItemModel, VH extends RecyclerView.ViewHolder> {

    private final int type;
    private final Context context;

    public ViewRenderer(int type, Context context) {
        this.type = type;
        this.context = context;
    }

    public int getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public abstract void bindView(@NonNull M model, @NonNull VH holder);

    @NonNull
    public abstract VH createViewHolder(@NonNull ViewGroup parent);
}
