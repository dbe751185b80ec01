/*
 * Tests the session lifecycle: switching applications from the drawer, logging out online and
 * offline, the token refresh job, an expired token, and the one-day session limit. `loggedIn`
 * boots, logs in, runs the download and only then launches MainActivity, so the screen starts with
 * data already loaded. `assertLoggedOut` defines what a logout keeps and clears. Robolectric
 * starts no activity on its own, so each test launches the next one by hand, from the intent the
 * previous activity recorded.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.common.ApiIntentService;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void tearDown() {
        // Destroys the activities, the request queue and the server, so timers from this test find
        // no live screen in the next one.
        Phone.stop();
    }

    private static MainActivity loggedIn() {
        Phone.boot();
        Phone.loginAndDownload();
        // `loginAndDownload` never starts MainActivity, so it is launched here after the data is
        // ready.
        return Phone.launch(MainActivity.class, null);
    }

    private static void assertLoggedOut() {
        assertFalse(Phone.pref().getBoolean(AppConstants.IS_LOGGED_IN, true));
        // A logout keeps the email and the EULA acceptance but clears the login flag and the
        // access token.
        assertEquals("ann@sonar.example", Phone.pref().getString("email", ""));
        assertTrue(Phone.pref().getBoolean(AppConstants.EULA_ACCEPT, false));
        assertEquals("", Phone.pref().getString(AppConstants.ACCESS_TOKEN, ""));
    }

    private static ListView applicationList(ApplicationsActivity activity) {
        ListView list = activity.findViewById(R.id.layout_app_btn);
        // Waits until both of the account's applications are in the adapter, then lays out the
        // rows.
        Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void applicationsScreenFromTheDrawerChoosesAnotherApp() {
        Phone.boot();
        // Picks the first application, then launches MainActivity by hand as the next screen.
        applicationList(Phone.login("bob@sonar.example", "sonar-bob")).getChildAt(0).performClick();
        MainActivity main = Phone.launch(MainActivity.class, null);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The applications item shows in the drawer for an account with more than one application.
        assertTrue(menu.findItem(R.id.nav_applicaiton).isVisible());

        menu.performIdentifierAction(R.id.nav_applicaiton, 0);
        // Launches the applications screen from the intent that the drawer action recorded.
        ApplicationsActivity applications = Phone.launch(ApplicationsActivity.class, shadowOf(main).getNextStartedActivity());
        applicationList(applications).getChildAt(1).performClick();
        assertEquals("app2", Phone.pref().getString(AppConstants.SELECTED_APP, ""));
        assertTrue(applications.isFinishing());
        // Choosing another application enqueues a fresh download, which only runs here.
        Phone.runJobs();
        Phone.waitFor(() -> SonarApplication.getInstance().getThingsList().size() == 3);
        // The things map is keyed by MAC and now holds a thing from app2's data.
        assertTrue(SonarApplication.getInstance().getThingsHashList().containsKey("C0:FF:EE:01:00:01"));
    }

    @Test
    public void logoutFromTheDrawerOnlineAndFromTheApplicationsScreenOffline() {
        MainActivity main = loggedIn();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // The drawer action asks for confirmation before logging out.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to Logout?", ((TextView) confirm.findViewById(R.id.txt_title)).getText().toString());
        confirm.findViewById(R.id.btn_continue).performClick();
        // The logout completes asynchronously, so the test waits for the login flag to turn false.
        Phone.waitFor(() -> !Phone.pref().getBoolean(AppConstants.IS_LOGGED_IN, true));
        assertLoggedOut();
        assertEquals(0, SonarApplication.getInstance().getThingsList().size());
        // After logout, the details page shows the login form, and the logout item is hidden.
        assertTrue(((DetailsFragment) main.viewPagerAdapter.getItem(1)).getCurrentFragment() instanceof LoginFragment);
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout).isVisible());

        Phone.loginAndDownload();
        // With no active network, the app treats the phone as offline when logging out.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ApplicationsActivity applications = Phone.launch(ApplicationsActivity.class, null);
        applications.findViewById(R.id.btn_logout).performClick();
        // Confirms the logout dialog opened by the button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
        assertLoggedOut();
        assertEquals(0, SonarApplication.getInstance().getThingsList().size());
        assertTrue(applications.isFinishing());
        // The offline logout finishes the screen and heads back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(applications).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hourlyRefreshStoresNewTokens() {
        MainActivity main = loggedIn();
        String accessToken = Phone.pref().getString(AppConstants.ACCESS_TOKEN, "");
        String refreshToken = Phone.pref().getString(AppConstants.REFRESH_TOKEN, "");
        JobScheduler scheduler = main.getSystemService(JobScheduler.class);
        // The refresh job is scheduled once MainActivity is up, and scheduling happens
        // asynchronously.
        Phone.waitFor(() -> scheduler.getAllPendingJobs().size() == 1);
        Phone.runJobs();
        // The refresh token changes once the server's reply is stored, and the access token is
        // replaced with it.
        Phone.waitFor(() -> !refreshToken.equals(Phone.pref().getString(AppConstants.REFRESH_TOKEN, "")));
        assertNotEquals(accessToken, Phone.pref().getString(AppConstants.ACCESS_TOKEN, ""));
        assertTrue(Phone.pref().getBoolean(AppConstants.IS_LOGGED_IN, false));
    }

    @Test
    public void expiredTokenDialogLogsOut() throws InterruptedException {
        MainActivity main = loggedIn();
        // The server rejects this token as expired.
        Phone.pref().edit().putString(AppConstants.ACCESS_TOKEN, "stale").commit();
        // Enqueues the download again so that it runs with the rejected token.
        ApiIntentService.enqueueWork(main);
        Phone.runJobs();
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_response) != null);
        // Gives a second error reply time to arrive, so the count below would catch a duplicate
        // dialog.
        Thread.sleep(300); // a second reply would be in by now
        Phone.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.txt_response) != null).count());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The incoming token has expired", ((TextView) dialog.findViewById(R.id.txt_response)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        Phone.idle();
        assertLoggedOut();
        assertEquals(0, SonarApplication.getInstance().getThingsList().size());
        // The logout also returns the tabs to the first one.
        assertEquals(0, ((TabLayout) main.findViewById(R.id.layout_tab)).getSelectedTabPosition());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Only the About item stays visible in the drawer.
        for (int i = 0; i < drawer.size(); i++)
            assertEquals(drawer.getItem(i).getItemId() == R.id.nav_about, drawer.getItem(i).isVisible());
    }

    @Test
    public void sessionExpiresAfterADay() {
        loggedIn();
        // One hour in milliseconds: 3,600,000.
        long hour = 3600 * 1000;
        Phone.pref().edit().putLong(AppConstants.TIMESTAMP, System.currentTimeMillis() - 23 * hour).commit();
        Phone.launch(MainActivity.class, null);
        // A login 23 hours old is still valid when MainActivity starts.
        assertTrue(Phone.pref().getBoolean(AppConstants.IS_LOGGED_IN, false));

        Phone.pref().edit().putLong(AppConstants.TIMESTAMP, System.currentTimeMillis() - 24 * hour).commit();
        MainActivity main = Phone.launch(MainActivity.class, null);
        // At 24 hours old, starting MainActivity logs the user out.
        assertLoggedOut();
        Phone.selectTab(main, 1);
        // The details tab then shows the login form.
        assertTrue(((DetailsFragment) main.viewPagerAdapter.getItem(1)).getCurrentFragment() instanceof LoginFragment);
    }
}
