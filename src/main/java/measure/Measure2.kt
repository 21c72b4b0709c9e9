/*
 * Holds one measurement as a serializable value, built from a MeasurementResult by the FACTORY
 * companion. Equality over the seven constructor fields lets isEmpty detect the EmptyMeasure
 * value.
 */
package measure

import com.cyvetec.greentest.MeasurementResult
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Measure2(
    val id: Long,
    val value: Long,
    val rawValue: Long,

    val productId: Long,
    val location: Location2?,
    val place: String?,
    val timestamp: Date
) : Serializable {

    /**
     * Not a constructor property, so equals, hashCode and copy ignore it; the locale is fixed when
     * the measure is built.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    fun formatTimestamp(): String = dateFormat.format(timestamp)

    /**
     * True only when every constructor field matches: zero numbers, null location and place, and
     * Date(0); a differing timestamp alone makes it non-empty.
     */
    fun isEmpty(): Boolean = this == EmptyMeasure.EMPTY

    override fun toString(): String =
        "Measure(id=$id, value=$value, rawValue=$rawValue, productId=$productId, location=$location, place=$place, timestamp=$timestamp)"

    companion object FACTORY {
        /**
         * A result without a fix keeps its coordinates at 0, 0 (MeasurementResult.reset); its
         * measure gets a null location.
         */
        fun create(measurementRes: MeasurementResult): Measure2 {
            // Example: longitude 0.0 with latitude 12.5 still yields a Location2, since both must
            // be exactly zero for null.
            return Measure2(
                measurementRes.id,

                measurementRes.resultValue,
                measurementRes.rawValue,

                measurementRes.productId,
                if (measurementRes.longitude == 0.0 && measurementRes.latitude == 0.0) null else Location2(
                    measurementRes.longitude,
                    measurementRes.latitude
                ),
                measurementRes.place,
                measurementRes.timestamp
            )
        }
    }
}
