/*
 * Shows a live scan log: total scans, insertions, updates and an elapsed-seconds counter, all read
 * from the shared SonarApplication instance and its static TIMER_SECOUNDS. onCreateView binds the
 * four text views and starts two self-reposting Handler runnables. One redraws every counter about
 * once per millisecond, and the other advances the seconds counter once per second. onDestroyView
 * cancels both chains, so the seconds counter stops advancing while no view exists. The options
 * menu's reset item zeroes the counters, clears the database through BLEDBManager and restarts the
 * seconds from zero.
 */
package com.daltevan.thinaer.sonarmobileandroid.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.R;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.database.BLEDBManager;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ScanningLogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ScanningLogFragment extends Fragment
{
    private final String TAG = ScanningLogFragment.class.getSimpleName();
    private TextView txt_insertion, txt_totalScan, txt_updation,txt_timer;
    private Handler mHandler,mTimerHandler;
    BLEDBManager mDbController;
    private View mRootView;

    /**
     * Factory that attaches an empty argument bundle; nothing in this class reads it back.
     */
    public static ScanningLogFragment newInstance() {
        ScanningLogFragment fragment = new ScanningLogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ScanningLogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the reset item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_scan_log, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Returns true for every item, whether or not the switch handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        switch (id)
        {
            // mDbController is assigned only in onCreateView, so reset relies on the view having
            // been created first. Setting TIMER_SECOUNDS to 0 makes the next timer tick show 0.
            case R.id.action_reset:
                SonarApplication.getInstance().setTotalScans(0);
                mDbController.deleteAll();
                SonarApplication.getInstance().setInsertions(0);
                SonarApplication.getInstance().setUpdations(0);
                SonarApplication.TIMER_SECOUNDS = 0;


        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mRootView =  inflater.inflate(R.layout.fragment_scanning_log, container, false);
        mDbController = SonarApplication.getInstance().getDbManager();
        txt_insertion = (TextView) mRootView.findViewById(R.id.txt_insertValue);
        txt_totalScan = (TextView) mRootView.findViewById(R.id.txt_totalScanTitleValue);
        txt_updation = (TextView) mRootView.findViewById(R.id.txt_updateValue);
        txt_timer = (TextView) mRootView.findViewById(R.id.txt_timerValue);
        mHandler = new Handler();
        notifyLog();
        // Fill the views immediately so they are not blank until the first posted refresh runs,
        // which happens only after this method returns.
        txt_totalScan.setText(String.valueOf(SonarApplication.getInstance().getTotalScans()));
        txt_insertion.setText(String.valueOf(SonarApplication.getInstance().getInsertions()));
        txt_updation.setText(String.valueOf(SonarApplication.getInstance().getUpdations()));
        txt_timer.setText(String.valueOf(SonarApplication.TIMER_SECOUNDS));
        mTimerHandler = new Handler();
        // Each call to onCreateView starts a new timer chain; onDestroyView ends the old ones.
        notifyTimer();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message on each handler. Without this,
        // the runnables would keep reposting themselves and writing into text views of a destroyed
        // layout.
        mHandler.removeCallbacksAndMessages(null);
        mTimerHandler.removeCallbacksAndMessages(null);
    }

    private void notifyTimer(){
        // The shown value is read before the increment. Starting from 0, the first tick after one
        // second shows 0 and sets 1, and the next shows 1 and sets 2, so the text lags the counter
        // by one.
        mTimerHandler.postDelayed(new Runnable(){//Re-post itself to count and show the seconds
            @Override
            public void run() {
                ScanningLogFragment.this.txt_timer.setText(String.valueOf(SonarApplication.TIMER_SECOUNDS));
                ScanningLogFragment.this.txt_timer.invalidate();
                // The counter is static, so it keeps its value when the view is recreated, and a
                // new chain resumes from there.
                SonarApplication.TIMER_SECOUNDS++;
                mTimerHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }


    private void notifyLog() {
        //Refresh the scan counters and timer continuously
        mHandler.postDelayed(new Runnable(){//Re-post itself to keep the values current
            @Override
            public void run() {
                ScanningLogFragment.this.txt_totalScan.setText(String.valueOf(SonarApplication.getInstance().getTotalScans()));
                ScanningLogFragment.this.txt_totalScan.invalidate();
                ScanningLogFragment.this.txt_insertion.setText(String.valueOf(SonarApplication.getInstance().getInsertions()));
                ScanningLogFragment.this.txt_insertion.invalidate();
                ScanningLogFragment.this.txt_updation.setText(String.valueOf(SonarApplication.getInstance().getUpdations()));
                ScanningLogFragment.this.txt_updation.invalidate();
                // Both chains write txt_timer; this one repaints the same static counter far more
                // often than it changes.
                ScanningLogFragment.this.txt_timer.setText(String.valueOf(SonarApplication.TIMER_SECOUNDS));
                // A 1 ms delay reposts the refresh on nearly every pass of the main looper, so
                // counter changes made elsewhere show up without any explicit notification.
                mHandler.postDelayed(this, 1);
            }
        }, 1);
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

}
