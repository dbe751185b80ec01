/*
 * Serves as the process-wide Application object, reachable through the static getInstance. On
 * startup it opens the BLE database and empties its table. It then creates the Volley queue, the
 * preferences and one shared editor, and empty in-memory collections. After that it restores the
 * throttling value from preferences, swaps in any cached collections returned by CommonMethod, and
 * starts Crashlytics through Fabric. The other classes read and change its state directly: for
 * example, ResponseParser writes through the editor and fills the app map, and BLEDBManager
 * increments the insertion and update counters.
 */
package com.daltevan.thinaer.sonarmobileandroid.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.daltevan.thinaer.sonarmobileandroid.database.BLEDBManager;
import com.daltevan.thinaer.sonarmobileandroid.models.AppClass;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;
import com.daltevan.thinaer.sonarmobileandroid.models.PlacesDevice;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

public class SonarApplication extends Application {

    /**
     * This field is null until onCreate runs, so getInstance called earlier returns null.
     */
    private static SonarApplication instance;
    private final String TAG = SonarApplication.class.getSimpleName();
    // DB Manager Class
    private BLEDBManager dbManager;
    private SharedPreferences pref;
    private SharedPreferences.Editor prefEdit;
    public static int TIMER_SECOUNDS = 0;

    private RequestQueue mRequestQueue;

    /**
     * These are running totals for the process. BLEDBManager.insert and BLEDBManager.update
     * increment insertions and updations through their setters. All three start at zero on each
     * launch.
     */
    private int totalScans = 0;
    private int insertions = 0;
    private int updations = 0;

    /**
     * The field starts at 100. onCreate then overwrites it with the stored preference, which also
     * falls back to 100 when nothing is stored.
     */
    private int THROTTLING_TIMER = 100;
    private HashMap<String, AppClass> allClassList;
    private HashMap<String, BleDbDevice> thingsHashList;
    private ArrayList<BleDbDevice> thingsList;
    private ArrayList<String> assignedAppList;
    private HashMap<String, PlacesDevice> placesList;

    public static SonarApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is assigned first, so getInstance already returns this object for any code
        // that runs during the rest of onCreate.
        instance = this;

        dbManager = new BLEDBManager(this);
        // The BLE table is wiped on every process start, so scan rows are never carried over from
        // an earlier run.
        dbManager.deleteAll();

        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only one editor is created here. Every caller of getPrefEdit shares it, so edits from
        // different callers pile up together until someone calls commit or apply.
        prefEdit = pref.edit();

        allClassList = new HashMap<>();
        assignedAppList = new ArrayList<>();
        thingsHashList = new HashMap<>();
        placesList = new HashMap<>();
        thingsList = new ArrayList<>();

        // The stored value is read under the AppConstants.THROTTLING_TIMER key, with 100 as the
        // default.
        setTHROTTLING_TIMER(pref.getInt(AppConstants.THROTTLING_TIMER, 100));

        // Each cached collection replaces the empty one created above only when the fetch returns
        // non-null. Otherwise the empty container is kept, so the getters never return null after
        // onCreate.
        if (CommonMethod.fetchPlacesData() != null) {
            placesList.clear();
            setPlacesList(CommonMethod.fetchPlacesData());
        }

        if (CommonMethod.fetchThingsData() != null) {
            thingsHashList.clear();
            setThingsHashList(CommonMethod.fetchThingsData());
        }

        if (CommonMethod.fetchThingsDeviceListData() != null) {
            thingsList.clear();
            setThingsList(CommonMethod.fetchThingsDeviceListData());

        }

        if (CommonMethod.fetchAllAppListData() != null) {
            allClassList.clear();
            setAllClassList(CommonMethod.fetchAllAppListData());
        }

        // Crash reporting is started last, after the rest of the state has been set up.
        Fabric.with(this, new Crashlytics());

    }

    public BLEDBManager getDbManager() {
        return dbManager;
    }

    public void setDbManager(BLEDBManager dbManager) {
        this.dbManager = dbManager;
    }

    public int getTotalScans() {
        return totalScans;
    }

    public void setTotalScans(int totalScans) {
        this.totalScans = totalScans;
    }

    public int getInsertions() {
        return insertions;
    }

    public void setInsertions(int insertions) {
        this.insertions = insertions;
    }

    public int getUpdations() {
        return updations;
    }

    public void setUpdations(int updations) {
        this.updations = updations;
    }

    public SharedPreferences getPref() {
        return pref;
    }

    public void setPref(SharedPreferences pref) {
        this.pref = pref;
    }

    /**
     * This returns the single shared editor, not a new one. Changes made through it are not saved
     * until commit or apply is called.
     */
    public SharedPreferences.Editor getPrefEdit() {
        return prefEdit;
    }

    public void setPrefEdit(SharedPreferences.Editor prefEdit) {
        this.prefEdit = prefEdit;
    }

    public int getTHROTTLING_TIMER() {
        return THROTTLING_TIMER;
    }

    public void setTHROTTLING_TIMER(int THROTTLING_TIMER) {
        this.THROTTLING_TIMER = THROTTLING_TIMER;
    }

    public RequestQueue getmRequestQueue() {
        return mRequestQueue;
    }

    public void setmRequestQueue(RequestQueue mRequestQueue) {
        this.mRequestQueue = mRequestQueue;
    }

    /**
     * Every request gets the same tag, the simple class name. Because of that, Volley's cancelAll
     * with this tag would cancel all of them together.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getmRequestQueue().add(req);
    }

    /**
     * Paging starts at 1, not 0.
     */
    private int currentPageCount = 1;

    /**
     * This returns the live map rather than a copy. ResponseParser.appParser adds entries to it
     * directly.
     */
    public HashMap<String, AppClass> getAllClassList() {
        return allClassList;
    }

    public void setAllClassList(HashMap<String, AppClass> allClassList) {
        this.allClassList = allClassList;
    }

    public HashMap<String, BleDbDevice> getThingsHashList() {
        return thingsHashList;
    }

    public void setThingsHashList(HashMap<String, BleDbDevice> thingsHashList) {
        this.thingsHashList = thingsHashList;
    }

    public HashMap<String, PlacesDevice> getPlacesList() {
        return placesList;
    }

    public void setPlacesList(HashMap<String, PlacesDevice> placesList) {
        this.placesList = placesList;
    }

    public ArrayList<BleDbDevice> getThingsList() {
        return thingsList;
    }

    public void setThingsList(ArrayList<BleDbDevice> thingsList) {
        this.thingsList = thingsList;
    }

    public ArrayList<String> getAssignedAppList() {
        return assignedAppList;
    }

    public void setAssignedAppList(ArrayList<String> assignedAppList) {
        this.assignedAppList = assignedAppList;
    }

    public int getCurrentPageCount() {
        return currentPageCount;
    }

    public void setCurrentPageCount(int currentPageCount) {
        this.currentPageCount = currentPageCount;
    }
}
