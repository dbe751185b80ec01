/*
 * Shows a live list of Bluetooth LE devices read from the local device database, refreshed on the
 * UI thread twice a second and aged out on a slower cycle. init() wires the views and starts two
 * Timers whose tasks post Runnables to Handlers, so list changes happen on the main thread. The
 * RSSI title's tag ("asc" or "desc") and the search query together choose which database query
 * LeDeviceListAdapter runs. A global freeze flag, toggled by the switch, stops ageing removals and
 * the activity's scanning. Tapping a registered device, when logged in, opens its details tab in
 * MainActivity.
 */
package com.daltevan.thinaer.sonarmobileandroid.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.MainActivity;
import com.daltevan.thinaer.sonarmobileandroid.R;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.CommonMethod;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.database.BLEDBManager;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on its host being MainActivity: the switch, item clicks and the refresh Runnable all cast
 * getActivity() to it.
 */
public class GeigerCounterFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    private View mRootView;
    /**
     * Created in init() on the main thread, so Runnables posted here from the Timer thread run on
     * the UI thread.
     */
    private Handler mHandler;
    private ListView listView;
    private TextView txtRssiTitle;
    /**
     * Holds the rows shown; replaced wholesale by addDevice() on every refresh tick rather than
     * updated in place.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private SearchView search;
    private SwitchCompat swt_freeze;
    BLEDBManager mDbController;
    /**
     * Drives the 500 ms refresh; a new one is made on each view creation and cancelled in
     * onDestroyView.
     */
    private Timer timer;
    /**
     * Drives the ageing pass at the DELETE_TIMEOUT preference interval, with the same lifetime as
     * timer.
     */
    private Timer deleteTimer;
    BroadcastReceiver receiverGeigerCounter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    private String TAG = GeigerCounterFragment.class.getSimpleName();
    /**
     * Refresh interval in milliseconds for notifyScanList(), so the list is reloaded from the
     * database about twice a second.
     */
    private static final long SCAN_PERIOD = 500;
    private static final long DELETE_PERIOD = 30000;
    private Handler mDeleteHandler;


    /**
     * Sets an empty argument Bundle, so the fragment carries no arguments.
     */
    public static GeigerCounterFragment newInstance() {
        GeigerCounterFragment fragment = new GeigerCounterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public GeigerCounterFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_geiger_counter, container, false);
        // Runs on every view creation, so views, adapter and both Timers are rebuilt each time the
        // fragment gets a new view.
        init();
        return mRootView;
    }

    /**
     * The order matters: the handlers, the RSSI title tag and the adapter must exist before
     * notifyScanList() and checkDevice(), because both Timers fire at once (delay 0) and their
     * Runnables read all three.
     */
    private void init() {
        mHandler = new Handler();
        mDeleteHandler = new Handler();
        listView = (ListView) mRootView.findViewById(R.id.list_counter);
        txtRssiTitle = (TextView) mRootView.findViewById(R.id.txt_rssi_title);
        // The tag is the sort state read by every query; starting at "desc" makes the first load
        // descending, and getTag().toString() would fail if it were left unset.
        txtRssiTitle.setTag(getString(R.string.desc));
        txtRssiTitle.setOnClickListener(this);
        search = (SearchView) mRootView.findViewById(R.id.search);
        search.setActivated(true);
        search.setQueryHint("Type your keyword here");
        // Starts the search box collapsed and iconified with the keyboard hidden, so it opens only
        // when tapped (see onClick).
        search.onActionViewCollapsed();
        search.setIconified(true);
        CommonMethod.hideKeyboard(getActivity(), search);
        search.clearFocus();
        search.setOnClickListener(this);
        swt_freeze = (SwitchCompat) mRootView.findViewById(R.id.swt_scan);
        swt_freeze.setOnCheckedChangeListener(this);
        mDbController = new BLEDBManager(getActivity());
        // Built after mDbController, which addDevice() needs on the first refresh tick.
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Surrounding spaces are ignored here, so a query of only spaces counts as empty
                // and restores the full list.
                String query = newText.trim();
                if (query.length() > 0) {

                    // addDevice() reads the query from the SearchView itself and runs the filtered
                    // database query in the current sort order.
                    mLeDeviceListAdapter.addDevice();
                    mLeDeviceListAdapter.notifyDataSetChanged();
                } else {

                    // Empty query: reloads the full sorted list and hides the keyboard.
                    mLeDeviceListAdapter.setPreviouse();
                    mLeDeviceListAdapter.notifyDataSetChanged();
                    CommonMethod.hideKeyboard(getActivity(), search);
                }
                return false;
            }
        });
        search.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting an empty query with submit true also fires onQueryTextChange(""), which
                // restores the full list through setPreviouse().
                search.setQuery("", true);
                CommonMethod.hideKeyboard(getActivity(), search);
            }
        });
        // Refresh starts before the adapter is attached in onResume(); notifyDataSetChanged() is
        // harmless until then.
        notifyScanList();
        checkDevice();
        listView.setOnItemClickListener(this);
    }

    private void notifyScanList() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the work is handed to
                // mHandler to touch the adapter on the UI thread.
                mHandler.post(runnable);
            }
        }, 0, SCAN_PERIOD);
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is set on each resume, so the list shows whatever the last refresh loaded.
        mLeDeviceListAdapter.notifyDataSetChanged();
        listView.setAdapter(mLeDeviceListAdapter);
        scanLeDevice(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void scanLeDevice(final boolean enable) {

        // Only redraws the root view; the enable flag is not read here, and actual scanning is
        // controlled through MainActivity.
        mRootView.invalidate();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a refresh that was already posted but not yet run when the fragment is destroyed.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView starts new Timers through init(), so both end with the view, and no
        // refresh or delete callback is left posted.
        timer.cancel();
        deleteTimer.cancel();
        mHandler.removeCallbacks(runnable);
        mDeleteHandler.removeCallbacks(deleteRunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search:
                search.setIconified(false);
                search.requestFocusFromTouch();
                break;
            case R.id.txt_rssi_title:
                // Toggles between "asc" and "desc"; any other tag value becomes "asc". Comparison
                // ignores case.
                if (view.getTag().toString().equalsIgnoreCase(getString(R.string.asc))) {
                    txtRssiTitle.setTag(getString(R.string.desc));
                } else {
                    txtRssiTitle.setTag(getString(R.string.asc));
                }
                // Reloads in the new order at once instead of waiting for the next 500 ms tick.
                mLeDeviceListAdapter.addDevice();
                mLeDeviceListAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Keeps two lists: bleDevices is what the ListView shows, filterBleDevice is a second copy of
     * the last unfiltered load that setPreviouse() falls back to.
     */
    private class LeDeviceListAdapter extends BaseAdapter implements Filterable {
        private ArrayList<BleDbDevice> bleDevices;
        private LayoutInflater mInflator;
        /**
         * Only assigned when the query is empty, so it keeps the last full list while a search is
         * active.
         */
        private ArrayList<BleDbDevice> filterBleDevice;

        public LeDeviceListAdapter() {
            super();
            bleDevices = new ArrayList<>();
            filterBleDevice = new ArrayList<>();
            mInflator = getActivity().getLayoutInflater();
            getFilter();
        }

        /**
         * Calls addDevice() first; with an empty query that reloads both lists, and bleDevices
         * then becomes the second copy fetched for filterBleDevice.
         */
        public void setPreviouse() {
            addDevice();
            bleDevices = filterBleDevice;
        }

        public void addDevice() {
            // Skips the reload when detached, since getString() and the database need an attached
            // activity.
            if (getActivity() == null) return;
            // Empty (or blank) query loads every device in the chosen order; otherwise only rows
            // matching the query are loaded.
            if (search.getQuery().toString().trim().length() == 0) {
                if (txtRssiTitle.getTag().toString().equalsIgnoreCase(getString(R.string.asc))) {
                    bleDevices = mDbController.getBLEDeviceAscList();
                    // Fetched a second time rather than sharing the list, so each list is a
                    // separate result of the same query.
                    filterBleDevice = mDbController.getBLEDeviceAscList();

                } else if (txtRssiTitle.getTag().toString().equalsIgnoreCase(getString(R.string.desc))) {
                    bleDevices = mDbController.getBLEDeviceDescList();
                    filterBleDevice = mDbController.getBLEDeviceDescList();

                }
            } else {
                if (txtRssiTitle.getTag().toString().equalsIgnoreCase(getString(R.string.asc))) {
                    // A non-empty query leaves filterBleDevice unchanged, so clearing the search
                    // can return to the full list.
                    bleDevices = mDbController.getBLEDeviceFilteredAsc(search.getQuery().toString());
                } else if (txtRssiTitle.getTag().toString().equalsIgnoreCase(getString(R.string.desc))) {
                    bleDevices = mDbController.getBLEDeviceFilteredDesc(search.getQuery().toString());
                }
            }

        }

        // Drops unknown devices that have not been seen within the delete timeout.
        public void removeDevice() {
            // Walks by index because rows are removed during the loop; the i-- after each removal
            // makes the next element, which shifts into slot i, get checked.
            for (int i = 0; i < bleDevices.size(); i++) {

                // Checked per row, so flipping the freeze switch mid-pass stops further removals.
                if (!AppConstants.FREEZING_STATUS) {
                    // Devices in the things map or the places map are kept whatever their age.
                    // Only devices in neither are removed.
                    if (!SonarApplication.getInstance().getThingsHashList().containsKey(bleDevices.get(i).getMacId())
                            && !SonarApplication.getInstance().getPlacesList().containsKey(bleDevices.get(i).getMacId())) {
                        // Timestamps are either a numeric epoch-millisecond string or another
                        // format that CommonMethod.getThingsToMiliseconds() converts to
                        // milliseconds.
                        if (CommonMethod.isNumeric(bleDevices.get(i).getTimestamp())) {
                            // Example: with the default timeout of 30000 and a timestamp 31000 ms
                            // old, 31000 >= 30000, so the row is deleted from the database and the
                            // list.
                            if ((System.currentTimeMillis() - Long.parseLong(bleDevices.get(i).getTimestamp())) >= SonarApplication.getInstance().getPref().getInt(AppConstants.DELETE_TIMEOUT, 30000)) {
                                mDbController.deleteDevice(bleDevices.get(i).getMacId());
                                bleDevices.remove(i);
                                // Steps back so the element that moved into position i is not
                                // skipped.
                                i--;
                                mLeDeviceListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Same age test as above, for timestamps that are not plain numbers.
                            if ((System.currentTimeMillis() - CommonMethod.getThingsToMiliseconds(bleDevices.get(i).getTimestamp())) >= SonarApplication.getInstance().getPref().getInt(AppConstants.DELETE_TIMEOUT, 30000)) {
                                mDbController.deleteDevice(bleDevices.get(i).getMacId());
                                bleDevices.remove(i);
                                i--;
                                mLeDeviceListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }

        public void clear() {
            this.bleDevices.clear();
        }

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
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Rows are recycled: a ViewHolder is made once per inflated row and reused through the
            // view tag.
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.txt_deviceName = (TextView) view.findViewById(R.id.txt_deviceName);
                viewHolder.txt_deviceRssi = (TextView) view.findViewById(R.id.txt_deviceRssi);
                viewHolder.txt_deviceMacValue = (TextView) view.findViewById(R.id.txt_macValue);
                viewHolder.txt_timestampValue = (TextView) view.findViewById(R.id.txt_timestampValue);
                viewHolder.txt_location = (TextView) view.findViewById(R.id.txt_location);
                viewHolder.txt_distance = (TextView) view.findViewById(R.id.txt_deviceRange);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            BleDbDevice device = bleDevices.get(i);
            final String deviceName = device.getDeviceName();

            try {
                if (deviceName != null && deviceName.length() > 0)
                    viewHolder.txt_deviceName.setText(deviceName);
                else
                    viewHolder.txt_deviceName.setText(R.string.unknown_device);
                // Shows RSSI as negative: a value already holding "-" prints as is, else "-" is
                // prefixed, so 60 displays as "-60".
                if (String.valueOf(device.getRssi()).contains("-")) {
                    viewHolder.txt_deviceRssi.setText("" + device.getRssi());
                } else {
                    viewHolder.txt_deviceRssi.setText("-" + device.getRssi());
                }
                viewHolder.txt_deviceMacValue.setText(": " + device.getMacId());
                viewHolder.txt_distance.setVisibility(View.VISIBLE);
                // Range bands on the raw value: -50..0 is within reach, -80..-51 nearby, anything
                // else out of reach; e.g. -65 shows nearby and -90 or 5 shows out of reach.
                if (device.getRssi() >= -50 && device.getRssi() <= 0) {
                    viewHolder.txt_distance.setText(AppConstants.WITHIN_REACH);
                } else if (device.getRssi() >= -80 && device.getRssi() <= -51) {
                    viewHolder.txt_distance.setText(AppConstants.NEARBY);
                } else if (device.getRssi() >= -81) {
                    viewHolder.txt_distance.setText(AppConstants.OUT_OF_REACH);
                } else {
                    viewHolder.txt_distance.setText(AppConstants.OUT_OF_REACH);
                }
                Log.d(TAG, "getView: size things =" + SonarApplication.getInstance().getThingsHashList().size() + " places " + SonarApplication.getInstance().getPlacesList().size());
                // Registered devices found in the things map show a location and the map's "Last
                // seen" time; other registered devices show their own timestamp.
                if (device.isRegistered() == AppConstants.REGISTERED) {
                    if (SonarApplication.getInstance().getThingsHashList().containsKey(device.getMacId())) {
                        viewHolder.txt_location.setVisibility(View.VISIBLE);
                        viewHolder.txt_location.setText("Location: "+device.getLocation());
                        if (SonarApplication.getInstance().getThingsHashList().get(device.getMacId()) != null) {
                            viewHolder.txt_timestampValue.setText("Last seen: " + CommonMethod.getDate(SonarApplication.getInstance().getThingsHashList().get(device.getMacId()).getTimestamp()));
                        }
                    } else {
                        viewHolder.txt_location.setVisibility(View.GONE);
                        // Assumes a numeric millisecond timestamp; a non-numeric one throws
                        // NumberFormatException, caught below, leaving this row partly bound.
                        viewHolder.txt_timestampValue.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.parseLong(device.getTimestamp())));
                    }
                } else {
                    viewHolder.txt_location.setVisibility(View.GONE);
                    // Unregistered rows format numeric timestamps as dates, but other formats are
                    // shown as the raw converted millisecond count.
                    if (CommonMethod.isNumeric(device.getTimestamp())) {
                        viewHolder.txt_timestampValue.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.parseLong(device.getTimestamp())));

                    } else {
                        viewHolder.txt_timestampValue.setText(String.valueOf(CommonMethod.getThingsToMiliseconds(device.getTimestamp())));
                    }
                    viewHolder.txt_distance.setVisibility(View.VISIBLE);
                    viewHolder.txt_deviceRssi.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Any binding failure is only printed; the row is still returned with whatever
                // fields were set, possibly from a recycled row.
                e.printStackTrace();
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Filtered queries run in the sort order of the RSSI title tag; with no text,
                    // the adapter's list is reloaded directly and no values are returned.
                    FilterResults oReturn = new FilterResults();
                    ArrayList<BleDbDevice> results = new ArrayList<>();
                    if (charSequence != null) {
                        if (txtRssiTitle.getTag().toString().equalsIgnoreCase(getString(R.string.asc))) {
                            results = mDbController.getBLEDeviceFilteredAsc(charSequence.toString());
                        } else {
                            results = mDbController.getBLEDeviceFilteredDesc(charSequence.toString());
                        }
                        oReturn.values = results;
                    } else {
                        if (txtRssiTitle.getTag().toString().equalsIgnoreCase(getString(R.string.desc))) {
                            bleDevices = mDbController.getBLEDeviceAscList();
                        } else {
                            bleDevices = mDbController.getBLEDeviceDescList();
                        }
                        notifyDataSetChanged();
                    }
                    return oReturn;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Replaces the shown list with whatever performFiltering put in values.
                    bleDevices = (ArrayList<BleDbDevice>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Caches the six child TextViews of a list row so getView() avoids findViewById on recycled
     * rows.
     */
    static class ViewHolder {
        TextView txt_deviceName;
        TextView txt_deviceRssi;
        TextView txt_deviceMacValue;
        TextView txt_timestampValue;
        TextView txt_location;
        TextView txt_distance;

    }

    /**
     * Runs on the UI thread via mDeleteHandler; the freeze check here skips the whole pass while
     * frozen.
     */
    Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            if (!AppConstants.FREEZING_STATUS) {
                mLeDeviceListAdapter.removeDevice();
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        }
    };

    private void checkDevice() {
        deleteTimer = new Timer();
        // The period is read from the DELETE_TIMEOUT preference once, when the Timer is created,
        // so a changed preference applies from the next view creation; Timer rejects a period of
        // zero or less.
        deleteTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mDeleteHandler.post(deleteRunnable);
            }
        }, 0, SonarApplication.getInstance().getPref().getInt(AppConstants.DELETE_TIMEOUT, 30000));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.swt_scan:
                // Freezing sets the global flag read by the ageing pass and stops the activity's
                // scan.
                if (b) {
                    AppConstants.FREEZING_STATUS = true;
                    ((MainActivity) getActivity()).scanLeDevice(false);
                } else {
                    // Unfreezing stops and then starts scanning, so the scan restarts.
                    AppConstants.FREEZING_STATUS = false;
                    ((MainActivity) getActivity()).scanLeDevice(false);
                    ((MainActivity) getActivity()).scanLeDevice(true);
                }
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Recorded before the login check, so it is set even when the tap opens nothing.
        AppConstants.PREVIOUS_TAB = AppConstants.GEIGER_TAB;
        // Only logged-in users with a registered device get the details tab; the position indexes
        // the adapter's current list.
        if (SonarApplication.getInstance().getPref().getBoolean(AppConstants.IS_LOGGED_IN, false)) {
            BleDbDevice device = (BleDbDevice) mLeDeviceListAdapter.getItem(i);
            if (device.isRegistered() == AppConstants.REGISTERED) {
                SonarApplication.getInstance().getPrefEdit().putString("selectedThing", device.getId());
                // commit() writes the selected thing id synchronously before the details tab reads
                // it.
                SonarApplication.getInstance().getPrefEdit().commit();
                ((MainActivity) getActivity()).setDetailsTab(device.getMacId());
            }
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A tick can be posted while the fragment is detached; the activity check skips it
            // then.
            if (getActivity() != null) {
                if (((MainActivity) getActivity()).GpsStatus && ((MainActivity) getActivity()).mBluetoothAdapter.isEnabled()) {
                    mLeDeviceListAdapter.addDevice();
                    mLeDeviceListAdapter.notifyDataSetChanged();
                } else {
                    // Without GPS or with Bluetooth off, every stored device is deleted first, so
                    // the list reloads empty.
                    mDbController.deleteAll();
                    mLeDeviceListAdapter.addDevice();
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

}
