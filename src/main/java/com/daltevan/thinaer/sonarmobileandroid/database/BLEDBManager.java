/*
 * Keeps BLE scan results in SQLite, using one writable handle from BLEDB for the life of the
 * object. insert acts as an upsert keyed on macId: it tries update first and adds a new row only
 * when no existing row matched. Along the way it bumps the insertion and update counters in
 * SonarApplication. The read methods return every row unsorted, sorted by rssi in either
 * direction, or filtered by a substring of name or MAC. Each read maps cursor columns by position
 * into a BleDbDevice.
 */
package com.daltevan.thinaer.sonarmobileandroid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;

import java.util.ArrayList;

public class BLEDBManager {

    private static final String TAG = BLEDBManager.class.getSimpleName();
    private Context context;
    private SQLiteDatabase database;
    private BLEDB dbHelper;

    public BLEDBManager(Context c) {
        context = c;
        // fetching database.
        dbHelper = new BLEDB(context);
        // Opening the database here is what triggers BLEDB.onCreate or onUpgrade when needed. The
        // handle stays open until close is called.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * isRegistered is stored in the isRestricted column and id in the deviceId column. The id
     * primary key is never set here, so SQLite assigns it.
     */
    public void insert(String deviceName, String macId, String timestamp,
                        int rssi, String location,String distance,int isRegistered,String id) {

        ContentValues deviceValues = new ContentValues();
        deviceValues.put(BLEDB.KEY_MACID, macId);
        deviceValues.put(BLEDB.KEY_DEVICE_NAME, deviceName);
        deviceValues.put(BLEDB.KEY_TIMESTAMP, timestamp);
        deviceValues.put(BLEDB.KEY_RSSI, rssi);
        deviceValues.put(BLEDB.KEY_LOCATION, location);
        deviceValues.put(BLEDB.KEY_DISTANCE, distance);
        deviceValues.put(BLEDB.KEY_IS_RESTRICTED, isRegistered);
        deviceValues.put(BLEDB.KEY_DEVICE_ID, id);

        // Trace of the upsert with macId "AA". On the first call, update matches 0 rows, so a row
        // is inserted and insertions goes up by 1. On the second call, update matches 1 row,
        // updations goes up by 1 inside update, and no insert happens.
        if (update(deviceValues) == 0) {
            // database.insert reports failure by returning -1 instead of throwing. Its result is
            // not checked here, so the counter goes up either way.
            database.insert(BLEDB.TABLE_BLE, null, deviceValues);
            SonarApplication.getInstance().setInsertions(
                    SonarApplication.getInstance().getInsertions() + 1);
        }
    }

    public boolean checkDeviceExist(String macId)
    {

        String Query = "Select * from "+BLEDB.TABLE_BLE+" where macId"+" = ?";
        // The MAC is passed as a bound argument. String.valueOf turns a null macId into the text
        // "null", so a null is matched as that literal string.
        Cursor cursor = database.rawQuery(Query, new String[]{String.valueOf(macId)});
        // The method returns true when one or more rows share the MAC, and false when none do.
        if(cursor.getCount() <= 0){
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    public ArrayList<BleDbDevice> getBLEDeviceList() {

        ArrayList<BleDbDevice> deviceList = new ArrayList<BleDbDevice>();
        String Query = "Select * from "+ BLEDB.TABLE_BLE;

        Cursor cursor = database.rawQuery(Query, null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do
            {
                // Columns are read by position. Column 8 (deviceId) comes first, then columns 1 to
                // 7 in order. Column 0, the row id, is not read, and the last constructor argument
                // is always 0.
                BleDbDevice ble = new BleDbDevice(
                        cursor.getString(8),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7),
                        0);
                deviceList.add(ble);


            } while (cursor.moveToNext());
        }
        cursor.close();
        return deviceList;
    }

    public ArrayList<BleDbDevice> getBLEDeviceAscList() {

        ArrayList<BleDbDevice> deviceList = new ArrayList<BleDbDevice>();
        // Sorting is numeric on the integer rssi column, so with values -80 and -50, ascending
        // order puts -80 first.
        String Query = "Select * From "+ BLEDB.TABLE_BLE+" ORDER BY rssi ASC";

        Cursor cursor = database.rawQuery(Query,null);

        // The list stays empty when the table has no rows. The do-while runs only after
        // moveToFirst has placed the cursor on the first row.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                BleDbDevice ble = new BleDbDevice(
                        cursor.getString(8),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7),
                        0);
                deviceList.add(ble);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return deviceList;
    }

    public ArrayList<BleDbDevice> getBLEDeviceDescList() {

        ArrayList<BleDbDevice> deviceList = new ArrayList<BleDbDevice>();
        // This is the same mapping as the ascending query, but with the higher rssi first: for
        // example, -50 comes before -80.
        String Query = "Select * From "+ BLEDB.TABLE_BLE+" ORDER BY rssi DESC";

        Cursor cursor = database.rawQuery(Query, null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do
            {
                BleDbDevice ble = new BleDbDevice(
                        cursor.getString(8),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7),
                         0);
                deviceList.add(ble);


            } while (cursor.moveToNext());
        }
        cursor.close();
        return deviceList;
    }

    public ArrayList<BleDbDevice> getBLEDeviceFilteredAsc(String whereQuery) {

        ArrayList<BleDbDevice> deviceList = new ArrayList<BleDbDevice>();
        // The search text is bound twice and wrapped in % on both sides, so it matches anywhere in
        // deviceName or in macId. For example, "4F" matches a name "Tag4F" or a MAC containing
        // "4F". Because the text becomes part of a LIKE pattern, any % or _ it contains acts as a
        // wildcard, and SQLite's LIKE ignores ASCII case.
        String Query = "Select * From "+ BLEDB.TABLE_BLE+" WHERE "+ BLEDB.KEY_DEVICE_NAME+" LIKE ('%' || ? || '%') OR "+ BLEDB.KEY_MACID+" LIKE ('%' || ? || '%') ORDER BY rssi ASC";

        Cursor cursor = database.rawQuery(Query, new String[]{String.valueOf(whereQuery), String.valueOf(whereQuery)});

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do
            {
                BleDbDevice ble = new BleDbDevice(
                        cursor.getString(8),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7),
                        0);
                deviceList.add(ble);


            } while (cursor.moveToNext());
        }
        cursor.close();
        return deviceList;
    }

    public ArrayList<BleDbDevice> getBLEDeviceFilteredDesc(String whereQuery) {

        ArrayList<BleDbDevice> deviceList = new ArrayList<BleDbDevice>();
        // This uses the same substring filter as getBLEDeviceFilteredAsc, with results ordered by
        // rssi descending.
        String Query = "Select * From "+ BLEDB.TABLE_BLE+" WHERE "+ BLEDB.KEY_DEVICE_NAME+" LIKE ('%' || ? || '%') OR "+ BLEDB.KEY_MACID+" LIKE ('%' || ? || '%') ORDER BY rssi DESC";

        Cursor cursor = database.rawQuery(Query, new String[]{String.valueOf(whereQuery), String.valueOf(whereQuery)});

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do
            {
                BleDbDevice ble = new BleDbDevice(
                        cursor.getString(8),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7),
                        0);
                deviceList.add(ble);


            } while (cursor.moveToNext());
        }
        cursor.close();
        return deviceList;
    }


    public int update(ContentValues deviceValues) {
        // Every column in deviceValues is overwritten on every row whose macId equals the macId
        // inside deviceValues. If the values carry no macId, the lookup text becomes "null".
        int rows = database.update(
                BLEDB.TABLE_BLE,
                deviceValues,
                BLEDB.KEY_MACID + " = ?",
                new String[]{String.valueOf(deviceValues.get("macId"))});
        // The counter goes up once per call that changed any rows, not once per row changed.
        if (rows != 0) {
            SonarApplication.getInstance().setUpdations(
                    SonarApplication.getInstance().getUpdations() + 1);
        }
        return rows;
    }

    public void deleteDevice(String macId)
    {
        String queryDeleteRows = "delete from "+ BLEDB.TABLE_BLE +" where "+
                BLEDB.KEY_MACID + " = ?";
        // This removes every row with that MAC. The value is passed as a bound argument rather
        // than joined into the SQL.
        database.execSQL(queryDeleteRows, new Object[]{String.valueOf(macId)});
    }

    public void deleteAll() {
        // This empties the table but keeps the schema and indexes. SonarApplication.onCreate calls
        // it on every launch.
        database.execSQL("delete from " + BLEDB.TABLE_BLE);
    }
}
