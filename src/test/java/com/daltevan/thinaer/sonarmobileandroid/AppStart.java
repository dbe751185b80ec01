/*
 * Runs the app once under Robolectric and prints what it shows instead of asserting anything. It
 * starts MainActivity through Phone, then replays each device line of the radio file a hundred
 * times. After that it prints the toolbar, the tab titles, the Geiger Counter header and rows, and
 * whatever the details tab shows. All printed text comes from the recursive texts helper, which
 * walks each view tree depth first.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start, run by the README's start command (no test: it asserts nothing). Robolectric
 * is the phone: the cloud server stand-in up, GPS and Bluetooth on, location granted, then the
 * launcher activity, while the stand-in radio reports the devices of stubs/radio-devices.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Phone.start();
        ViewPager pager = activity.findViewById(R.id.vpSettings);
        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        // Each line that does not start with # must be name,mac,rssi. A blank line or one with
        // fewer than three fields throws ArrayIndexOutOfBoundsException, and a non-numeric rssi
        // throws NumberFormatException.
        List<String> devices = Files.readAllLines(Paths.get("stubs/radio-devices.txt"));
        // The sleeps add up to real time: 5 device lines take 100 × 5 × 30 ms = 15 s of sleeping
        // alone.
        for (int round = 0; round < 100; round++) {
            for (String line : devices)
                if (!line.startsWith("#")) {
                    String[] device = line.split(",");
                    Phone.advertise(device[0], device[1], Integer.parseInt(device[2]));
                    Thread.sleep(30);
                    Phone.idle();
                }
        }
        System.out.println("toolbar: " + texts(activity.<Toolbar>findViewById(R.id.toolbar)));
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            System.out.println("tab " + i + ": " + pager.getAdapter().getPageTitle(i));
        // The adapter returns the instance it holds, so this is the fragment whose view is on
        // screen.
        ListView list = activity.viewPagerAdapter.getItem(0).getView().findViewById(R.id.list_counter);
        // Robolectric does not lay out ListView rows by itself; populateItems builds them so that
        // getChildCount and getChildAt below see the rows.
        Shadows.shadowOf(list).populateItems();
        // texts skips any ListView, so printing the list's parent gives the header texts only, and
        // the rows are printed one by one next.
        System.out.println("Geiger Counter: " + texts((View) list.getParent()));
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + texts(list.getChildAt(i)));

        Phone.selectTab(activity, 1);
        // The held tab 1 fragment; getCurrentFragment tells whether it shows the login form, My
        // Things or one thing's details.
        DetailsFragment details = (DetailsFragment) activity.viewPagerAdapter.getItem(1);
        System.out.println(details.getCurrentFragment().getClass().getSimpleName() + ": " + texts(details.getCurrentFragment().getView()));
        Phone.stop();
    }

    /**
     * Returns "" for null views, views that are INVISIBLE or GONE, and ListViews. A TextView gives
     * its text in brackets plus a space, or its hint when the text is empty. Any other ViewGroup
     * joins its children's results in child order.
     */
    static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE || view instanceof ListView)
            return "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return "[" + (text.getText().length() > 0 ? text.getText() : text.getHint()) + "] ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
