/*
 * Shows the signed-in user's profile and saves edits to it. The profile is fetched by the stored
 * email, and edits go back with a PATCH to the same URL. onCreate binds the views and, when
 * online, calls getUserDetails, which parses the reply into three entry lists and inflates one
 * locked row per entry. The Edit item unlocks the fields and makes the section titles tappable;
 * each tap adds a blank row. Save validates the rows, locks the form and calls editUserDetails,
 * which builds its body from the rows on screen rather than from the lists. isEditable picks which
 * of Edit and Save the menu shows, and auth failures from either request end in
 * showResponseDialog.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.CommonMethod;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.models.UserAddresses;
import com.daltevan.thinaer.sonarmobileandroid.models.UserEmailAddresses;
import com.daltevan.thinaer.sonarmobileandroid.models.UserPhoneNumbers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the three section title rows can send their taps through
 * onClick to the methods that append a blank row.
 */
public class UserDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = UserDetailsActivity.class.getSimpleName();

    private TextInputEditText edt_firstName, edt_lastName, edt_prefferedName, edt_company;
    /**
     * Entries from the most recent load. Each list's order matches the first children of its
     * container, because showNumbers and the other show methods add one row per entry in list
     * order. The enable and disable loops depend on that match when they reach rows by index.
     */
    private ArrayList<UserPhoneNumbers> userPhoneNumbers;
    private ArrayList<UserEmailAddresses> userEmailAddresses;
    private ArrayList<UserAddresses> userAddresses;
    /**
     * Title rows of the phone, email and address sections. Tapping one while editing appends an
     * empty row to its section.
     */
    private LinearLayout layout_numberTitle, layout_emailTitle, layout_addressTitle;
    /**
     * Containers that hold one inflated row per entry. The save path reads every child here,
     * including rows added by tapping a title, not only the rows built from the lists.
     */
    private LinearLayout layout_phoneNumber, layout_emailAddress, layout_address;
    /**
     * Icons on the title rows, shown only while the form is in edit mode.
     */
    private ImageView img_phoneNumbers, img_emailAddresses, img_addresses;
    private TextView txt_numberTitle, txt_emailAddressTitle,txt_addressTitle;
    /**
     * True between enableFields and a successful save. onPrepareOptionsMenu reads it to show Save
     * in place of Edit.
     */
    private boolean isEditable = false;
    /**
     * Progress dialog that editUserDetails creates, and that its callbacks and catch blocks
     * dismiss.
     */
    private ProgressDialog dialog;
    /**
     * Menu items captured in onCreateOptionsMenu. onPrepareOptionsMenu finds its items again
     * through the Menu it is given instead of using these.
     */
    private MenuItem action_save, action_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is blanked and the layout's own title view is hidden, so the bar
        // carries only the menu items.
        getSupportActionBar().setTitle("");
        findViewById(R.id.txt_title).setVisibility(View.GONE);

        userPhoneNumbers = new ArrayList<>();
        userEmailAddresses = new ArrayList<>();
        userAddresses = new ArrayList<>();

        edt_firstName = (TextInputEditText) findViewById(R.id.edt_firstName);
        CommonMethod.hideKeyboard(UserDetailsActivity.this, edt_firstName);

        edt_lastName = (TextInputEditText) findViewById(R.id.edt_lastName);
        CommonMethod.hideKeyboard(UserDetailsActivity.this, edt_lastName);

        edt_prefferedName = (TextInputEditText) findViewById(R.id.edt_prefferedName);
        CommonMethod.hideKeyboard(UserDetailsActivity.this, edt_prefferedName);

        edt_company = (TextInputEditText) findViewById(R.id.edt_company);
        CommonMethod.hideKeyboard(UserDetailsActivity.this, edt_company);

        txt_numberTitle = (TextView) findViewById(R.id.txt_numberTitle);
        txt_emailAddressTitle = (TextView) findViewById(R.id.txt_emailAddressesTitle);
        txt_addressTitle = (TextView) findViewById(R.id.txt_addressesTitle);

        layout_numberTitle = (LinearLayout) findViewById(R.id.layout_numberTitle);
        layout_numberTitle.setOnClickListener(UserDetailsActivity.this);
        // The flag is turned off after the listener is attached because setOnClickListener makes a
        // view clickable. Doing it in the other order would leave the title accepting taps before
        // Edit is chosen.
        layout_numberTitle.setClickable(false);

        layout_emailTitle = (LinearLayout) findViewById(R.id.layout_emailTitle);
        layout_emailTitle.setOnClickListener(UserDetailsActivity.this);
        layout_emailTitle.setClickable(false);

        layout_addressTitle = (LinearLayout) findViewById(R.id.layout_addressTitle);
        layout_addressTitle.setOnClickListener(UserDetailsActivity.this);
        layout_addressTitle.setClickable(false);

        layout_phoneNumber = (LinearLayout) findViewById(R.id.layout_phoneNumbers);
        layout_emailAddress = (LinearLayout) findViewById(R.id.layout_emailAddresses);
        layout_address = (LinearLayout) findViewById(R.id.layout_addresses);

        img_phoneNumbers = (ImageView) findViewById(R.id.img_phoneNumber);
        img_emailAddresses = (ImageView) findViewById(R.id.img_emailAddresses);
        img_addresses = (ImageView) findViewById(R.id.img_addresses);

        // Without a connection no request is made and the form stays empty. Nothing in this class
        // retries the load later.
        if (CommonMethod.isNetConnected(this))
            getUserDetails();
        else
            Toast
                    .makeText(UserDetailsActivity.this, "Please check your internet connectivity",
                            Toast.LENGTH_LONG).show();
    }

    /**
     * Loads the profile with an authorised GET and fills the form. It appends entries to the three
     * lists and rows to the containers without clearing them first. A second call is clean only
     * after both have been emptied, as the save-success callback does.
     */
    private void getUserDetails() {
        String url = "https://auth.api.example/users?email=" + Uri.encode(SonarApplication.getInstance().getPref().getString("email", ""));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i(TAG, "onResponse: user details " + response);
                    JSONObject jsonObject = new JSONObject(response);

                    // A text value of null in any letter case is treated like a missing key and
                    // becomes empty. The same rule is applied to every field read from the reply
                    // below.
                    String firstName = jsonObject.optString("firstName", "");
                    if (firstName.equalsIgnoreCase("null"))
                        firstName = "";

                    String lastName = jsonObject.optString("lastName", "");
                    if (lastName.equalsIgnoreCase("null"))
                        lastName = "";

                    String prefferedName = jsonObject.optString("preferredName", "");
                    if (prefferedName.equalsIgnoreCase("null"))
                        prefferedName = "";

                    String company = jsonObject.optString("company", "");
                    if (company.equalsIgnoreCase("null"))
                        company = "";

                    // optJSONArray gives null when the key is missing or does not hold an array,
                    // so the whole section is skipped and its list stays empty.
                    JSONArray phoneNumbersArray = jsonObject.optJSONArray("phoneNumbers");

                    if (jsonObject.optJSONArray("phoneNumbers") != null) {
                        for (int i = 0; i < phoneNumbersArray.length(); i++) {
                            Log.d(TAG, "onResponse: array length "+phoneNumbersArray.length() + " i "+i);
                            JSONObject numberObject = phoneNumbersArray.optJSONObject(i);

                            String name = numberObject.optString("name", "");
                            if (name.equalsIgnoreCase("null"))
                                name = "";

                            String phoneNumber = numberObject.optString("phoneNumber", "");
                            if (phoneNumber.equalsIgnoreCase("null"))
                                phoneNumber = "";

                            // The key spellings here must match those written by
                            // getUserPhoneNumbers, because the same object shape goes back in the
                            // PATCH body.
                            String recieveSmsNotification = numberObject.optString("recieveSMSNotifications", "");
                            if (recieveSmsNotification.equalsIgnoreCase("null"))
                                recieveSmsNotification = "";
                            // An entry is kept if any of its three values is non-empty. For
                            // example, {name:"", phoneNumber:"", recieveSMSNotifications:"true"}
                            // is kept, while one with all three empty or null is dropped.
                            if (name.length() != 0 || phoneNumber.length() != 0 || recieveSmsNotification.length() != 0)
                                userPhoneNumbers.add(new UserPhoneNumbers(name, phoneNumber, recieveSmsNotification));
                        }
                    }

                    JSONArray emailArray = jsonObject.optJSONArray("emailAddresses");

                    if (jsonObject.optJSONArray("emailAddresses") != null) {
                        for (int i = 0; i < emailArray.length(); i++) {
                            JSONObject emailObject = emailArray.optJSONObject(i);

                            String name = emailObject.optString("name", "");
                            if (name.equalsIgnoreCase("null"))
                                name = "";

                            String emailAddress = emailObject.optString("emailAddress", "");
                            if (emailAddress.equalsIgnoreCase("null"))
                                emailAddress = "";

                            // The email notification flag is passed through the same constructor
                            // slot that phone entries use for SMS. showEmailAddresses reads it
                            // back with getRecieveSmsNotification.
                            String recieveSmsNotification = emailObject.optString("recieveEmailNotifications", "");
                            if (recieveSmsNotification.equalsIgnoreCase("null"))
                                recieveSmsNotification = "";

                            // As with numbers, an email entry survives if any of its name, address
                            // or flag is non-empty.
                            if (name.length() != 0 || emailAddress.length() != 0 || recieveSmsNotification.length() != 0)
                                userEmailAddresses.add(new UserEmailAddresses(name, emailAddress, recieveSmsNotification));
                        }
                    }

                    JSONArray addressArray = jsonObject.optJSONArray("addresses");

                    if (jsonObject.optJSONArray("addresses") != null) {
                        for (int i = 0; i < addressArray.length(); i++) {
                            JSONObject addressObject = addressArray.optJSONObject(i);

                            String name = addressObject.optString("name", "");
                            if (name.equalsIgnoreCase("null"))
                                name = "";

                            String street1 = addressObject.optString("street1", "");
                            if (street1.equalsIgnoreCase("null"))
                                street1 = "";

                            String street2 = addressObject.optString("street2", "");
                            if (street2.equalsIgnoreCase("null"))
                                street2 = "";

                            String city = addressObject.optString("city", "");
                            if (city.equalsIgnoreCase("null"))
                                city = "";

                            String state = addressObject.optString("state", "");
                            if (state.equalsIgnoreCase("null"))
                                state = "";

                            String zipcode = addressObject.optString("zipcode", "");
                            if (zipcode.equalsIgnoreCase("null"))
                                zipcode = "";

                            // An address is kept if any one of its six parts is non-empty. An
                            // object whose parts are all empty or null adds no row.
                            if (name.length() != 0 || street1.length() != 0 || street2.length() != 0 || city.length() != 0 || state.length() != 0 || zipcode.length() != 0)
                                userAddresses.add(new UserAddresses(name, street1, street2, city, state, zipcode));
                        }
                    }

                    // The text fields are filled only after all three arrays are parsed. If the
                    // body is not valid JSON, the exception below skips these lines and the form
                    // stays blank.
                    edt_firstName.setText(firstName);
                    edt_lastName.setText(lastName);
                    edt_prefferedName.setText(prefferedName);
                    edt_company.setText(company);

                    // A section's title and container are made visible only when it has entries.
                    // Empty sections are left as they are until enableFields reveals them for
                    // editing.
                    if (userPhoneNumbers.size() > 0) {
                        txt_numberTitle.setVisibility(View.VISIBLE);
                        layout_phoneNumber.setVisibility(View.VISIBLE);
                        // showNumbers appends rows, so the lists must already be complete at this
                        // point. It runs once per load, after every entry has been parsed.
                        showNumbers();
                    }

                    if (userEmailAddresses.size() > 0) {
                        txt_emailAddressTitle.setVisibility(View.VISIBLE);
                        layout_emailAddress.setVisibility(View.VISIBLE);
                        showEmailAddresses();
                    }

                    if (userAddresses.size() > 0) {
                        txt_addressTitle.setVisibility(View.VISIBLE);
                        layout_address.setVisibility(View.VISIBLE);
                        showAddresses();
                    }

                } catch (JSONException e) {
                    // Only the JSONObject constructor can throw here, since the other reads use
                    // opt methods. A failed parse is logged and the user sees nothing.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an AuthFailureError leads to a dialog. Other failures, such as timeouts or
                // server errors, are only logged, and the form keeps whatever it already shows.
                error.printStackTrace();
                try {
                    if (error instanceof AuthFailureError) {
                        // An empty error body is treated the same as a body with no message, which
                        // shows the token-expired text. That text is what makes the dialog's OK
                        // button sign the user out.
                        if (new String(error.networkResponse.data).length() > 0) {
                            // Without a "message" the token-expired text is shown.
                            if (new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("message", null) != null) {
                                showResponseDialog(new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message"));
                                Log.d(TAG, "onError onResponse: " + new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message"));
                            } else
                                showResponseDialog("The incoming token has expired");
                        } else
                            showResponseDialog("The incoming token has expired");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The stored access token is sent as the whole Authorization value, with nothing
                // added. If no token is stored, an empty header is sent.
                headers.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));
                return headers;
            }
        };
        // The request runs on the application's shared queue. The listeners above run later, after
        // onCreate has returned.
        SonarApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Inflates one locked row for each phone entry, in list order. That order is what lets the
     * enable and disable loops use child index i for entry i.
     */
    private void showNumbers() {
        for (int i = 0; i < userPhoneNumbers.size(); i++) {
            View inflatedLayout = LayoutInflater.from(this).inflate(R.layout.layout_phone_numbers, null, false);

            TextInputEditText edt_name = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_name);
            edt_name.setText(userPhoneNumbers.get(i).getName());
            edt_name.setEnabled(false);

            TextInputLayout txt_inputLayout = (TextInputLayout) inflatedLayout.findViewById(R.id.txt_inputLayout);
            // The number rows and the email rows share one layout, so the hint is what labels the
            // field as a number here.
            txt_inputLayout.setHint("Number");

            TextInputEditText edt_field = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_field);
            edt_field.setText(userPhoneNumbers.get(i).getPhoneNumber());
            edt_field.setEnabled(false);

            Spinner spn_recieveSmsNotification = (Spinner) inflatedLayout.findViewById(R.id.spn_recieveSmsNotification);

            // Only the text false, in any letter case, selects position 0; any other value selects
            // position 1. For example, true gives 1, false gives 0, and an empty flag, as left by
            // a null or missing value, also gives 1.
            if (userPhoneNumbers.get(i).getRecieveSmsNotification().equalsIgnoreCase("false"))
                spn_recieveSmsNotification.setSelection(0);
            else
                spn_recieveSmsNotification.setSelection(1);

            // Each inflated row is locked here because the form opens in view mode.
            // enableNumberFields unlocks the same rows later.
            spn_recieveSmsNotification.setEnabled(false);

            layout_phoneNumber.addView(inflatedLayout);
        }
    }

    /**
     * Builds locked email rows from the phone-number row layout. The spinner with the SMS id
     * therefore holds the email notification choice, using the same false-to-0 mapping.
     */
    private void showEmailAddresses() {
        for (int i = 0; i < userEmailAddresses.size(); i++) {

            View inflatedLayout = LayoutInflater.from(this).inflate(R.layout.layout_phone_numbers, null, false);

            TextInputEditText edt_name = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_name);
            edt_name.setText(userEmailAddresses.get(i).getName());
            edt_name.setEnabled(false);

            TextInputLayout txt_inputLayout = (TextInputLayout) inflatedLayout.findViewById(R.id.txt_inputLayout);
            txt_inputLayout.setHint("Email");

            TextInputEditText edt_field = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_field);
            edt_field.setText(userEmailAddresses.get(i).getEmailAddress());
            edt_field.setEnabled(false);

            Spinner spn_recieveSmsNotification = (Spinner) inflatedLayout.findViewById(R.id.spn_recieveSmsNotification);

            if (userEmailAddresses.get(i).getRecieveSmsNotification().equalsIgnoreCase("false"))
                spn_recieveSmsNotification.setSelection(0);
            else
                spn_recieveSmsNotification.setSelection(1);
            spn_recieveSmsNotification.setEnabled(false);

            layout_emailAddress.addView(inflatedLayout);
        }
    }

    /**
     * Builds one locked address row per entry, with all six fields filled. The row has no spinner,
     * unlike the phone and email rows.
     */
    private void showAddresses() {

        for (int i = 0; i < userAddresses.size(); i++){

            View inflatedLayout = LayoutInflater.from(this).inflate(R.layout.layout_addresses, null, false);

            TextInputEditText edt_name = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_name);
            edt_name.setText(userAddresses.get(i).getName());
            edt_name.setEnabled(false);

            TextInputEditText edt_street1 = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_street1);
            edt_street1.setText(userAddresses.get(i).getStreet1());
            edt_street1.setEnabled(false);

            TextInputEditText edt_street2 = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_street2);
            edt_street2.setText(userAddresses.get(i).getStreet2());
            edt_street2.setEnabled(false);

            TextInputEditText edt_city = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_city);
            edt_city.setText(userAddresses.get(i).getCity());
            edt_city.setEnabled(false);

            TextInputEditText edt_state = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_state);
            edt_state.setText(userAddresses.get(i).getState());
            edt_state.setEnabled(false);

            TextInputEditText edt_zipcode = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_Zipcode);
            // The getter name is used as the UserAddresses model spells it.
            edt_zipcode.setText(userAddresses.get(i).getZipcoad());
            edt_zipcode.setEnabled(false);

            layout_address.addView(inflatedLayout);
        }
    }

    /**
     * Saves the form with a PATCH and then reloads it from the server. The body is rebuilt from
     * the rows on screen, so rows added while editing are sent and rows left empty are dropped.
     */
    private void editUserDetails() {

        try {

            // The progress dialog is shown before the body is built. The success callback, the
            // error callback and the JSONException catch below all dismiss it.
            dialog = new ProgressDialog(this);
            dialog.setMessage("Saving...");
            dialog.show();

            // Same URL as the load, so the record is addressed by the stored email and not by the
            // edited fields.
            String url = "https://auth.api.example/users?email=" + Uri.encode(SonarApplication.getInstance().getPref().getString("email", ""));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("firstName", edt_firstName.getEditableText().toString());
            jsonObject.put("lastName", edt_lastName.getEditableText().toString());
            jsonObject.put("preferredName", edt_prefferedName.getEditableText().toString());
            jsonObject.put("company", edt_company.getEditableText().toString());
            // The three arrays come from the row containers. Each getter skips rows with nothing
            // typed in their text fields.
            jsonObject.put("phoneNumbers", getUserPhoneNumbers());
            jsonObject.put("emailAddresses", getUserEmailAddresses());
            jsonObject.put("addresses", getUserAddresses());

            JsonObjectRequest requestUserEdit = new JsonObjectRequest(Request.Method.PATCH, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i(TAG, "onResponse: onHandleWork " + response);

                    // On success the state is reset in this order: leave edit mode, empty both the
                    // row containers and the lists, then reload. Skipping either clear would let
                    // getUserDetails append duplicate rows and list entries.
                    isEditable = false;

                    layout_phoneNumber.removeAllViews();
                    layout_emailAddress.removeAllViews();
                    layout_address.removeAllViews();

                    userPhoneNumbers.clear();
                    userEmailAddresses.clear();
                    userAddresses.clear();

                    getUserDetails();

                    // The dialog is dismissed before the reload's reply arrives.
                    // invalidateOptionsMenu makes the menu show Edit again now that isEditable is
                    // false.
                    dialog.dismiss();
                    invalidateOptionsMenu();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // The save failed, so the form is handed back in edit mode for another try.
                    enableFields();
                    try {
                        // Only an AuthFailureError puts a message in front of the user. Any other
                        // failure returns to edit mode silently, with just a stack trace logged.
                        dialog.dismiss();

                        if (error instanceof AuthFailureError) {
                            if (new String(error.networkResponse.data).length() > 0) {
                                if (new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("message", null) != null) {
                                    showResponseDialog(new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message"));
                                    Log.d(TAG, "onError onResponse: " + new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("message"));
                                } else
                                    showResponseDialog("The incoming token has enxpired");
                            } else
                                showResponseDialog("The incoming token has expired");
                        }

                    } catch (JSONException e) {
                        dialog.dismiss();
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        dialog.dismiss();
                        e.printStackTrace();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));
                    return headers;
                }
            };

            SonarApplication.getInstance().addToRequestQueue(requestUserEdit);

        } catch (JSONException e) {
            // Building the body with put can throw, and then no request is sent. The form stays
            // locked by disableFileds, and isEditable is still true.
            dialog.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_details, menu);

        // The items are captured after inflation, which requires the menu resource to define both
        // ids.
        action_save = menu.findItem(R.id.action_save);
        action_edit = menu.findItem(R.id.action_edit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns the result of the superclass call whatever the item was, after handling the
        // three known ids.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                enableFields();
                break;
            case R.id.action_save:

                // The numbers are checked before the emails, so only the first failing section
                // gets a toast. Nothing is locked or sent until both checks pass.
                if (!validateUserPhoneNumbers())
                    Toast.makeText(UserDetailsActivity.this, "Please check number", Toast.LENGTH_LONG).show();
                else if (!validateUserEmailAddress())
                    Toast.makeText(UserDetailsActivity.this, "Please check email", Toast.LENGTH_LONG).show();
                else {
                    // Fields are locked before the request goes out, so the input cannot change
                    // while it is saved. isEditable is reset only when the save succeeds; a failed
                    // save unlocks them again.
                    disableFileds();
                    editUserDetails();
                }
                break;
            case R.id.action_close:
                // Close finishes the activity without saving anything that was typed.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of Edit and Save is visible at a time, chosen by isEditable. Changes to
        // isEditable take effect on the next menu preparation, which is why the save-success path
        // calls invalidateOptionsMenu.
        if (isEditable) {
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_save).setVisible(true);
        } else {
            menu.findItem(R.id.action_edit).setVisible(true);
            menu.findItem(R.id.action_save).setVisible(false);
        }

        invalidateOptionsMenu();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Puts the form in edit mode. Sections without entries are revealed so their titles can be
     * tapped to add rows. The title rows become tappable and their icons appear, then every loaded
     * row is unlocked.
     */
    private void enableFields() {

        if (userPhoneNumbers.size() == 0) {
            txt_numberTitle.setVisibility(View.VISIBLE);
            layout_phoneNumber.setVisibility(View.VISIBLE);
        }

        if (userEmailAddresses.size() == 0) {
            txt_emailAddressTitle.setVisibility(View.VISIBLE);
            layout_emailAddress.setVisibility(View.VISIBLE);
        }

        if (userAddresses.size() == 0) {
            txt_addressTitle.setVisibility(View.VISIBLE);
            layout_address.setVisibility(View.VISIBLE);
        }

        edt_firstName.setEnabled(true);
        edt_lastName.setEnabled(true);
        edt_prefferedName.setEnabled(true);
        edt_company.setEnabled(true);

        // Focus goes to the first name field so typing can start straight away.
        edt_firstName.requestFocus();

        layout_numberTitle.setClickable(true);
        layout_emailTitle.setClickable(true);
        layout_addressTitle.setClickable(true);

        img_phoneNumbers.setVisibility(View.VISIBLE);
        img_emailAddresses.setVisibility(View.VISIBLE);
        img_addresses.setVisibility(View.VISIBLE);

        enableNumberFields();
        enableEmailAddressFields();
        enableAddressFields();

        // The flag is set last, after every view has changed, so the menu only shows Save once the
        // form is open.
        isEditable = true;
    }

    /**
     * Locks the form before a save. It hides the sections that had no entries when they were
     * loaded, by list size rather than by child count, and reverses the other steps of
     * enableFields. It leaves isEditable alone; the PATCH callbacks decide that.
     */
    private void disableFileds() {

        if (userPhoneNumbers.size() == 0) {
            txt_numberTitle.setVisibility(View.GONE);
            layout_phoneNumber.setVisibility(View.GONE);
        }

        if (userEmailAddresses.size() == 0) {
            txt_emailAddressTitle.setVisibility(View.GONE);
            layout_emailAddress.setVisibility(View.GONE);
        }

        if (userAddresses.size() == 0) {
            txt_addressTitle.setVisibility(View.GONE);
            layout_address.setVisibility(View.GONE);
        }

        edt_firstName.setEnabled(false);
        edt_lastName.setEnabled(false);
        edt_prefferedName.setEnabled(false);
        edt_company.setEnabled(false);

        // Focus is moved to the first name field even though it is now disabled, as in
        // enableFields.
        edt_firstName.requestFocus();

        layout_numberTitle.setClickable(false);
        layout_emailTitle.setClickable(false);
        layout_addressTitle.setClickable(false);

        img_phoneNumbers.setVisibility(View.GONE);
        img_emailAddresses.setVisibility(View.GONE);
        img_addresses.setVisibility(View.GONE);

        disableNumberFields();
        disableEmailAddressFields();
        disableAddressFields();
    }

    /**
     * Unlocks the loaded phone rows by index. The loop runs to the list size, so it reaches only
     * rows that came from the server. Rows added by tapping the title are inflated unlocked and
     * never pass through here.
     */
    private void enableNumberFields() {

        for (int i = 0; i < userPhoneNumbers.size(); i++) {
            ViewGroup v = (ViewGroup) layout_phoneNumber.getChildAt(i);

            TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
            edt_name.setEnabled(true);
            // invalidate asks each view to redraw in its new enabled state.
            edt_name.invalidate();

            TextInputEditText edt_field = (TextInputEditText) v.findViewById(R.id.edt_field);
            edt_field.setEnabled(true);
            edt_field.invalidate();

            Spinner spn_recieveSmsReciever = (Spinner) v.findViewById(R.id.spn_recieveSmsNotification);
            spn_recieveSmsReciever.setEnabled(true);
            spn_recieveSmsReciever.invalidate();
        }
    }

    /**
     * Unlocks the loaded email rows in the same way, up to the list size. It relies on those rows
     * being the first children of the email container.
     */
    private void enableEmailAddressFields() {

        for (int i = 0; i < userEmailAddresses.size(); i++) {
            ViewGroup v = (ViewGroup) layout_emailAddress.getChildAt(i);

            TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
            edt_name.setEnabled(true);
            edt_name.invalidate();

            TextInputEditText edt_field = (TextInputEditText) v.findViewById(R.id.edt_field);
            edt_field.setEnabled(true);
            edt_field.invalidate();

            Spinner spn_recieveSmsReciever = (Spinner) v.findViewById(R.id.spn_recieveSmsNotification);
            spn_recieveSmsReciever.setEnabled(true);
            spn_recieveSmsReciever.invalidate();
        }
    }

    /**
     * Unlocks all six fields of each loaded address row, up to the list size.
     */
    private void enableAddressFields() {

        for (int i = 0; i < userAddresses.size(); i++) {
            ViewGroup v = (ViewGroup) layout_address.getChildAt(i);

            TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
            edt_name.setEnabled(true);
            edt_name.invalidate();

            TextInputEditText edt_street1 = (TextInputEditText) v.findViewById(R.id.edt_street1);
            edt_street1.setEnabled(true);
            edt_street1.invalidate();

            TextInputEditText edt_street2 = (TextInputEditText) v.findViewById(R.id.edt_street2);
            edt_street2.setEnabled(true);
            edt_street2.invalidate();

            TextInputEditText edt_city = (TextInputEditText) v.findViewById(R.id.edt_city);
            edt_city.setEnabled(true);
            edt_city.invalidate();

            TextInputEditText edt_state = (TextInputEditText) v.findViewById(R.id.edt_state);
            edt_state.setEnabled(true);
            edt_state.invalidate();

            TextInputEditText edt_zipcode = (TextInputEditText) v.findViewById(R.id.edt_Zipcode);
            edt_zipcode.setEnabled(true);
            edt_zipcode.invalidate();
        }
    }

    /**
     * Locks the loaded phone rows up to the list size. Rows appended since the load are beyond
     * that range and keep their current state.
     */
    private void disableNumberFields() {

        for (int i = 0; i < userPhoneNumbers.size(); i++) {
            ViewGroup v = (ViewGroup) layout_phoneNumber.getChildAt(i);

            TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
            edt_name.setEnabled(false);
            edt_name.invalidate();

            TextInputEditText edt_field = (TextInputEditText) v.findViewById(R.id.edt_field);
            edt_field.setEnabled(false);
            edt_field.invalidate();

            Spinner spn_recieveSmsReciever = (Spinner) v.findViewById(R.id.spn_recieveSmsNotification);
            spn_recieveSmsReciever.setEnabled(false);
            spn_recieveSmsReciever.invalidate();
        }
    }

    /**
     * Locks the loaded email rows in the same index order as enableEmailAddressFields.
     */
    private void disableEmailAddressFields() {

        for (int i = 0; i < userEmailAddresses.size(); i++) {
            ViewGroup v = (ViewGroup) layout_emailAddress.getChildAt(i);

            TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
            edt_name.setEnabled(false);
            edt_name.invalidate();

            TextInputEditText edt_field = (TextInputEditText) v.findViewById(R.id.edt_field);
            edt_field.setEnabled(false);
            edt_field.invalidate();

            Spinner spn_recieveSmsReciever = (Spinner) v.findViewById(R.id.spn_recieveSmsNotification);
            spn_recieveSmsReciever.setEnabled(false);
            spn_recieveSmsReciever.invalidate();
        }
    }

    /**
     * Locks all six fields of each loaded address row, matching enableAddressFields.
     */
    private void disableAddressFields() {

        for (int i = 0; i < userAddresses.size(); i++) {
            ViewGroup v = (ViewGroup) layout_address.getChildAt(i);

            TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
            edt_name.setEnabled(false);
            edt_name.invalidate();

            TextInputEditText edt_street1 = (TextInputEditText) v.findViewById(R.id.edt_street1);
            edt_street1.setEnabled(false);
            edt_street1.invalidate();

            TextInputEditText edt_street2 = (TextInputEditText) v.findViewById(R.id.edt_street2);
            edt_street2.setEnabled(false);
            edt_street2.invalidate();

            TextInputEditText edt_city = (TextInputEditText) v.findViewById(R.id.edt_city);
            edt_city.setEnabled(false);
            edt_city.invalidate();

            TextInputEditText edt_state = (TextInputEditText) v.findViewById(R.id.edt_state);
            edt_state.setEnabled(false);
            edt_state.invalidate();

            TextInputEditText edt_zipcode = (TextInputEditText) v.findViewById(R.id.edt_Zipcode);
            edt_zipcode.setEnabled(false);
            edt_zipcode.invalidate();
        }
    }

    /**
     * Shows a message in a title-less dialog with a single OK button. On OK, only the exact
     * token-expired text, compared without regard to case, signs the user out; any other message
     * just closes the dialog.
     */
    public void showResponseDialog(final String response) {
        final Dialog openDialog = new Dialog(UserDetailsActivity.this);
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.response_popup);

        TextView txt_response = (TextView) openDialog.findViewById(R.id.txt_response);
        txt_response.setText(response);

        Button btn_ok = (Button) openDialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (response.equalsIgnoreCase("The incoming token has expired")) {
                    // The email is read before the preferences are cleared, so it can be written
                    // back and the next sign-in can start from it.
                    String email = SonarApplication.getInstance().getPref().getString("email", "");
                    SonarApplication.getInstance().getPrefEdit().clear();
                    SonarApplication.getInstance().getPrefEdit().apply();
                    SonarApplication.getInstance().getPrefEdit().commit();
                    SonarApplication.getInstance().getPrefEdit().putString("email", email);
                    // After the clear, only three values are written back: the email, EULA
                    // accepted and logged in set to false. The final commit saves them.
                    SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.EULA_ACCEPT, true);
                    SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
                    SonarApplication.getInstance().getPrefEdit().commit();

                    // The application's cached places and things lists are emptied so the next
                    // session does not show the old user's data.
                    SonarApplication.getInstance().getPlacesList().clear();
                    SonarApplication.getInstance().getThingsHashList().clear();
                    SonarApplication.getInstance().getThingsList().clear();
                    Intent mainIntent = new Intent(UserDetailsActivity.this, MainActivity.class);
                    // CLEAR_TOP brings up MainActivity and clears the activities above it if it is
                    // already in the stack. finish also ends this screen.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
                openDialog.cancel();
            }
        });
        openDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Title taps arrive here only while the titles are clickable, which is between
        // enableFields and disableFileds.
        switch (v.getId()) {
            case R.id.layout_addressTitle: {
                addAddresses();
                break;
            }
            case R.id.layout_emailTitle: {
                addEmailAddresses();
                break;
            }
            case R.id.layout_numberTitle: {
                addNumbers();
                break;
            }
        }
    }

    /**
     * Appends an empty phone row at the end of the section. It is left enabled and is not added to
     * userPhoneNumbers, so only the save path, which reads children, sees it.
     */
    private void addNumbers() {
        View inflatedLayout = LayoutInflater.from(this).inflate(R.layout.layout_phone_numbers, null, false);

        TextInputLayout txt_inputLayout = (TextInputLayout) inflatedLayout.findViewById(R.id.txt_inputLayout);
        txt_inputLayout.setHint("Number");

        TextInputEditText edt_field = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_field);
        // The number class gives a digits-only keyboard. Loaded number rows do not get this input
        // type here.
        edt_field.setInputType(InputType.TYPE_CLASS_NUMBER);

        layout_phoneNumber.addView(inflatedLayout);
    }

    /**
     * Appends an empty email row, built from the shared phone-number layout, with the email input
     * type.
     */
    private void addEmailAddresses() {
        View inflatedLayout = LayoutInflater.from(this).inflate(R.layout.layout_phone_numbers, null, false);

        TextInputLayout txt_inputLayout = (TextInputLayout) inflatedLayout.findViewById(R.id.txt_inputLayout);
        txt_inputLayout.setHint("Email");

        TextInputEditText edt_field = (TextInputEditText) inflatedLayout.findViewById(R.id.edt_field);
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS is a variation flag, so it goes with TYPE_CLASS_TEXT.
        edt_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        layout_emailAddress.addView(inflatedLayout);
    }

    /**
     * Appends an empty address row without configuring it. Its fields keep the layout defaults,
     * and it is not tracked in userAddresses.
     */
    private void addAddresses() {
        View inflatedLayout = LayoutInflater.from(this).inflate(R.layout.layout_addresses, null, false);
        layout_address.addView(inflatedLayout);
    }

    /**
     * Checks every phone row on screen, loaded or added. Empty rows pass. The result becomes false
     * as soon as a non-empty number fails isValidMobile. A later valid row cannot set it back,
     * because the assignment only runs on failure. For example, rows "" and a failing value give
     * false, while a single empty row gives true.
     */
    private boolean validateUserPhoneNumbers(){

        boolean isvalid = true;

        for (int i = 0; i < layout_phoneNumber.getChildCount(); i++) {
            ViewGroup v = (ViewGroup) layout_phoneNumber.getChildAt(i);

            TextInputEditText edt_field = (TextInputEditText) v.findViewById(R.id.edt_field);
            String number = edt_field.getEditableText().toString();

            if (!CommonMethod.isValidMobile(number) && number.length() > 0)
                isvalid = CommonMethod.isValidMobile(number);
        }
        return isvalid;
    }

    /**
     * Same rule for emails using isValidMail. An empty field is allowed, and one failing non-empty
     * address makes the whole check false.
     */
    private boolean validateUserEmailAddress(){

        boolean isvalid = true;

        for (int i = 0; i < layout_emailAddress.getChildCount(); i++) {
            ViewGroup v = (ViewGroup) layout_emailAddress.getChildAt(i);

            TextInputEditText edt_field = (TextInputEditText) v.findViewById(R.id.edt_field);
            String email = edt_field.getEditableText().toString();

            if (!CommonMethod.isValidMail(email) && email.length() > 0)
                isvalid = CommonMethod.isValidMail(email);
        }
        return isvalid;
    }

    /**
     * Builds the phoneNumbers array from every row in the container, including rows added by
     * tapping the title. A row is sent only if its name or number is non-empty; the spinner is
     * ignored for this test because it always has a selection.
     */
    private JSONArray getUserPhoneNumbers() {
        JSONArray jsonArray = new JSONArray();

        try {

            for (int i = 0; i < layout_phoneNumber.getChildCount(); i++) {
                ViewGroup v = (ViewGroup) layout_phoneNumber.getChildAt(i);

                TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
                String name = edt_name.getEditableText().toString();

                TextInputEditText edt_field = (TextInputEditText) v.findViewById(R.id.edt_field);
                String number = edt_field.getEditableText().toString();

                Spinner spn_recieveSmsNotification = (Spinner) v.findViewById(R.id.spn_recieveSmsNotification);
                // The spinner's selected item text is sent as the flag value, so the spinner
                // entries must read as the server expects. showNumbers only recognises false when
                // loading.
                String recieveSmsNotification = spn_recieveSmsNotification.getSelectedItem().toString();

                if (name.length() > 0 || number.length() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", name);
                    jsonObject.put("phoneNumber", number);
                    // Same key spelling that getUserDetails reads back, so a saved flag returns to
                    // the same row.
                    jsonObject.put("recieveSMSNotifications", recieveSmsNotification);

                    jsonArray.put(jsonObject);

                    Log.d(TAG, "getUserPhoneNumbers: name : " + jsonArray);
                }

                // Logged on every row, including skipped ones, so consecutive entries can show the
                // same size.
                Log.d(TAG, "getUserPhoneNumbers: size : " + jsonArray.length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonArray;
    }

    /**
     * Builds the emailAddresses array from every email row. A row is sent when its name or address
     * is non-empty, and the row's spinner text becomes recieveEmailNotifications.
     */
    private JSONArray getUserEmailAddresses() {

        JSONArray jsonArray = new JSONArray();

        try {

            for (int i = 0; i < layout_emailAddress.getChildCount(); i++) {
                ViewGroup v = (ViewGroup) layout_emailAddress.getChildAt(i);

                TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
                String name = edt_name.getEditableText().toString();

                TextInputEditText edt_field = (TextInputEditText) v.findViewById(R.id.edt_field);
                String email = edt_field.getEditableText().toString();

                Spinner spn_recieveSmsNotification = (Spinner) v.findViewById(R.id.spn_recieveSmsNotification);
                String recieveSmsNotification = spn_recieveSmsNotification.getSelectedItem().toString();

                if (name.length() > 0 || email.length() > 0) {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", name);
                    jsonObject.put("emailAddress", email);
                    jsonObject.put("recieveEmailNotifications", recieveSmsNotification);

                    jsonArray.put(jsonObject);

                    Log.d(TAG, "getUserEmailAddresses: " + jsonArray);
                }

                Log.d(TAG, "getUserEmailAddresses: size : " + jsonArray.length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonArray;
    }

    /**
     * Builds the addresses array from every address row. A row is sent if any of its six fields is
     * non-empty, matching the rule used when parsing the load reply.
     */
    private JSONArray getUserAddresses() {

        JSONArray jsonArray = new JSONArray();

        try {
            for (int i = 0; i < layout_address.getChildCount(); i++) {
                ViewGroup v = (ViewGroup) layout_address.getChildAt(i);

                TextInputEditText edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
                String name = edt_name.getEditableText().toString();

                TextInputEditText edt_street1 = (TextInputEditText) v.findViewById(R.id.edt_street1);
                String street1 = edt_street1.getEditableText().toString();

                TextInputEditText edt_street2 = (TextInputEditText) v.findViewById(R.id.edt_street2);
                String street2 = edt_street2.getEditableText().toString();

                TextInputEditText edt_city = (TextInputEditText) v.findViewById(R.id.edt_city);
                String city = edt_city.getEditableText().toString();

                TextInputEditText edt_state = (TextInputEditText) v.findViewById(R.id.edt_state);
                String state = edt_state.getEditableText().toString();

                TextInputEditText edt_zipcode = (TextInputEditText) v.findViewById(R.id.edt_Zipcode);
                String zipcode = edt_zipcode.getEditableText().toString();

                // For example, a row with only a city typed is sent with the other five keys set
                // to empty strings. A completely blank row is dropped.
                if (name.length() != 0 || street1.length() != 0 || street2.length() != 0 || city.length() != 0 || state.length() != 0 || zipcode.length() != 0) {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", name);
                    jsonObject.put("street1", street1);
                    jsonObject.put("street2", street2);
                    jsonObject.put("city", city);
                    jsonObject.put("state", state);
                    jsonObject.put("zipcode", zipcode);

                    jsonArray.put(jsonObject);
                    Log.d(TAG, "getUserAddresses: "+jsonArray);
                }

                Log.d(TAG, "getUserAddresses: size : "+jsonArray.length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonArray;
    }
}
