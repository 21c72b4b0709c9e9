/*
 * Keeps the radiation screen in step with a MeasureViewModel and passes part of it to an included
 * bottom panel binding. setViewModel and the paused notification set dirty bits. executeBindings
 * then gives the view model's buttons to the bottom bar and picks the play or pause drawable for
 * the pause icon. Each call that resets, checks or runs bindings is passed on to the bottom bar as
 * well, so the two bindings act as one.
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
 * Binds the radiation screen: the bottom panel include (slot 2, inside the measuring area in slot
 * 1) gets the view model's buttons, and the pause icon (slot 3) shows play while paused. The view
 * model is observed as local field 0 for its paused property.
 */
public class FragmentRadiationBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        // The include sits inside slot 1, and its binding, built from layout_bottom_panel, goes
        // into slot 2 of the bindings array.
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
    @NonNull
    public final android.widget.ImageView pause;
    // variables
    @Bindable
    protected MeasureViewModel mViewModel;

    public FragmentRadiationBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentRadiationBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one observed local field: the view model, watched for its paused property.
        super(bindingComponent, root, 1);
        this.bottomBar = (BottomButtonsBinding) bindings[2];
        // Registers the bottom bar as a contained binding, so its rebinds run through this
        // binding.
        setContainedBinding(this.bottomBar);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.pause = (android.widget.ImageView) bindings[3];
        this.pause.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the all-invalid bit, then invalidates the bottom bar so that its views
                // are rebound too.
                mDirtyFlags = 0x4L;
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
        // A pending change inside the include also counts, so a caller waiting for bindings sees
        // it.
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
        updateRegistration(0, viewModel);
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
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((MeasureViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(MeasureViewModel viewModel, int fieldId) {
        // Any property other than paused returns false and starts no rebind, so the buttons are
        // read again only when the view model is set or everything is invalidated.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.paused) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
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
        boolean viewModelPaused = false;
        int viewModelPausedPlayPause = 0;

        if ((dirtyFlags & 0x7L) != 0) {
            // The mask 0x5 holds the view-model and invalidate-all bits. A paused change alone
            // (0x2) skips the buttons, so the bottom bar is not reset.
            if ((dirtyFlags & 0x5L) != 0) {
                if (viewModel != null) {
                    // read viewModel.buttons
                    viewModelButtons = viewModel.getButtons();
                }
            }
                if (viewModel != null) {
                    // read viewModel.paused
                    viewModelPaused = viewModel.getPaused();
                }
                // read viewModel.paused ? @android:drawable/ic_media_play : @android:drawable/ic_media_pause
                viewModelPausedPlayPause = viewModelPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // A null view model gives null buttons to the bottom bar.
            this.bottomBar.setViewModel(viewModelButtons);
        }
        // For example, when paused turns true it sets 0x2; since 0x2 & 0x5 is 0, only this image
        // changes, to ic_media_play.
        if ((dirtyFlags & 0x7L) != 0) {
            this.pause.setImageResource(viewModelPausedPlayPause);
        }
        // This runs on every pass, so the include binds its own pending work, including a buttons
        // value set just above.
        executeBindingsOn(bottomBar);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.paused
        flag 2 (0x4L): invalidate all
    flag mapping end*/
}
