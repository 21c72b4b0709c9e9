/*
 * Row of the device_constructions table, written as ContentValues and read back from a cursor
 * under the same column names, keyed by id alone.
 */
package com.cyvetec.greentest.server.model;

import android.content.ContentValues;
import android.database.Cursor;

public class DeviceConstruction extends BaseEntity {
    public int id;
    public int deviceId;
    public String serialMask;
    public int flags;

    @Override
    public String getTableName() {
        return "device_constructions";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put("id", id);
        result.put("deviceId", deviceId);
        result.put("serialMask", serialMask);
        result.put("flags", flags);
        result.put("lastUpdate", lastUpdate);
        return result;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        // Each column is looked up by name, so the cursor must include all five columns,
        // lastUpdate among them.
        id = cursor.getInt(cursor.getColumnIndex("id"));
        deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
        serialMask = cursor.getString(cursor.getColumnIndex("serialMask"));
        flags = cursor.getInt(cursor.getColumnIndex("flags"));
        lastUpdate = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
    }

    @Override
    public String[] getKeys() {
        return new String[] {"id"};
    }

    @Override
    public String[] getKeysValues() {
        // The key value is a string paired by index with getKeys: id 7 gives {"7"}.
        return new String[] {String.valueOf(id)};
    }

    @Override
    public String toString() {
        // Omits flags and lastUpdate.
        return "id: " + id + ", deviceId: " + deviceId + ", serialMask: " + serialMask;
    }
}
