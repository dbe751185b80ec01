/*
 * Tests the login path from ApplicationsActivity to MainActivity against the local server, which
 * `Phone.boot` starts from its stub data. The tests cover one account with a single application,
 * one with two, and a wrong password. `Phone.login` passes the email and password as extras, as
 * the login form does. Each test boots its own process state first, and the teardown ends it, so
 * the tests share nothing but the fixed server data.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.common.ApiIntentService;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        // Destroys every activity the test launched and stops the request queue and the server, so
        // pending timers and the server port do not carry over into the next test.
        Phone.stop();
    }

    @Test
    public void oneApplicationIsChosenByItself() {
        Phone.boot();
        ApplicationsActivity activity = Phone.login("ann@sonar.example", "sonar-ann");
        // With only one application on the account, the activity picks it and finishes without any
        // tap, so waiting on `isFinishing` is the sign that the choice was made.
        Phone.waitFor(activity::isFinishing);
        assertTrue(Phone.pref().getBoolean(AppConstants.IS_LOGGED_IN, false));
        assertEquals("app1", Phone.pref().getString(AppConstants.SELECTED_APP, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The login only enqueues the download through JobScheduler. Nothing runs it until
        // `Phone.runJobs`, so the first pending job is still there to inspect.
        assertEquals(ApiIntentService.class.getName(), RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void severalApplicationsAreListedToChooseFrom() {
        Phone.boot();
        ApplicationsActivity activity = Phone.login("bob@sonar.example", "sonar-bob");
        ListView list = activity.findViewById(R.id.layout_app_btn);
        // The applications reply arrives on a later looper pass, so the list has no adapter and is
        // not visible until then.
        Phone.waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        // Robolectric does not lay out list rows by itself, and without this call `getChildCount`
        // would be 0.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Warehouse", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Yard", ((TextView) list.getChildAt(1)).getText().toString());

        // Row order follows the server data, so the second row ("Yard") maps to the id "app2".
        list.getChildAt(1).performClick();
        assertEquals("app2", Phone.pref().getString(AppConstants.SELECTED_APP, ""));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Phone.boot();
        ApplicationsActivity activity = Phone.login("ann@sonar.example", "wrong");
        // The error dialog is only built after the failed reply is handled on the main looper.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Incorrect username or password.", ((TextView) dialog.findViewById(R.id.txt_response)).getText().toString());
        assertFalse(Phone.pref().getBoolean(AppConstants.IS_LOGGED_IN, false));
        // Dismissing the error also finishes the activity rather than leaving an empty
        // applications screen.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
