/*
 * Stores the results of the login and application-list responses. loginParser copies the tokens,
 * the user's email and the applications field into the shared preferences editor, records the
 * application count and a timestamp, and then commits. appParser fills the shared in-memory
 * application map, keyed by id, and then calls CommonMethod.saveAllAppData once.
 */
package com.daltevan.thinaer.sonarmobileandroid.common;

import com.daltevan.thinaer.sonarmobileandroid.models.AppClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    private static String TAG = ResponseParser.class.getSimpleName();

    public static void loginParser(JSONObject response, String username) {
        try {
            // All writes go through the one editor held by SonarApplication. If a JSONException is
            // thrown partway through, the commit is skipped, and the puts already made stay
            // pending in that editor until some later commit.
            SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, true);
            SonarApplication.getInstance().getPrefEdit().putString("email", username);
            SonarApplication.getInstance().getPrefEdit().putString("accessToken", response.getString("accessToken"));
            SonarApplication.getInstance().getPrefEdit().putString("refreshToken", response.getString("refreshToken"));
            SonarApplication.getInstance().getPrefEdit().putString("idToken", response.getString("idToken"));
            SonarApplication.getInstance().getPrefEdit().putString("applications", response.getJSONObject("user").getString("applications"));

            // The applications value is checked in its string form. A JSON null comes back from
            // getString as the text "null", and in that case the count is stored as 0. Without
            // this check, getJSONArray would throw on a null value.
            if (response.getJSONObject("user").getString("applications").equalsIgnoreCase("null"))
                SonarApplication.getInstance().getPrefEdit().putInt("appCount", 0);
            else
                SonarApplication.getInstance().getPrefEdit().putInt("appCount", response.getJSONObject("user").getJSONArray("applications").length());

            // The timestamp is the wall-clock time in milliseconds at which this login was stored.
            SonarApplication.getInstance().getPrefEdit().putLong("timestamp", System.currentTimeMillis());
            SonarApplication.getInstance().getPrefEdit().commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void appParser(JSONArray response) {
        try {
            for (int i = 0; i < response.length(); i++) {

                JSONObject jsonObj = response.getJSONObject(i);
                // The entry is keyed by id, so a later element with the same id replaces an
                // earlier one. Any missing field becomes "", which means every element without an
                // id shares the key "".
                SonarApplication.getInstance().getAllClassList().put(jsonObj.optString("id", ""), new AppClass(
                        jsonObj.optString("id", ""),
                        jsonObj.optString("uid", ""),
                        jsonObj.optString("name", ""),
                        jsonObj.optString("url", "")));
            }
            // This is called after the loop, so it runs once per response. If any element is not
            // an object, the exception skips this call, but the entries already added stay in the
            // map.
            CommonMethod.saveAllAppData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
