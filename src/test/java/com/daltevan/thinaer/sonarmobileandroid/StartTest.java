/*
 * Robolectric test of the app's first screen, started through the Phone helper. It checks that the
 * settings pager has three pages and that the second is titled "My Things". It then drives the
 * login form on that page with three inputs that are each wrong in one way, and each must give its
 * own toast and start no activity. A last, valid submit must start ApplicationsActivity with the
 * email and password as extras and save the EULA acceptance under eula_accept in Phone.pref.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void startsToTabsAndLoginFormChecksItsInput() {
        MainActivity activity = Phone.start();
        ViewPager pager = activity.findViewById(R.id.vpSettings);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("My Things", pager.getAdapter().getPageTitle(1));

        // The form is reached through the DetailsFragment at page 1, the page whose title is
        // checked above; the cast assumes that page's current fragment is the LoginFragment.
        Phone.selectTab(activity, 1);
        LoginFragment login = (LoginFragment) ((DetailsFragment) activity.viewPagerAdapter.getItem(1)).getCurrentFragment();
        EditText email = login.getView().findViewById(R.id.edt_email);
        EditText password = login.getView().findViewById(R.id.edt_password);
        CheckBox eula = login.getView().findViewById(R.id.chk_eula);

        // Each refused submit has exactly one bad input; because the assertion reads only the
        // latest toast, every click has to raise a new one.
        email.setText("not-an-email");
        password.setText("secret");
        eula.setChecked(true);
        login.getView().findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());

        email.setText("ann@sonar.example");
        // A password of a single space is refused as if it were empty.
        password.setText(" ");
        login.getView().findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());

        password.setText("secret");
        eula.setChecked(false);
        login.getView().findViewById(R.id.btn_login).performClick();
        assertEquals("Please accept the EULA", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null here, so none of the three refused clicks started an
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        eula.setChecked(true);
        login.getView().findViewById(R.id.btn_login).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ann@sonar.example", started.getStringExtra("email"));
        assertEquals("secret", started.getStringExtra("password"));
        // false is the default when the key is absent, so the assertion holds only if the accepted
        // login wrote true.
        assertTrue(Phone.pref().getBoolean("eula_accept", false));
    }
}
