package measure

data class Location2(
    val longitude: Double,
    val latitude: Double
) {
    /**
     * The printed name is Location, not the class name Location2.
     */
    override fun toString(): String = "Location(longitude=$longitude, latitude=$latitude)"
}
