/*
 * Abstract data-binding base for one bottom button layout: it holds the bindable button view model
 * in item, and concrete bindings apply it through setItem, which accepts null.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.measure.BottomButtonViewModel;

public abstract class BottomButtonBinding extends ViewDataBinding {
    @Bindable
    protected BottomButtonViewModel item;

    protected BottomButtonBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setItem(@Nullable BottomButtonViewModel item);
}
