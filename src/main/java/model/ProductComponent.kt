package model

/**
 * One component of a product: its value in unit, its colour, and the largest value of this
 * component in any product.
 */
data class ProductComponent(
    val name: String,
    val value: Double,
    val unit: String,
    val color: String,
    val maxValue: Double
)
