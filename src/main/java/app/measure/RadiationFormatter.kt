/*
 * Formats radiation readings that are stored in hundredths: formatValue divides the value by 100,
 * so 150 is printed from 1.5 with "%.2f" in the danger colour. Levels are searched in order, so
 * 129 to 299 matches the "%.2f" band, and only values from 300 reach the fixed text ">3.00". A
 * value of 0 shows "0" with no conclusion, and negative values show "-".
 */
package app.measure

import android.content.Context
import com.cyvetec.greentest.R
import measure.Measure2

class RadiationFormatter(context: Context) : MeasureFormatter() {
    override val levels = listOf(
        MeasureLevel(0, 1, "0", 0, conclusion = null),
        MeasureLevel(
            1,
            49,
            "%.2f",
            0xff3fab3c.toInt(),
            context.resources.getString(R.string.normal)
        ),
        MeasureLevel(
            49,
            129,
            "%.2f",
            0xfff6ab00.toInt(),
            context.resources.getString(R.string.elevated)
        ),
        MeasureLevel(
            129,
            300,
            "%.2f",
            0xfffe3c00.toInt(),
            context.resources.getString(R.string.radiation_danger)
        ),
        MeasureLevel(
            129,
            Long.MAX_VALUE,
            ">3.00",
            0xfffe3c00.toInt(),
            context.resources.getString(R.string.radiation_danger)
        ),
    )

    override fun formatValue(measure: Measure2) = findLevel(measure)?.let {
        String.format(it.textFormat, measure.value / 100F)
    } ?: "-"

    override val unit = context.getString(R.string.radiation_unit)
}
