/*
 * Row of the calc_functions table holding a formula string for one device and product pair, mapped
 * both ways through ContentValues and a cursor.
 */
package com.cyvetec.greentest.server.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Function extends BaseEntity {
    public int deviceId;
    public int productId;
    public String function;

    @Override
    public String getTableName() {
        return "calc_functions";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put("deviceId", deviceId);
        result.put("productId", productId);
        result.put("function", function);
        result.put("lastUpdate", lastUpdate);
        return result;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
        productId = cursor.getInt(cursor.getColumnIndex("productId"));
        function = cursor.getString(cursor.getColumnIndex("function"));
        lastUpdate = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
    }

    @Override
    public String[] getKeys() {
        // There is no single id: the pair deviceId and productId identifies a row, so two formulas
        // for the same pair share one key.
        return new String[] {"deviceId", "productId"};
    }

    @Override
    public String[] getKeysValues() {
        // Same order as getKeys: deviceId 3 and productId 12 give {"3", "12"}.
        return new String[] {String.valueOf(deviceId), String.valueOf(productId)};
    }

    @Override
    public String toString() {
        // Leaves out the formula text.
        return "deviceId: " + deviceId + ", productId: " + productId;
    }
}
