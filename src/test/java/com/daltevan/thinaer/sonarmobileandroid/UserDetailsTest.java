/*
 * Robolectric tests of the user details screen, run against data that Phone.loginAndDownload makes
 * available. setUp opens the screen the way a user would, from the main activity's navigation
 * drawer, then waits until the profile's single phone number row is shown. The first test checks
 * the loaded fields, which start read-only. It then enters edit mode, changes the last name, adds
 * a phone row and saves, and waits for the saved rows to come back locked. The second test checks
 * that an invalid email is refused locally. It then saves once with the network off, where the
 * form locks and then unlocks again, and once with the network on, where the form locks and stays
 * locked.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

    private UserDetailsActivity activity;
    /**
     * Row containers found once in setUp. Each child is one entry row, and the tests read its
     * EditTexts and spinner by id.
     */
    private ViewGroup numbers, emails;

    @Before
    public void setUp() {
        Phone.boot();
        Phone.loginAndDownload();
        MainActivity main = Phone.launch(MainActivity.class, null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_user_details, 0);
        activity = (UserDetailsActivity) Phone.launch(UserDetailsActivity.class, shadowOf(main).getNextStartedActivity());
        numbers = activity.findViewById(R.id.layout_phoneNumbers);
        emails = activity.findViewById(R.id.layout_emailAddresses);
        // The profile shows up some time after launch, so each test starts only once the one phone
        // number row from the data is on screen.
        Phone.waitFor(() -> numbers.getChildCount() == 1);
    }

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * Gives the text of the EditText with the given id in the row at index row.
     * ViewGroup.getChildAt returns null for an index out of range, so such a call throws a
     * NullPointerException.
     */
    private static String field(ViewGroup rows, int row, int id) {
        return ((EditText) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void profileIsShownEditedWithAnAddedRowAndSaved() {
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.edt_firstName)).getText().toString());
        assertEquals("Annie", ((EditText) activity.findViewById(R.id.edt_prefferedName)).getText().toString());
        assertEquals("5550100", field(numbers, 0, R.id.edt_field));
        // The notification spinners hold the strings "true" and "false". The phone row is loaded
        // with "true" and the email row with "false".
        assertEquals("true", ((Spinner) numbers.getChildAt(0).findViewById(R.id.spn_recieveSmsNotification)).getSelectedItem());
        assertEquals("false", ((Spinner) emails.getChildAt(0).findViewById(R.id.spn_recieveSmsNotification)).getSelectedItem());
        assertEquals("62701", field(activity.findViewById(R.id.layout_addresses), 0, R.id.edt_Zipcode));
        // Fields start disabled, and action_edit is what enables them.
        assertFalse(activity.findViewById(R.id.edt_firstName).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertTrue(activity.findViewById(R.id.edt_firstName).isEnabled());
        ((EditText) activity.findViewById(R.id.edt_lastName)).setText("Lee-Smith");
        // Clicking the numbers title adds an empty second row at index 1, which the next two lines
        // fill in.
        activity.findViewById(R.id.layout_numberTitle).performClick();
        ((EditText) numbers.getChildAt(1).findViewById(R.id.edt_name)).setText("Home");
        ((EditText) numbers.getChildAt(1).findViewById(R.id.edt_field)).setText("5550199");
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Rows read back from the server come disabled
        Phone.waitFor(() -> numbers.getChildCount() == 2 && !numbers.getChildAt(1).findViewById(R.id.edt_field).isEnabled());
        assertEquals("5550199", field(numbers, 1, R.id.edt_field));
        assertEquals("Home", field(numbers, 1, R.id.edt_name));
        // The new row's spinner was never changed, and it reads back as "false".
        assertEquals("false", ((Spinner) numbers.getChildAt(1).findViewById(R.id.spn_recieveSmsNotification)).getSelectedItem());
        assertEquals("Lee-Smith", ((EditText) activity.findViewById(R.id.edt_lastName)).getText().toString());
    }

    @Test
    public void invalidEmailIsRefusedAndAFailedSaveLeavesTheFormEditable() {
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // This adds a second email row at index 1. Saving with a malformed address in it is
        // refused with a toast and keeps the form in edit mode.
        activity.findViewById(R.id.layout_emailTitle).performClick();
        ((EditText) emails.getChildAt(1).findViewById(R.id.edt_field)).setText("not-an-email");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("Please check email", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.edt_firstName).isEnabled());

        ((EditText) emails.getChildAt(1).findViewById(R.id.edt_field)).setText("");
        // With the row cleared and the network off, saving first locks the form. The failed
        // request then makes it editable again, which is what waitFor waits for.
        Phone.network(false);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertFalse(activity.findViewById(R.id.edt_firstName).isEnabled());
        Phone.waitFor(() -> activity.findViewById(R.id.edt_firstName).isEnabled());
        // Once the network is back, the same save goes through: the form locks again and the
        // number list still holds its one row.
        Phone.network(true);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Phone.waitFor(() -> !activity.findViewById(R.id.edt_firstName).isEnabled() && numbers.getChildCount() == 1);
    }
}
