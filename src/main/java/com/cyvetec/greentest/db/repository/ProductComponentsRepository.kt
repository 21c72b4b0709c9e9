/*
 * Loads a product and its coloured components from the measurement database and caches the result
 * per product id. getProduct first resolves the product name in the requested language, falling
 * back to the 'en' string. It then queries the components, each with its unit, colour, value and
 * the largest value any product holds for that component. The cache is keyed by id only, so a
 * later call with another language gets the first cached name. A failed query, or a product with
 * no matching component rows, leaves the cache without an entry and yields null, so the lookup
 * runs again next time.
 */
package com.cyvetec.greentest.db.repository

import model.Product
import model.ProductComponent
import android.annotation.SuppressLint
import android.database.Cursor
import app.database.MeasurementDatabase

class ProductComponentsRepository (private val dbHelper: MeasurementDatabase) {

    /**
     * Keyed by product id alone, and entries are never removed.
     */
    private val productCache: MutableMap<Int, Product> = mutableMapOf()

    @SuppressLint("Range")
    private fun Cursor.readString(columnName: String): String = getString(getColumnIndex(columnName))
    @SuppressLint("Range")
    private fun Cursor.readDouble(columnName: String) = getDouble(getColumnIndex(columnName))


    // Maps every remaining row until the cursor is exhausted or closed
    fun <T> Cursor.map(f: (Cursor) -> T): List<T> {
        val result = ArrayList<T>()
        // Starts from the cursor's current position, so rows already passed are not mapped, and
        // the isClosed check ends the loop if f closes the cursor.
        while (!isClosed && moveToNext()) {
            result.add(f(this))
        }
        return result.toList()
    }

    /**
     * coalesce takes the requested language's string and falls back to the English one; a missing
     * product row or any exception gives "-".
     */
    private fun loadProductName(productId: Int, lang: String) =
        try {
            dbHelper
                .rawQuery(
                    """select coalesce(c_name.string, cmn_name.string) as name from products p
    left join strings as c_name on p.string = c_name.id and c_name.lang = ?
    left join strings as cmn_name on p.string = cmn_name.id and cmn_name.lang = 'en'
where p.id = ?""", arrayOf(lang, productId.toString())
                ).use {
                    if (it.moveToFirst()) it.readString("name") else "-"
                }
        } catch (t: Exception) {
            "-"
        }

    fun getProduct(productId: Int, lang: String): Product? {
        if (productCache[productId] == null) {

            loadProductName(productId, lang).let { productName ->
                try {
                    dbHelper
                        .rawQuery(
                            """select c.id, coalesce(c_name.string, cmn_name.string) as name, u.name as unit, 
        c.color as color, pc.value as value,
(select max(pc_m.value) from product_components pc_m where pc_m.component_id = pc.component_id) as max_value
from product_components pc
left join products p on p.id = pc.id
        left join strings as c_name on pc.component_id = c_name.id and c_name.lang = ?
left join strings as cmn_name on pc.component_id = cmn_name.id and cmn_name.lang = 'en'
left join components c on pc.component_id = c.id
        left join units u on c.unit_id = u.id
        where c.color is not null and pc.id = ?""",
                            arrayOf(lang, productId.toString())
                        )
                        .use {
                            // A product with no component rows whose colour is set gets no cache
                            // entry, so getProduct returns null for it.
                            if (it.count > 0) {
                                productCache[productId] = Product(
                                    productId,
                                    productName,
                                    it.map { c ->
                                        ProductComponent(
                                            c.readString("name"),
                                            c.readDouble("value"),
                                            c.readString("unit"),
                                            c.readString("color"),
                                            c.readDouble("max_value")
                                        )
                                    }
                                )
                            }
                        }
                } catch (ignored: Exception) { }
            }
        }
        // Null means the query failed or found no components.
        return productCache[productId]
    }

}
