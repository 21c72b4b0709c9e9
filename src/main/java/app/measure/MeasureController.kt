/*
 * Keeps the bottom buttons in step with the state held in a MeasureViewModel. Each public entry
 * point first writes locked, measure or paused and then calls updateButtons, which reads the
 * values just written. The history button is enabled once, at construction, and is not changed
 * here afterwards.
 */
package app.measure

import com.cyvetec.greentest.MeasurementResult
import measure.EmptyMeasure
import measure.Measure2

/**
 * Class for controlling buttons state based on measurement results
 */

class MeasureController(private val measureVM: MeasureViewModel) {

    init {
        measureVM.buttons.historyButton.enabled = true
        handleMeasure(measureVM.measure)
    }

    private fun updateButtons() {
        measureVM.buttons.locationButton.enabled = measureVM.canMeasure && isPaused
        measureVM.buttons.shareButton.enabled = measureVM.canMeasure && isPaused
        measureVM.buttons.pictureButton.enabled = measureVM.canMeasure && isPaused
    }

    fun handleResult(measurementResult: MeasurementResult) {
        measureVM.locked = measurementResult.hasError()
        measureVM.measure = when {
            // An error or a ZERO state stores the empty measure, so canMeasure turns false and the
            // location, share and picture buttons are disabled.
            measurementResult.hasError() || measurementResult.state == MeasurementResult.MeasurementState.ZERO -> EmptyMeasure.EMPTY
            else -> Measure2.FACTORY.create(measurementResult)
        }
        updateButtons()
    }

    fun handleMeasure(measure: Measure2) {
        measureVM.locked = false
        measureVM.measure = measure
        updateButtons()
    }

    val isPaused
        get() = measureVM.paused

    fun togglePause(pause: Boolean?) {
        measureVM.paused = pause ?: !measureVM.paused
        updateButtons()
    }
}
