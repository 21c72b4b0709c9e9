/*
 * Holds the bindable state of one bottom-bar button: its icon, its enabled and disabled tint
 * colours, an enabled flag, and the click action that onClick runs. The binding-method annotation
 * maps an ImageView "tint" attribute to setImageTintList.
 */
package app.measure

import android.widget.ImageView
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.BindingMethod
import androidx.databinding.BindingMethods

@BindingMethods(
    BindingMethod(
        type = ImageView::class,
        attribute = "tint",
        method = "setImageTintList"
    )
)
data class BottomButtonViewModel(
    val drawableRes: Int,
    val enabledColor: Int,
    val disabledColor: Int,
    private val clickHandler: () -> Unit
) :
    BaseObservable() {
    @get:Bindable
    var enabled: Boolean = false
        set(value) {
            field = value
            // notifyChange refreshes every bound property of this object, not only enabled.
            notifyChange()
        }

    val visible: Boolean = true

    fun onClick() {
        clickHandler()
    }

    override fun toString() =
        "BottomButtonVM(drawableRes=$drawableRes, enabledColor=$enabledColor, disabledColor=$disabledColor, clickHandler=$clickHandler)"
}
