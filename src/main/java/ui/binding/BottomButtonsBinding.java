/*
 * Abstract data-binding base for a row of four bottom buttons. Each public field is the nested
 * binding of one included button layout, and the bindable BottomButtons view model is supplied
 * through setViewModel.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.measure.BottomButtons;

public abstract class BottomButtonsBinding extends ViewDataBinding {
    @NonNull
    public final BottomButtonBinding firstButton;

    @NonNull
    public final BottomButtonBinding fourthButton;

    @NonNull
    public final BottomButtonBinding secondButton;

    @NonNull
    public final BottomButtonBinding thirdButton;

    @Bindable
    protected BottomButtons viewModel;

    /**
     * Stores the four nested bindings in the given order; the subclass decides which included
     * layout slot lands in which field.
     */
    protected BottomButtonsBinding(Object _bindingComponent, View _root, int _localFieldCount,
            BottomButtonBinding firstButton, BottomButtonBinding secondButton,
            BottomButtonBinding thirdButton, BottomButtonBinding fourthButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
    }

    public abstract void setViewModel(@Nullable BottomButtons viewModel);
}
