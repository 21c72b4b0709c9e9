/*
 * Binds a HistoryItemViewModel to a row layout. The row background follows the selected state, the
 * subtitle shows the label in the item's colour, the detail shows the measure's formatted
 * timestamp, and the title shows the main text. setViewModel registers the model for callbacks and
 * marks it dirty. onFieldChange separates a full change from a main-text-only change, and
 * executeBindings uses those bits to choose which views to update.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.cyvetec.greentest.R;

import history.HistoryItemViewModel;

public class ItemTextBindingImpl extends ItemTextBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ItemTextBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The layout has four slots: 0 is the root RelativeLayout and 1 to 3 are the text views.
        // No includes or extra id lookups are needed.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one local observable field, id 0, for the view model. Slot 2 becomes titleView,
        // 1 detailView and 3 subtitleView.
        super(bindingComponent, root, 1
            , (TextView) bindings[2]
            , (TextView) bindings[1]
            , (TextView) bindings[3]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.titleView.setTag(null);
        this.detailView.setTag(null);
        this.subtitleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the invalidate-all flag. It lies in both masks 0x5 and 0x7, so every view
                // is refreshed.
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((HistoryItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(HistoryItemViewModel viewModel, int fieldId) {
        // A change to all properties sets 0x1, which refreshes every view. A mainText change sets
        // only 0x2, which refreshes just the title. Other property ids are ignored.
        if (fieldId == com.cyvetec.greentest.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == com.cyvetec.greentest.BR.mainText) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (com.cyvetec.greentest.BR.viewModel == variableId) {
            setViewModel((HistoryItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable HistoryItemViewModel viewModel) {
        // Registering before the field is stored moves the callback from the old model to the new
        // one. A null model binds the default empty values.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so changes made during the bind are
            // kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelLabel = null;
        int viewModelColor = 0;
        boolean viewModelSelected = false;
        int viewModelSelectedBackgroundRes = 0;
        android.graphics.drawable.Drawable viewModelSelectedBackground = null;
        java.lang.String viewModelMainText = null;
        java.lang.String viewModelGetMeasureFormatTimestamp = null;
        measure.Measure2 viewModelGetMeasure = null;
        HistoryItemViewModel viewModel = this.viewModel;

        if ((dirtyFlags & 0x7L) != 0) {
            // Mask 0x5 (a new model or invalidate all) re-reads the label, colour, selection and
            // measure. Example: flags 0x2 alone give 0x2 & 0x5 == 0, so only the main text is
            // read.
            if ((dirtyFlags & 0x5L) != 0) {
                // With a null model the defaults stay: null texts, colour 0 and not selected,
                // which gives the transparent background.
                if (viewModel != null) {
                    // read viewModel.label
                    viewModelLabel = viewModel.getLabel();
                    // read viewModel.color
                    viewModelColor = viewModel.getColor();
                    // read viewModel.selected
                    viewModelSelected = viewModel.isSelected();
                    // read viewModel.measure
                    viewModelGetMeasure = viewModel.getMeasure();
                }
                // The selection branch is recorded only in the local copy of the flags;
                // mDirtyFlags is not changed.
                if(viewModelSelected) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }

                // read (viewModel.selected) ? (@drawable/list_item_history_bg_checked) : (@drawable/bg_transparent)
                viewModelSelectedBackgroundRes = ((viewModelSelected) ? (com.cyvetec.greentest.R.drawable.list_item_history_bg_checked) : (R.drawable.bg_transparent));
                // read the background drawable
                viewModelSelectedBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(mboundView0.getContext(), viewModelSelectedBackgroundRes);
                // read viewModel.measure.formatTimestamp()
                viewModelGetMeasureFormatTimestamp = (viewModelGetMeasure != null) ? viewModelGetMeasure.formatTimestamp():null;
            }
            // The main text is read whenever any of the three bits is set, including when a
            // mainText callback is the only change.
            if(viewModel != null) {
                // read viewModel.mainText
                viewModelMainText = viewModel.getMainText();
            }
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // The background, detail text, subtitle text and subtitle colour change only when the
            // whole model changed or everything was invalidated.
            ViewBindingAdapter.setBackground(this.mboundView0, viewModelSelectedBackground);
            TextViewBindingAdapter.setText(this.detailView, viewModelGetMeasureFormatTimestamp);
            TextViewBindingAdapter.setText(this.subtitleView, viewModelLabel);
            this.subtitleView.setTextColor(viewModelColor);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // The title is written on every pass that had bit 0x1, 0x2 or 0x4 set.
            TextViewBindingAdapter.setText(this.titleView, viewModelMainText);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel property 8 (main text)
        flag 2 (0x4L): invalidate all
        flag 3 (0x8L): viewModel.selected == false
        flag 4 (0x10L): viewModel.selected == true
    flag mapping end*/
}
