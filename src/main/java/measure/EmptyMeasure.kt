/*
 * Holds the one shared Measure2 that isEmpty compares against.
 */
package measure

import java.util.Date

object EmptyMeasure {
    val EMPTY = Measure2(
        0,
        0,
        0,
        0,
        null,
        null,
        Date(0)
    )
}
