/*
 * Maps a measurement value to a colour, a conclusion and a display string by taking the first
 * level whose range contains the value. A value in no level gives colour 0 and "-".
 */
package app.measure

import measure.Measure2

abstract class MeasureFormatter {
    abstract val levels: List<MeasureLevel>
    abstract val unit: String

    fun getColor(measure: Measure2) = findLevel(measure)?.color ?: 0

    fun getConclusion(measure: Measure2) = findLevel(measure)?.conclusion ?: "-"

    open fun formatValue(measure: Measure2): String {
        val level = findLevel(measure) ?: return "-"
        return String.format(level.textFormat, measure.value)
    }

    protected fun findLevel(measure: Measure2) = levels.find { it.contains(measure.value) }
}
