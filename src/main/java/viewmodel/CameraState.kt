/*
 * Observable page state for data binding: busy and picture notify their BR ids on every set, so
 * the views bound to them refresh.
 */
package viewmodel

import android.graphics.Bitmap
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.cyvetec.greentest.BR

/**
 * State of the camera page: the captured picture and whether a capture or save is running. The
 * two callbacks are the page's shutter and apply buttons.
 */
class CameraState(
    private val takePictureCallback: () -> Unit,
    private val applyPictureCallback: () -> Unit
) : BaseObservable() {
    @get:Bindable
    var busy = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.busy)
        }

    @get:Bindable
    var picture: Bitmap? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.picture)
        }

    /**
     * Both actions only forward to the callbacks given at construction, so the owner decides what
     * capturing and applying do.
     */
    fun takePicture() = takePictureCallback()

    fun applyPicture() = applyPictureCallback()
}
