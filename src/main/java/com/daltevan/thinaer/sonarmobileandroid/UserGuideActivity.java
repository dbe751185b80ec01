/*
 * Shows a read-only user guide: onCreate loads five string resources into their text views through
 * Html.fromHtml, so markup in those strings renders as styled text, and the menu's close item
 * finishes the screen.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class UserGuideActivity extends AppCompatActivity {
    private String TAG = UserDetailsActivity.class.getSimpleName();
    private TextView txt_geigerCounterGuide, txt_myThingsGuide, txt_userDetailsGuide, txt_appliactionGuide, txt_aboutGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // Blanks the toolbar title and hides the title text view, whereas the settings screen
        // shows it.
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        txt_geigerCounterGuide = findViewById(R.id.txt_geigerCounter);
        txt_geigerCounterGuide.setText(Html.fromHtml(getString(R.string.geiger_counter_guide)));
        txt_myThingsGuide = findViewById(R.id.txt_myThings);
        txt_myThingsGuide.setText(Html.fromHtml(getString(R.string.my_things_guide)));
        txt_userDetailsGuide = findViewById(R.id.txt_userDetails);
        txt_userDetailsGuide.setText(Html.fromHtml(getString(R.string.user_details_guide)));
        txt_appliactionGuide = findViewById(R.id.txt_applications);
        txt_appliactionGuide.setText(Html.fromHtml(getString(R.string.application_guide)));
        txt_aboutGuide = findViewById(R.id.txt_abouts);
        txt_aboutGuide.setText(Html.fromHtml(getString(R.string.about_guide)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_guide, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Only action_close has an effect; every item id still returns true, so no selection is
        // passed on to the superclass.
        switch (id) {
            case R.id.action_close:
                finish();
                break;

        }

        return true;
    }
}
