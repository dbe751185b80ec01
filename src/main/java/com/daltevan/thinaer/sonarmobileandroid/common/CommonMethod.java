/*
 * Static helpers shared across the app: a connectivity check, Gson persistence of the app, things
 * and places collections held by SonarApplication, sorting by score, conversion of server
 * timestamps to local-time text, and small input checks. Each save method turns one
 * SonarApplication collection into a preference string. The matching fetch method reads that key
 * back with a TypeToken for the same generic type, so each save and fetch pair must agree on key
 * and type. Fetch methods return null when nothing has been saved yet, because Gson yields null
 * for a null string.
 */
package com.daltevan.thinaer.sonarmobileandroid.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.daltevan.thinaer.sonarmobileandroid.models.AppClass;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;
import com.daltevan.thinaer.sonarmobileandroid.models.PlacesDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.PLACES_LIST;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.THINGS_DEVICE_LIST;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.THINGS_LIST;

public class CommonMethod {

    private static String TAG = CommonMethod.class.getSimpleName();

    /**
     * Returns true while the active network is connected or still connecting, and false when there
     * is no active network.
     */
    public static boolean isNetConnected(Context activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    //Manage lists on shared preferences start
    public static void saveAllAppData() {
        SharedPreferences.Editor editor = SonarApplication.getInstance().getPrefEdit();
        Gson gson = new Gson();
        // Serialises the whole collection each time, replacing the previous string stored under
        // the key.
        String json = gson.toJson(SonarApplication.getInstance().getAllClassList());

        editor.putString(AppConstants.ALL_APP_LIST, json);
        editor.apply();
        editor.commit();
    }

    public static void saveAssignedAppData() {
        SharedPreferences.Editor editor = SonarApplication.getInstance().getPrefEdit();
        Gson gson = new Gson();
        String json = gson.toJson(SonarApplication.getInstance().getAssignedAppList());

        editor.putString(AppConstants.ASSIGNED_APP_LIST, json);
        editor.apply();
        editor.commit();
    }

    public static void saveThingsData() {
        SharedPreferences.Editor editor = SonarApplication.getInstance().getPrefEdit();
        Gson gson = new Gson();
        // The map is written as a JSON object keyed by device ID, which fetchThingsData reads back
        // as HashMap<String, BleDbDevice>.
        String json = gson.toJson(SonarApplication.getInstance().getThingsHashList());
        editor.putString(THINGS_LIST, json);
        editor.apply();
        editor.commit();
    }
    public static void savePlacesData() {
        SharedPreferences.Editor editor = SonarApplication.getInstance().getPrefEdit();
        Gson gson = new Gson();
        String json = gson.toJson(SonarApplication.getInstance().getPlacesList());
        editor.putString(PLACES_LIST, json);
        editor.apply();
        editor.commit();
    }

    public static void saveThingsDeviceListData() {
        SharedPreferences.Editor editor = SonarApplication.getInstance().getPrefEdit();
        Gson gson = new Gson();
        String json = gson.toJson(SonarApplication.getInstance().getThingsList());
        editor.putString(THINGS_DEVICE_LIST, json);
        editor.apply();
        editor.commit();
    }

    public static  HashMap<String, AppClass> fetchAllAppListData() {
        Gson gson = new Gson();
        // Returns null if this key was never saved, so callers must check before using the result.
        return gson.fromJson(SonarApplication.getInstance().getPref().getString(AppConstants.ALL_APP_LIST, null), new TypeToken<HashMap<String, AppClass>>() {}.getType());
    }

    public static  ArrayList<String> fetchAssignedAppListData() {
        Gson gson = new Gson();
        return gson.fromJson(SonarApplication.getInstance().getPref().getString(AppConstants.ASSIGNED_APP_LIST, null), new TypeToken<ArrayList<String>>() {}.getType());
    }

    public static  HashMap<String , BleDbDevice> fetchThingsData() {
        Gson gson = new Gson();
        return gson.fromJson(SonarApplication.getInstance().getPref().getString(THINGS_LIST, null), new TypeToken<HashMap<String , BleDbDevice>>() {}.getType());
    }

    public static  HashMap<String , PlacesDevice> fetchPlacesData() {
        Gson gson = new Gson();
        return gson.fromJson(SonarApplication.getInstance().getPref().getString(PLACES_LIST, null), new TypeToken<HashMap<String , PlacesDevice>>() {}.getType());
    }

    public static ArrayList<BleDbDevice> fetchThingsDeviceListData() {
        Gson gson = new Gson();
        // Restores the ordered list, which can still hold entries whose duplicate device IDs were
        // merged in the map.
        return gson.fromJson(SonarApplication.getInstance().getPref().getString(THINGS_DEVICE_LIST, null), new TypeToken<ArrayList<BleDbDevice>>() {}.getType());
    }
    //Manage lists on shared preferences end


    //sort according to score
    public static void getSortedList(ArrayList<BleDbDevice> thingaerArrayList) {

        // Sorts by score, highest first; equal scores keep their order.
        Collections.sort(thingaerArrayList, new Comparator<BleDbDevice>() {
            @Override
            public int compare(BleDbDevice bo1,
                               BleDbDevice bo2) {

                // Double.compare treats NaN as larger than every number, so with the arguments
                // swapped, NaN scores sort to the front.
                return Double.compare(bo2.getScore(), bo1.getScore());
            }
        });
    }

    /**
     * Reads a UTC timestamp in yyyy-MM-dd'T'HH:mm:ss form and returns it in the device's time zone
     * as yyyy-MM-dd HH:mm:ss; for example, 06:13:56 UTC becomes 08:13:56 in a UTC+2 zone. Null,
     * the text "null" and unparsable input all return "Not Available".
     */
    public static String getDate(String date) {
        String output = "Not Available";

        if (date != null) {
            if (!date.equalsIgnoreCase("null")) {
                Log.d(TAG, "getDate: time= " + date);

                // parse ignores any text after the matched pattern, so input with a trailing Z or
                // milliseconds still parses.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                outputFormat.setTimeZone(TimeZone.getDefault());

                Date d = null;

                try {
                    d = sdf.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // If parsing failed d is null here and the output stays "Not Available".
                if (d != null)
                    output = outputFormat.format(d);
            }
        }
        return output;
    }

    //e.g. 2018-09-05T06:13:56Z
    public static String getThingsDateWithoutMilisecounds(String checkInTime) {
        // No locale is given, so the device's default locale applies. The Z must appear literally
        // right after the seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        output.setTimeZone(TimeZone.getDefault());

        Date d = null;
        try {
            d = sdf.parse(checkInTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formatted = null;
        if (d != null) {
            formatted = output.format(d);
        }
        // Returns null on a parse failure, which getThingsDate uses as the signal to try the
        // millisecond format.
        return formatted;
    }


    //2018-08-27T11:20:11.542Z
    public static String getThingsDateWithMilisecounds(String checkInTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        output.setTimeZone(TimeZone.getDefault());

        Date d = null;
        try {
            d = sdf.parse(checkInTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formatted = null;
        if (d != null) {
            formatted = output.format(d);
        }
        return formatted;
    }


    public static String getThingsDate(String checkInTime){
        String dateToShow = "";
        if (checkInTime != null) {
            if (!checkInTime.equalsIgnoreCase("null")) {
                // The plain-seconds form is tried first. A value with milliseconds fails it,
                // because '.' does not match the literal Z, and is then read by the millisecond
                // form. If both fail, the raw text is returned; null or "null" gives an empty
                // string.
                if (getThingsDateWithoutMilisecounds(checkInTime) == null) {
                    if(getThingsDateWithMilisecounds(checkInTime) != null){
                        dateToShow = getThingsDateWithMilisecounds(checkInTime);
                    } else {
                        dateToShow = checkInTime;
                    }
                } else {
                    dateToShow = getThingsDateWithoutMilisecounds(checkInTime);
                }
            }
        }
        return dateToShow;
    }

    /**
     * Returns epoch milliseconds only for the millisecond form. The text "null", or any other
     * format such as a timestamp without milliseconds, returns 0.
     */
    public static long getThingsToMiliseconds(String checkInTime){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        output.setTimeZone(TimeZone.getDefault());

        Date d = null;
        long miliseconds = 0;
        if (!checkInTime.equalsIgnoreCase("null")){
            try {
                d = sdf.parse(checkInTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(d != null){
                miliseconds = d.getTime();
            }

        }

        return miliseconds;
    }


    public static void hideKeyboard(Activity activity, View view){
        // Hides the soft keyboard for whichever view currently has focus; with no focused view it
        // does nothing.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static boolean isNumeric(String strNum) {
        boolean isNum = false;
        try {
            // Accepts anything Double.parseDouble takes, such as "3", " 2.5 ", "1e3" or "NaN", and
            // returns false for null.
            Double.parseDouble(strNum);
            isNum = true;
        } catch (NumberFormatException | NullPointerException nfe) {
        }
        return isNum;
    }

    public static boolean isValidMobile(String phone) {
        // matches() requires the whole string to fit the platform pattern, not just part of it.
        return Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidMail(String emailId){
        return Patterns.EMAIL_ADDRESS.matcher(emailId).matches();
    }

}
