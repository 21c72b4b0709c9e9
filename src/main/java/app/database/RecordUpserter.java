/*
 * Upserts by first trying an UPDATE keyed on the record's key columns, then an INSERT when no row
 * changed.
 */
package app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyvetec.greentest.server.model.DbRecord;

/**
 * Writes records into their own table: the row with the record's keys is updated, and the record
 * is inserted when no row has them.
 */
public class RecordUpserter {
    private final SQLiteDatabase database;

    public RecordUpserter(SQLiteDatabase database) {
        this.database = database;
    }

    public void upsert(DbRecord record) {
        ContentValues values = record.toContentValues();
        String[] keys = record.getKeys();
        String[] conditions = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Example: keys {"id", "lang"} give "id=? and lang=?", bound in order to
            // getKeysValues, which must list its values in the same order.
            conditions[i] = keys[i] + "=?";
        }
        int changed = database.update(record.getTableName(), values,
                TextUtils.join(" and ", conditions), record.getKeysValues());
        // Zero rows changed means no row has these keys yet.
        if (changed == 0) {
            database.insert(record.getTableName(), null, values);
        }
    }
}
