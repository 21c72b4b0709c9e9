/*
 * Builds a Product from the cursor's current row, filling only its name, and throws when the
 * cursor has no name column.
 */
package app.model;

import android.database.Cursor;

/**
 * A product read by MeasurementDatabase.getProductById, named in the current language.
 */
public class Product {
    public String name;

    public static Product fromCursor(Cursor cursor) {
        Product product = new Product();
        product.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        return product;
    }
}
