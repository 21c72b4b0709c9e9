/*
 * Wraps the app's SQLite database: it builds and migrates the schema from SQL assets, answers read
 * queries for product groups, products, device numbers, calc functions and measurement history,
 * and writes measurements, photos and location or place edits. The constructor opens one writable
 * handle and every query method reuses it, while schema setup runs through onCreate or onUpgrade.
 * Those feed asset files through readSqlStatements and executeSqlFile, and replace some tables by
 * building an "_update" copy and swapping it in. Each edit to a history row sets a change bit in
 * its sync_status through SyncStatus, and applySyncStatuses later clears the bits a finished sync
 * reports. Most readers catch their errors and return null, -1, 0 or an empty list instead of
 * throwing.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.ImageView;

import util.FontLoader;
import util.Logger;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.ble.BleManager;
import com.cyvetec.greentest.engines.DemoEngine;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.engines.MotoModEngine;
import com.cyvetec.greentest.server.model.DbRecord;
import com.cyvetec.greentest.server.model.DeviceNumber;
import com.cyvetec.greentest.server.model.Function;
import com.cyvetec.greentest.ui.fragment.home.NitratesDetectionFragment;

import app.server.DataChangeNotifier;
import app.server.SyncStatus;

import app.model.Product;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * A single helper instance owns both the schema lifecycle and all queries, so schema changes and
 * the SQL in the query methods must agree on table and column names.
 */
public class MeasurementDatabase extends SQLiteOpenHelper {
    /**
     * Set only after getWritableDatabase() returns, so it is still null while onCreate or
     * onUpgrade run; that is why every schema helper uses its db parameter instead of this field.
     */
    private final SQLiteDatabase database;
    /**
     * Used to open the sql/ assets, read display metrics and dimension resources, and check engine
     * availability in getDeviceNumberIds.
     */
    private final Context context;

    private final Semaphore lock = new Semaphore(1);

    public MeasurementDatabase(Context context) {
        // 37 is the schema version. Raising it makes the platform call onUpgrade with the stored
        // version as oldVersion, and every threshold test in onUpgrade is measured against that
        // stored value.
        super(context, "greentest.db", null, 37);
        this.context = context;
        // Creating or upgrading the file happens here, synchronously, so a fresh install runs
        // onCreate and an older file runs onUpgrade inside this constructor before the field is
        // assigned.
        database = getWritableDatabase();
    }

    /**
     * Builds every table for a fresh install. The three replace-style helpers drop the base table
     * only if it exists before renaming their _update copy, so they also work on an empty file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        updateCalcFunctionsTable(db);
        createStringsTable(db);
        createProductGroupsTable(db);
        createProductsTable(db);
        createHistoryTable(db);
        updateDeviceNumbersTable(db);
        updateDeviceConstructionsTable(db);
        createSpecDataTable(db);
        createComponentsTable(db);
        createProductComponentsTable(db);
        createUnitsTable(db);
    }

    /**
     * The blocks are cumulative rather than exclusive: an upgrade from 27 runs the <28, <29, <30,
     * <31, <34, <35 and <=36 blocks, in that order. A block added for a new version must therefore
     * also be safe after all earlier blocks have run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            // Only files older than version 4 lack history entirely; later blocks such as
            // addCalcValueColumn expect this table to exist.
            createHistoryTable(db);
        }
        // While onUpgrade runs, the stored version has not been written yet, so this test matches
        // only an upgrade that starts at version 4.
        if (db.getVersion() == 4) {
            applyHistoryV4Workaround(db);
        }
        if (oldVersion < 28) {
            // Goes through migrateTable, so an existing calc_functions is merged with the asset
            // rows instead of being replaced as onCreate does.
            updateCalcFunctionsSchema(db);
        }
        if (oldVersion < 29) {
            // Runs before the other two tables of this block; it alters the already existing
            // history table, which products.sql and gt6_spec_data.sql do not touch.
            addCalcValueColumn(db);
            createProductsTable(db);
            createSpecDataTable(db);
        }
        if (oldVersion < 30) {
            createProductGroupsTable(db);
        }
        if (oldVersion < 31) {
            updateDeviceNumbersTable(db);
        }
        if (oldVersion < 34) {
            createUnitsTable(db);
        }
        if (oldVersion < 35) {
            createStringsTable(db);
            createComponentsTable(db);
            createProductComponentsTable(db);
        }
        // <=36 is the same as <37, so every upgrade to this version rebuilds device_constructions
        // from its asset.
        if (oldVersion <=36) {
            updateDeviceConstructionsTable(db);
        }

    }

    /**
     * Probes the table by selecting every column the later code reads; if SQLite rejects the
     * statement, for example because a column is missing, history is rebuilt from history.sql.
     */
    private void applyHistoryV4Workaround(SQLiteDatabase db) {
        Logger.debug("Need to apply v4HistoryWorkaround");
        try {
            db.execSQL("select id, product, date, long, lat, value, place, sync_status from history");
        } catch (SQLiteException e) {
            e.printStackTrace();
            createHistoryTable(db);
        }
    }

    /**
     * 63 has its low six bits set, so the bitwise filter keeps any group whose function value
     * shares at least one of bits 0 to 5. For example, function 5 gives 5&63=5 and is kept, while
     * function 64 gives 64&63=0 and is excluded.
     */
    public ArrayList<ItemSummary> getProductGroups()
    {
        return queryProductGroups(63);
    }

    /**
     * Each group's title is the string in the current language when one exists, otherwise the
     * English string through coalesce, otherwise null. Rows come back in order_index order, and
     * any failure returns null rather than a partial list.
     */
    private ArrayList<ItemSummary> queryProductGroups(int flags) {
        String lang = FontLoader.getLanguageCode();
        Cursor cursor;
        ArrayList<ItemSummary> groups = new ArrayList<>();
        try {
            cursor = database.rawQuery(
                    "select g.id, " +
                            "coalesce(str1.string, str2.string)name, " +
                            "g.function " +
                            "from product_groups g " +
                            "left join strings str1 on g.string = str1.id and str1.lang like ? " +
                            "left join strings str2 on g.string = str2.id and str2.lang like 'en' " +
                            "where g.function&? " +
                            "order by order_index",
                    new String[]{ lang, String.valueOf(flags) });
            // The inner catch only closes the cursor before rethrowing; the outer catch then turns
            // the failure into a null result.
            try {
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // never runs and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ItemSummary group = new ItemSummary();
                    group.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    group.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    group.flags = cursor.getInt(cursor.getColumnIndexOrThrow("function"));
                    groups.add(group);
                    cursor.moveToNext();
                }
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return groups;
    }

    /**
     * Lists the product id of each calc_functions row for the device; several rows for one product
     * give repeated ids, no rows give an empty list, and a failed query gives null.
     */
    private ArrayList<Integer> queryProductIdsForDevice(int deviceId) {
        Cursor cursor;
        try {
            cursor = database.rawQuery("select cf.productId from calc_functions cf where cf.deviceId=?", new String[]{ String.valueOf(deviceId) });
            ArrayList<Integer> productIds;
            try {
                productIds = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    productIds.add(cursor.getInt(cursor.getColumnIndexOrThrow("productId")));
                    cursor.moveToNext();
                }
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
            return productIds;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Probes for the column first, so the alter runs only when the select fails. On a table
     * already created with calc_value this does nothing and does not fail on a duplicate column.
     */
    private void addCalcValueColumn(SQLiteDatabase db) {
        try {
            db.execSQL("select calc_value from history");
        } catch (SQLiteException e) {
            e.printStackTrace();
            Logger.debug("Add column cal_value to history table");
            db.execSQL("alter table history add calc_value integer");
        }
    }

    private void createComponentsTable(SQLiteDatabase db) {
        executeSqlFile(db, "components.sql");
    }

    private void createProductComponentsTable(SQLiteDatabase db) {
        executeSqlFile(db, "product_components.sql");
    }

    private void createProductsTable(SQLiteDatabase db) {
        executeSqlFile(db, "products.sql");
    }

    private void createStringsTable(SQLiteDatabase db) {
        executeSqlFile(db, "strings.sql");
    }

    private void createUnitsTable(SQLiteDatabase db) {
        executeSqlFile(db, "units.sql");
    }

    private void createProductGroupsTable(SQLiteDatabase db) {
        executeSqlFile(db, "product_groups.sql");
    }

    /**
     * True when sqlite_master holds a table with exactly this name; views and indexes of that name
     * do not count.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        String q = "select name from sqlite_master where type='table' and name=?";
        Cursor cursor = db.rawQuery(q, new String[] { tableName });
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs every statement of sql/<resourceName> in order. A missing or unreadable asset only logs
     * and sets GreentestApplication.databaseSetupFailed, while an SQL error from execSQL propagates to the
     * caller.
     */
    private void executeSqlFile(SQLiteDatabase db, String resourceName) {
        try {
            // readSqlStatements returns one entry per kept line, so each statement in an asset
            // must fit on one line. The whole file is read before the first execSQL, so an
            // IOException means no statement of that file has run.
            for (String statement : readSqlStatements(resourceName)) {
                Logger.debug(statement);
                db.execSQL(statement);
            }
            Logger.info("Table successfully created from " + resourceName);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("Unable to create  table from " + resourceName);
            GreentestApplication.databaseSetupFailed = true;
        }
    }

    private void createHistoryTable(SQLiteDatabase db) {
        executeSqlFile(db, "history.sql");
    }
    /**
     * Function is the row type migrateTable instantiates and fills from each row of
     * calc_functions_update.
     */
    private void updateCalcFunctionsSchema(SQLiteDatabase db) {
        migrateTable(db, "calc_functions", Function.class);
    }

    /**
     * The asset builds device_numbers_update first; only then is the old table dropped and the new
     * one renamed to take its name, so the rename target is free.
     */
    private void updateDeviceNumbersTable(SQLiteDatabase db) {
        executeSqlFile(db, "device_numbers_update.sql");
        db.execSQL("drop table if exists device_numbers");
        db.execSQL("alter table device_numbers_update rename to device_numbers");
    }

    /**
     * Same build, drop and rename sequence as device_numbers, always replacing every existing
     * device_constructions row with the asset's rows.
     */
    private void updateDeviceConstructionsTable(SQLiteDatabase db) {
        executeSqlFile(db, "device_constructions_update.sql");
        db.execSQL("drop table if exists device_constructions");
        db.execSQL("alter table device_constructions_update rename to device_constructions");
    }

    /**
     * Full replacement of calc_functions, used by onCreate; upgrades instead merge through
     * updateCalcFunctionsSchema.
     */
    private void updateCalcFunctionsTable(SQLiteDatabase db) {
        executeSqlFile(db, "calc_functions_update.sql");
        db.execSQL("drop table if exists calc_functions");
        db.execSQL("alter table calc_functions_update rename to calc_functions");
    }

    private void createSpecDataTable(SQLiteDatabase db) {
        executeSqlFile(db, "gt6_spec_data.sql");
    }

    // Renames the "_update" table if the base table is missing, otherwise upserts its rows and drops it.
    private void migrateTable(SQLiteDatabase db, String baseTableName, Class entityClass) {
        String updatedTableName = baseTableName + "_update";
        String sql = updatedTableName + ".sql";
        // Checked before the asset runs, so the choice between rename and merge reflects whether
        // calc_functions existed before this migration.
        boolean needToMergeTables = tableExists(db, baseTableName);
        executeSqlFile(db, sql);
        if (!needToMergeTables) {
            sql = "alter table " + baseTableName + "_update rename to " + baseTableName;
        } else {
            RecordUpserter dao = new RecordUpserter(db);
            DbRecord entity;
            try {
                // entityClass needs a public no-argument constructor and must be a DbRecord. If
                // instantiation fails the method returns here, before the drop, so the _update
                // table stays in the database.
                entity = (DbRecord) entityClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                // Rows are read with rowid placed ahead of all table columns. One entity instance
                // is reused and refilled by fromCursor for each row before it is upserted.
                Cursor cursor = db.rawQuery("select rowid,* from " + updatedTableName, null);
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        entity.fromCursor(cursor);
                        dao.upsert(entity);
                        cursor.moveToNext();
                    }
                } catch (Throwable throwable) {
                    if (cursor != null) cursor.close();
                    throw throwable;
                }
                cursor.close();
            } catch (Exception e) {
                Logger.debug("Unable to update table " + baseTableName);
                e.printStackTrace();
            }
            sql = "drop table " + updatedTableName;
        }
        db.execSQL(sql);
    }

    /**
     * Opens sql/<resourceName> from the assets as UTF-8 and keeps each line that isSqlStatement
     * accepts. A failed open throws IOException to the caller, while an error on close is ignored.
     */
    private ArrayList<String> readSqlStatements(String resourceName) throws IOException {
        BufferedReader reader = null;
        ArrayList<String> statements;
        try {
            statements = new ArrayList<>();
            InputStream inputStream = context.getAssets().open("sql/" + resourceName);
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String statement;
            while ((statement = reader.readLine()) != null) {
                if (isSqlStatement(statement)) statements.add(statement);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return statements;
    }

    /**
     * Skips only an exactly empty line or one starting with two dashes. A line of spaces or an
     * indented comment passes and is handed to execSQL as a statement.
     */
    private boolean isSqlStatement(String str) {
        if (str.equals("")) return false;
        if (str.startsWith("--")) return false;
        return true;
    }

    public long getDeviceConstructionsLastUpdate() {
        return queryMaxLastUpdate("device_constructions");
    }


    public long getDeviceNumbersLastUpdate() {
        return queryMaxLastUpdate("device_numbers");
    }

    /**
     * max() over an empty table yields NULL, which Android's SQLite cursor reads as 0, so an empty
     * table gives 0. -1 means the query itself failed, for example on a missing table. The value
     * is read with getInt, so it is limited to int range.
     */
    private long queryMaxLastUpdate(String tableName) {
        long lastUpdate = -1;
        String sql = "select max(lastUpdate) as lastUpdate from " + tableName;
        try {
            Cursor cursor = database.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
                lastUpdate = cursor.getInt(cursor.getColumnIndexOrThrow("lastUpdate"));
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("Can't get maximum lastUpdate from table " + tableName);
            e.printStackTrace();
        }
        return lastUpdate;
    }

    /**
     * Takes one construction row for the device whose serialMask is null or LIKE-matches the
     * serial, where % and _ act as wildcards. With no matching row getInt throws on the empty
     * cursor, and a null serial makes the bind throw, so both cases log and return 0.
     */
    public int getDeviceFlags(int deviceId, String deviceSerial) {
        int flags = 0;
        try {
            Cursor cursor = database.rawQuery("SELECT flags FROM device_constructions where deviceId=? and (serialMask is null or ? like serialMask) limit 1",
                    new String[]{String.valueOf(deviceId), deviceSerial});
            try {
                cursor.moveToFirst();
                flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("Can't get device capabilities from DB. deviceId: " + deviceId + ", deviceSerial: " + deviceSerial);
            e.printStackTrace();
        }
        return flags;
    }


    /**
     * Needs exact software and hardware matches plus a serial that is matched by serialMask, or a
     * null mask; the lowest orderIndex wins. Returns null both when no row matches and on error,
     * and the finally block logs in both cases.
     */
    public ItemRef findDeviceNumber(String deviceSerial, String deviceSoftware, String deviceHardware) {
        ItemRef deviceNumber = null;
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM device_numbers where software=? and hardware=? and (serialMask is null or ? like serialMask) order by orderIndex limit 1", new String[]{deviceSoftware, deviceHardware, deviceSerial});
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    deviceNumber = new ItemRef();
                    // The row's id column becomes the deviceId that the other device queries take.
                    deviceNumber.deviceId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    deviceNumber.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    deviceNumber.modelNumber = cursor.getString(cursor.getColumnIndexOrThrow("modelNumber"));
                }
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (deviceNumber == null) {
                Logger.error("Can't get device id from DB. deviceSoftware: " + deviceSoftware + ", deviceHardware: " + deviceHardware + ", deviceSerial: " + deviceSerial);
            }
        }
        return deviceNumber;
    }

    /**
     * The name of the device with this id; null when it has none or the query fails. Every
     * product measured with a device shares its name.
     */
    public String getDeviceName(long productId, int deviceId) {
        // productId takes no part in the query; only deviceId selects the row, lowest orderIndex
        // first.
        String name = null;
        try {
            Cursor cursor = database.rawQuery("select name from device_numbers where id=? order by orderIndex limit 1",
                    new String[]{String.valueOf(deviceId)});
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("Can't get device name from DB. deviceId: " + deviceId);
        }
        return name;
    }

    /**
     * The first device number with this id, as a DeviceNumber; null when there is none.
     */
    public DeviceNumber getDeviceInfo(int deviceId) {
        DeviceNumber deviceNumber = null;
        // Unlike most readers here, this query has no catch, so an SQLite error such as a missing
        // table reaches the caller.
        Cursor cursor = database.rawQuery("select rowid, * from device_numbers where id=? order by orderIndex limit 1",
                new String[]{String.valueOf(deviceId)});
        if (cursor.moveToFirst()) {
            deviceNumber = new DeviceNumber();
            deviceNumber.fromCursor(cursor);
        }
        cursor.close();
        return deviceNumber;
    }

    /**
     * Records the device the product's last shown result was measured with.
     */
    public void updateProductDevice(long productId, int deviceId) {
        // Only updates an existing product row; when no product has this id, zero rows change and
        // nothing is inserted.
        ContentValues values = new ContentValues();
        values.put("deviceId", deviceId);
        database.update("products", values, "id=?", new String[]{String.valueOf(productId)});
    }

    /**
     * Each device id that has at least one calc function, once per id. An error gives an empty
     * list, not null.
     */
    public ArrayList<Integer> getDeviceIdsWithFunctions() {
        ArrayList<Integer> deviceIds = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery("select distinct(deviceId) as deviceId from calc_functions", null);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    deviceIds.add(cursor.getInt(cursor.getColumnIndexOrThrow("deviceId")));
                    cursor.moveToNext();
                }
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("Can't get devices with functions from DB.");
            e.printStackTrace();
        }
        return deviceIds;
    }

    /**
     * When several rows match, each pass of the loop overwrites function, so the last row the
     * cursor returns wins. No match or an error gives null.
     */
    public String getFunctionFormula(long productId, int deviceId) {
        try {
            String function = null;
            Cursor cursor = database.rawQuery("select function from calc_functions where deviceid=? and productid=?",
                    new String[]{String.valueOf(deviceId), String.valueOf(productId)});
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    function = cursor.getString(cursor.getColumnIndexOrThrow("function"));
                    cursor.moveToNext();
                }
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
            return function;
        } catch (Exception e) {
            return null;
        }
    }

    public String getFunctionFormulaForEngine(int productId) {
        // The demo engine always reads the formulas of device 1; any other engine's device id is used
        // as the device id.
        int deviceId = (EngineManager.getInstance().getActive().getTypeKey().equals(DemoEngine.typeKey))
                ? 1
                : EngineManager.getInstance().getActive().getDeviceId();
        return getFunctionFormula(productId, deviceId);
    }

    /**
     * count(*) always returns one row, so a device without functions gives 0; -1 appears only when
     * the query fails.
     */
    public int countFunctions(int deviceId) {
        int count = -1;
        try {
            Cursor cursor = database.rawQuery("select count(*) from calc_functions where deviceId=?", new String[]{String.valueOf(deviceId)});
            try {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("Can't get func count from DB.");
            e.printStackTrace();
        }
        return count;
    }

    /**
     * A device with no rows gets NULL from max(), read as 0, which is distinct from the -1
     * returned on error.
     */
    public long getCalcFunctionsLastUpdate(int deviceId) {
        long lastUpdate = -1;
        try {
            Cursor cursor = database.rawQuery("select max(lastUpdate) as lastUpdate from calc_functions where deviceId=?", new String[]{String.valueOf(deviceId)});
            try {
                cursor.moveToFirst();
                lastUpdate = cursor.getInt(cursor.getColumnIndexOrThrow("lastUpdate"));
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            Logger.error("Can't get maximum lastUpdate for formulas in DB.");
            e.printStackTrace();
        }
        return lastUpdate;
    }

    public long getCalcFunctionsLastUpdateTime() {
        return queryMaxLastUpdate("calc_functions");
    }

    public byte[] getProductGroupImage(int id) {
        // Appending "" turns the int into its decimal string for binding; queryBlob throws when no
        // group has this id.
        return queryBlob("select image from product_groups where id=?", new String[]{ id + ""});
    }

    /**
     * The photo-is-not-null filter makes a record without a photo yield an empty cursor, and
     * getBlob then throws; loadHistoryPhoto checks for the photo before calling this from its
     * background task.
     */
    public byte[] getHistoryPhoto(long id) {
        Cursor cursor = database.rawQuery("select photo from history where id=? and photo is not null", new String[] { String.valueOf(id)});
        cursor.moveToFirst();
        byte[] imageData = cursor.getBlob(0);
        cursor.close();
        return imageData;
    }

    /**
     * Newest first, at most 1000 records for the product. The date text must follow the yyyy-MM-dd
     * HH:mm:ss pattern written by insertMeasurementRecord, or parse throws. Any failure while
     * reading a row returns null for the whole call.
     */
    public ArrayList<MeasurementResult> getMeasurementsForProduct(int productId) {
        ArrayList<MeasurementResult> results = new ArrayList<>();
        Cursor measurements;
        try {
            measurements = database.rawQuery("select id, deviceId, date, long, lat, value, calc_value, place from history where product=? order by date desc limit 1000", new String[] { productId + ""});
            measurements.moveToFirst();
            while (!measurements.isAfterLast()) {
                MeasurementResult result = new MeasurementResult();

                result.productId = productId;
                result.deviceId = measurements.getInt(measurements.getColumnIndexOrThrow("deviceId"));
                result.id = measurements.getLong(measurements.getColumnIndexOrThrow("id"));
                result.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(measurements.getString(measurements.getColumnIndexOrThrow("date")));
                result.longitude = measurements.getDouble(measurements.getColumnIndexOrThrow("long"));
                result.latitude = measurements.getDouble(measurements.getColumnIndexOrThrow("lat"));
                result.rawValue = measurements.getInt(measurements.getColumnIndexOrThrow("value"));
                result.resultValue = measurements.getInt(measurements.getColumnIndexOrThrow("calc_value"));
                // A failed place read is caught on its own, so only that field stays unset and the
                // row is still kept.
                try
                {
                    result.place = measurements.getString(measurements.getColumnIndexOrThrow("place"));
                }
                catch (Exception e)
                {
                    Logger.debug("Can not get place from database");
                }
                result.isValid = true;
                results.add(result);
                measurements.moveToNext();
            }
            measurements.close();

        } catch (Exception e) {
            return null;
        }
        return results;
    }

    /**
     * Selects every history row whose sync_status is non-zero, whatever change it carries. Each
     * result keeps the status it was read with, so applySyncStatuses can later clear the bits
     * belonging to that snapshot.
     */
    public ArrayList<MeasurementResult> getUnsyncedMeasurements() {
        ArrayList<MeasurementResult> results = new ArrayList<>();
        Cursor measurements;
        try {
            measurements = database.rawQuery("select id, product, date, long, lat, value, calc_value, place, sync_status from history where sync_status<>0", null);
            measurements.moveToFirst();
            while (!measurements.isAfterLast()) {
                MeasurementResult result = new MeasurementResult();

                result.id = measurements.getLong(measurements.getColumnIndexOrThrow("id"));
                result.productId = measurements.getInt(measurements.getColumnIndexOrThrow("product"));
                result.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(measurements.getString(measurements.getColumnIndexOrThrow("date")));
                result.longitude = measurements.getDouble(measurements.getColumnIndexOrThrow("long"));
                result.latitude = measurements.getDouble(measurements.getColumnIndexOrThrow("lat"));
                result.rawValue = measurements.getInt(measurements.getColumnIndexOrThrow("value"));
                result.resultValue = measurements.getInt(measurements.getColumnIndexOrThrow("calc_value"));
                try
                {
                    result.place = measurements.getString(measurements.getColumnIndexOrThrow("place"));
                }
                catch (Exception e)
                {
                    Logger.debug("Can not get place from database");
                }
                result.syncStatus = measurements.getInt(measurements.getColumnIndexOrThrow("sync_status"));
                result.isValid = true;
                results.add(result);
                measurements.moveToNext();
            }
            measurements.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return results;
    }

    public Product getProductById(int productId) {
        Cursor cursor;
        Product item = null;
        String lang = FontLoader.getLanguageCode();
        // The group column is quoted because group is an SQL keyword; the calc_functions join adds
        // no selected column, yet it can add rows.
        cursor = database.rawQuery("select p.id, " +
                "coalesce(str1.string, str2.string)name, " +
                "\"group\", value, p.string " +
                "from products p " +
                "left join calc_functions cf on p.id = cf.productId and cf.deviceId = 1 " +
                "left join strings str1 on p.string = str1.id and str1.lang like ? " +
                "left join strings str2 on p.string = str2.id and str2.lang like 'en' " +
                "where p.id=?",
                new String[]{ lang, String.valueOf(productId) });
        try {
            // A product is built only when the query yields exactly one row; no row, or several
            // rows produced by the join, return null. Errors are not caught here.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                item = Product.fromCursor(cursor);
            }
        } catch (Throwable throwable) {
            if (cursor != null) cursor.close();
            throw throwable;
        }
        cursor.close();
        return item;
    }

    /**
     * Looks up the value stored for this group id under type 1 in the spec-data table. An absent
     * row and an error both return -1, and the finally block logs in both cases.
     */
    public int getGt6GroupId(long groupId) {
        int result = -1;
        Cursor cursor;
        try {
            cursor = database.rawQuery("select value from gt6_spec_data where type = 1 and id = ?",
                    new String[]{String.valueOf(groupId)});
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    result = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                }
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (result == -1)
                Logger.error("Can't convert group id for GT6. Requested groupId: " + groupId);
        }
        return result;
    }

    /**
     * Same lookup as the group method, but for product ids under type 2; -1 means no row or an
     * error.
     */
    public int getGt6ProductId(long productId) {
        int result = -1;
        Cursor cursor;
        try {
            cursor = database.rawQuery("select value from gt6_spec_data where type = 2 and id = ?",
                    new String[]{String.valueOf(productId)});
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    result = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                }
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (result == -1)
                Logger.error("Can't convert product id for GT6. Requested productId: " + productId);
        }
        return result;
    }

    public byte[] getProductImage(long productId) {
        return queryBlob("select image from products where id=?", new String[]{ String.valueOf(productId) });
    }

    /**
     * Returns the first column of the first row. try-with-resources closes the cursor even when
     * getBlob throws, which happens on an empty result, so an unknown id surfaces as an exception
     * rather than null.
     */
    private byte[] queryBlob(String query, String[] args) {
        try (Cursor cursor = database.rawQuery(query, args)) {
            cursor.moveToFirst();
            return cursor.getBlob(0);
        }
    }

    /**
     * The place is written first; flagPlaceChanged then reads the row's status and adds the
     * place-changed bit, so listeners notified last see both changes.
     */
    public void updateHistoryPlace(long id, String place) {
        ContentValues values = new ContentValues();
        values.put("place", place);
        database.update("history", values, "id=?", new String[] {String.valueOf(id)});
        flagPlaceChanged(id);
        DataChangeNotifier.getInstance().notifyDataChanged();
    }

    public Pair<Integer, String> getProductNameAndValue(String lang, int productId) {
        Cursor cursor;
        // The lang argument is replaced by the current language code, so the value a caller passes
        // has no effect.
        lang = FontLoader.getLanguageCode();
        Pair<Integer, String> product = null;
        try {
            cursor = database.rawQuery("select coalesce(str1.string, str2.string)name, " +
                    "value from products p " +
                    "left join strings str1 on p.string = str1.id and str1.lang like ? " +
                    "left join strings str2 on p.string = str2.id and str2.lang like 'en' " +
                    "where p.value is not null and p.id=?",
                    new String[]{lang, String.valueOf(productId)});
            cursor.moveToFirst();
            // Returns the pair (value, resolved name) only for exactly one product with a non-null
            // value; any other count, or an error, gives null.
            if (cursor.getCount() == 1) {
                product = new Pair<>(cursor.getInt(cursor.getColumnIndexOrThrow("value")), cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            cursor.close();
        } catch (Exception e) {
            return product;
        }
        return product;
    }
    /**
     * Lists products of one group that have a non-null value, sorted by the resolved name. pid
     * carries the product's string id, and the caller's lang is replaced by the current language
     * code.
     */
    public ArrayList<IconInfo> getProductEntriesForGroup(String lang, int groupId) {
        Cursor cursor;
        lang = FontLoader.getLanguageCode();
        ArrayList<IconInfo> products = new ArrayList<>();
        long execTime = System.currentTimeMillis();
        try {
            cursor = database.rawQuery("select p.id, " +
                    "coalesce(str1.string, str2.string)name, " +
                    "\"group\", " +
                    "value, " +
                    "(p.string)pid " +
                    "from products p " +
                    "left join strings str1 on p.string = str1.id and str1.lang like ? " +
                    "left join strings str2 on p.string = str2.id and str2.lang like 'en' " +
                    "where p.value is not null and \"group\"=? " +
                    "order by name asc",
                    new String[]{lang, String.valueOf(groupId) });
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    IconInfo product = new IconInfo();
                    product.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                    product.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    product.setStringId(cursor.getInt(cursor.getColumnIndexOrThrow("pid")));
                    product.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("group")));
                    product.setValue(cursor.getInt(cursor.getColumnIndexOrThrow("value")));
                    products.add(product);
                    cursor.moveToNext();
                }
                // Measures only the query plus the row loop, from the timestamp taken before
                // rawQuery.
                execTime = System.currentTimeMillis() - execTime;
                Logger.debug("exec time - " + execTime);
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return products;
    }

    /**
     * The pattern %criteria% gives a substring match on either the current-language or the English
     * name, so "app" becomes "%app%". SQLite's LIKE ignores case only for ASCII letters, and % or
     * _ inside criteria act as wildcards.
     */
    public ArrayList<IconInfo> searchProducts(String lang, String criteria) {
        Cursor cursor;
        lang = FontLoader.getLanguageCode();
        Logger.debug(criteria);
        ArrayList<IconInfo> products = new ArrayList<>();
        try {
            String sql = "select p.id, " +
                    "coalesce(str1.string, str2.string) name, " +
                    "\"group\", image, value " +
                    "from products p " +
                    "left join strings str1 on p.string = str1.id and str1.lang like ? " +
                    "left join strings str2 on p.string = str2.id and str2.lang like 'en' " +
                    "where str1.string like ? or str2.string like ? " +
                    "order by \"group\", str1.string, str2.string ";
            String pattern = "%" + criteria + "%";
            cursor = database.rawQuery(sql, new String[]{ lang, pattern, pattern });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                IconInfo product = new IconInfo();
                product.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                product.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                product.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("group")));
                product.setValue(cursor.getInt(cursor.getColumnIndexOrThrow("value")));
                product.setData(cursor.getBlob(cursor.getColumnIndexOrThrow("image")));
                products.add(product);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return products;
    }


    /**
     * Maps each device id from getDeviceNumberIds to its product ids in calc_functions. A device
     * without functions maps to an empty list and a failed query to null. append is fastest with
     * ascending keys and otherwise behaves like put.
     */
    public SparseArray<ArrayList<Integer>> getFunctionIdsByDevice() {
        ArrayList<Integer> deviceIds = getDeviceNumberIds();
        SparseArray<ArrayList<Integer>> productIdsByDevice = new SparseArray<>(deviceIds.size());
        for (Integer deviceId : deviceIds) {
            productIdsByDevice.append(deviceId, queryProductIdsForDevice(deviceId));
        }
        return productIdsByDevice;
    }

    public void updateHistoryLocation(Location location) {
        ContentValues values = new ContentValues();
        values.put("long", location.getLongitude());
        values.put("lat", location.getLatitude());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // 120000 ms is two minutes. Dates are compared as text, which orders correctly because the
        // format is fixed-width, and both this and insertMeasurementRecord format in the device's
        // default time zone.
        Date date = new Date(System.currentTimeMillis()-120000);
        Cursor cursor = database.rawQuery("select id from history where long is null and lat is null and date >= ?", new String[]{dateFormat.format(date)});
        cursor.moveToFirst();
        ArrayList<Long> ids = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            cursor.moveToNext();
        }
        cursor.close();
        // With no matching ids the clause becomes id in (), which SQLite accepts and matches
        // nothing.
        database.update("history", values, "id in (" + TextUtils.join(",", ids)+")", null);
        for (Long id : ids) {
            flagLocationChanged(id);
        }
        // Listeners are notified only when at least one row received coordinates.
        if (ids.size() > 0)
            DataChangeNotifier.getInstance().notifyDataChanged();
    }

    /**
     * Returns whether the record has a photo. With a null view it only answers that; otherwise it
     * starts the decode and returns true before the image appears. A reqWidth of -1 selects a
     * default square size.
     */
    public boolean loadHistoryPhoto(final ImageView view, final long id, int reqWidth, int reqHeight) {
        Cursor c = database.rawQuery("select id from history where id=? and photo is not null", new String[] { String.valueOf(id) });
        int items = c.getCount();
        c.close();
        if (view == null) {
            return items == 1;
        }
        if (reqWidth == -1) {
            // Density is truncated to an int, at least 1, before dividing. For example, 2.0 gives
            // 320, and 1.5 and 0.75 become 1, giving 640.
            reqWidth = 640 / Math.max(1, (int) context.getResources().getDisplayMetrics().density);
            reqHeight = reqWidth;
        }
        if (items == 1) {
            final int finalReqWidth = reqWidth;
            final int finalReqHeight = reqHeight;
            // doInBackground runs on a worker thread, so the read and decode stay off the UI
            // thread, and onPostExecute runs on the main thread where the view may be updated.
            new AsyncTask() {
                Bitmap bitmap;
                @Override
                protected Object doInBackground(Object[] params) {
                    byte[] img = getHistoryPhoto(id);
                    bitmap = GreentestApplication.productCatalog.decodeBitmap(img, finalReqWidth, finalReqHeight);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    NitratesDetectionFragment.crossfadeImage(view, bitmap);
                }
            }.execute();
            return true;
        }
        return false;
    }

    public boolean loadHistoryPhotoIcon(ImageView view, long id) {
        // getDimension returns pixels as a float, and the cast truncates it to the requested int
        // size.
        return loadHistoryPhoto(view, id, (int)context.getResources().getDimension(R.dimen.icons_reqwidth), (int)context.getResources().getDimension(R.dimen.icons_reqheight));
    }

    /**
     * Each result runs at most one clear, picked by the first bit found in the order new,
     * location, place, photo. For example, a status with location and place set but not new takes
     * the location branch, which clears only the location bit.
     */
    public void applySyncStatuses(ArrayList<MeasurementResult> synced) {
        for(MeasurementResult mr : synced) {
            int syncStatus = mr.syncStatus;
            if (SyncStatus.isNew(syncStatus)) {
                clearSyncedRecord(mr.id, syncStatus);
            } else if (SyncStatus.isLocationChanged(syncStatus)) {
                clearSyncedLocation(mr.id, syncStatus);
            } else if (SyncStatus.isPlaceChanged(syncStatus)) {
                clearSyncedPlace(mr.id, syncStatus);
            } else if (SyncStatus.isPhotoChanged(syncStatus)) {
                clearSyncedPhoto(mr.id, syncStatus);
            }
        }
    }

    /**
     * Exposes the shared handle for custom queries; the caller owns the returned cursor and must
     * close it.
     */
    public Cursor rawQuery(String query, String[] args) {
        return database.rawQuery(query, args);
    }

    /**
     * Compression, the update, the photo-changed flag and the notification all run on the task's
     * worker thread, so listeners are notified from that thread.
     */
    public void savePhotoAsync(final long historyRecordId, final Bitmap image) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] img = bos.toByteArray();
                ContentValues values = new ContentValues();
                values.put("photo", img);
                database.update("history", values, "id=?", new String[] {String.valueOf(historyRecordId)});
                flagPhotoChanged(historyRecordId);
                DataChangeNotifier.getInstance().notifyDataChanged();
                return null;
            }
        }.execute();
    }

    /**
     * Each call creates a new single-thread executor and hands it this one write.
     */
    public void saveHistoryPhotoAsync(final long historyRecordId, final Bitmap image, final Runnable onPhotoSaved) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            writeHistoryPhoto(image, historyRecordId, onPhotoSaved);
        });
    }

    /**
     * onPhotoSaved must be non-null; it runs on the executor's thread, after the photo row and its
     * sync bit are written and listeners have been notified.
     */
    private void writeHistoryPhoto(Bitmap image, long historyRecordId, Runnable onPhotoSaved) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] img = bos.toByteArray();
        ContentValues values = new ContentValues();
        values.put("photo", img);
        database.update("history", values, "id=?", new String[] {String.valueOf(historyRecordId)});
        flagPhotoChanged(historyRecordId);
        DataChangeNotifier.getInstance().notifyDataChanged();
        onPhotoSaved.run();
    }

    /**
     * Returns 0 when the row is missing or the read fails, so a flag method then builds a status
     * that holds only its own bit.
     */
    private int getSyncStatus(long measurementId) {
        int syncStatus = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select sync_status from history where id=?", new String[]{String.valueOf(measurementId)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                syncStatus = cursor.getInt(cursor.getColumnIndexOrThrow("sync_status"));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null)
            cursor.close();
        return syncStatus;
    }

    /**
     * The current status is re-read from the table rather than taken from the synced result, and
     * syncedStatus is handed to each change-bit clear together with it.
     */
    private void clearSyncedRecord(long measurementId, int syncedStatus) {
        int syncStatus = getSyncStatus(measurementId);
        syncStatus = SyncStatus.clearNew(syncStatus);
        syncStatus = SyncStatus.clearLocationChange(syncStatus, syncedStatus);
        syncStatus = SyncStatus.clearPlaceChange(syncStatus, syncedStatus);
        syncStatus = SyncStatus.clearPhotoChange(syncStatus, syncedStatus);
        updateHistorySyncStatus(measurementId, syncStatus);
    }

    private void clearSyncedLocation(long measurementId, int syncedStatus) {
        int syncStatus = getSyncStatus(measurementId);
        syncStatus = SyncStatus.clearLocationChange(syncStatus, syncedStatus);
        updateHistorySyncStatus(measurementId, syncStatus);
    }

    private void clearSyncedPlace(long measurementId, int syncedStatus) {
        int syncStatus = getSyncStatus(measurementId);
        syncStatus = SyncStatus.clearPlaceChange(syncStatus, syncedStatus);
        updateHistorySyncStatus(measurementId, syncStatus);
    }

    private void clearSyncedPhoto(long measurementId, int syncedStatus) {
        int syncStatus = getSyncStatus(measurementId);
        syncStatus = SyncStatus.clearPhotoChange(syncStatus, syncedStatus);
        updateHistorySyncStatus(measurementId, syncStatus);
    }

    /**
     * Read-modify-write of sync_status that adds the location-changed bit to the row's existing
     * bits; the photo and place variants below follow the same pattern.
     */
    private void flagLocationChanged(long measurementId) {
        int syncStatus = getSyncStatus(measurementId);
        syncStatus = SyncStatus.markLocationChanged(syncStatus);
        updateHistorySyncStatus(measurementId, syncStatus);
    }

    private void flagPhotoChanged(long measurementId) {
        int syncStatus = getSyncStatus(measurementId);
        syncStatus = SyncStatus.markPhotoChanged(syncStatus);
        updateHistorySyncStatus(measurementId, syncStatus);
    }

    private void flagPlaceChanged(long measurementId) {
        int syncStatus = getSyncStatus(measurementId);
        syncStatus = SyncStatus.markPlaceChanged(syncStatus);
        updateHistorySyncStatus(measurementId, syncStatus);
    }

    /**
     * When no row has this id, zero rows change and no error is raised.
     */
    private void updateHistorySyncStatus(long measurementId, int syncStatus) {
        ContentValues values = new ContentValues();
        values.put("sync_status", syncStatus);
        database.update("history", values, "id=?", new String[]{String.valueOf(measurementId)});
    }

    public void insertMeasurement(MeasurementResult res) {
        // The public entry point always notifies listeners; insertMeasurementRecord with false
        // lets a caller insert several rows and notify once.
        insertMeasurementRecord(res, true);
    }

    public void insertMeasurementRecord(MeasurementResult res, boolean notifyDataChanged) {
        ContentValues values = new ContentValues();
        values.put("product", res.productId);
        values.put("deviceId", res.deviceId);
        // With ignoreLowValues set, the serial column gets the fixed text emulated instead of the
        // connected BLE device's serial.
        values.put("deviceSerial", GreentestApplication.ignoreLowValues ? "emulated" : BleManager.getInstance().getSerialNumber());
        // Stored in the default time zone with this pattern, which the history readers parse and
        // updateHistoryLocation compares against.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(res.timestamp));
        values.put("long", res.longitude);
        values.put("lat", res.latitude);
        values.put("value", res.rawValue);
        values.put("calc_value", res.resultValue);
        values.put("sync_status", SyncStatus.NEW);
        // return id of inserted row
        res.id = database.insert("history", null, values);
        Logger.debug("result inserted. rowid - " + res.id);
        if (notifyDataChanged)
            DataChangeNotifier.getInstance().notifyDataChanged();
    }

    @SuppressLint("NewApi")
    public ArrayList<Integer> getDeviceNumberIds() {
        // Errors are caught without logging, leaving the list empty, but the engine check below
        // still runs and can add its id.
        ArrayList<Integer> deviceNumbers = new ArrayList<>();
        Cursor cursor;
        try {
            cursor = database.rawQuery("select distinct id from device_numbers", null);
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    deviceNumbers.add(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                }
            } catch (Throwable throwable) {
                if (cursor != null) cursor.close();
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
        }

        // device 10 is listed whenever the MotoMod engine is available
        if (MotoModEngine.isAvailable(context))
            deviceNumbers.add(10);

        return deviceNumbers;
    }

    /**
     * Each call returns a new upserter bound to the shared handle.
     */
    public RecordUpserter getDeviceNumberDao() {
        if (database == null) return null;
        return new RecordUpserter(database);
    }
}
