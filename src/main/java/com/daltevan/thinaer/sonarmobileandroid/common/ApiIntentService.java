/*
 * Loads the things and places of the selected application from the API in the background and
 * caches them in the application object and shared preferences. enqueueWork schedules the job, and
 * when a network is available onHandleWork starts getThings and then getPlaces. Each of those
 * queues one request on the shared Volley queue and returns at once. The things callbacks replace
 * the cached things map and list, save them, store the page count and broadcast either a
 * token-expired or a notify action. The places callback replaces and saves the places map. Both
 * requests send the stored access token as the Authorization header.
 */
package com.daltevan.thinaer.sonarmobileandroid.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;
import com.daltevan.thinaer.sonarmobileandroid.models.PlacesDevice;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.ACCESS_TOKEN;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.ACTION_TOKEN_EXPIRE;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.ACTION_TOKEN_NOTIFY;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.APPLICATIONS_URL;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.AUTHORIZATION;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.DEVICE_ID;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.LAST_CHECKIN;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.LAST_LOCATION;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.ONLINE_STATUS;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.PLACES;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.PLACES_URL;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.RESULT;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.SELECTED_APP;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.THINGS_URL;
import static com.daltevan.thinaer.sonarmobileandroid.common.AppConstants.TOTAL_PAGE_COUNT;

public class ApiIntentService extends JobIntentService {

    private static final String TAG = ApiIntentService.class.getSimpleName();
    /**
     * Job ID for this service's work, kept different from the 1001 used by the refresh-token
     * service.
     */
    static final int DOWNLOAD_JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context) {
        enqueueWork(context, ApiIntentService.class, DOWNLOAD_JOB_ID, new Intent(context, ApiIntentService.class));
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onHandleWork() called with: intent = [" + intent + "]");


        /*load things and places data*/
        if (CommonMethod.isNetConnected(this)) {
            // Both methods only queue a request, so neither waits for the other, and their
            // responses can arrive in either order.
            getThings();
            getPlaces();
        }
    }


    private void getThings() {
        // Resets the shared page counter to 1, so this job fetches the first page whatever page
        // was loaded before.
        SonarApplication.getInstance().setCurrentPageCount(1);

        // Built as APPLICATIONS_URL plus the selected app ID plus THINGS_URL plus a query asking
        // for page 1, at most 50 things, newest check-in first. An unset selected app leaves that
        // path segment empty.
        final String thingsUrl = APPLICATIONS_URL + SonarApplication.getInstance().getPref().getString(SELECTED_APP, "") + THINGS_URL + "?page=" + SonarApplication.getInstance().getCurrentPageCount() + "&limit=50&sort=lastCheckin&order=desc";
        Log.d(TAG, "getThings onHandleWork : url = " + thingsUrl);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, thingsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "getThings : onResponse: onHandleWork things " + response);

                        // An expired token can show up inside a successful response body. Finding
                        // the exception name in the text sends ACTION_TOKEN_EXPIRE and leaves the
                        // cached things untouched.
                        if( response.contains("UnauthorizedAccessException")){
                            Intent intent = new Intent(ACTION_TOKEN_EXPIRE);
                            ApiIntentService.this.sendBroadcast(intent);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getJSONArray throws if the results key is missing, which jumps
                                // to the catch before anything is cleared.
                                JSONArray jsonArray = jsonObject.getJSONArray(RESULT);
                                // Both collections are cleared only after the body has parsed, so
                                // a malformed response keeps the old cached data.
                                SonarApplication.getInstance().getThingsHashList().clear();
                                SonarApplication.getInstance().getThingsList().clear();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // Things are keyed by device ID. Two results with the same ID,
                                    // or several with none (all keyed by the empty string),
                                    // collapse into one map entry, while the list keeps every
                                    // result.
                                    String macAddress = object.optString(DEVICE_ID, "");

                                    // Each result is built twice, as separate BleDbDevice objects
                                    // for the map and for the list. The constants 0, -1 and 0.0
                                    // fill the constructor arguments that the response does not
                                    // supply.
                                    SonarApplication.getInstance().getThingsHashList().put(macAddress, new BleDbDevice(object.optString(AppConstants.ID, ""), object.optString(AppConstants.NAME, ""), object.optString(DEVICE_ID, ""),
                                            object.optString(LAST_CHECKIN, ""), 0, object.optString(LAST_LOCATION, ""), object.optString(ONLINE_STATUS, ""), -1, 0.0));

                                    SonarApplication.getInstance().getThingsList().add(new BleDbDevice(object.optString(AppConstants.ID, ""), object.optString(AppConstants.NAME, ""), object.optString(DEVICE_ID, ""),
                                            object.optString(LAST_CHECKIN, ""), 0, object.optString(LAST_LOCATION, ""), object.optString(ONLINE_STATUS, ""), -1, 0.0));
                                }

                                // getInt throws if pageCount is missing. The collections have
                                // already been rebuilt in memory by then, but they are neither
                                // saved nor broadcast.
                                SonarApplication.getInstance().getPrefEdit().putInt(TOTAL_PAGE_COUNT, jsonObject.getInt("pageCount"));
                                SonarApplication.getInstance().getPrefEdit().commit();

                                // Writes the map and list as JSON under THINGS_LIST and
                                // THINGS_DEVICE_LIST, so CommonMethod's fetch methods can restore
                                // them later.
                                CommonMethod.saveThingsData();
                                CommonMethod.saveThingsDeviceListData();


                                Log.d(TAG, "onHandleWork onResponse: size " + SonarApplication.getInstance().getThingsHashList().size());


                                // Tells listeners that new things data is ready. It is sent only
                                // when parsing reached this point.
                                Intent intent = new Intent(ACTION_TOKEN_NOTIFY);
                                ApiIntentService.this.sendBroadcast(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // On any network error, the cached things are emptied both in memory and in
                // preferences, so readers see an empty set instead of older data.
                SonarApplication.getInstance().getThingsHashList().clear();
                SonarApplication.getInstance().getThingsList().clear();
                CommonMethod.saveThingsData();
                CommonMethod.saveThingsDeviceListData();

                Log.d(TAG, "getThings onErrorResponse: "+error.getMessage());

                // An AuthFailureError sends the token-expired action. Every other error still
                // sends the notify action, so listeners can reload the now-empty data.
                if (error instanceof AuthFailureError) {
                    Intent intent = new Intent(ACTION_TOKEN_EXPIRE);
                    ApiIntentService.this.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent(ACTION_TOKEN_NOTIFY);
                    ApiIntentService.this.sendBroadcast(intent);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                // The stored access token is sent as it is, with no scheme prefix; an empty string
                // is sent if none is stored.
                params.put(AUTHORIZATION, SonarApplication.getInstance().getPref().getString(ACCESS_TOKEN, ""));
                return params;
            }
        };

        // Initial timeout of 30000 ms, or 30 seconds. The default retry count and backoff
        // multiplier apply, and Volley grows the timeout on each retry.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);
        SonarApplication.getInstance().addToRequestQueue(stringRequest);
    }

    private void getPlaces() {
        // This request keeps Volley's default retry policy, unlike getThings, and sends no paging
        // or sorting parameters.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, APPLICATIONS_URL + SonarApplication.getInstance().getPref().getString(SELECTED_APP, "") + PLACES_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing places key throws before the clear, so the cached places
                            // stay as they were.
                            JSONArray jsonArray = jsonObject.getJSONArray(PLACES);
                            SonarApplication.getInstance().getPlacesList().clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Places are also keyed by device ID, so duplicate or missing IDs
                                // overwrite one another in the map.
                                String macAddress = object.optString(DEVICE_ID, "");

                                SonarApplication.getInstance().getPlacesList().put(macAddress, new PlacesDevice(object.optString(AppConstants.ID, ""), object.optString(AppConstants.NAME, ""), object.optString(DEVICE_ID, ""),
                                        object.optString(LAST_LOCATION, ""), object.optString(LAST_CHECKIN, "")));
                            }

                            // The places are only saved; unlike getThings, no broadcast announces
                            // them.
                            CommonMethod.savePlacesData();

                            Log.d(TAG, "onHandleWork onResponse: size " + SonarApplication.getInstance().getPlacesList().size());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors leave the cached places unchanged.
                error.printStackTrace();
                if (error instanceof AuthFailureError) {
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(AUTHORIZATION, SonarApplication.getInstance().getPref().getString(ACCESS_TOKEN, ""));
                return params;
            }
        };

        SonarApplication.getInstance().addToRequestQueue(stringRequest);
    }

}
