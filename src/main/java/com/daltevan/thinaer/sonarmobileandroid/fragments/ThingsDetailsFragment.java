/*
 * Shows the details of the thing chosen in the shared preferences ("selectedApp" and
 * "selectedThing"), loaded from the REST service with the stored access token, and lets the user
 * edit its notes. On creation, when CommonMethod.isNetConnected reports a connection, it queues a
 * GET for the thing and a GET for its latest peripheral reading, then opens one loading dialog
 * that the callbacks of both requests close. The thing's JSON is kept in contextJson. A notes edit
 * fetches the thing again, sets the new notes on it, sends it back in a PUT and then reloads the
 * details. Failure and token-expired messages are shown by showResponseDialog, whose OK button can
 * log the user out and return MainActivity to the Geiger tab.
 */
package com.daltevan.thinaer.sonarmobileandroid.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.daltevan.thinaer.sonarmobileandroid.MainActivity;
import com.daltevan.thinaer.sonarmobileandroid.R;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.CommonMethod;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ThingsDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ThingsDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag, the class's simple name; every Log.d call here uses it.
     */
    private String TAG = ThingsDetailsFragment.class.getSimpleName();


    /**
     * Root of the inflated layout, set in onCreateView; every view field below is found in it, so
     * they are all null until onCreateView has run.
     */
    private View mRootView;
    private TextView txt_back;
    /**
     * Shared loading dialog. showDialog builds a new one each time and stores it here, and the
     * network callbacks dismiss whatever this field holds when they finish. It stays null if
     * onCreateView found no connection, until editNotes calls showDialog.
     */
    private ProgressDialog progress;
    /**
     * Temperature and humidity rows, made visible by getThingPeripherals only when the reading has
     * that value.
     */
    private LinearLayout layout_temperature, layout_humidity;
    /**
     * Value views: getThingDetails fills details, keywords, notes, beacon type, beacon id and
     * status, and getThingPeripherals fills battery, temperature and humidity.
     */
    private TextView txt_detailsValue, txt_keywordValue, txt_beaconTypeValue, txt_beaconIdValue, txt_batteryLevelValue, txt_statusValue, txt_tempratureValue, txt_humidityValue, txt_notesValue;
    /**
     * Editable copy of the notes, hidden until the edit-notes menu item swaps it in for
     * txt_notesValue; it is hidden again only after a notes PUT succeeds.
     */
    private EditText edt_notesValue;


    /**
     * Latest thing JSON from the server. getThingDetails stores each parsed response here, and
     * editNotes replaces it with a freshly fetched copy holding the new notes, which the notes PUT
     * then serializes as its body. Null until the first details response arrives.
     */
    private JSONObject contextJson;

    /**
     * Both are set from each details response: deviceName from "name", beaconId from the top-level
     * "deviceId". beaconId is the key used to look up location and range in the app-wide things
     * map.
     */
    private String deviceName = "", beaconId = "";


    /**
     * Attaches an empty argument bundle; the thing to show is not passed in but read from the
     * shared preferences when each request is built.
     */
    public static ThingsDetailsFragment newInstance() {
        ThingsDetailsFragment fragment = new ThingsDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ThingsDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected on this fragment; without it the edit-notes item would not appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_things_details, container, false);

        // Back label, made clickable; onClick recognises it by its id.
        txt_back = (TextView) mRootView.findViewById(R.id.txt_back);
        txt_back.setText("\u00AB "+getString(R.string.go_back));
        txt_back.setOnClickListener(this);

        txt_detailsValue = (TextView) mRootView.findViewById(R.id.txt_detailsValue);


        txt_keywordValue = (TextView) mRootView.findViewById(R.id.txt_keyword_value);
        txt_notesValue = (TextView) mRootView.findViewById(R.id.txt_notesValue);
        txt_beaconTypeValue = (TextView) mRootView.findViewById(R.id.txt_beaconTypeValue);
        txt_beaconIdValue = (TextView) mRootView.findViewById(R.id.txt_beaconIdValue);
        txt_batteryLevelValue = (TextView) mRootView.findViewById(R.id.txt_batteryLevelValue);
        txt_statusValue = (TextView) mRootView.findViewById(R.id.txt_status_value);
        txt_tempratureValue = (TextView) mRootView.findViewById(R.id.txt_temperatureValue);
        txt_humidityValue = (TextView) mRootView.findViewById(R.id.txt_humidityValue);
        layout_temperature = (LinearLayout) mRootView.findViewById(R.id.layout_temperature);
        layout_humidity = (LinearLayout) mRootView.findViewById(R.id.layout_humidity);

        edt_notesValue = (EditText) mRootView.findViewById(R.id.edt_notesValue);

        // The editor starts hidden; the edit-notes menu item shows it.
        edt_notesValue.setVisibility(View.GONE);
        edt_notesValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Saving happens on the keyboard's Done action or an Enter key event. Either way the
        // keyboard is hidden and the event counts as handled, even when offline and nothing is
        // sent. The editor stays visible until a notes PUT succeeds, so a failed save leaves the
        // typed text in place.
        edt_notesValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The event is null when the action comes from the IME rather than a key, so it is
                // checked before its key code is read.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if(CommonMethod.isNetConnected(getActivity())) {
                        editNotes(v.getText().toString());

                    }else {
                        Toast.makeText(getActivity(), "Please check your internet connectivity", Toast.LENGTH_LONG).show();
                    }
                    CommonMethod.hideKeyboard(getActivity(),v);
                    handled = true;
                }
                return handled;
            }
        });

        // Both GETs are queued before showDialog runs. Volley posts responses to the main thread,
        // so none can run before this method returns, and by then progress holds the new dialog.
        // Offline, only a toast is shown and no request or dialog is made.
        if(CommonMethod.isNetConnected(getActivity())) {
            getThingDetails();
            getThingPeripherals();
            showDialog();
        }else{
            Toast.makeText(getActivity(), "Please check your internet connectivity", Toast.LENGTH_LONG).show();
        }

        return mRootView;
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Back calls setDetailsTab with an empty string, then returns to the tab recorded in
     * AppConstants.PREVIOUS_TAB. Only the Geiger and details tabs are handled, so any other value
     * leaves the tab selection as it is.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.txt_back:
                ((MainActivity) getActivity()).setDetailsTab("");
                if(AppConstants.PREVIOUS_TAB == AppConstants.GEIGER_TAB) {
                    ((MainActivity) getActivity()).setTabs(AppConstants.GEIGER_TAB);
                }else if(AppConstants.PREVIOUS_TAB == AppConstants.DETAILS_TAB){
                    ((MainActivity) getActivity()).setTabs(AppConstants.DETAILS_TAB);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_thing_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true for every item, so all selections end here and super is never called. The
     * edit-notes item only swaps the notes text view for the editor; nothing is sent until the
     * editor's Done action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_edit_notes:
                txt_notesValue.setVisibility(View.GONE);
                edt_notesValue.setVisibility(View.VISIBLE);

                break;
        }

        return true;
    }

    /**
     * Saves new notes in two requests: a GET of the current thing, then, from its success
     * callback, a PUT of that thing with context.notes set to str_notes. The PUT is built first
     * but queued only inside the GET callback, so it is never sent if the GET fails, the reply
     * reads as unauthorized, or the reply cannot be parsed.
     */
    private void editNotes(final String str_notes) {

        // Same URL that getThingDetails and the GET below read, built from the selected app and
        // thing in the shared preferences; a missing key gives an empty path segment.
        String mURL = "https://api.service.example/"+
                SonarApplication.getInstance().getPref().getString("selectedApp", "")+
                "/things/"+ SonarApplication.getInstance().getPref().getString("selectedThing","");

        Log.d(TAG, "getThing notes: url = "+mURL);

        try {

            // contextJson is null when the details never loaded. A stored response must hold a
            // "context" object, else a JSONException is caught below and only printed, so the
            // notes are not saved and no message is shown. The PUT sends the thing fetched below.
            JSONObject contObj = contextJson == null ? null : contextJson.getJSONObject("context");

            if(contObj != null) {
                contObj.put("notes",str_notes);
                contextJson.put("context", contObj);
            }

            Log.d(TAG, "editNotes: "+contextJson);
            // Opens a new loading dialog for the save; the GET callback closes it when the fetch
            // returns.
            showDialog();

            // Only a 200 status counts as success here, and the response body is never parsed, so
            // the success listener always receives an empty JSONObject. Any other status is turned
            // into a ParseError and goes to the error listener instead. The body is read when the
            // request is sent, from contextJson as the fetch below left it.
            final JsonObjectRequest mRequestNotes = new JsonObjectRequest(Request.Method.PUT, mURL, contextJson,
                    new Response.Listener<JSONObject>() {
                        // After a successful PUT both note views show the saved text, the editor
                        // is hidden, and the details are fetched again so the screen matches the
                        // server.
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "getThing notes onResponse: "+response);

                            edt_notesValue.setText(str_notes);
                            txt_notesValue.setText(str_notes);

                            edt_notesValue.setVisibility(View.GONE);
                            txt_notesValue.setVisibility(View.VISIBLE);
                            progress.dismiss();
                            getThingDetails();
                        }
                    }, new Response.ErrorListener() {
                // A failed PUT only logs and closes the dialog; the editor stays open with the
                // typed text and no message is shown.
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();
                    Log.d(TAG, "onErrorResponse: notes "+ error.getMessage());
                    progress.dismiss();
                }
            }
            ) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Response<JSONObject> responses;

                    try {
                        if (response.statusCode == 200) {
                            Log.d(TAG, "parseNetworkResponse: status code 200");
                            responses = Response.success(new JSONObject(),
                                    HttpHeaderParser.parseCacheHeaders(response));

                        } else {

                            responses = Response.error(new ParseError(response));
                        }
                    } catch (Exception e) {
                        responses = Response.error(new ParseError(e));
                    }
                    return responses;
                }

                @Override
                public byte[] getBody() {
                    return contextJson.toString().getBytes(StandardCharsets.UTF_8);
                }

                // The stored access token is sent as the raw Authorization value with no scheme
                // prefix; if none is stored the header value is empty.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));
                    params.put("Content-Type", "application/json");
                    return params;
                }

            };

            String mURL_thDetails = "https://api.service.example/"+
                    SonarApplication.getInstance().getPref().getString("selectedApp", "")+
                    "/things/"+ SonarApplication.getInstance().getPref().getString("selectedThing","");

            Log.d(TAG, "getThing Details: url = "+mURL_thDetails);
            // Fetch the current thing first, then send the notes update
            StringRequest request_thDetails = new StringRequest(Request.Method.GET, mURL_thDetails,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "getThing onResponse: "+response);

                            // The body is scanned as plain text: a reply containing "Unauthorized"
                            // or "unauthorized" anywhere, field values included, counts as an
                            // expired token, the PUT is skipped and the dialog whose OK logs the
                            // user out is shown.
                            if(!response.contains("Unauthorized") && !response.contains("unauthorized")) {

                                try {
                                    JSONObject mObj = new JSONObject(response);
                                    // The notes go into the freshly fetched thing, which the PUT
                                    // then sends, so newer changes on the server are kept.
                                    mObj.getJSONObject("context").put("notes", str_notes);
                                    contextJson = mObj;

                                    SonarApplication.getInstance().addToRequestQueue(mRequestNotes);

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    // A fetched thing with no "context" object ends here, so no
                                    // PUT is sent.
                                    showResponseDialog("Something went wrong.");
                                }

                            }else{
                                showResponseDialog("The incoming token has expired");
                            }
                            // Closes the save dialog as soon as the fetch returns, while a
                            // just-queued PUT may still be in flight; the PUT callbacks dismiss it
                            // again, which does nothing to a dialog already closed.
                            if(progress.isShowing())
                                progress.dismiss();

                        }
                    }, new Response.ErrorListener() {
                // Unlike getThingDetails, any failure other than an AuthFailureError shows
                // "Something went wrong.". For an AuthFailureError the body's JSON "message" is
                // shown if present; a body that is not JSON throws a JSONException that is only
                // printed, so no dialog appears.
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if(progress.isShowing())
                        progress.dismiss();

                    try {
                        if(error instanceof AuthFailureError) {

                            // The length test decodes with the platform default charset and the
                            // parse below with UTF-8; an empty body goes straight to the
                            // token-expired text.
                            if( new String(error.networkResponse.data).length() > 0)
                            {
                                if (new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("message", null) != null) {
                                    showResponseDialog(new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message"));
                                    Log.d(TAG, "onError onResponse: " + new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message"));
                                }else {
                                    showResponseDialog("The incoming token has expired");
                                }
                            }else{
                                showResponseDialog("The incoming token has expired");
                            }
                        }else{
                            showResponseDialog("Something went wrong.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }){
                // The GET sends only the Authorization header, holding the raw stored token.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));

                    return params;
                }

            };

            SonarApplication.getInstance().addToRequestQueue(request_thDetails);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the selected thing and fills every value view except battery, temperature and
     * humidity, which getThingPeripherals sets. It also stores the parsed JSON in contextJson and
     * sets deviceName and beaconId. Called from onCreateView and again after each successful notes
     * PUT.
     */
    private void getThingDetails() {

        String mURL = "https://api.service.example/"+
                SonarApplication.getInstance().getPref().getString("selectedApp", "")+
                "/things/"+ SonarApplication.getInstance().getPref().getString("selectedThing","");

        Log.d(TAG, "getThing Details: url = "+mURL);

        StringRequest request = new StringRequest(Request.Method.GET, mURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "getThing onResponse: "+response);

                        // Same plain-text check as in editNotes: a body containing either spelling
                        // of "unauthorized" shows the token-expired dialog and leaves the views as
                        // they were.
                        if(!response.contains("Unauthorized") && !response.contains("unauthorized")) {

                            try {

                                JSONObject mObj = new JSONObject(response);
                                // Stored before any field is read, so contextJson holds the new
                                // response even if a later step throws.
                                contextJson = mObj;
                                deviceName = mObj.optString("name");
                                String manufactureName = "";
                                // getString on a JSON null yields the text "null", so this test
                                // treats a null context like a missing one; manufacturer gets the
                                // same test one level down. Without a usable manufacturer, name
                                // and model stay empty and are left out of the summary.
                                if(mObj.has("context") && !mObj.getString("context").equalsIgnoreCase("null")) {
                                    if (mObj.optJSONObject("context").has("manufacturer") && !mObj.optJSONObject("context").getString("manufacturer").equalsIgnoreCase("null")) {
                                        JSONObject mManufatureObj = mObj.optJSONObject("context").optJSONObject("manufacturer");
                                        manufactureName = mManufatureObj.optString("name", "");

                                    }
                                }
                                String manufatureModel = "";
                                if(mObj.has("context") && !mObj.getString("context").equalsIgnoreCase("null")) {
                                    if (mObj.optJSONObject("context").has("manufacturer") && !mObj.optJSONObject("context").getString("manufacturer").equalsIgnoreCase("null")) {
                                        JSONObject mManufatureObj = mObj.optJSONObject("context").optJSONObject("manufacturer");
                                        manufatureModel = mManufatureObj.optString("model", "");

                                    }
                                }
                                String alternameIdentifier = "";
                                if(mObj.has("context") && !mObj.getString("context").equalsIgnoreCase("null")) {
                                    alternameIdentifier = mObj.optJSONObject("context").optString("alternateIdentifier", "");
                                }

                                String beaconName = "";
                                if(mObj.has("lastLocation") && !mObj.getString("lastLocation").equals("null")){
                                    JSONObject mLastObj = mObj.optJSONObject("lastLocation");
                                    beaconName = mLastObj.optString("deviceId", "");
                                }

                                // optString also turns a JSON null into the text "null", which is
                                // why the summary code below filters that text out of lastPing and
                                // location.
                                String lastDate = mObj.optString("lastPing","");


                                // Keywords are joined with ", " in array order, so ["cold",
                                // "fragile"] gives "cold, fragile". An empty array leaves the text
                                // empty, which later shows the no-keywords message.
                                JSONArray mArray = mObj.optJSONArray("keywords");
                                String keywords = "";
                                for (int i = 0; i < mArray.length(); i++) {

                                    if(keywords.length() > 0){
                                        keywords = keywords + ", "+mArray.getString(i);
                                    }else{
                                        keywords = mArray.getString(i);
                                    }

                                }

                                String notes = "";
                                if(mObj.has("context") && !mObj.getString("context").equalsIgnoreCase("null")) {
                                    notes = mObj.optJSONObject("context").optString("notes", "");
                                }

                                String beaconType = "";
                                // sensorAbilities are joined the same way and shown as the beacon
                                // type.
                                JSONArray mSensorArray = mObj.optJSONArray("sensorAbilities");
                                for (int j = 0; j < mSensorArray.length(); j++) {
                                    if (beaconType.length() > 0) {
                                        beaconType = beaconType + ", " + mSensorArray.optString(j);
                                    } else {
                                        beaconType = mSensorArray.optString(j);
                                    }

                                }

                                beaconId = mObj.optString("deviceId","");

                                // The summary grows piece by piece, skipping each empty part. For
                                // name "Pump", manufacturer "Maker", model "X2",
                                // alternateIdentifier "7", a stored location "Dock" and a lastPing
                                // it reads "Pump - Maker (model X2) with ID 7 was last seen  at
                                // Dock on " plus the date from CommonMethod.getThingsDate. "was
                                // last seen" appears only when a location or a date is present.
                                String thingsDetails = deviceName;
                                if(manufactureName.length() > 0)
                                    thingsDetails = thingsDetails + " - " + manufactureName;

                                if(manufatureModel.length() > 0)
                                    thingsDetails = thingsDetails +" (model "+manufatureModel+")";

                                if(alternameIdentifier.length() > 0)
                                    thingsDetails = thingsDetails +" with ID "+alternameIdentifier;

                                Log.d(TAG, "onResponse: beacon id "+SonarApplication.getInstance().getThingsHashList().containsKey(beaconId));
                                String sensorLocaiton = "";
                                // Location comes from the app-wide things map keyed by the
                                // top-level deviceId, not from this response; an id absent from
                                // the map gives no location.
                                if (SonarApplication.getInstance().getThingsHashList().containsKey(beaconId) && SonarApplication.getInstance().getThingsHashList().get(beaconId).getLocation() != null){
                                    sensorLocaiton = SonarApplication.getInstance().getThingsHashList().get(beaconId).getLocation();
                                }

                                if((sensorLocaiton.length() > 0 && !sensorLocaiton.equalsIgnoreCase("null")) || (lastDate.length() > 0 && !lastDate.equalsIgnoreCase("null"))  )
                                    thingsDetails = thingsDetails + " was last seen";

                                if(sensorLocaiton.length() > 0 && !sensorLocaiton.equalsIgnoreCase("null"))
                                    thingsDetails = thingsDetails + "  at "+ sensorLocaiton;

                                if(lastDate.length() > 0 && !lastDate.equalsIgnoreCase("null"))
                                    thingsDetails = thingsDetails + " on "+ CommonMethod.getThingsDate(lastDate);

                                txt_detailsValue.setText(thingsDetails);

                                if (keywords.length() > 0)
                                    txt_keywordValue.setText(keywords);
                                else
                                    txt_keywordValue.setText("This Thing does not have any keywords.");

                                txt_notesValue.setText(notes);

                                // The editor gets the same text as the read-only view, so it opens
                                // showing the saved notes.
                                edt_notesValue.setText(notes);
                                txt_beaconTypeValue.setText(beaconType);
                                txt_beaconIdValue.setText(beaconId);

                                // Status is the range held in that map for this beacon, or blank
                                // when the beacon is absent or has none.
                                if(SonarApplication.getInstance().getThingsHashList().containsKey(beaconId) && SonarApplication.getInstance().getThingsHashList().get(beaconId).getRange() != null)
                                    txt_statusValue.setText(SonarApplication.getInstance().getThingsHashList().get(beaconId).getRange());
                                else
                                    txt_statusValue.setText("");



                            } catch (JSONException e) {
                                // Every JSONException comes from the parsing above, before any
                                // view is set, so on failure the screen is unchanged although
                                // contextJson already holds the new response.
                                e.printStackTrace();

                                showResponseDialog("Something went wrong.");
                            }

                        }else{
                            showResponseDialog("The incoming token has expired");
                        }
                        // Closes the loading dialog only if still open; the peripherals callback
                        // may already have closed it.
                        if(progress.isShowing())
                            progress.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                if(progress.isShowing())
                    progress.dismiss();

                try {
                    // Only an AuthFailureError gets a dialog. If its body holds a JSON "message",
                    // that text is shown. If the body is empty or has no message, the fixed
                    // token-expired text is shown, and clicking OK on it logs the user out. Every
                    // other Volley error only closes the loading dialog.
                    if(error instanceof AuthFailureError) {

                        if( new String(error.networkResponse.data).length() > 0)
                        {
                            if (new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("message", null) != null) {
                                showResponseDialog(new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message"));
                                Log.d(TAG, "onError onResponse: " + new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message"));
                            }else {
                                showResponseDialog("The incoming token has expired");
                            }
                        }else{
                            showResponseDialog("The incoming token has expired");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));

                return params;
            }

        };

        SonarApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Asks the peripherals endpoint for one result (limit=1) and shows battery, temperature and
     * humidity from its "reading" object. An empty results array changes nothing; a missing
     * "results" or "reading" throws a JSONException before any view is set, and only the dialog is
     * closed.
     */
    private void getThingPeripherals() {

        String mURL = "https://api.service.example/"+
                SonarApplication.getInstance().getPref().getString("selectedApp", "")+
                "/things/"+ SonarApplication.getInstance().getPref().getString("selectedThing","")+
                "/peripherals/?limit=1";

        Log.d(TAG, "getThing Peripherals: url = "+mURL);

        StringRequest request = new StringRequest(Request.Method.GET, mURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "getThing Peripherals onResponse: "+response);


                        try {

                            JSONObject outerObj = new JSONObject(response);

                            JSONArray mArray = outerObj.getJSONArray("results");

                            if(mArray.length() > 0){
                                String batteryLevel = mArray.getJSONObject(0).
                                        getJSONObject("reading").optString("batteryLevel", "");
                                // The percent sign is always appended, so a reading without
                                // batteryLevel shows just "%".
                                txt_batteryLevelValue.setText(batteryLevel + "%");

                                String temperature = mArray.getJSONObject(0).
                                        getJSONObject("reading").optString("externalTemperature", "");
                                if(temperature.length() > 0) {
                                    layout_temperature.setVisibility(View.VISIBLE);
                                    // Keep at most two decimal places
                                    int dotIndex = temperature.indexOf(".");
                                    // Truncates rather than rounds: "72.4567" has its dot at index
                                    // 2, so it is cut at index 5 and shows "72.45"; "72.4" stays
                                    // whole because its length 4 is below 5; text without a dot is
                                    // shown as is.
                                    String shownTemperature = dotIndex >= 0 ? temperature.substring(0, Math.min(dotIndex + 3, temperature.length())) : temperature;
                                    txt_tempratureValue.setText(shownTemperature + "\u00B0F");
                                }

                                String humidity = mArray.getJSONObject(0).
                                        getJSONObject("reading").optString("relativeHumidity", "");
                                if(humidity.length() > 0) {
                                    layout_humidity.setVisibility(View.VISIBLE);
                                    // Humidity is shown as received with "%" appended, without
                                    // trimming.
                                    txt_humidityValue.setText(humidity + "%");
                                }
                            }

                           // Dismissed without an isShowing check, unlike the details callbacks;
                           // closing a dialog that is already closed does nothing.
                           progress.dismiss();

                        } catch (JSONException e) {
                            e.printStackTrace();

                            progress.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                progress.dismiss();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));

                return params;
            }

        };

        SonarApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Shows a title-less popup with the given text and an OK button. OK on the exact token-expired
     * text (in any case), or on any text containing "Unauthorized" or "unauthorized", logs the
     * user out; for any other text it only closes the popup.
     */
    public void showResponseDialog(String response) {
        // A reply that comes after the user has left this screen has no activity to show it in.
        if (getActivity() == null)
            return;

        final Dialog openDialog = new Dialog(getActivity());
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.response_popup);

        TextView txt_response = (TextView) openDialog.findViewById(R.id.txt_response);
        txt_response.setText(response);

        Button btn_ok = (Button) openDialog.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout keeps only the email: it is read before the preferences are cleared, then
                // written back with the EULA marked accepted and the logged-in flag false. The
                // shared places and things lists and the things map are emptied, and MainActivity
                // is sent to the Geiger tab with its drawer rebuilt.
                if(response.equalsIgnoreCase("The incoming token has expired")){
                    String email = SonarApplication.getInstance().getPref().getString("email", "");

                    SonarApplication.getInstance().getPrefEdit().clear();
                    SonarApplication.getInstance().getPrefEdit().apply();
                    SonarApplication.getInstance().getPrefEdit().commit();

                    SonarApplication.getInstance().getPrefEdit().putString("email", email);
                    SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.EULA_ACCEPT, true);
                    SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
                    SonarApplication.getInstance().getPrefEdit().commit();

                    SonarApplication.getInstance().getPlacesList().clear();
                    SonarApplication.getInstance().getThingsHashList().clear();
                    SonarApplication.getInstance().getThingsList().clear();

                    ((MainActivity) getActivity()).setDetailsTab("");
                    ((MainActivity) getActivity()).setTabs(AppConstants.GEIGER_TAB);
                    ((MainActivity) getActivity()).setupDrawer();
                }else{
                    // Same logout steps as above, for server messages that mention unauthorized.
                    if(response.contains("Unauthorized") || response.contains("unauthorized")){
                        String email = SonarApplication.getInstance().getPref().getString("email", "");

                        SonarApplication.getInstance().getPrefEdit().clear();
                        SonarApplication.getInstance().getPrefEdit().apply();
                        SonarApplication.getInstance().getPrefEdit().commit();

                        SonarApplication.getInstance().getPrefEdit().putString("email", email);
                        SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.EULA_ACCEPT, true);
                        SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
                        SonarApplication.getInstance().getPrefEdit().commit();

                        SonarApplication.getInstance().getPlacesList().clear();
                        SonarApplication.getInstance().getThingsHashList().clear();
                        SonarApplication.getInstance().getThingsList().clear();

                        ((MainActivity) getActivity()).setDetailsTab("");
                        ((MainActivity) getActivity()).setTabs(AppConstants.GEIGER_TAB);
                        ((MainActivity) getActivity()).setupDrawer();
                    }
                }
                // The popup closes in every case, after any logout.
                openDialog.cancel();
            }
        });

        openDialog.show();
    }

    /**
     * Each call makes a new non-cancelable ProgressDialog and stores it in progress; back does not
     * dismiss it, so only a network callback closes it.
     */
    private void showDialog(){
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading...");
        progress.setCancelable(false);
        progress.show();
    }

}
