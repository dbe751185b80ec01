/*
 * Holds the string keys, endpoint pieces, broadcast actions and numeric codes shared by the app's
 * network, preference and UI code. URLs are built by concatenation, for example APPLICATIONS_URL
 * plus the selected app ID plus THINGS_URL, so the leading and trailing slashes of these pieces
 * must line up. Several names serve both as JSON field names in API bodies and as
 * SharedPreferences keys, such as ACCESS_TOKEN. The fields without final are mutable static state
 * shared by every caller.
 */
package com.daltevan.thinaer.sonarmobileandroid.common;

public class AppConstants {

    /**
     * ApiIntentRefreshToken appends this to AUTH_URL plus "authentication/" to form the refresh
     * endpoint.
     */
    public static final String REFRESH_URL ="refresh";

    public static final String AUTH_URL = "https://auth.sonar.example/";

    public static final String APPLICATIONS_URL = "https://api.sonar.example/";

    public static final String PLACES_URL = "/places/";
    public static final String THINGS_URL = "/things/";

    /**
     * These three names are both the JSON keys read from the refresh response and the preference
     * keys the tokens are stored under.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String ID_TOKEN = "idToken";
    public static final String USER = "user";
    public static final String APPLICATIONS = "applications";
    public static final String PERIPHERALS ="/peripherals/";


    public static final String SEARCH = "/search/";
    public static final String USER_DETAILS = "users";

    public static final String AUTHORIZATION = "Authorization";
    public static final String CURRENT_PAGE_COUNT = "currentPageCount";
    /**
     * Preference key where ApiIntentService stores the pageCount from the things response.
     */
    public static final String TOTAL_PAGE_COUNT = "totalPageCount";


    //SHARE PREFERENCES
    public static final String ASSIGNED_APP_LIST = "assignedAppList";
    /**
     * These keys hold the Gson JSON of the cached collections written and read by CommonMethod's
     * save and fetch methods.
     */
    public static final String ALL_APP_LIST = "all_app_list";
    public static final String PLACES_LIST = "placesList";
    public static final String THINGS_LIST = "thingsList";
    public static final String THINGS_DEVICE_LIST = "thingsDeviceList";

    /**
     * Unlike the constants above, these keys are not final, so any code can reassign them and
     * change which preference entry is read or written.
     */
    public static String EULA_ACCEPT = "eula_accept";
    public static String IS_LOGGED_IN = "isLoggedIn";
    /**
     * Mutable flag shared across the process; it starts as false whenever the class is loaded.
     */
    public static boolean FREEZING_STATUS = false;
    public static String THROTTLING_TIMER = "throttling_timer";
    public static String DELETE_TIMEOUT = "delete_timeout";
    public static String LOWER_RANGE = "lower_range";
    public static String HIGHER_RANGE = "higher_range";

    public static final String APP_URL = "url";
    public static final String APP_ID = "_id";
    public static final String APP_UID = "uid";
    public static final String APP_NAME = "name";

    public static final String APP_COUNT = "appCount";
    public static final String SELECTED_APP = "selectedApp";
    public static final String SELECTED_THING ="selectedThing";

    public static final String AUTHENTICATED = "authenticated";

    /**
     * ID, NAME, DEVICE_ID, LAST_LOCATION, LAST_CHECKIN and ONLINE_STATUS are field names read from
     * things and places results, and the device ID also keys the cached maps.
     */
    public static final String ID = "id";
    public static final String THINGS = "things";
    public static final String PLACES = "places";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ALTERNATE_ID = "alternateIdentifier";
    public static final String DEVICE_ID = "deviceId";
    public static final String MODEL ="model";
    public static final String LAST_LOCATION = "lastLocation";
    public static final String LAST_CHECKIN = "lastCheckin";
    public static final String LAST_SEEN = "lastPing";
    /**
     * Things responses list their entries under this key, while places responses use PLACES.
     */
    public static final String RESULT = "results";
    public static final String ONLINE_STATUS = "onlineStatus";
    public static final String DOCS = "docs";

    public static final String OUT_OF_REACH = "Out of reach";
    public static final String WITHIN_REACH = "Within reach";
    public static boolean REFRESH_TOKEN_CALLED = false;

    public static final String NEARBY = "Nearby";
    public static int PREVIOUS_TAB = 0;

    public static final String LOGIN_URL = "authentication/login";
    public static final String LOGOUT = "authentication/logout";

    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String MESSAGE = "message";

    public static final String TIMESTAMP = "timestamp";

    public static final int GEIGER_TAB = 0;
    public static final int DETAILS_TAB = 1;
    public static final int NOT_REGISTERED = 0;
    public static final int REGISTERED = 1;

    /**
     * ApiIntentService broadcasts ACTION_TOKEN_EXPIRE on an auth failure or an unauthorized body,
     * and ACTION_TOKEN_NOTIFY when a things load ends in any other way.
     */
    public static final String ACTION_RESTART_SERVICE = "com.thinaer.sonarmobile.ACTION_RESTART_SERVICE";
    public static final String ACTION_TOKEN_EXPIRE = "com.thinaer.ACTION_TOKEN_EXPIRE";
    public static final String ACTION_TOKEN_NOTIFY = "com.thinaer.ACTION_TOKEN_NOTIFY";

    public static final int REQUEST_ENABLE_BT = 1;

}
