/*
 * Describes one value band, with start inclusive and end exclusive, plus its display style.
 */
package app.measure

class MeasureLevel(
    private val start: Long,
    private val end: Long,
    val textFormat: String = "%d",
    val color: Int,
    val conclusion: String?
) {
    fun contains(v: Long) = start <= v && end > v
}
