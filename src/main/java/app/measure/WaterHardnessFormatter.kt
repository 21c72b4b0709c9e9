/*
 * Classifies water hardness in ppm into bands: soft from 1 up to 160, then medium, fairly hard,
 * hard, and very hard up to 999. The middle bands use the default "%d" format, so 250 shows as
 * "250" in the fairly-hard colour. A value of 0 shows "0" with no conclusion, values of 999 and
 * above show ">999", and negative values show "-".
 */
package app.measure

import android.content.Context
import com.cyvetec.greentest.R

class WaterHardnessFormatter(context: Context) : MeasureFormatter() {
    override val levels = listOf(
        MeasureLevel(0, 1, conclusion = null, textFormat = "0", color = 0),
        MeasureLevel(1, 160, conclusion = context.resources.getString(R.string.water_soft), color = 0xff9bdcfa.toInt()),
        MeasureLevel(160, 240, conclusion = context.resources.getString(R.string.water_medium_hardness), color = 0xff238ed4.toInt()),
        MeasureLevel(240, 360, conclusion = context.resources.getString(R.string.water_fairly_hardness), color = 0xff0b55d6.toInt()),
        MeasureLevel(360, 600, conclusion = context.resources.getString(R.string.water_hard), color = 0xff685197.toInt()),
        MeasureLevel(600, 999, conclusion = context.resources.getString(R.string.water_very_hard), color = 0xff9f1458.toInt()),
        MeasureLevel(999, Long.MAX_VALUE, textFormat = ">999", color = 0xff9f1458.toInt(), conclusion = context.resources.getString(R.string.water_very_hard)),
    )
    override val unit = "ppm"
}
