/*
 * Abstract data-binding base for one history list row. It exposes title, subtitle and detail text
 * views and keeps the bindable HistoryItemViewModel, which concrete bindings receive through
 * setViewModel.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import history.HistoryItemViewModel;

public abstract class ItemTextBinding extends ViewDataBinding {
    @NonNull
    public final TextView detailView;

    @NonNull
    public final TextView subtitleView;

    @NonNull
    public final TextView titleView;

    @Bindable
    protected HistoryItemViewModel viewModel;

    /**
     * The views arrive as title, detail, subtitle, an order that differs from the field
     * declarations; the subclass passes them in this order.
     */
    protected ItemTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView titleView, TextView detailView, TextView subtitleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
        this.detailView = detailView;
        this.subtitleView = subtitleView;
    }

    public abstract void setViewModel(@Nullable HistoryItemViewModel viewModel);
}
