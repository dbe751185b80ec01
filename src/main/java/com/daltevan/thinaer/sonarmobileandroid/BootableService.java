/*
 * Background service that scans for BLE devices and periodically records one of them in the
 * database through BLEDBManager. onLeScan puts each device that passes the name and RSSI checks
 * into intermediateList, with details from the shared things or places map when the address is
 * known. A Timer on the THROTTLING_TIMER period posts mNotifyRunnable to a Handler, which stores
 * one random entry from that list and then empties it. InsertAsyncTask builds 250 synthetic
 * devices and starts a 2 ms feeder that copies random ones into intermediateList. onDestroy stops
 * scanning and the timer, then sends ACTION_RESTART_SERVICE.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.database.BLEDBManager;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;
import com.daltevan.thinaer.sonarmobileandroid.models.PlacesDevice;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BootableService extends Service implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = BootableService.class.getSimpleName();
    private Timer timer;
    private Random random;
    private BLEDBManager dbManager;
    private Handler arrayHandler, mNotifyHandler;
    private ArrayList<BleDbDevice> peripheralList, intermediateList;

    private BluetoothAdapter mBluetoothAdapter;

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setup happens on every start command, so a repeated start replaces the lists and drops
        // anything collected so far.
        dbManager = SonarApplication.getInstance().getDbManager();
        peripheralList = new ArrayList<>();
        intermediateList = new ArrayList<>();
        random = new Random();
        startBLEScan();

        updateList();

        // START_STICKY asks the system to recreate the service after it is killed, and this method
        // does not read the intent.
        return Service.START_STICKY;
    }

    private void broadcastRestart() {
        Intent intent = new Intent(AppConstants.ACTION_RESTART_SERVICE);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mBluetoothAdapter.stopLeScan(this);
        timer.cancel();
        broadcastRestart();
    }

    private void startBLEScan() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Stopping first avoids a second registration of this callback when the method runs again
        // from mNotifyRunnable.
        mBluetoothAdapter.stopLeScan(this);
        mBluetoothAdapter.startLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // While FREEZING_STATUS is set, scan results are dropped entirely.
        if (!AppConstants.FREEZING_STATUS) {
            if (device.getName() != null) {
                // Both bounds are exclusive. With the defaults -150 and -1, an RSSI of -70 is kept
                // and -1 is rejected.
                if (rssi > SonarApplication.getInstance().getPref().getInt(AppConstants.LOWER_RANGE, -150) && rssi < SonarApplication.getInstance().getPref().getInt(AppConstants.HIGHER_RANGE, -1)) {
                    // The things map is checked before the places map, so an address found in both
                    // takes the things data.
                    if (SonarApplication.getInstance().getThingsHashList().containsKey(device.getAddress())) {
                        BleDbDevice thingsDevice = SonarApplication.getInstance().getThingsHashList().get(device.getAddress());
                        intermediateList.add(new BleDbDevice(thingsDevice.getId(), thingsDevice.getDeviceName(), device.getAddress(), thingsDevice.getTimestamp(), rssi, thingsDevice.getLocation(), thingsDevice.getRange(), AppConstants.REGISTERED, 0.0));
                    } else if (SonarApplication.getInstance().getPlacesList().containsKey(device.getAddress())) {
                        PlacesDevice placesDevice = SonarApplication.getInstance().getPlacesList().get(device.getAddress());
                        intermediateList.add(new BleDbDevice(placesDevice.getId(), placesDevice.getName(), device.getAddress(), placesDevice.getLastSeen(), rssi, placesDevice.getLocation(), placesDevice.getDistance(), AppConstants.REGISTERED, 0.0));
                    } else {
                        // An unknown device gets id "0", the current time and empty location and
                        // range.
                        intermediateList.add(new BleDbDevice("0", device.getName(), device.getAddress(), String.valueOf(System.currentTimeMillis()), rssi, "", "", AppConstants.NOT_REGISTERED, 0.0));
                    }
                }
            }
        }
    }

    private void intermediateArrayCreation() {

        arrayHandler = new Handler();
        Timer t = new Timer();

        // Runs with no delay and then every 2 ms, posting to a Handler so the list is filled on
        // the Handler's thread.
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                arrayHandler.post(mArrayRunnable);
            }
        }, 0, 2);

    }

    Runnable mArrayRunnable = new Runnable() {
        @Override
        public void run() {

            // Picks with replacement, so the same synthetic device can be added many times.
            int index = random.nextInt(peripheralList.size());
            BleDbDevice bleDevice = peripheralList.get(index);
            intermediateList.add(bleDevice);

        }
    };

    Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {

            if (!AppConstants.FREEZING_STATUS) {
                if (!mBluetoothAdapter.isEnabled()) {
                    startBLEScan();
                }

                if (intermediateList.size() > 0) {

                    // The counter grows once per tick that had data, not once per device seen.
                    SonarApplication.getInstance().setTotalScans(SonarApplication.getInstance().getTotalScans() + 1);
                    // Only one random entry per tick is stored and the rest are cleared. For
                    // example, with 5 collected entries, 1 is inserted and 4 are discarded.
                    int index = random.nextInt(intermediateList.size());
                    BleDbDevice bleDevice = intermediateList.get(index);
                    if (bleDevice.getDeviceName().contains("Pheri")) {
                        // Names containing "Pheri" are stored with a random RSSI from 0 to 98 and
                        // empty location and range instead of their own values.
                        dbManager.insert(bleDevice.getDeviceName(), bleDevice.getMacId(), String.valueOf(System.currentTimeMillis()), random.nextInt(99), "", "", AppConstants.NOT_REGISTERED, bleDevice.getId());
                    } else {
                        dbManager.insert(bleDevice.getDeviceName(), bleDevice.getMacId(), String.valueOf(System.currentTimeMillis()), bleDevice.getRssi(), bleDevice.getLocation(), bleDevice.getRange(), bleDevice.isRegistered(), bleDevice.getId());
                    }

                    intermediateList.clear();
                }

            }

        }
    };

    private void updateList() {
        mNotifyHandler = new Handler();
        // A new start command replaces the previous Timer, so only one notify timer runs.
        if (timer != null)
            timer.cancel();
        // The Handler is created on the thread calling this method, the main thread for
        // onStartCommand, so mNotifyRunnable runs there.
        timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                mNotifyHandler.post(mNotifyRunnable);
            }
        }, 0, SonarApplication.getInstance().getPref().getInt(AppConstants.THROTTLING_TIMER, 100));
    }

    public class InsertAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Each synthetic device uses i as its id, that digit string repeated three times as
            // its address and 10 + i as its RSSI. For example, i = 7 gives address "777" and RSSI
            // 17.
            for (int i = 0; i < 250; i++) {

                String id = i + "";
                BleDbDevice bleDevice = new BleDbDevice(id, "Peripheral " + i, id + id + id, String.valueOf(System.currentTimeMillis()), 10 + i, "", "", AppConstants.NOT_REGISTERED, 0.0);
                peripheralList.add(bleDevice);
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // This replaces the notify timer from onStartCommand, and feeds intermediateList every
            // 2 ms.
            intermediateArrayCreation();
            updateList();
        }
    }

}
