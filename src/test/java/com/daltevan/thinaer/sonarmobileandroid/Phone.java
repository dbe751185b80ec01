package com.daltevan.thinaer.sonarmobileandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the phone's state before the app starts, and the app started as its launcher does.
 */
public class Phone {

    public static void radiosOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static MainActivity start() {
        radiosOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.layout_tab)).getTabAt(position).select();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences pref() {
        return SonarApplication.getInstance().getPref();
    }
}
