/*
 * Keeps the camera page's views in step with a CameraState object. setCameraState registers the
 * state for property changes and marks it dirty, and onChangeCameraState turns the state's busy
 * and picture notifications into dirty bits. executeBindings later reads the state once and pushes
 * the picture, visibility, enabled state and click listeners to the views. The dirty bits in
 * mDirtyFlags, guarded by this object's lock, are the state that the notifying side and the
 * binding side share.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.cyvetec.greentest.BR;

import viewmodel.CameraState;

/**
 * Binds the camera page: the captured picture (slot 1), the shutter (slot 2) and apply (slot 3)
 * buttons, which are off while busy, and the progress (slot 4), shown while busy. The camera state
 * is observed as local field 0.
 */
public class FragmentCameraUi3Binding extends ViewDataBinding {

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
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    public final android.widget.ImageView resultPreview;
    @NonNull
    public final android.widget.ImageButton takePictureButton;
    @NonNull
    public final android.widget.ImageButton applyButton;
    @NonNull
    public final android.widget.ProgressBar progress;
    // variables
    @Bindable
    protected CameraState mCameraState;
    // listeners
    private OnClickListenerImpl mCameraStateTakePicture;
    private OnClickListenerImpl1 mCameraStateApplyPicture;

    public FragmentCameraUi3Binding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are five view slots, the root frame plus the four bound views, and mapBindings
        // finds them in root by their binding tags.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentCameraUi3Binding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 tells the base class that one observable, the camera state, is watched as local
        // field 0.
        super(bindingComponent, root, 1);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Each tag is cleared once mapBindings has used it, so the views start with no tag of
        // their own.
        this.mboundView0.setTag(null);
        this.resultPreview = (android.widget.ImageView) bindings[1];
        this.resultPreview.setTag(null);
        this.takePictureButton = (android.widget.ImageButton) bindings[2];
        this.takePictureButton.setTag(null);
        this.applyButton = (android.widget.ImageButton) bindings[3];
        this.applyButton.setTag(null);
        this.progress = (android.widget.ProgressBar) bindings[4];
        this.progress.setTag(null);
        setRootTag(root);
        // Forces a first full bind, so the views show their no-state values even before
        // setCameraState is called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The all-invalid bit is assigned rather than ORed in, because it already covers
                // every other pending bit.
                mDirtyFlags = 0x8L;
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
        // Any other variable id returns false, so a caller that sets variables generically learns
        // that this layout lacks it.
        if (BR.cameraState == variableId) {
            setCameraState((CameraState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCameraState(@Nullable CameraState cameraState) {
        // Registering first means later notifications from the new state reach onFieldChange;
        // passing null drops the old state's registration.
        updateRegistration(0, cameraState);
        this.mCameraState = cameraState;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.cameraState);
        super.requestRebind();
    }
    @Nullable
    public CameraState getCameraState() {
        return mCameraState;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeCameraState((CameraState) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCameraState(CameraState cameraState, int fieldId) {
        // Returning true tells the base class to schedule a rebind. Fields other than busy and
        // picture return false and cause no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.busy) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.picture) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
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
            // The flags are read and cleared under the lock, so a change that arrives during
            // binding sets fresh bits for the next pass instead of being lost.
            mDirtyFlags = 0;
        }
        CameraState cameraState = mCameraState;
        boolean cameraStateBusy = false;
        android.graphics.Bitmap cameraStatePicture = null;
        android.view.View.OnClickListener cameraStateTakePicture = null;
        android.view.View.OnClickListener cameraStateApplyPicture = null;

        // The mask 0xf covers every flag, so a change to busy alone still rereads the picture and
        // listeners and rebinds every view.
        if ((dirtyFlags & 0xfL) != 0) {
            // With no state, busy stays false and the picture and listeners stay null. The preview
            // and the apply button are then hidden, the shutter is enabled with no listener, and
            // the progress is hidden.
            if (cameraState != null) {
                // read cameraState.busy
                cameraStateBusy = cameraState.getBusy();
                // read cameraState.picture
                cameraStatePicture = cameraState.getPicture();
                // read cameraState::takePicture and cameraState::applyPicture
                cameraStateTakePicture = (((mCameraStateTakePicture == null)
                        ? (mCameraStateTakePicture = new OnClickListenerImpl()) : mCameraStateTakePicture).setValue(cameraState));
                // Each listener object is created once and afterwards only pointed at the current
                // state, so rebinding allocates no new listeners.
                cameraStateApplyPicture = (((mCameraStateApplyPicture == null)
                        ? (mCameraStateApplyPicture = new OnClickListenerImpl1()) : mCameraStateApplyPicture).setValue(cameraState));
            }
        }
        if ((dirtyFlags & 0xfL) != 0) {
            // For example, busy with a picture shows the preview, disables both buttons, keeps
            // apply visible and shows the progress. Not busy and with no picture hides the
            // preview, apply and progress and enables the shutter.
            this.resultPreview.setImageBitmap(cameraStatePicture);
            this.resultPreview.setVisibility(cameraStatePicture != null ? View.VISIBLE : View.GONE);
            this.takePictureButton.setOnClickListener(cameraStateTakePicture);
            this.takePictureButton.setEnabled(!cameraStateBusy);
            this.applyButton.setOnClickListener(cameraStateApplyPicture);
            this.applyButton.setEnabled(!cameraStateBusy);
            this.applyButton.setVisibility(cameraStatePicture != null ? View.VISIBLE : View.GONE);
            this.progress.setVisibility(cameraStateBusy ? View.VISIBLE : View.GONE);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private CameraState value;
        public OnClickListenerImpl setValue(CameraState value) {
            this.value = value;
            // A null result lets executeBindings pass null to setOnClickListener, which removes
            // any earlier listener.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the click to the state set by the latest bind.
            this.value.takePicture();
        }
    }
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private CameraState value;
        public OnClickListenerImpl1 setValue(CameraState value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the click to the state set by the latest bind.
            this.value.applyPicture();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cameraState
        flag 1 (0x2L): cameraState.busy
        flag 2 (0x4L): cameraState.picture
        flag 3 (0x8L): invalidate all
    flag mapping end*/
}
