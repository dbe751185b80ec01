/*
 * Lets the user pick which application to work in, reaching that list either from cached state or
 * by logging in. When the IS_LOGGED_IN preference is set, it shows what is already stored without
 * any network call. Otherwise it POSTs the email and password from the intent extras, then GETs
 * the application list using the stored "accessToken". Both responses go to ResponseParser, and
 * the later steps read "appCount" and "applications" from preferences, so each parser must run
 * before those reads. With exactly one application it selects that application and opens
 * MainActivity directly. Logout clears preferences except the email and EULA flag, empties the
 * shared device maps and returns to MainActivity.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.daltevan.thinaer.sonarmobileandroid.common.ApiIntentService;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.CommonMethod;
import com.daltevan.thinaer.sonarmobileandroid.common.ResponseParser;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationsActivity extends AppCompatActivity implements View.OnClickListener{

	private String TAG = ApplicationsActivity.class.getSimpleName();
	private ImageView img_back;
	private Button btn_logout;
	private ProgressDialog progress;

	private TextView txt_connecting;
	private String username, password;
	private ListView layout_app_btn;
	private LinearLayout layout_applications;
	private RelativeLayout layout_err_response;
	private ApplicationListAdapter adapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applications);

		Intent intent = getIntent();
		username = intent.getStringExtra("email");
		password = intent.getStringExtra("password");

		// Both values are trimmed only when both are present. Otherwise they pass to getLogin
		// unchanged, and org.json leaves a null value out of the request body.
		if (username != null && password != null) {
			username = username.trim();
			password = password.trim();
		}

		init();
	}

	private void init() {
		txt_connecting = (TextView) findViewById(R.id.txt_connecting);
		layout_applications = (LinearLayout) findViewById(R.id.layout_application);
		layout_app_btn = (ListView) findViewById(R.id.layout_app_btn);
		layout_err_response = (RelativeLayout) findViewById(R.id.layout_err_response);
		txt_connecting.setVisibility(View.VISIBLE);
		layout_applications.setVisibility(View.GONE);

		btn_logout = (Button) findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);


		// Logged-in users see the cached list when the class map has entries and the error layout
		// otherwise. The list itself is then built from the "applications" preference, not from
		// that map.
		if (SonarApplication.getInstance().getPref().getBoolean(AppConstants.IS_LOGGED_IN, false)) {
			if (SonarApplication.getInstance().getAllClassList() != null && SonarApplication.getInstance().getAllClassList().size() > 0) {
				txt_connecting.setVisibility(View.GONE);
				layout_applications.setVisibility(View.VISIBLE);
				showApplications();
			} else {
				txt_connecting.setVisibility(View.GONE);
				layout_applications.setVisibility(View.GONE);
				layout_err_response.setVisibility(View.VISIBLE);
			}
		} else {
			// Without a connection only a toast appears, and the screen stays on the connecting
			// text.
			if (CommonMethod.isNetConnected(this)) {
				getLogin(username, password);
			} else {
				Toast.makeText(this, "Please check your internet connectivity", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * login
	 * @param username
	 * @param password
	 */
	private void getLogin(final String username, final String password) {
		// Every login attempt starts from the connecting state, hiding both the list and the error
		// layout.
		txt_connecting.setVisibility(View.VISIBLE);
		layout_applications.setVisibility(View.GONE);
		layout_err_response.setVisibility(View.GONE);

		try {
			JSONObject eventObject = new JSONObject();
			eventObject.put("email", username);
			eventObject.put("password", password);

			// Volley delivers both listeners on the main thread, which is why they can change
			// views directly.
			JsonObjectRequest requestLogin = new JsonObjectRequest(Request.Method.POST, "https://auth.tracking-service.example/authentication/login", eventObject, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// The login response carries the access token, so it is not written to the log
					Log.d(TAG, "RESPONSE FOR Login DETAILS received");
					try {
						// getBoolean throws when "authenticated" is missing, which lands in the
						// catch below and shows "Failure".
						if(response.getBoolean("authenticated")) {
							ResponseParser.loginParser(response, username);
							// A stored count of zero after parsing means there is nothing to
							// choose, so the error layout is shown without fetching the list.
							if (SonarApplication.getInstance().getPref().getInt("appCount", 0) == 0) {
								txt_connecting.setVisibility(View.GONE);
								layout_applications.setVisibility(View.GONE);
								layout_err_response.setVisibility(View.VISIBLE);
							} else {
								if (CommonMethod.isNetConnected(ApplicationsActivity.this)) {
									getApplications();
								} else {
					                Toast.makeText(ApplicationsActivity.this, "Please check your internet connectivity", Toast.LENGTH_LONG).show();
					            }
							}
						} else {
							// A rejected login clears the logged-in flag and shows the server's
							// message. Dismissing that dialog finishes this activity.
							SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
			                SonarApplication.getInstance().getPrefEdit().commit();
							showResponseDialog(response.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						txt_connecting.setText("Failure");
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Shown unless a server message below takes over the screen
					txt_connecting.setText("Failure");
					try {
						SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
			            SonarApplication.getInstance().getPrefEdit().commit();
						// Timeouts and connection failures come without a network response
						if (error.networkResponse != null && error.networkResponse.data != null) {
							// The error body is read as UTF-8 JSON. A body that is not JSON or
							// lacks "message" throws JSONException, so only the "Failure" text
							// remains.
							JSONObject jsonObj = new JSONObject(new String( error.networkResponse.data, "UTF-8"));
							String errorMsg = jsonObj.getString("message");
							showResponseDialog(errorMsg);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("content-type", "application/json");
					return headers;
				}
			};
			SonarApplication.getInstance().addToRequestQueue(requestLogin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog's OK both cancels the dialog and finishes the activity, so any message shown here
	 * ends this screen.
	 */
	public void showResponseDialog(String message) {
		final Dialog openDialog = new Dialog(this);
		openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		openDialog.setContentView(R.layout.response_popup);

		TextView txt_response = (TextView) openDialog.findViewById(R.id.txt_response);
		txt_response.setText(message);
		Button btn_ok = (Button) openDialog.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openDialog.cancel();
				finish();
			}
		});

		openDialog.show();
	}

    private void getApplications() {
        // The list request is authorised with the token saved during login. The header is set in
        // getHeaders below.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://api.tracking-service.example/applications", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i(TAG, "onResponse: onHandleWork "+response  );
                    JSONArray responseArray = new JSONArray(response);
                    ResponseParser.appParser(responseArray);

                    // With exactly one application the choice is made automatically: the first id
                    // in the stored "applications" JSON array becomes "selectedApp". The steps
                    // then match a row tap in ApplicationListAdapter.
                    if (SonarApplication.getInstance().getPref().getInt("appCount", 0) == 1) {
                        String appId = new JSONArray(SonarApplication.getInstance().getPref().getString("applications", "")).getString(0);
                        SonarApplication.getInstance().getPrefEdit().putString("selectedApp", appId);
                        SonarApplication.getInstance().getPrefEdit().commit();
                        ApiIntentService.enqueueWork(ApplicationsActivity.this);

                        Intent intent = new Intent(ApplicationsActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
						txt_connecting.setVisibility(View.GONE);
						layout_applications.setVisibility(View.VISIBLE);
						layout_err_response.setVisibility(View.GONE);
                        showApplications();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    txt_connecting.setText("Failure");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Log.d(TAG, "onErrorResponse: " + error.networkResponse);
				// On failure the connecting text is reused to show "Failure", and both other
				// layouts are hidden.
				txt_connecting.setVisibility(View.VISIBLE);
				txt_connecting.setText("Failure");
				layout_applications.setVisibility(View.GONE);
				layout_err_response.setVisibility(View.GONE);
            }
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<>();
				// The stored token is sent as the whole Authorization value, and an empty string
				// is sent if none is stored.
				headers.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));
				return headers;
			}
		};
        SonarApplication.getInstance().addToRequestQueue(stringRequest);
    }

    private void showApplications() {
		try {
			// The stored value is a JSON array of id strings, so ["a","b"] gives a two-item list.
			// The default "" is not valid JSON and throws, so no adapter is set when nothing is
			// stored.
			JSONArray array = new JSONArray(SonarApplication.getInstance().getPref().getString("applications", ""));
			ArrayList<String> list = new ArrayList<>();
			for (int j = 0; j < array.length(); j++) {
				list.add(array.getString(j));
			}
			adapter = new ApplicationListAdapter(this, list);
			layout_app_btn.setAdapter(adapter);
			layout_app_btn.invalidate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onClick(View v) {
        // Only the back image and logout button use this listener; other ids fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.img_back:
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
                
            case R.id.btn_logout:
                showLogoutConfirmationAlert();
                break;
        }
    }

	/**
	 * Logout runs only after the user confirms; Cancel just closes the dialog.
	 */
	public void showLogoutConfirmationAlert() {
		final Dialog openDialog = new Dialog(this);
		openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		openDialog.setContentView(R.layout.configuration_popup);

		TextView txt_title = (TextView) openDialog.findViewById(R.id.txt_title);
		txt_title.setText("Do you want to Logout?");
		Button btn_ok = (Button) openDialog.findViewById(R.id.btn_continue);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openDialog.cancel();
				getLogout();
			}
		});

		Button btn_cancel = (Button) openDialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openDialog.cancel();
			}
		});

		openDialog.show();
	}

	/**
     * logout
     */
    private void getLogout() {
    	// showDialog must run first because the success callback, the error callback and the
    	// offline branch all dismiss the progress field.
    	showDialog();
    	txt_connecting.setVisibility(View.VISIBLE);
		layout_applications.setVisibility(View.GONE);
		layout_err_response.setVisibility(View.GONE);

		if (CommonMethod.isNetConnected(ApplicationsActivity.this)) {
			StringRequest requestLogin = new StringRequest(Request.Method.GET, "https://auth.tracking-service.example/authentication/logout", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Log.d("TAG", "RESPONSE FOR Logout DETAILS "+response);
					progress.dismiss();
					// The email is read before the clear so it can be written back afterwards,
					// along with the EULA flag and a false logged-in flag.
					String prevEmail = SonarApplication.getInstance().getPref().getString("email", "");

					SonarApplication.getInstance().getPrefEdit().clear();
					SonarApplication.getInstance().getPrefEdit().apply();
					SonarApplication.getInstance().getPrefEdit().commit();
					SonarApplication.getInstance().getPrefEdit().putString("email", prevEmail);
                	SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.EULA_ACCEPT, true);
                	SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
	                SonarApplication.getInstance().getPrefEdit().commit();
					// These are the in-memory maps BootableService matches scanned addresses
					// against, so emptying them stops scans being tagged as registered.
					SonarApplication.getInstance().getPlacesList().clear();
					SonarApplication.getInstance().getThingsHashList().clear();
					SonarApplication.getInstance().getThingsList().clear();

					Intent intent = new Intent(ApplicationsActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// An error only resets the logged-in flag; other preferences are kept. The
					// activity ends only if a server message dialog is shown and confirmed.
					progress.dismiss();
					try {
						SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
		            	SonarApplication.getInstance().getPrefEdit().commit();

						// Timeouts and connection failures come without a network response
						if (error.networkResponse != null && error.networkResponse.data != null) {
							JSONObject jsonObj = new JSONObject(new String( error.networkResponse.data, "UTF-8"));
							String errorMsg = jsonObj.getString("message");
							showResponseDialog(errorMsg);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			}){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
        			headers.put("Authorization", SonarApplication.getInstance().getPref().getString("accessToken", ""));
					return headers;
				}
			};
			SonarApplication.getInstance().addToRequestQueue(requestLogin);
		} else {
			// Offline, the same local reset runs without contacting the server, so logout still
			// completes.
			String prevEmail = SonarApplication.getInstance().getPref().getString("email", "");

			SonarApplication.getInstance().getPrefEdit().clear();
			SonarApplication.getInstance().getPrefEdit().apply();
			SonarApplication.getInstance().getPrefEdit().commit();
			SonarApplication.getInstance().getPrefEdit().putString("email", prevEmail);
        	SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.EULA_ACCEPT, true);
        	SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.IS_LOGGED_IN, false);
            SonarApplication.getInstance().getPrefEdit().commit();
			SonarApplication.getInstance().getPlacesList().clear();
			SonarApplication.getInstance().getThingsHashList().clear();
			SonarApplication.getInstance().getThingsList().clear();

			progress.dismiss();
			Intent intent = new Intent(ApplicationsActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}


	/**
	 * The dialog cannot be cancelled, so it stays up until a logout path dismisses it.
	 */
	private void showDialog() {
		progress = new ProgressDialog(this);
		progress.setTitle("Logout...");
		progress.setCancelable(false);
		progress.show();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
