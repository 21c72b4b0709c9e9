/*
 * Holds a serializable coordinate pair that a Measure2 carries as its location.
 */
package measure

import java.io.Serializable

data class Location2(
    val longitude: Double,
    val latitude: Double
) : Serializable {
    override fun toString(): String = "Location(longitude=$longitude, latitude=$latitude)"
}
