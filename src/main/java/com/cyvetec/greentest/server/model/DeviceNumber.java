/*
 * Row of the device_numbers table, mapped both ways through ContentValues and a cursor. Unlike the
 * other records, it is identified by SQLite's rowid, held in rawId, not by id.
 */
package com.cyvetec.greentest.server.model;

import android.content.ContentValues;
import android.database.Cursor;

public class DeviceNumber extends BaseEntity {
    public int id;
    public String name;
    public String modelNumber;
    public String software;
    public String hardware;
    public String serialMask;
    public int orderIndex;
    /**
     * Written to and read from the rowid column, so the stored row id follows this value.
     */
    public int rawId;

    @Override
    public String getTableName() {
        return "device_numbers";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put("id", id);
        result.put("name", name);
        result.put("modelNumber", modelNumber);
        result.put("software", software);
        result.put("hardware", hardware);
        result.put("serialMask", serialMask);
        result.put("orderIndex", orderIndex);
        result.put("lastUpdate", lastUpdate);
        result.put("rowid", rawId);
        return result;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        // The cursor needs a rowid column as well; SQLite leaves the implicit rowid out of SELECT
        // *, so a query must name it.
        id = cursor.getInt(cursor.getColumnIndex("id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        modelNumber = cursor.getString(cursor.getColumnIndex("modelNumber"));
        software = cursor.getString(cursor.getColumnIndex("software"));
        hardware = cursor.getString(cursor.getColumnIndex("hardware"));
        serialMask = cursor.getString(cursor.getColumnIndex("serialMask"));
        orderIndex = cursor.getInt(cursor.getColumnIndex("orderIndex"));
        lastUpdate = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
        rawId = cursor.getInt(cursor.getColumnIndex("rowid"));
    }

    @Override
    public String[] getKeys() {
        // SQLite column names ignore case, so rowId here matches the rowid column written by
        // toContentValues.
        return new String[] {"rowId"};
    }

    @Override
    public String[] getKeysValues() {
        // Paired with getKeys by index: rawId 42 gives {"42"}.
        return new String[] {String.valueOf(rawId)};
    }

    @Override
    public String toString() {
        return "rowId: " + rawId
                + ", deviceName: " + name
                + ", modelNumber: " + modelNumber
                + ", software: " + software
                + ", hardware: " + hardware
                + ", serialMask: " + serialMask;
    }
}
