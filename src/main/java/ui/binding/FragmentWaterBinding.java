/*
 * Gives the water hardness screen's bottom panel include the buttons of a MeasureViewModel. This
 * binding observes nothing: setViewModel only sets a dirty bit, and onFieldChange always returns
 * false. executeBindings reads the buttons once per bind, hands them to the bottom bar binding,
 * and then runs that binding's own pending work.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.measure.BottomButtons;
import app.measure.MeasureViewModel;

import com.cyvetec.greentest.BR;

/**
 * Binds the water hardness screen: the bottom panel include (slot 2, inside the measuring area in
 * slot 1) gets the view model's buttons.
 */
public class FragmentWaterBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(3);
        sIncludes.setIncludes(1, new String[]{"layout_bottom_panel"},
                new int[]{2},
                new int[]{com.cyvetec.greentest.R.layout.layout_bottom_panel});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    public final BottomButtonsBinding bottomBar;
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    // variables
    @Bindable
    protected MeasureViewModel mViewModel;

    public FragmentWaterBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentWaterBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed fields, so no property change on the view model ever starts a rebind here.
        super(bindingComponent, root, 0);
        this.bottomBar = (BottomButtonsBinding) bindings[2];
        setContainedBinding(this.bottomBar);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any pending bits with the all-invalid bit and invalidates the included
                // bar as well.
                mDirtyFlags = 0x2L;
        }
        bottomBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work inside the include counts as pending here too.
        if (bottomBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((MeasureViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable MeasureViewModel viewModel) {
        // There is no updateRegistration, so a later change to the view model's buttons reaches
        // this binding only when setViewModel or invalidateAll runs again.
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    @Nullable
    public MeasureViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed on, so the included binding observes with the same lifecycle owner.
        bottomBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        MeasureViewModel viewModel = mViewModel;
        BottomButtons viewModelButtons = null;

        // The mask 0x3 covers both flags, so setting the view model or invalidating everything
        // reads the buttons; a null view model hands null to the bottom bar.
        if ((dirtyFlags & 0x3L) != 0) {
                if (viewModel != null) {
                    // read viewModel.buttons
                    viewModelButtons = viewModel.getButtons();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.bottomBar.setViewModel(viewModelButtons);
        }
        // This always runs, so pending changes inside the bottom bar are bound even when this
        // binding's own flags were clear.
        executeBindingsOn(bottomBar);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): invalidate all
    flag mapping end*/
}
