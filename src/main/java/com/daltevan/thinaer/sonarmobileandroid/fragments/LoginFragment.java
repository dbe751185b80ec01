/*
 * Builds the login form and prefills the email from preferences. The EULA checkbox shows only
 * until the EULA is first accepted. On the login button it checks the email, then the password,
 * then the EULA, and shows a toast for the first one that fails. Only when all three pass does it
 * store the EULA acceptance and start ApplicationsActivity with the trimmed email and password as
 * extras.
 */
package com.daltevan.thinaer.sonarmobileandroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltevan.thinaer.sonarmobileandroid.ApplicationsActivity;
import com.daltevan.thinaer.sonarmobileandroid.R;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.CommonMethod;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;

/**
 * Login form of the details tab. ApplicationsActivity logs in with the email and password it is
 * started with.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText edt_email, edt_password;
    private CheckBox chk_eula;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_login, container, false);
        edt_email = (EditText) mRootView.findViewById(R.id.edt_email);
        // Logout keeps the email so that it is filled in here.
        edt_email.setText(SonarApplication.getInstance().getPref().getString("email", ""));
        edt_password = (EditText) mRootView.findViewById(R.id.edt_password);
        chk_eula = (CheckBox) mRootView.findViewById(R.id.chk_eula);
        // The EULA is asked for only until it has been accepted once.
        mRootView.findViewById(R.id.layout_eula).setVisibility(eulaAccepted() ? View.GONE : View.VISIBLE);
        TextView txt_review = (TextView) mRootView.findViewById(R.id.txt_review);
        // The EULA string is HTML, and LinkMovementMethod makes the links in it tappable.
        txt_review.setText(Html.fromHtml(getString(R.string.review_the_eula_at)));
        txt_review.setMovementMethod(LinkMovementMethod.getInstance());
        mRootView.findViewById(R.id.btn_login).setOnClickListener(this);
        return mRootView;
    }

    /**
     * Defaults to false, so a fresh install shows the EULA box and needs the checkbox ticked
     * before login.
     */
    private boolean eulaAccepted() {
        return SonarApplication.getInstance().getPref().getBoolean(AppConstants.EULA_ACCEPT, false);
    }

    @Override
    public void onClick(View view) {
        // Both fields are trimmed, so a password of only spaces counts as empty, and any leading
        // or trailing spaces are dropped from the password that is sent.
        String email = edt_email.getText().toString().trim();
        String password = edt_password.getText().toString().trim();
        // Only the first failing check shows a toast, so a bad email hides a missing password.
        if (!CommonMethod.isValidMail(email)) {
            Toast.makeText(getActivity(), "Please enter a valid email", Toast.LENGTH_LONG).show();
        } else if (password.length() == 0) {
            Toast.makeText(getActivity(), "Please enter your password", Toast.LENGTH_LONG).show();
        } else if (!eulaAccepted() && !chk_eula.isChecked()) {
            Toast.makeText(getActivity(), "Please accept the EULA", Toast.LENGTH_LONG).show();
        } else {
            // Acceptance is stored before ApplicationsActivity starts, whatever that activity's
            // outcome, so the next form hides the EULA box. The checkbox only matters while
            // acceptance is still false.
            SonarApplication.getInstance().getPrefEdit().putBoolean(AppConstants.EULA_ACCEPT, true);
            // putBoolean only stages the value on the shared editor, and commit writes it to
            // preferences synchronously.
            SonarApplication.getInstance().getPrefEdit().commit();
            Intent intent = new Intent(getActivity(), ApplicationsActivity.class);
            intent.putExtra("email", email);
            intent.putExtra("password", password);
            startActivity(intent);
        }
    }
}
