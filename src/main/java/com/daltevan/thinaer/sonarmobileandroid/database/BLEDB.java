/*
 * Defines the SQLite schema for stored BLE scan results: a single BLEDevices table with nine
 * columns, plus indexes on macId, rssi and deviceName. BLEDBManager reads rows by column position,
 * so the column order in CREATE_BLE_TABLE is part of the contract: 0 id, 1 deviceName, 2 macId, 3
 * timestamp, 4 rssi, 5 location, 6 distance, 7 isRestricted, 8 deviceId.
 */
package com.daltevan.thinaer.sonarmobileandroid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BLEDB extends SQLiteOpenHelper {

    private static final String TAG = BLEDB.class.getSimpleName();
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file. Raising
     * it makes onUpgrade run on the next open, and onUpgrade discards all stored rows.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "BLEManager";

    // Table Names
    public static final String TABLE_BLE = "BLEDevices";

    // BLE Table - column names
    public static final String KEY_ID = "id";
    public static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_MACID = "macId";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_RSSI = "rssi";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_IS_RESTRICTED ="isRestricted";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_DEVICE_NAME_INDEX = "deviceNameIndex";
    public static final String KEY_MACID_INDEX = "macIdIndex";
    public static final String KEY_RSSI_INDEX = "rssiIndex";
    // Table Create Statements
    String CREATE_BLE_TABLE = "CREATE TABLE " + TABLE_BLE + "("
            + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DEVICE_NAME + " TEXT,"
            + KEY_MACID + " TEXT," + KEY_TIMESTAMP + " TEXT,"
            + KEY_RSSI + " INTEGER," + KEY_LOCATION + " TEXT,"
            + KEY_DISTANCE + " TEXT"+", "+ KEY_IS_RESTRICTED +" INTEGER, "+ KEY_DEVICE_ID+" TEXT"+")";

    /**
     * The macId index serves the equality lookups in BLEDBManager's update, checkDeviceExist and
     * deleteDevice.
     */
    public static final String CREATE_INDEX_MACID = "CREATE INDEX "+ KEY_MACID_INDEX+" ON "+ TABLE_BLE+" ("+ KEY_MACID+")";
    /**
     * The rssi index serves the ORDER BY rssi queries.
     */
    public static final String CREATE_INDEX_RSSI = "CREATE INDEX "+ KEY_RSSI_INDEX+" ON "+ TABLE_BLE+" ("+ KEY_RSSI+")";
    public static final String CREATE_INDEX_DEVICE_NAME =  "CREATE INDEX "+ KEY_DEVICE_NAME_INDEX+" ON "+ TABLE_BLE+" ("+ KEY_DEVICE_NAME+")";

    public BLEDB(Context context) {
        // Passing null as the cursor factory selects SQLite's default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the table and its indexes
        db.execSQL(CREATE_BLE_TABLE);
        // The indexes are created after the table because each one refers to it.
        db.execSQL(CREATE_INDEX_MACID);
        db.execSQL(CREATE_INDEX_RSSI);
        db.execSQL(CREATE_INDEX_DEVICE_NAME);

    }

    /**
     * oldVersion and newVersion are ignored. Any version change drops the whole table and rebuilds
     * the current schema, so every stored scan row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLE);

        // Create new tables
        onCreate(db);
    }
}
