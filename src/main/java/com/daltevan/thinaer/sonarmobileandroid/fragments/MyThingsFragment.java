/*
 * Shows the app-wide list of things in a list view, with a server search box and a tap-to-load
 * footer for further pages. The list data lives in SonarApplication: ThingsListAdapter reads its
 * things list directly, and getThings appends each new page to that same list and to its map keyed
 * by deviceId. Typing three or more characters points the adapter at a separate list that
 * getSearch fills from the server; a shorter query points it back at the shared list. The page
 * counters are kept in SonarApplication and preferences, so the footer shows only while pages
 * remain. A failed login on either request runs showResponseDialog, which logs the user out.
 */
package com.daltevan.thinaer.sonarmobileandroid.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daltevan.thinaer.sonarmobileandroid.MainActivity;
import com.daltevan.thinaer.sonarmobileandroid.R;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.CommonMethod;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thing tab listing thing.
 * Thing tab have search on thing and its pagination feature on list fetch.
 */

public class MyThingsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Built in init, so it exists only after onCreateView has run; onResume and the search
     * listeners rely on that.
     */
    public ThingsListAdapter thingsListAdapter;

    private View mRootView;
    private SearchView search;
    private String TAG = MyThingsFragment.class.getSimpleName();
    private LinearLayout list_headers;
    private TextView txt_noThings;
    /**
     * The "load more" row at the end of the list. It stays null while no further page exists or
     * after a search has removed it, and setPreviouse checks for null before building it again.
     */
    private ViewGroup footer;

    public MyThingsFragment() {
        // Required empty public constructor
    }

    /**
     * Gives the fragment an empty arguments bundle, so it reads all of its state from
     * SonarApplication and not from arguments.
     */
    public static MyThingsFragment newInstance() {
        MyThingsFragment fragment = new MyThingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_my_things, container, false);
        search = (SearchView) mRootView.findViewById(R.id.search);
        list_headers = (LinearLayout) mRootView.findViewById(R.id.list_headers);

        listView = (ListView) mRootView.findViewById(R.id.list_counter);
        listView.setOnItemClickListener(this);

        txt_noThings = (TextView) mRootView.findViewById(R.id.txt_noThings);

        // Reads the shared things list as it is when the view is built. An empty list shows only
        // the "no things" text, with the search box and the list hidden.
        if (SonarApplication.getInstance().getThingsList().size() > 0) {
            txt_noThings.setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        } else {
            txt_noThings.setVisibility(View.VISIBLE);
            search.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        init();
        return mRootView;
    }

    /*
   Sets up the SearchView. The server search is used only when 3 or more characters are entered,
   otherwise the full list is restored. Adds the "load more" footer while pages remain.
    */
    private void init() {
        // Must be created before the listeners below run, because every query change calls into
        // it.
        thingsListAdapter = new ThingsListAdapter();

        search = (SearchView) mRootView.findViewById(R.id.search);
        search.setActivated(true);
        search.setQueryHint("Type your keyword here");
        // Expanding and then iconifying and clearing focus leaves the search box closed, without
        // focus, once the screen opens.
        search.onActionViewExpanded();
        search.setIconified(true);
        search.clearFocus();

        // Tapping the closed box opens it and focuses it, so the user can type at once.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setIconified(false);
                search.requestFocusFromTouch();
            }
        });


        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                String query = newText.trim();
                DetailsFragment.searchQuery = query;
                // Only three or more characters start a server search. For example "ab" restores
                // the full list, and "abc" sends a search for "abc".
                if (query.length() >= 3) {
                    thingsListAdapter.getFilter().filter(query);
                    thingsListAdapter.notifyDataSetChanged();

                } else {
                    // Points the adapter back at the shared list and may add the footer again,
                    // since a search removes it.
                    thingsListAdapter.setPreviouse();
                    thingsListAdapter.notifyDataSetChanged();
                }
                return false;
            }

        });

        // The close button clears the query with submit on. That runs onQueryTextChange with an
        // empty string, so the saved query becomes empty and the full list comes back.
        search.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setQuery("", true);
                CommonMethod.hideKeyboard(getActivity(), search);

            }
        });

        // Fills in a query saved from an earlier view. Because it submits, the query goes through
        // onQueryTextChange and the search runs again.
        if (DetailsFragment.searchQuery.length() > 0) {
            search.onActionViewExpanded();
            search.setQuery(DetailsFragment.searchQuery, true);
            search.setIconified(false);
        }
        // The footer appears only when more than one page exists and the last one isn't loaded
        // yet. For example, with 4 pages and page 2 loaded the footer is added, and with page 4
        // loaded it isn't. A missing totalPageCount reads as 0, which gives no footer.
        if (SonarApplication.getInstance().getPref().getInt("totalPageCount", 0) > 1) {
            if (!(SonarApplication.getInstance().getCurrentPageCount() == SonarApplication.getInstance().getPref().getInt("totalPageCount", 0))) {
                LayoutInflater inflater = getLayoutInflater();
                footer = (ViewGroup) inflater.inflate(R.layout.my_things_footer, listView, false);
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getThings();
                    }
                });
                // Added here in onCreateView, before onResume calls setAdapter. Android versions
                // before KitKat need a footer to be added before the adapter is set.
                listView.addFooterView(footer, null, true);
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        // Fragment Default
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared list may have changed while the fragment was paused, so the rows are
        // refreshed and the adapter is set again.
        thingsListAdapter.notifyDataSetChanged();
        listView.setAdapter(thingsListAdapter);
    }


    /*
    This method will called when any perticular Thing will selected
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Set whether or not the user is logged in.
        AppConstants.PREVIOUS_TAB = AppConstants.DETAILS_TAB;
        // Only a logged-in user can open the details. The tapped thing's id is saved as
        // "selectedThing" and MainActivity is told to switch to the details tab for it.
        if (SonarApplication.getInstance().getPref().getBoolean(AppConstants.IS_LOGGED_IN, false)) {
            // The position is counted in the adapter's current list, so during a search it points
            // into the search hits.
            BleDbDevice bleDbDevice = (BleDbDevice) thingsListAdapter.getItem(position);
            SonarApplication.getInstance().getPrefEdit().putString("selectedThing", bleDbDevice.getId());
            SonarApplication.getInstance().getPrefEdit().commit();
            ((MainActivity) getActivity()).setDetailsTab(bleDbDevice.getId());
        }
    }

    /*
    Fetches the next page of things (50 per page) from the server and appends them to the list
     */
    private void getThings() {
        // The page counter moves forward before the request is sent, so the URL asks for the next
        // page. For example, a counter of 1 requests page=2. Both failure paths below move it
        // back.
        SonarApplication.getInstance().setCurrentPageCount(SonarApplication.getInstance().getCurrentPageCount() + 1);
        // Asks for 50 things per page for the selected app, newest check-in first.
        String url = "https://api.tracker-cloud.example/" + SonarApplication.getInstance().getPref().getString("selectedApp", "")
                + "/things/?page=" + SonarApplication.getInstance().getCurrentPageCount()
                + "&limit=50&sort=lastCheckin&order=desc";

        Log.d(TAG, "getThings onHandleWork : url = " + url);
        // Only a tap on the footer calls this method, so footer exists here. The spinner shows
        // until a reply or an error arrives.
        footer.findViewById(R.id.footer_loader).setVisibility(View.VISIBLE);
        StringRequest objectRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "onResponse: onHandleWork things " + response);
                        // A reply body that names UnauthorizedAccessException is treated as an
                        // expired token and never parsed.
                        if (response.contains("UnauthorizedAccessException")) {
                            showResponseDialog("The incoming token has expired");
                        } else {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("results");
                                // When the counter is 1 the page replaces the shared list and map
                                // instead of adding to them. With the increment above, that
                                // happens only when the counter started at 0.
                                if (SonarApplication.getInstance().getCurrentPageCount() == 1) {
                                    SonarApplication.getInstance().getThingsHashList().clear();
                                    SonarApplication.getInstance().getThingsList().clear();
                                }

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject devJsonObject = jsonArray.getJSONObject(i);
                                    String serialNo = devJsonObject.optString("deviceId", "");

                                    // The map is keyed by deviceId, so a repeated deviceId
                                    // replaces the earlier map entry while the list keeps both.
                                    // The map and the list each get their own BleDbDevice object
                                    // built from the same JSON values.
                                    SonarApplication.getInstance().getThingsHashList().put(serialNo, new BleDbDevice(devJsonObject.optString("id", ""), devJsonObject.optString("name", ""), devJsonObject.optString("deviceId", ""), devJsonObject.optString("lastCheckin", ""), 0, devJsonObject.optString("lastLocation", ""), devJsonObject.optString("onlineStatus", ""), -1, 0.0));
                                    SonarApplication.getInstance().getThingsList().add(new BleDbDevice(devJsonObject.optString("id", ""), devJsonObject.optString("name", ""), devJsonObject.optString("deviceId", ""), devJsonObject.optString("lastCheckin", ""), 0, devJsonObject.optString("lastLocation", ""), devJsonObject.optString("onlineStatus", ""), -1, 0.0));
                                }
                                SonarApplication.getInstance().getPrefEdit().putInt("totalPageCount", jsonObject.getInt("pageCount"));
                                SonarApplication.getInstance().getPrefEdit().commit();
                                Log.d(TAG, "onHandleWork onResponse: size " + SonarApplication.getInstance().getThingsHashList().size());
                                // A search may have removed the footer while the page loaded.
                                if (footer != null)
                                    footer.findViewById(R.id.footer_loader).setVisibility(View.GONE);
                                thingsListAdapter.notifyDataSetChanged();
                                // Once the counter reaches the total, no further page exists and
                                // the footer is taken off the list.
                                if (SonarApplication.getInstance().getCurrentPageCount() == SonarApplication.getInstance().getPref().getInt("totalPageCount", 0)) {
                                    listView.removeFooterView(footer);
                                    listView.invalidate();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The page is asked for again on the next tap of the footer.
                                SonarApplication.getInstance().setCurrentPageCount(SonarApplication.getInstance().getCurrentPageCount() - 1);
                                if (footer != null)
                                    footer.findViewById(R.id.footer_loader).setVisibility(View.GONE);
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The page is asked for again on the next tap of the footer.
                SonarApplication.getInstance().setCurrentPageCount(SonarApplication.getInstance().getCurrentPageCount() - 1);
                if (footer != null)
                    footer.findViewById(R.id.footer_loader).setVisibility(View.GONE);
                // Any error moves the page counter back. Only an AuthFailureError also shows the
                // expired-token dialog.
                if (error instanceof AuthFailureError) {
                    showResponseDialog("The incoming token has expired");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The stored access token is sent as the whole Authorization value, with no
                // prefix. It is empty if no token is saved.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));
                return headers;
            }
        };
        SonarApplication.getInstance().addToRequestQueue(objectRequest);
    }

    /*
    This Method will show some response to user according to response message
     */
    public void showResponseDialog(final String response) {
        // A reply that comes after the user has left this screen has no activity to show it in.
        if (getActivity() == null)
            return;
        // The dialog has no title bar. Its text and OK button come from the response_popup layout.
        final Dialog openDialog = new Dialog(getActivity());
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.response_popup);
        TextView txt_response = (TextView) openDialog.findViewById(R.id.txt_response);
        txt_response.setText(response);
        Button btn_ok = (Button) openDialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For the expired-token message, or any message containing "Unauthorized", OK logs
                // the user out. The email is read first because the clear below erases every
                // preference. Then the email comes back, the licence agreement stays accepted, the
                // user is marked logged out, the shared places and things are emptied, and
                // MainActivity leaves the details tab, moves to GEIGER_TAB and rebuilds its
                // drawer.
                if (response.equalsIgnoreCase("The incoming token has expired")) {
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
                } else if (response.contains("Unauthorized")) {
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
                // The dialog closes for every message, whether or not the logout ran.
                openDialog.cancel();
            }
        });
        openDialog.show();
    }

    /**
     * Shows either the shared things list or the current search hits, depending on where
     * bleDevices points. Filtering sends a server request and doesn't search the list in memory.
     */
    public class ThingsListAdapter extends BaseAdapter implements Filterable {
        /**
         * bleDevices is the list on screen. filterBleDevice always holds the shared things list,
         * so it can be restored after a search.
         */
        private ArrayList<BleDbDevice> bleDevices, filterBleDevice;
        private LayoutInflater mInflator;

        public ThingsListAdapter() {
            super();
            // Needs the fragment to be attached to an activity; init builds the adapter from
            // onCreateView, where it is.
            mInflator = MyThingsFragment.this.getActivity().getLayoutInflater();
            // Both fields point at the shared list object and don't copy it, so pages that
            // getThings appends show up after notifyDataSetChanged.
            bleDevices = SonarApplication.getInstance().getThingsList();
            filterBleDevice = SonarApplication.getInstance().getThingsList();
        }

        /**
         * Ends a search by pointing back at the full list. The footer is rebuilt only if a search
         * removed it and pages still remain, following the same rule as init.
         */
        public void setPreviouse() {
            bleDevices = filterBleDevice;
            if (footer == null) {
                if (SonarApplication.getInstance().getPref().getInt("totalPageCount", 0) > 1) {
                    if (!(SonarApplication.getInstance().getCurrentPageCount() == SonarApplication.getInstance().getPref().getInt("totalPageCount", 0))) {
                        LayoutInflater inflater = getLayoutInflater();
                        footer = (ViewGroup) inflater.inflate(R.layout.my_things_footer, listView, false);
                        footer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getThings();
                            }
                        });
                        listView.addFooterView(footer, null, true);
                    }
                }
            }
        }

        public void addDevice() {
            if (getActivity() != null) {
            }
        }

        /**
         * The count, the items and the rows all come from whichever list bleDevices points at
         * right now.
         */
        @Override
        public int getCount() {
            return bleDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return bleDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position stands in as the id, so ids are not stable across searches or page
            // loads.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // General ListView optimization code.
            ViewHolder viewHolder;
            // Reuse existing view
            if (view == null) {
                // A recycled row keeps its ViewHolder in its tag, so the child views are looked up
                // only once per row view.
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.txt_deviceName = (TextView) view.findViewById(R.id.txt_deviceName);
                viewHolder.txt_deviceRssi = (TextView) view.findViewById(R.id.txt_deviceRssi);
                viewHolder.txt_deviceMac = (TextView) view.findViewById(R.id.txt_mac);
                viewHolder.txt_deviceMacValue = (TextView) view.findViewById(R.id.txt_macValue);
                viewHolder.txt_timestampValue = (TextView) view.findViewById(R.id.txt_timestampValue);
                viewHolder.txt_location = (TextView) view.findViewById(R.id.txt_location);
                viewHolder.txt_distance = (TextView) view.findViewById(R.id.txt_deviceRange);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Log.d(TAG, "getView: size " + SonarApplication.getInstance().getThingsList().size());

            // Empty or null names show the unknown_device string.
            BleDbDevice device = bleDevices.get(i);
            final String deviceName = device.getDeviceName();
            viewHolder.txt_deviceName.setTextColor(Color.parseColor("#008598"));
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.txt_deviceName.setText(deviceName);
            } else
                viewHolder.txt_deviceName.setText(R.string.unknown_device);

            // The RSSI is shown with a leading minus. For example 70 shows "-70", and -1 shows
            // "-1" as it is.
            if (String.valueOf(device.getRssi()).contains("-")) {
                viewHolder.txt_deviceRssi.setText("" + device.getRssi());
            } else {
                viewHolder.txt_deviceRssi.setText("-" + device.getRssi());
            }
            // The MAC label and value are hidden together when the thing has no MAC id.
            if (device.getMacId().length() > 0) {
                viewHolder.txt_deviceMac.setVisibility(View.VISIBLE);
                viewHolder.txt_deviceMacValue.setVisibility(View.VISIBLE);
                viewHolder.txt_deviceMacValue.setText(": " + device.getMacId());
            } else {
                viewHolder.txt_deviceMac.setVisibility(View.GONE);
                viewHolder.txt_deviceMacValue.setVisibility(View.GONE);
            }

            viewHolder.txt_distance.setVisibility(View.VISIBLE);
            viewHolder.txt_distance.setText(device.getRange());
            viewHolder.txt_location.setVisibility(View.GONE);
            // An empty formatted date counts as no timestamp. A location that is empty or the
            // literal text "null" counts as no location. With both missing the row reads "Last
            // seen: Not Available".
            if (CommonMethod.getThingsDate(device.getTimestamp()).length() > 0) {
                if (device.getLocation().length() > 0 && !device.getLocation().equalsIgnoreCase("null")) {
                    viewHolder.txt_timestampValue.setText("Last seen at: " + device.getLocation() + " on " + CommonMethod.getThingsDate(device.getTimestamp()));
                } else {
                    viewHolder.txt_timestampValue.setText("Last seen: " + CommonMethod.getThingsDate(device.getTimestamp()));
                }
            } else {
                if (device.getLocation().length() > 0 && !device.getLocation().equalsIgnoreCase("null")) {
                    viewHolder.txt_timestampValue.setText("Last seen at: " + device.getLocation());
                } else {
                    viewHolder.txt_timestampValue.setText("Last seen: Not Available");
                }

            }

            // The RSSI view ends up hidden on every row, whatever text was set above.
            viewHolder.txt_deviceRssi.setVisibility(View.GONE);
            return view;
        }

        @Override
        public Filter getFilter() {
            // Android runs performFiltering on a worker thread and publishResults on the UI
            // thread.
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // This list is the same object that getSearch fills, so it can still be empty
                    // here and fill in when the server replies.
                    bleDevices = (ArrayList<BleDbDevice>) results.values; // has the filtered values
                    notifyDataSetChanged();  // notifies the data with new filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();

                    ArrayList<BleDbDevice> results = new ArrayList<>();
                    if (constraint != null) {
                        // Starts the server request and returns at once with results still empty.
                        // The hits arrive later through getSearch's response listener.
                        getSearch(constraint.toString(), results);
                        oReturn.values = results;
                        Log.d(TAG, "performFiltering: results : " + results.size());
                    } else {
                        bleDevices = filterBleDevice;

                    }
                    return oReturn;
                }
            };
        }

        /*
        This method will perform search to list of various thing entered by user, using the server REST api.
        Results are added to the given list asynchronously.
         */
        private void getSearch(final String query, final ArrayList<BleDbDevice> results) {
            // Asks the server for at most 20 things that match the URL-encoded query.
            String url = "https://api.tracker-cloud.example/" + SonarApplication.getInstance().getPref().getString("selectedApp", "")
                    + "/search/?q=" + URLEncoder.encode(query)
                    + "&limit=20&f=thing";

            StringRequest objectRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, " getSearch onResponse: onHandleWork things " + response);
                            // An expired token leaves the results list untouched and shows the
                            // logout dialog.
                            if (response.contains("UnauthorizedAccessException")) {
                                showResponseDialog("The incoming token has expired");
                            } else {

                                try {
                                    // The search reply is a bare JSON array, not the paged object
                                    // that getThings reads. The timestamp comes from lastPing
                                    // here, and from lastCheckin there.
                                    JSONArray jsonArray = new JSONArray(response);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject devJsonObject = jsonArray.getJSONObject(i);

                                        // Each hit is put at index 0 and the whole list is then
                                        // sorted with CommonMethod.getSortedList, so the order the
                                        // server sends decides only among equal scores. The search
                                        // score is passed as the last constructor argument, where
                                        // page loads pass 0.0.
                                        results.add(0, new BleDbDevice(devJsonObject.optString("id", ""), devJsonObject.optString("name", ""), devJsonObject.optString("deviceId", ""), devJsonObject.optString("lastPing", ""), 0, devJsonObject.optString("lastLocation", ""), devJsonObject.optString("onlineStatus", ""), -1, devJsonObject.optDouble("score", 0.0)));
                                    }
                                    CommonMethod.getSortedList(results);
                                    // bleDevices already points at results after publishResults,
                                    // so this refresh puts the hits on screen.
                                    notifyDataSetChanged();

                                    // Search hits aren't paged, so the load-more footer is
                                    // removed. Setting it to null lets setPreviouse build it again
                                    // when the search ends.
                                    if (footer != null) {
                                        footer.findViewById(R.id.footer_loader).setVisibility(View.GONE);
                                        thingsListAdapter.notifyDataSetChanged();
                                        listView.removeFooterView(footer);
                                        listView.invalidate();
                                        footer = null;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // Only an AuthFailureError leads to the logout dialog. Other errors leave the
                    // result list as it is.
                    if (error instanceof AuthFailureError) {
                        showResponseDialog("The incoming token has expired");
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));
                    return headers;
                }
            };
            SonarApplication.getInstance().addToRequestQueue(objectRequest);

        }
    }

    /**
     * Holds the child views of one row view, stored in the row's tag so that getView doesn't
     * search for them again.
     */
    static class ViewHolder {
        TextView txt_deviceName, txt_deviceRssi, txt_deviceMac, txt_deviceMacValue, txt_timestampValue, txt_location, txt_distance;
    }

}
