/*
 * Owns the on-screen measurement state and the bottom buttons built from the given callbacks. A
 * null disabled colour falls back to the enabled colour. canMeasure is true only while a non-empty
 * measure is held and locked is false. Only paused notifies bindings, so changes to locked and
 * measure reach the buttons through MeasureController.
 */
package app.measure

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.cyvetec.greentest.BR
import measure.EmptyMeasure
import measure.Measure2

class MeasureViewModel(
    buttonColor: Int,
    buttonDisabledColor: Int?,
    locationCallBack: () -> Unit,
    historyCallBack: () -> Unit,
    pictureCallBack: () -> Unit,
    shareCallBack: () -> Unit
) : BaseObservable() {
    val buttons = BottomButtons(
        buttonColor,
        buttonDisabledColor ?: buttonColor,
        locationCallBack,
        historyCallBack,
        pictureCallBack,
        shareCallBack
    )
    var locked: Boolean = false
    var measure: Measure2 = EmptyMeasure.EMPTY

    @get:Bindable
    var paused = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.paused)
        }

    val canMeasure
        get() = !(measure.isEmpty() || locked)
}
