/*
 * Runs a background job that swaps the stored refresh token for a new set of tokens, but only when
 * the user is logged in and a network is available. Callers start it with enqueueWork, and
 * JobIntentService then calls onHandleWork on a worker thread. That method checks the login flag
 * and connectivity, and getRefreshToken posts a JSON body to the refresh endpoint through the
 * shared Volley queue. The response callback later writes the access, refresh and ID tokens into
 * the app's shared preferences, where the other API requests read the access token.
 */
package com.daltevan.thinaer.sonarmobileandroid.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiIntentRefreshToken extends JobIntentService {

    private static final String TAG = ApiIntentRefreshToken.class.getSimpleName();
    /**
     * Job ID that JobIntentService uses for this service's work. It is kept different from the
     * 1000 used by ApiIntentService, so the two jobs stay apart.
     */
    static final int REFRESH_TOKEN_JOB_ID = 1001;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context) {
        // Each call enqueues a new, empty Intent, and onHandleWork reads nothing from it.
        enqueueWork(context, ApiIntentRefreshToken.class, REFRESH_TOKEN_JOB_ID, new Intent(context, ApiIntentRefreshToken.class));
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onHandleWork() called with: intent = [" + intent + "]");

        /*Refresh token*/
        if (SonarApplication.getInstance().getPref().getBoolean(AppConstants.IS_LOGGED_IN , false) && CommonMethod.isNetConnected(this)) {
            // Runs only when the stored login flag is true and a network is active or connecting.
            // The flag defaults to false when unset; otherwise the job ends without sending a
            // request.
            getRefreshToken();
        }
    }

    private void getRefreshToken() {

        JSONObject jsonBody = new JSONObject();
        try {
            // If no refresh token is stored, the body carries an empty string under "token".
            jsonBody.put("token", SonarApplication.getInstance().getPref().getString(AppConstants.REFRESH_TOKEN, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request runs asynchronously. getRefreshToken returns at once, and the listeners
        // below run later from the request queue, possibly after onHandleWork has already
        // finished.
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, AppConstants.AUTH_URL + "authentication/" + AppConstants.REFRESH_URL,
                jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "onResponse: onHandleWork refresh");

                try {
                    // All three fields are read before any is stored, so if one is missing,
                    // getString throws and no token is written.
                    String accessToken = response.getString(AppConstants.ACCESS_TOKEN);
                    String refreshToken = response.getString(AppConstants.REFRESH_TOKEN);
                    String idToken = response.getString(AppConstants.ID_TOKEN);

                    SonarApplication.getInstance().getPrefEdit().putString(AppConstants.ACCESS_TOKEN, accessToken);
                    SonarApplication.getInstance().getPrefEdit().putString(AppConstants.REFRESH_TOKEN, refreshToken);
                    SonarApplication.getInstance().getPrefEdit().putString(AppConstants.ID_TOKEN, idToken);
                    SonarApplication.getInstance().getPrefEdit().commit();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only printed: the stored tokens stay as they were, and nothing is
                // broadcast.
                error.printStackTrace();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // Only a content-type header is sent; this request has no Authorization header
                // because the refresh token travels in the body.
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        SonarApplication.getInstance().addToRequestQueue(stringRequest);
    }
}
