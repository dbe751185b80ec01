/*
 * Gives MainActivity's pager three fixed tabs. Fragments and titles sit in two parallel arrays, so
 * a position picks a fragment and its title by the same index. getCount comes from the fragment
 * array alone, so both arrays must keep the same length and order.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.GeigerCounterFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.ScanningLogFragment;

/**
 * The three tabs of MainActivity. The fragments are made once and held, so getItem returns the
 * same instance every time.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Each fragment is built once, when the adapter is built, in tab order. titles below must list
     * the same tabs in the same order, because getPageTitle reads it with the same position.
     */
    private final Fragment[] fragments = {GeigerCounterFragment.newInstance(), new DetailsFragment(), ScanningLogFragment.newInstance()};
    private final String[] titles = {"Geiger Counter", "My Things", "Scanning Log"};

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
