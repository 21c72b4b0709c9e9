/*
 * Keeps one ImageView, the layout's root, in step with a BottomButtonViewModel. setItem and the
 * item's change events only set bits in mDirtyFlags and request a rebind. executeBindings later
 * takes and clears those bits under the lock and pushes only the affected values to the view. Bits
 * 0x1 and 0x4 redo everything, while 0x2 redoes only the enabled state and the tint.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.binding.ColorConverter;
import app.measure.BottomButtonViewModel;

import com.cyvetec.greentest.BR;

/**
 * Binds one bottom button: its icon, its tint for the enabled state, its visibility and its click.
 * The item is observed as local field 0, so a change of enabled re-tints the icon.
 */
public class LayoutBottomButtonBinding extends BottomButtonBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Both stay null because the layout has no included layouts and no views with ids, so
        // mapBindings returns the root alone.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.ImageView mboundView0;
    // listeners
    private OnClickListenerImpl mItemOnClickAndroidViewViewOnClickListener;

    public LayoutBottomButtonBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 sizes the bindings array for one bound view, the root ImageView, which lands at
        // index 0.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private LayoutBottomButtonBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves one observed-field slot, and the item takes slot 0 through
        // updateRegistration.
        super(bindingComponent, root, 1);
        this.mboundView0 = (android.widget.ImageView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Starts with every binding dirty, so the first pass sets the view even if setItem is
        // never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of OR-ing, because 0x4 alone already passes both the 0x7 and the
                // 0x5 checks in executeBindings.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.item == variableId) {
            setItem((BottomButtonViewModel) variable);
        }
        else {
            // False tells the caller that this layout has no variable with that id, and nothing
            // changes.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable BottomButtonViewModel item) {
        // Moves the property-change observer from the previous item to this one, so the item's
        // later changes reach onFieldChange; a null item only drops the observer.
        updateRegistration(0, item);
        this.item = item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((BottomButtonViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(BottomButtonViewModel item, int fieldId) {
        // _all means any property may have changed, so it counts like a new item, while enabled
        // sets only 0x2. Any other field id sets no bit and returns false, so no rebind follows.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.enabled) {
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
            // Taking and clearing the flags together under the lock means changes that arrive
            // during this pass set fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stay when item is null: image resource 0, no click listener, visibility 0
        // (View.VISIBLE), not enabled and tint colour 0.
        int itemDrawableRes = 0;
        boolean itemEnabled = false;
        int itemEnabledItemEnabledColorItemDisabledColor = 0;
        int itemVisibleViewVISIBLEViewGONE = 0;
        android.view.View.OnClickListener itemOnClickAndroidViewViewOnClickListener = null;
        BottomButtonViewModel item = this.item;

        if ((dirtyFlags & 0x7L) != 0) {
            // 0x5 means item or invalidate-all, so a change of enabled alone (0x2) skips reading
            // the drawable, the click and the visibility.
            if ((dirtyFlags & 0x5L) != 0) {
                // The listener object is made once and reused; setValue only repoints it at the
                // current item.
                if (item != null) {
                    // read item.drawableRes
                    itemDrawableRes = item.getDrawableRes();
                    // read item::onClick
                    itemOnClickAndroidViewViewOnClickListener = (((mItemOnClickAndroidViewViewOnClickListener == null)
                            ? (mItemOnClickAndroidViewViewOnClickListener = new OnClickListenerImpl())
                            : mItemOnClickAndroidViewViewOnClickListener).setValue(item));
                    // read item.visible
                    itemVisibleViewVISIBLEViewGONE = item.getVisible() ? View.VISIBLE : View.GONE;
                }
            }
            // Enabled and its colour are read for any dirty bit. Example: enabled turning false
            // with only 0x2 set picks disabledColor and leaves the image, listener and visibility
            // untouched.
            if (item != null) {
                // read item.enabled
                itemEnabled = item.getEnabled();
                // read item.enabled ? item.enabledColor : item.disabledColor
                itemEnabledItemEnabledColorItemDisabledColor = itemEnabled ? item.getEnabledColor() : item.getDisabledColor();
            }
        }
        if ((dirtyFlags & 0x5L) != 0) {
            this.mboundView0.setImageResource(itemDrawableRes);
            this.mboundView0.setOnClickListener(itemOnClickAndroidViewViewOnClickListener);
            this.mboundView0.setVisibility(itemVisibleViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.mboundView0.setEnabled(itemEnabled);
            this.mboundView0.setImageTintList(ColorConverter.toColorStateList(itemEnabledItemEnabledColorItemDisabledColor));
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private BottomButtonViewModel value;
        public OnClickListenerImpl setValue(BottomButtonViewModel value) {
            this.value = value;
            // Returning null for a null item leaves the view with no listener rather than one that
            // points at nothing.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClick();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): item.enabled
        flag 2 (0x4L): invalidate all
    flag mapping end*/
}
