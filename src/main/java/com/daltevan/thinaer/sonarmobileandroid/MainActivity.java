/*
 * Runs a two-tab pager with a navigation drawer and a Bluetooth LE scan that feeds a local device
 * database. Scan results that pass the signal filter go into intermediateList, tagged with thing
 * or place data from the application singleton when the MAC address matches. A Timer fires every
 * throttling interval; on the main thread mNotifyRunnable stores one random buffered entry through
 * BLEDBManager and empties the buffer. onResume checks GPS, Bluetooth and location permission
 * before restarting the scan, and onPause stops it. Logout, token expiry and a gap of 24 hours or
 * more since the stored timestamp all wipe shared preferences but keep the email and EULA
 * acceptance.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daltevan.thinaer.sonarmobileandroid.common.ApiIntentRefreshToken;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.CommonMethod;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.database.BLEDBManager;
import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.GeigerCounterFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.LoginFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.MyThingsFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.ThingsDetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;
import com.daltevan.thinaer.sonarmobileandroid.models.PlacesDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Obtained from the BluetoothManager in init. When it is null, init finishes the activity
     * before the rest of the setup runs.
     */
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Refreshed on every checkGpsLocation call from the GPS provider state; it is not cached
     * between resumes.
     */
    public boolean GpsStatus;
    public ViewPagerAdapter viewPagerAdapter;
    private BLEDBManager dbManager;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DrawerLayout mDrawerLayout;
    private SwitchCompat swt_mode;
    /**
     * Buffer of filtered scan results. The scan callback appends to it and mNotifyRunnable drains
     * it; both run on the main thread, so the two never touch it at the same time.
     */
    private ArrayList<BleDbDevice> intermediateList;
    /**
     * Filled only by InsertAsyncTask; nothing else in this class reads it.
     */
    private ArrayList<BleDbDevice> peripheralList;
    /**
     * Created by showDialog just before the logout request and dismissed by whichever logout
     * callback runs.
     */
    private ProgressDialog progress;
    /**
     * Mirrors the last scanLeDevice call, so checkGpsLocation can tell whether a scan is already
     * running.
     */
    private boolean mScanning;


    /**
     * Created on the main thread, so the refresh Timer's background thread can hand each refresh
     * back to the main looper.
     */
    private Handler refreshTokenHandler;
    /**
     * Same role for the throttling Timer: posts mNotifyRunnable back to the main thread.
     */
    private Handler mNotifyHandler;
    private Random random;
    /**
     * Current throttling timer. updateList replaces it and onDestroy cancels it.
     */
    private Timer timer;
    private LocationManager locationManager;
    /**
     * On a token-expiry broadcast, shows the response dialog with a text that must match the
     * string showResponseDialog compares against; only that exact text makes its OK button run the
     * logout reset.
     */
    private final BroadcastReceiver mAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(AppConstants.ACTION_TOKEN_EXPIRE)) {

                showResponseDialog("The incoming token has expired");
            }
        }
    };
    /**
     * On a notify broadcast, refreshes the toolbar icons and switches to the details tab, with its
     * inner page reset by the empty MAC id.
     */
    private final BroadcastReceiver mThingsNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(AppConstants.ACTION_TOKEN_NOTIFY)) {
                setToolbar();
                setDetailsTab("");

            }
        }
    };

    /**
     * Runs on the main thread once per hour via getRefreshToken and hands the refresh call to the
     * background work queue.
     */
    Runnable mRefreshTokenRunnable = new Runnable() {
        @Override
        public void run() {
            ApiIntentRefreshToken.enqueueWork(MainActivity.this);
        }
    };

    /**
     * Runs once per throttling period. It is a no-op while scanning is frozen or nothing was
     * buffered since the last tick. Otherwise it counts one scan, stores one random buffered entry
     * and drops the rest. Example: five entries buffered, nextInt(5) returns 3, the fourth entry
     * is written and the other four are discarded by the clear.
     */
    Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (!AppConstants.FREEZING_STATUS && intermediateList.size() > 0) {
                SonarApplication.getInstance().setTotalScans(SonarApplication.getInstance().getTotalScans() + 1);
                int index = random.nextInt(intermediateList.size());
                BleDbDevice device = intermediateList.get(index);
                // Names containing "Pheri" are stored as unregistered with a random RSSI from 0 to
                // 98 and empty location and range. Every other entry keeps the values gathered in
                // the scan callback.
                if (device.getDeviceName().contains("Pheri")) {
                    dbManager.insert(device.getDeviceName(), device.getMacId(), String.valueOf(System.currentTimeMillis()), random.nextInt(99), "", "", AppConstants.NOT_REGISTERED, device.getId());
                } else {
                    dbManager.insert(device.getDeviceName(), device.getMacId(), String.valueOf(System.currentTimeMillis()), device.getRssi(), device.getLocation(), device.getRange(), device.isRegistered(), device.getId());
                }
                intermediateList.clear();
            }
        }
    };
    /**
     * onLeScan is delivered off the main thread, so each result is moved onto the UI thread before
     * touching intermediateList. That keeps it on the same thread as the drain in mNotifyRunnable.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Accepts only named devices whose RSSI lies strictly between the stored lower
                    // and upper limits, -150 and -1 by default. Example: with the defaults, -70
                    // passes, while -1 and -150 are rejected because both comparisons are strict.
                    if (!AppConstants.FREEZING_STATUS && device.getName() != null && rssi > SonarApplication.getInstance().getPref().getInt(AppConstants.LOWER_RANGE, -150) && rssi < SonarApplication.getInstance().getPref().getInt(AppConstants.HIGHER_RANGE, -1)) {
                        // Registered things are looked up before places, so an address present in
                        // both maps takes the thing's data.
                        if (SonarApplication.getInstance().getThingsHashList().containsKey(device.getAddress())) {

                            BleDbDevice thingsDevice = SonarApplication.getInstance().getThingsHashList().get(device.getAddress());
                            // Keeps the stored id, name, timestamp, location and range, but takes
                            // the live address and RSSI from this advertisement.
                            intermediateList.add(new BleDbDevice(thingsDevice.getId(), thingsDevice.getDeviceName(), device.getAddress(), thingsDevice.getTimestamp(), rssi, thingsDevice.getLocation(), thingsDevice.getRange(), AppConstants.REGISTERED, 0.0));
                        } else if (SonarApplication.getInstance().getPlacesList().containsKey(device.getAddress())) {

                            PlacesDevice placesDevice = SonarApplication.getInstance().getPlacesList().get(device.getAddress());
                            intermediateList.add(new BleDbDevice(placesDevice.getId(), placesDevice.getName(), device.getAddress(), placesDevice.getLastSeen(), rssi, placesDevice.getLocation(), placesDevice.getDistance(), AppConstants.REGISTERED, 0.0));
                        } else {
                            // Unknown devices get id "0", the current time as timestamp, no
                            // location or range, and are marked as not registered.
                            intermediateList.add(new BleDbDevice("0", device.getName(), device.getAddress(), String.valueOf(System.currentTimeMillis()), rssi, "", "", AppConstants.NOT_REGISTERED, 0.0));
                        }

                    }
                }
            });
        }
    };

    /**
     * Both receivers are registered before init. Init may finish the activity early, and onDestroy
     * unregisters both receivers either way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        registerReceiver(mAuthReceiver, new IntentFilter(AppConstants.ACTION_TOKEN_EXPIRE));
        registerReceiver(mThingsNotifyReceiver,new IntentFilter(AppConstants.ACTION_TOKEN_NOTIFY));
        init();
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // A missing timestamp defaults to now, which gives zero hours and no reset. Integer
            // division truncates, so 23 h 59 min counts as 23. A value saved 25 hours ago gives
            // 90,000,000 ms / 1000 / 60 / 60 = 25, which triggers the reset.
            long prevTsmp = SonarApplication.getInstance().getPref().getLong("timestamp", System.currentTimeMillis());
            long nowTsmp = System.currentTimeMillis();
            long diffInHours = (nowTsmp - prevTsmp) / 1000 / 60 / 60;
            Log.i(TAG, "init: hrs  " + diffInHours);
            if (diffInHours >= 24) {
                // The email is read before the clear so it survives the wipe. The first commit
                // persists the empty state before the kept values are written back with the second
                // commit.
                String email = SonarApplication.getInstance().getPref().getString("email", "");
                SonarApplication.getInstance().getPrefEdit().clear();
                SonarApplication.getInstance().getPrefEdit().commit();
                SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.EULA_ACCEPT, true);
                SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
                SonarApplication.getInstance().getPrefEdit().putString("email", email);
                SonarApplication.getInstance().getPrefEdit().commit();
            }

            dbManager = SonarApplication.getInstance().getDbManager();
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            intermediateList = new ArrayList<>();
            peripheralList = new ArrayList<>();
            random = new Random();
            tabLayout = (TabLayout) findViewById(R.id.layout_tab);
            viewPager = (ViewPager) findViewById(R.id.vpSettings);
            viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(viewPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.textColorPrimary),
                    ContextCompat.getColor(this, R.color.switch_on_color));
            // Selecting any tab recomputes the toolbar icons. Leaving the details tab resets its
            // inner fragment with an empty MAC id, so a thing's detail page is not still showing
            // when the user returns.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    setToolbar();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    if (tab.getPosition() == AppConstants.DETAILS_TAB) {
                        DetailsFragment fragment = (DetailsFragment) viewPagerAdapter.getItem(AppConstants.DETAILS_TAB);
                        fragment.setFragment("");
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            setupDrawer();
        }
    }

    /**
     * Called from init and again after logout or token expiry, so the drawer's menu always matches
     * the current login flag.
     */
    public void setupDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(MainActivity.this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Menu m = navigationView.getMenu();
        MenuItem nav_logout = m.findItem(R.id.nav_logout);
        MenuItem nav_userDetails = m.findItem(R.id.nav_user_details);
        MenuItem nav_application = m.findItem(R.id.nav_applicaiton);
        MenuItem nav_useGuide = m.findItem(R.id.nav_user_guide);
        // Logged-out users see none of the account entries. The applications entry also needs a
        // stored appCount above 1; a count of 0 or 1 hides it.
        if (SonarApplication.getInstance().getPref().getBoolean(AppConstants.IS_LOGGED_IN, false)) {
            nav_userDetails.setVisible(true);
            if (SonarApplication.getInstance().getPref().getInt("appCount", 0) > 1) {
                nav_application.setVisible(true);
            } else {
                nav_application.setVisible(false);
            }

            nav_useGuide.setVisible(true);
            nav_logout.setVisible(true);
        } else {
            nav_userDetails.setVisible(false);
            nav_application.setVisible(false);
            nav_useGuide.setVisible(false);
            nav_logout.setVisible(false);
        }
    }

    /**
     * Picks the title image and text visibility from the selected page and, on the details tab,
     * from its current inner fragment. Inner fragments other than the three checked leave the
     * views unchanged.
     */
    private void setToolbar() {
        Fragment fragment = viewPagerAdapter.getItem(tabLayout.getSelectedTabPosition());
        if (fragment instanceof GeigerCounterFragment) {
            findViewById(R.id.txt_title).setVisibility(View.GONE);
            findViewById(R.id.img_title).setVisibility(View.VISIBLE);
        } else if (fragment instanceof DetailsFragment) {
            if (((DetailsFragment) fragment).getCurrentFragment() instanceof LoginFragment) {
                findViewById(R.id.txt_title).setVisibility(View.GONE);
                findViewById(R.id.img_title).setVisibility(View.GONE);
            } else if (((DetailsFragment) fragment).getCurrentFragment() instanceof MyThingsFragment) {
                findViewById(R.id.txt_title).setVisibility(View.GONE);
                findViewById(R.id.img_title).setVisibility(View.VISIBLE);
                // The things list adapter may not exist yet, so it is refreshed only when set;
                // this lets a notify broadcast redraw the list in place.
                if (((MyThingsFragment) ((DetailsFragment) fragment).getCurrentFragment()).thingsListAdapter != null)
                    ((MyThingsFragment) ((DetailsFragment) fragment).getCurrentFragment()).thingsListAdapter.notifyDataSetChanged();
            } else if (((DetailsFragment) fragment).getCurrentFragment() instanceof ThingsDetailsFragment) {
                findViewById(R.id.txt_title).setVisibility(View.GONE);
                findViewById(R.id.img_title).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Version info opens the right-hand drawer rather than the dialog. Settings starts its own
     * activity. Ids not listed fall through and are reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_edit_notes:
            case R.id.action_reset:
                // Returning false lets the current fragment handle the edit-notes and reset
                // actions.
                return false;
            case R.id.action_version_info:
                mDrawerLayout.openDrawer(Gravity.RIGHT);
                break;
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
        }
        return true;
    }

    /**
     * The EULA text is parsed as HTML, and LinkMovementMethod makes its links tappable. OK closes
     * both the dialog and the right drawer that opened it.
     */
    public void showVersionInfoDialog() {
        final Dialog openDialog = new Dialog(this);
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.version_info_popup);
        TextView txt_review = (TextView) openDialog.findViewById(R.id.txt_review);
        txt_review.setText(Html.fromHtml(getString(R.string.review_the_eula_at)));
        txt_review.setMovementMethod(LinkMovementMethod.getInstance());
        Button btn_ok = (Button) openDialog.findViewById(R.id.btn_post);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDialog.cancel();
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });
        openDialog.show();

    }

    /**
     * With GPS off, scanning still starts, and a dialog the user cannot cancel sends them to
     * location settings; onResume runs this check again when they come back. With GPS on,
     * Bluetooth is enabled through a system request or, if already on, the scan and the throttling
     * timer are restarted. Location permission is then requested under code 100.
     */
    private void checkGpsLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!GpsStatus) {
            scanLeDevice(true);
            showLocationSettingDialog();

        } else {
            //Initialise the bluetooth
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, AppConstants.REQUEST_ENABLE_BT);

            } else {
                // Stopping before starting restarts the scan with the same callback instead of
                // issuing a second start on a running scan.
                scanLeDevice(false);
                scanLeDevice(true);
                // Every call replaces the previous Timer, so a new throttling setting takes over.
                updateList();
            }

            //Initialise the System Location setting

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 is the value onRequestPermissionsResult tests for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            } else {
                // When permission is already granted, the scan is restarted only if the branch
                // above did not already start it.
                if (!mScanning) {
                    scanLeDevice(false);
                    scanLeDevice(true);
                }

            }
        }
    }

    /**
     * The static flag keeps later resumes from starting a second refresh timer. The first refresh
     * runs at once (delay 0) and then every 3,600,000 ms, which is one hour.
     */
    private void getRefreshToken() {
        AppConstants.REFRESH_TOKEN_CALLED = true;
        refreshTokenHandler = new Handler();
        Timer refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshTokenHandler.post(mRefreshTokenRunnable);
            }
        }, 0, 3600000);
    }

    /**
     * The period comes from the stored throttling setting, 100 ms by default. The Timer thread
     * only posts to the handler, so the database write happens on the main thread. Timer.schedule
     * rejects a period of zero or less with IllegalArgumentException.
     */
    private void updateList() {
        mNotifyHandler = new Handler();
        if (timer != null)
            timer.cancel();
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mNotifyHandler.post(mNotifyRunnable);
            }
        }, 0, SonarApplication.getInstance().getPref().getInt(AppConstants.THROTTLING_TIMER, 100));
    }

    /**
     * Order matters: scanning and permission checks come first, then the token refresh when logged
     * in, then the tab recorded in PREVIOUS_TAB is reselected.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkGpsLocation();
        if (SonarApplication.getInstance().getPref().getBoolean(AppConstants.IS_LOGGED_IN, false) && !AppConstants.REFRESH_TOKEN_CALLED)
            getRefreshToken();
        setTabs(AppConstants.PREVIOUS_TAB);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning is stopped while the activity is not visible. The throttling timer keeps
        // running until onDestroy or the next updateList.
        scanLeDevice(false);

    }

    /**
     * Both branches pass the same callback instance, which stopLeScan needs to match the scan
     * started by startLeScan.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * The dialog cannot be cancelled, so its settings button is the only way to close it; it opens
     * the system location settings and then closes.
     */
    public void showLocationSettingDialog() {
        final Dialog openDialog = new Dialog(this);
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.location_popup);
        openDialog.setCancelable(false);
        Button btn_settings = (Button) openDialog.findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                openDialog.cancel();
            }
        });
        openDialog.show();
    }

    /**
     * The scan is restarted only when code 100 comes back with both location permissions granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                scanLeDevice(false);
                scanLeDevice(true);
            } else {
                if (requestCode == AppConstants.REQUEST_ENABLE_BT) {
                    scanLeDevice(false);
                    scanLeDevice(true);
                }

            }
        }
    }

    /**
     * Each entry that opens an activity uses CLEAR_TOP and closes the end drawer. About shows the
     * dialog without closing the drawer, because the dialog's OK button does that. Logout only
     * asks for confirmation here.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_applicaiton:
                Intent applicationIntent = new Intent(MainActivity.this, ApplicationsActivity.class);
                applicationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(applicationIntent);
                mDrawerLayout.closeDrawer(GravityCompat.END);
                break;
            case R.id.nav_about:
                showVersionInfoDialog();
                break;
            case R.id.nav_logout:
                showLogoutConfirmationAlert();
                break;
            case R.id.nav_user_details:
                Intent userDetailsIntent = new Intent(MainActivity.this, UserDetailsActivity.class);
                userDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(userDetailsIntent);
                mDrawerLayout.closeDrawer(GravityCompat.END);
                break;
            case R.id.nav_user_guide:
                Intent userGuideIntent = new Intent(MainActivity.this, UserGuideActivity.class);
                userGuideIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(userGuideIntent);
                mDrawerLayout.closeDrawer(GravityCompat.END);
                break;
            default:
                mDrawerLayout.closeDrawer(GravityCompat.END);
        }

        return true;
    }

    /**
     * OK dismisses the dialog and starts the logout; cancel just closes it.
     */
    public void showLogoutConfirmationAlert() {
        final Dialog openDialog = new Dialog(this);
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.configuration_popup);
        TextView header_txt = (TextView) openDialog.findViewById(R.id.txt_title);
        header_txt.setText("Do you want to Logout?");
        Button btn_ok = (Button) openDialog.findViewById(R.id.btn_continue);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDialog.dismiss();
                getLogout();
            }
        });
        Button btn_cancel = (Button) openDialog.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDialog.cancel();
            }
        });

        openDialog.show();
    }

    /**
     * Online, sends a GET to the logout endpoint and performs the local reset only on success; on
     * an error it only sets the logged-out flag and leaves other preferences and caches in place.
     * Offline, it performs the same local reset at once. The reset keeps the email and EULA
     * acceptance, empties the places and things caches, reattaches the adapter so the pager
     * re-queries its pages, and rebuilds the drawer.
     */
    private void getLogout() {

        if (CommonMethod.isNetConnected(MainActivity.this)) {
            showDialog();
            String url = AppConstants.AUTH_URL + AppConstants.LOGOUT;
            StringRequest requestLogin = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("TAG", "RESPONSE FOR Logout DETAILS " + response);
                            progress.dismiss();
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
                            viewPagerAdapter.notifyDataSetChanged();

                            mDrawerLayout.closeDrawer(Gravity.RIGHT);
                            viewPager.setAdapter(viewPagerAdapter);
                            viewPager.invalidate();
                            setupDrawer();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.dismiss();
                            SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
                            SonarApplication.getInstance().getPrefEdit().commit();
                        }
                    }
            ) {//Pass the auth token in header
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    // The stored access token is sent as-is; when none is stored, the header value
                    // is an empty string.
                    headers.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));
                    return headers;
                }

            };
            // The request runs on the application-wide Volley queue, and its callbacks arrive on
            // the main thread.
            SonarApplication.getInstance().addToRequestQueue(requestLogin);

        } else {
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
            viewPagerAdapter.notifyDataSetChanged();
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.invalidate();
            setupDrawer();
        }


    }

    /**
     * The position must be a valid tab index, since getTabAt returns null for any other value.
     */
    public void setTabs(int position) {
        tabLayout.getTabAt(position).select();
    }

    /**
     * Selects the details tab, passes the MAC id to its inner fragment and then updates the
     * toolbar for the new state. Callers here pass an empty string when leaving or resetting the
     * details view.
     */
    public void setDetailsTab(String macId) {
        tabLayout.getTabAt(AppConstants.DETAILS_TAB).select();
        DetailsFragment fragment = (DetailsFragment) viewPagerAdapter.getItem(AppConstants.DETAILS_TAB);
        fragment.setFragment(macId);
        setToolbar();

    }

    /**
     * The dialog cannot be cancelled, so it stays up until a logout response or error dismisses
     * it.
     */
    private void showDialog() {
        progress = new ProgressDialog(this);
        progress.setTitle("Logout...");
        progress.setCancelable(false);
        progress.show();

    }

    /**
     * The throttling timer is stopped and, if the database manager was set up, all stored scan
     * records are deleted when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mAuthReceiver);
        unregisterReceiver(mThingsNotifyReceiver);
        // The throttling timer ends with the activity; the next one starts its own on resume.
        if (timer != null)
            timer.cancel();
        if (dbManager != null)
            dbManager.deleteAll();
    }

    /**
     * On the details tab, when a thing's detail page is showing, back returns to the inner default
     * page and to the tab recorded in PREVIOUS_TAB instead of leaving the activity. Every other
     * case uses the default back behaviour, with the toolbar refreshed.
     */
    @Override
    public void onBackPressed() {
        if (viewPagerAdapter.getItem(tabLayout.getSelectedTabPosition()) instanceof DetailsFragment) {
            if (((DetailsFragment) viewPagerAdapter.getItem(tabLayout.getSelectedTabPosition())).getCurrentFragment() instanceof ThingsDetailsFragment) {
                setDetailsTab("");
                if (AppConstants.PREVIOUS_TAB == AppConstants.GEIGER_TAB) {
                    setTabs(AppConstants.GEIGER_TAB);
                } else if (AppConstants.PREVIOUS_TAB == AppConstants.DETAILS_TAB) {
                    setTabs(AppConstants.DETAILS_TAB);

                }
            } else
                super.onBackPressed();
            setToolbar();
        } else {
            setToolbar();
            super.onBackPressed();
        }
    }

    /**
     * The message is also the trigger. Only the token-expiry text (case-insensitive) makes OK log
     * the user out locally, return to the counter tab and rebuild the drawer; any other text just
     * closes the dialog.
     */
    public void showResponseDialog(String s) {
        final Dialog openDialog = new Dialog(this);
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.response_popup);
        TextView txt_response = (TextView) openDialog.findViewById(R.id.txt_response);
        txt_response.setText(s);
        Button btn_ok = (Button) openDialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (s.equalsIgnoreCase("The incoming token has expired")) {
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
                    setDetailsTab("");
                    setTabs(AppConstants.GEIGER_TAB);
                    setupDrawer();
                }
                openDialog.cancel();

            }
        });
        openDialog.show();
    }

    /**
     * Builds 250 synthetic entries on a background thread and then, back on the main thread,
     * starts the throttling timer through updateList.
     */
    public class InsertAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < 250; i++) {
                // The id, name and address come from the loop index, and the RSSI is the index
                // plus 10. Example: i = 7 gives id "7", name "Peripheral 7", address "777" and
                // RSSI 17. i = 12 gives address "121212" and RSSI 22.
                peripheralList.add(new BleDbDevice(i + "", "Peripheral " + i, i + "" + i + "" + i, String.valueOf(System.currentTimeMillis()), i + 10, "", "", AppConstants.NOT_REGISTERED, 0.0));
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            updateList();
        }

    }


}
