package model

/**
 * A product with the components it contains, as ProductComponentsRepository reads them.
 */
data class Product(val id: Int, val name: String, val components: List<ProductComponent>)
