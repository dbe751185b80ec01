package com.daltevan.thinaer.sonarmobileandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltevan.thinaer.sonarmobileandroid.R;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;

/**
 * Details tab: shows the login form while logged out, else My Things, or the details of one
 * thing once setFragment got its id.
 */
public class DetailsFragment extends Fragment {

    /**
     * The My Things search text, kept while its view is rebuilt.
     */
    public static String searchQuery = "";
    /**
     * Empty means no thing has been chosen, so showFragment falls back to My Things.
     */
    private String thingId = "";
    private Fragment currentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showFragment();
    }

    /**
     * An empty id shows My Things. Before the view exists only the choice is recorded.
     */
    public void setFragment(String thingId) {
        this.thingId = thingId;
        // getView is null before onCreateView and after the view is destroyed; onViewCreated then
        // shows the recorded choice.
        if (getView() != null)
            showFragment();
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    private void showFragment() {
        // The login check comes first, so a chosen thing id has no effect while logged out.
        if (!SonarApplication.getInstance().getPref().getBoolean(AppConstants.IS_LOGGED_IN, false))
            currentFragment = new LoginFragment();
        else if (thingId.length() == 0)
            currentFragment = MyThingsFragment.newInstance();
        else
            currentFragment = ThingsDetailsFragment.newInstance();
        // commitAllowingStateLoss lets setFragment swap the child even after the activity saved
        // its state; a swap made then may not survive a restore.
        getChildFragmentManager().beginTransaction().replace(R.id.layout_container, currentFragment).commitAllowingStateLoss();
    }
}
