/*
 * Lets the user pick a throttling interval, a delete timeout and a signal range, and writes them
 * to the app's shared preferences only when Save is pressed. onCreate reads the stored values,
 * fills the two range fields with their values without the sign and highlights the matching timer
 * boxes. Tapping a box goes through onClick to getThrottlingTimer or getDeleteTimeoutTimer, which
 * record the choice in a field and restyle that box group. onOptionsItemSelected turns the typed
 * numbers back into negatives, checks their order and saves all four values together before
 * closing the screen.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = SettingsActivity.class.getSimpleName();
    /**
     * One clickable box per fixed choice; within each group at most one box carries the selection
     * style, and only when the current value matches that box.
     */
    private TextView txt_100ms, txt_50ms, txt_30ms, txt_20ms, txt_10ms, txt_30sec, txt_20sec, txt_10sec;
    private EditText edt_lowerRange, edt_higherRange;
    /**
     * Pending choices in milliseconds, seeded from the stored preferences and changed by box taps;
     * they reach preferences only through a successful Save.
     */
    private int insertTimer, deleteTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // The Up arrow this enables arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.txt_title).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txt_title)).setText("Settings");
        findViewById(R.id.img_title).setVisibility(View.GONE);
        txt_100ms = findViewById(R.id.txt_100ms);
        txt_100ms.setOnClickListener(this);
        txt_50ms = findViewById(R.id.txt_50ms);
        txt_50ms.setOnClickListener(this);
        txt_30ms = findViewById(R.id.txt_30ms);
        txt_30ms.setOnClickListener(this);
        txt_20ms = findViewById(R.id.txt_20ms);
        txt_20ms.setOnClickListener(this);
        txt_10ms = findViewById(R.id.txt_10ms);
        txt_10ms.setOnClickListener(this);
        txt_30sec = findViewById(R.id.txt_30sec);
        txt_30sec.setOnClickListener(this);
        txt_20sec = findViewById(R.id.txt_20sec);
        txt_20sec.setOnClickListener(this);
        txt_10sec = findViewById(R.id.txt_10sec);
        txt_10sec.setOnClickListener(this);
        edt_lowerRange = findViewById(R.id.edt_lowerRange);
        // Ranges are stored as negative numbers but shown without the sign; with nothing stored,
        // the fields show 150 and 1 from the defaults -150 and -1.
        edt_lowerRange.setText(String.valueOf(Math.abs(SonarApplication.getInstance().getPref().getInt(AppConstants.LOWER_RANGE, -150))));
        edt_higherRange = findViewById(R.id.edt_higherRange);
        edt_higherRange.setText(String.valueOf(Math.abs(SonarApplication.getInstance().getPref().getInt(AppConstants.HIGHER_RANGE, -1))));
        insertTimer = SonarApplication.getInstance().getPref().getInt(AppConstants.THROTTLING_TIMER, 100);
        deleteTimeout = SonarApplication.getInstance().getPref().getInt(AppConstants.DELETE_TIMEOUT, 30000);
        // These calls must follow the findViewById calls above, because they restyle the boxes;
        // they also reassign insertTimer and deleteTimeout with the same values read just before.
        getThrottlingTimer(SonarApplication.getInstance().getPref().getInt(AppConstants.THROTTLING_TIMER, 100));
        getDeleteTimeoutTimer(SonarApplication.getInstance().getPref().getInt(AppConstants.DELETE_TIMEOUT, 30000));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean isSave = true;
        int id = item.getItemId();

        // Both fields must be non-blank and correctly ordered; each failing case shows the same
        // toast and leaves the screen open.
        if (id == R.id.action_save) {
            if (edt_higherRange.getEditableText().toString().trim().length() > 0) {
                // The typed magnitude is negated back to the stored sign, so typing 10 gives -10.
                int higherRange = Integer.parseInt(edt_higherRange.getEditableText().toString()) * -1;
                if (edt_lowerRange.getEditableText().toString().trim().length() > 0) {
                    int lowerRange = Integer.parseInt(edt_lowerRange.getEditableText().toString()) * -1;
                    // Example: lower 150 and higher 1 become -150 and -1; since -1 > -150 all four
                    // values are saved. Swapping them gives lower -1 and higher -150, which is
                    // rejected, and equal entries are rejected as well.
                    if (higherRange > lowerRange && lowerRange < higherRange) {
                        // The timers are staged only here and committed together with the range,
                        // so a rejected range leaves all settings unsaved.
                        SonarApplication.getInstance().getPrefEdit().putInt(AppConstants.THROTTLING_TIMER, insertTimer);
                        SonarApplication.getInstance().getPrefEdit().putInt(AppConstants.DELETE_TIMEOUT, deleteTimeout);
                        SonarApplication.getInstance().getPrefEdit().putInt(AppConstants.HIGHER_RANGE, higherRange);
                        SonarApplication.getInstance().getPrefEdit().putInt(AppConstants.LOWER_RANGE, lowerRange);
                        SonarApplication.getInstance().getPrefEdit().commit();
                        finish();
                    } else {
                        isSave = false;
                        Toast.makeText(this, "Please enter valid range", Toast.LENGTH_LONG).show();
                    }

                } else {
                    isSave = false;
                    Toast.makeText(this, "Please enter valid range", Toast.LENGTH_LONG).show();
                }


            } else {
                isSave = false;
                Toast.makeText(this, "Please enter valid range", Toast.LENGTH_LONG).show();
            }

            // False reports the Save click as unhandled after an invalid range; true follows a
            // successful save.
            return isSave;
        } else if (id == android.R.id.home) {
            // Up closes the screen without writing anything, so box choices and typed ranges made
            // here are discarded.
            finish();
        } else {
            // Any other menu item goes to the default handling.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Records the throttling choice, then gives its box the selection drawable and white text
     * while resetting the other four to the plain drawable and light text colour. Only 100, 50,
     * 30, 20 and 10 match a box; any other value is still kept in insertTimer, but leaves every
     * box styled as it was.
     */
    private void getThrottlingTimer(int timer) {
        insertTimer = timer;

        if (timer == 100) {
            txt_100ms.setBackground(getDrawable(R.drawable.box_selection_background_drawable));
            txt_100ms.setTextColor(Color.WHITE);
            txt_50ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_50ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_30ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_30ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_20ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_20ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_10ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_10ms.setTextColor(getResources().getColor(R.color.text_light_color));
        }
        if (timer == 50) {
            txt_100ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_100ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_50ms.setBackground(getDrawable(R.drawable.box_selection_background_drawable));
            txt_50ms.setTextColor(Color.WHITE);
            txt_30ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_30ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_20ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_20ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_10ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_10ms.setTextColor(getResources().getColor(R.color.text_light_color));
        }
        if (timer == 30) {
            txt_100ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_100ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_50ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_50ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_30ms.setBackground(getDrawable(R.drawable.box_selection_background_drawable));
            txt_30ms.setTextColor(Color.WHITE);
            txt_20ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_20ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_10ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_10ms.setTextColor(getResources().getColor(R.color.text_light_color));
        }
        if (timer == 20) {
            txt_100ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_100ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_50ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_50ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_30ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_30ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_20ms.setBackground(getDrawable(R.drawable.box_selection_background_drawable));
            txt_20ms.setTextColor(Color.WHITE);
            txt_10ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_10ms.setTextColor(getResources().getColor(R.color.text_light_color));
        }
        if (timer == 10) {
            txt_100ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_100ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_50ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_50ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_30ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_30ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_20ms.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_20ms.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_10ms.setBackground(getDrawable(R.drawable.box_selection_background_drawable));
            txt_10ms.setTextColor(Color.WHITE);
        }
    }

    /**
     * Same scheme as getThrottlingTimer for the delete timeout: 30000, 20000 and 10000 each
     * highlight one of three boxes, and any other value is stored in deleteTimeout without
     * changing the styling.
     */
    private void getDeleteTimeoutTimer(int timer) {
        deleteTimeout = timer;
        if (timer == 30000) {
            txt_30sec.setBackground(getDrawable(R.drawable.box_selection_background_drawable));
            txt_30sec.setTextColor(Color.WHITE);
            txt_20sec.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_20sec.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_10sec.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_10sec.setTextColor(getResources().getColor(R.color.text_light_color));
        }
        if (timer == 20000) {
            txt_30sec.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_30sec.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_20sec.setBackground(getDrawable(R.drawable.box_selection_background_drawable));
            txt_20sec.setTextColor(Color.WHITE);
            txt_10sec.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_10sec.setTextColor(getResources().getColor(R.color.text_light_color));
        }
        if (timer == 10000) {
            txt_30sec.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_30sec.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_20sec.setBackground(getDrawable(R.drawable.box_background_drawable));
            txt_20sec.setTextColor(getResources().getColor(R.color.text_light_color));
            txt_10sec.setBackground(getDrawable(R.drawable.box_selection_background_drawable));
            txt_10sec.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onClick(View view) {
        // Maps each box to its fixed value in milliseconds; the seconds boxes pass 30000, 20000
        // and 10000, and other view ids fall through with no effect.
        switch (view.getId()) {
            case R.id.txt_100ms:
                getThrottlingTimer(100);
                break;
            case R.id.txt_50ms:
                getThrottlingTimer(50);
                break;
            case R.id.txt_30ms:
                getThrottlingTimer(30);
                break;
            case R.id.txt_20ms:
                getThrottlingTimer(20);
                break;
            case R.id.txt_10ms:
                getThrottlingTimer(10);
                break;
            case R.id.txt_30sec:
                getDeleteTimeoutTimer(30000);
                break;
            case R.id.txt_20sec:
                getDeleteTimeoutTimer(20000);
                break;
            case R.id.txt_10sec:
                getDeleteTimeoutTimer(10000);
                break;
        }
    }
}
