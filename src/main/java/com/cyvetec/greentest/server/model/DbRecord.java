/*
 * Contract for a table-mapped record: its table name, row values, loading from a cursor, and key
 * names and values paired by index.
 */
package com.cyvetec.greentest.server.model;

import android.content.ContentValues;
import android.database.Cursor;

public interface DbRecord {
    long getLastUpdate();
    String getTableName();
    ContentValues toContentValues();
    void fromCursor(Cursor cursor);
    String[] getKeys();
    String[] getKeysValues();
}
