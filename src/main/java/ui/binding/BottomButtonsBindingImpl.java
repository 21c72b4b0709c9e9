/*
 * Binds a BottomButtons view model to a horizontally scrolling row that holds four included button
 * layouts. setViewModel stores the model and sets a dirty bit. executeBindings then reads the
 * picture, history, location and share buttons from the model, registers each one for change
 * callbacks, and hands them to the nested bindings, which it runs in the same pass. onFieldChange
 * turns callbacks from the registered objects into more dirty bits. invalidateAll,
 * hasPendingBindings and setLifecycleOwner forward to all four nested bindings.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.measure.BottomButtonViewModel;
import app.measure.BottomButtons;

import com.cyvetec.greentest.R;

public class BottomButtonsBindingImpl extends ui.binding.BottomButtonsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 1, the LinearLayout, hosts four copies of the button layout, which are mapped into
        // binding slots 2 to 5; the total of 6 slots matches the count passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(1, new String[]{"layout_bottom_button", "layout_bottom_button", "layout_bottom_button",
                "layout_bottom_button"},
                new int[]{2, 3, 4, 5},
                new int[]{com.cyvetec.greentest.R.layout.layout_bottom_button, com.cyvetec.greentest.R.layout.layout_bottom_button, com.cyvetec.greentest.R.layout.layout_bottom_button,
                R.layout.layout_bottom_button});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.HorizontalScrollView mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public BottomButtonsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and returns the six slot objects that the private
        // constructor casts into fields.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private BottomButtonsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 8 is the number of local observable fields, matching ids 0 to 7 in onFieldChange. The
        // slot order is deliberate: slot 4 becomes firstButton, 3 secondButton, 2 thirdButton and
        // 5 fourthButton.
        super(bindingComponent, root, 8
            , (BottomButtonBinding) bindings[4]
            , (BottomButtonBinding) bindings[3]
            , (BottomButtonBinding) bindings[2]
            , (BottomButtonBinding) bindings[5]
            );
        // Each nested binding is linked to this binding as its container, and all four are linked
        // before invalidateAll schedules the first bind.
        setContainedBinding(this.firstButton);
        setContainedBinding(this.secondButton);
        this.mboundView0 = (android.widget.HorizontalScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        setContainedBinding(this.thirdButton);
        setContainedBinding(this.fourthButton);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x200 (512) is flag 9, invalidate all. It is part of every mask in
                // executeBindings that reads a button, so a full invalidation re-reads all four
                // items.
                mDirtyFlags = 512L;
        }
        // The nested bindings are invalidated as well, so a full refresh also redraws each
        // button's own views.
        this.thirdButton.invalidateAll();
        this.secondButton.invalidateAll();
        this.firstButton.invalidateAll();
        this.fourthButton.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending work is reported if this binding still has dirty flags or any of the four
            // nested bindings does.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (thirdButton.hasPendingBindings()) {
            return true;
        }
        if (secondButton.hasPendingBindings()) {
            return true;
        }
        if (firstButton.hasPendingBindings()) {
            return true;
        }
        if (fourthButton.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The owner is passed down so that each nested button binding observes with the same
        // lifecycle owner.
        super.setLifecycleOwner(lifecycleOwner);
        this.thirdButton.setLifecycleOwner(lifecycleOwner);
        this.secondButton.setLifecycleOwner(lifecycleOwner);
        this.firstButton.setLifecycleOwner(lifecycleOwner);
        this.fourthButton.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Ids 1, 2, 3 and 7 are the button view models registered in executeBindings; 0, 4, 5 and
        // 6 are included button bindings. An unknown id returns false, meaning nothing was marked.
        switch (localFieldId) {
            case 0 :
                return onButtonZeroChanged((BottomButtonBinding) object, fieldId);
            case 1 :
                return onChangeViewModelLocationButton((BottomButtonViewModel) object, fieldId);
            case 2 :
                return onChangeViewModelPictureButton((BottomButtonViewModel) object, fieldId);
            case 3 :
                return onChangeViewModelHistoryButton((BottomButtonViewModel) object, fieldId);
            case 4 :
                return onButtonFourChanged((BottomButtonBinding) object, fieldId);
            case 5 :
                return onButtonFiveChanged((BottomButtonBinding) object, fieldId);
            case 6 :
                return onButtonSixChanged((BottomButtonBinding) object, fieldId);
            case 7 :
                return onChangeViewModelShareButton((BottomButtonViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onButtonZeroChanged(BottomButtonBinding button, int fieldId) {
        // Only a change to all properties (BR._all) sets a flag. Any other property id returns
        // false and leaves the bindings untouched; the same rule holds in the seven handlers
        // below.
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelLocationButton(BottomButtonViewModel button, int fieldId) {
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPictureButton(BottomButtonViewModel button, int fieldId) {
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelHistoryButton(BottomButtonViewModel button, int fieldId) {
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onButtonFourChanged(BottomButtonBinding button, int fieldId) {
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onButtonFiveChanged(BottomButtonBinding button, int fieldId) {
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onButtonSixChanged(BottomButtonBinding button, int fieldId) {
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelShareButton(BottomButtonViewModel button, int fieldId) {
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns true only when variableId is BR.viewModel. For any other id the variable is
        // ignored and false is returned.
        if (com.cyvetec.greentest.BR.viewModel == variableId) {
            setViewModel((BottomButtons) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable BottomButtons viewModel) {
        // The BottomButtons object itself is not registered for callbacks. Only another call to
        // setViewModel sets flag 0x100, which lies in all four button masks, so the four getters
        // are read again.
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(com.cyvetec.greentest.BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so a change that arrives during the
            // bind sets fresh bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BottomButtonViewModel viewModelHistoryButton = null;
        BottomButtonViewModel viewModelPictureButton = null;
        BottomButtonViewModel viewModelLocationButton = null;
        BottomButtonViewModel viewModelShareButton = null;
        BottomButtons viewModel = this.viewModel;

        // 0x38e is the union of the four button masks below. If none of those bits is set, the
        // view model is not read at all.
        if ((dirtyFlags & 0x38eL) != 0) {
            // Each mask is one button's flag plus 0x100 and 0x200. Example: after a picture
            // callback only 0x4 is set, so only the 0x304 branch runs, which re-registers id 2 and
            // refreshes firstButton.
            if ((dirtyFlags & 0x302L) != 0) {
                if (viewModel != null) {
                    // read viewModel.locationButton
                    viewModelLocationButton = viewModel.getLocationButton();
                }
                // Points local id 1 at the current location model. With a null view model, null is
                // passed and the button gets a null item.
                updateRegistration(1, viewModelLocationButton);
            }
            if ((dirtyFlags & 0x304L) != 0) {
                if (viewModel != null) {
                    // read viewModel.pictureButton
                    viewModelPictureButton = viewModel.getPictureButton();
                }
                updateRegistration(2, viewModelPictureButton);
            }
            if ((dirtyFlags & 0x308L) != 0) {
                if (viewModel != null) {
                    // read viewModel.historyButton
                    viewModelHistoryButton = viewModel.getHistoryButton();
                }
                updateRegistration(3, viewModelHistoryButton);
            }
            if ((dirtyFlags & 0x380L) != 0) {
                if (viewModel != null) {
                    // read viewModel.shareButton
                    viewModelShareButton = viewModel.getShareButton();
                }
                updateRegistration(7, viewModelShareButton);
            }
        }
        // The buttons map to the nested bindings out of order: picture goes to firstButton,
        // history to secondButton, location to thirdButton and share to fourthButton.
        if ((dirtyFlags & 0x304L) != 0) {
            this.firstButton.setItem(viewModelPictureButton);
        }
        if ((dirtyFlags & 0x308L) != 0) {
            this.secondButton.setItem(viewModelHistoryButton);
        }
        if ((dirtyFlags & 0x302L) != 0) {
            this.thirdButton.setItem(viewModelLocationButton);
        }
        if ((dirtyFlags & 0x380L) != 0) {
            this.fourthButton.setItem(viewModelShareButton);
        }
        // The nested bindings execute their pending bindings now, so the items set above are
        // applied in this same pass.
        ViewDataBinding.executeBindingsOn(this.thirdButton);
        ViewDataBinding.executeBindingsOn(this.secondButton);
        ViewDataBinding.executeBindingsOn(this.firstButton);
        ViewDataBinding.executeBindingsOn(this.fourthButton);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flags 0, 4, 5, 6 (0x1L, 0x10L, 0x20L, 0x40L): included button bindings
        flag 1 (0x2L): viewModel.locationButton
        flag 2 (0x4L): viewModel.pictureButton
        flag 3 (0x8L): viewModel.historyButton
        flag 7 (0x80L): viewModel.shareButton
        flag 8 (0x100L): viewModel
        flag 9 (0x200L): invalidate all
    flag mapping end*/
}
