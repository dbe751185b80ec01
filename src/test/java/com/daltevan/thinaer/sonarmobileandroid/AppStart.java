package com.daltevan.thinaer.sonarmobileandroid;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by the README's start command (no test: it asserts nothing). Robolectric
 * is the phone: GPS and Bluetooth on, location granted, then the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Phone.start();
        ViewPager pager = activity.findViewById(R.id.vpSettings);
        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        System.out.println("toolbar: " + texts(activity.<Toolbar>findViewById(R.id.toolbar)));
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            System.out.println("tab " + i + ": " + pager.getAdapter().getPageTitle(i));
        System.out.println("Geiger Counter: " + texts(activity.viewPagerAdapter.getItem(0).getView()));
        Phone.selectTab(activity, 1);
        DetailsFragment details = (DetailsFragment) activity.viewPagerAdapter.getItem(1);
        System.out.println(details.getCurrentFragment().getClass().getSimpleName() + ": " + texts(details.getCurrentFragment().getView()));
    }

    static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE)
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
