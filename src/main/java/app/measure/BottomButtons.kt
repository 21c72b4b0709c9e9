/*
 * Builds the four bottom-bar button models, one for each callback. Each has its own icon, and all
 * share the same enabled and disabled colours. Every button starts disabled because enabled
 * defaults to false, so callers such as MeasureController must switch them on afterwards.
 */
package app.measure

import com.cyvetec.greentest.R

class BottomButtons(
    buttonEnabledColor: Int,
    buttonDisabledColor: Int,
    locationCallBack: () -> Unit,
    historyCallBack: () -> Unit,
    pictureCallBack: () -> Unit,
    shareCallBack: () -> Unit
) {
    val locationButton = BottomButtonViewModel(
        R.drawable.places_icon,
        buttonEnabledColor,
        buttonDisabledColor,
        locationCallBack
    )
    val historyButton = BottomButtonViewModel(
        R.drawable.history_icon,
        buttonEnabledColor,
        buttonDisabledColor,
        historyCallBack
    )
    val pictureButton = BottomButtonViewModel(
        R.drawable.take_picture_icon,
        buttonEnabledColor,
        buttonDisabledColor,
        pictureCallBack
    )
    val shareButton = BottomButtonViewModel(
        R.drawable.share_icon,
        buttonEnabledColor,
        buttonDisabledColor,
        shareCallBack
    )
}
