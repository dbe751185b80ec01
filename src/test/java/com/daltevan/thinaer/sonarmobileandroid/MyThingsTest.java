/*
 * Tests the My Things list and thing details after a full login and download. It covers paging
 * through the list footer, search, the details view, and saving notes while the network fails or
 * the token is stale. Helpers reach the list through the second pager page, a DetailsFragment that
 * swaps its current child between the list and the details. Network loss, late replies and stale
 * tokens are set up through `Phone` and preferences in the middle of a test, and the following
 * steps depend on the order they are applied in.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.MyThingsFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.ThingsDetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

@RunWith(RobolectricTestRunner.class)
public class MyThingsTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // `Phone.start` boots the process and launches MainActivity before any login.
        // `loginAndDownload` then runs the recorded download job and waits until both the places
        // and things lists are non-empty.
        main = Phone.start();
        Phone.loginAndDownload();
    }

    @After
    public void tearDown() {
        Phone.stop();
    }

    private Fragment shown() {
        // Returns whichever child the details page holds at the moment, so callers must check its
        // type before they use it.
        return ((DetailsFragment) main.viewPagerAdapter.getItem(1)).getCurrentFragment();
    }

    private ListView thingsList() {
        // The child swap and the creation of its view happen on later looper passes, so the list
        // is looked up only once both have happened.
        Phone.waitFor(() -> shown() instanceof MyThingsFragment && shown().getView() != null);
        return shown().getView().findViewById(R.id.list_counter);
    }

    /**
     * Reads the adapter data rather than row views, so it works without `populateItems`.
     */
    private static String name(ListView list, int position) {
        return ((BleDbDevice) list.getAdapter().getItem(position)).getDeviceName();
    }

    @Test
    public void downloadFillsMyThingsAndTheFooterPagesToTheEnd() {
        assertEquals(1, ((android.support.design.widget.TabLayout) main.findViewById(R.id.layout_tab)).getSelectedTabPosition());
        ListView list = thingsList();
        // The server reports two pages in total. The first page fills 50 rows, and the one footer
        // row stays because a second page remains.
        assertEquals(2, Phone.pref().getInt("totalPageCount", 0));
        assertEquals(50, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("Cart 44", name(list, 0));
        shadowOf(list).populateItems();
        // Keeps only the first 24 characters, "Last seen at: " (14) + "Dock 1" (6) + " on " (4),
        // so the time that follows does not affect the check.
        assertEquals("Last seen at: Dock 1 on ", ((TextView) list.getChildAt(0).findViewById(R.id.txt_timestampValue)).getText().toString().substring(0, 24));
        assertEquals("Within reach", ((TextView) list.getChildAt(0).findViewById(R.id.txt_deviceRange)).getText().toString());

        // The token expires while the page loads and the user has left My Things
        String token = Phone.pref().getString(AppConstants.ACCESS_TOKEN, "");
        // A token value the server rejects, so the page request started by the next tap fails.
        Phone.pref().edit().putString(AppConstants.ACCESS_TOKEN, "stale").commit();
        footer().performClick();
        // Opens the details of one thing, leaving My Things while the page request is still out.
        main.setDetailsTab("C0:FF:EE:00:00:11");
        // The counter stays at 1 because the failed page was not counted. The real token is then
        // put back, and the list is shown again.
        Phone.waitFor(() -> SonarApplication.getInstance().getCurrentPageCount() == 1);
        Phone.pref().edit().putString(AppConstants.ACCESS_TOKEN, token).commit();
        main.setDetailsTab("");

        // A page that fails to load is asked for again on the next tap
        ListView again = thingsList();
        View footer = footer();
        // Points the queue at port 1, so every request fails to connect.
        Phone.network(false);
        footer.performClick();
        // The loader hides once the failed request is handled, which leaves the footer ready for
        // the next tap.
        Phone.waitFor(() -> footer.findViewById(R.id.footer_loader).getVisibility() == View.GONE);
        Phone.network(true);
        footer.performClick();
        Phone.waitFor(() -> again.getFooterViewsCount() == 0);
        // Both pages are now in: 50 + 10 = 60 rows, with no footer left.
        assertEquals(60, again.getAdapter().getCount());
        assertEquals("Bin 27", name(again, 59));
    }

    private View footer() {
        return (View) shown().getView().findViewById(R.id.footer_loader).getParent();
    }

    @Test
    public void searchFromThreeCharactersOrdersHitsByScore() {
        ListView list = thingsList();
        SearchView search = shown().getView().findViewById(R.id.search);
        search.setQuery("bl", false);
        // A two-character query filters nothing, so the count stays at 50 rows plus the footer.
        Phone.idle();
        assertEquals(51, list.getAdapter().getCount());

        search.setQuery("blue", false);
        // Results come from the server, which sorts them by score, and no footer is shown while a
        // search is active.
        Phone.waitFor(() -> list.getAdapter().getCount() == 17);
        assertEquals("Blue", name(list, 0));
        assertEquals("Blue Bin", name(list, 1));
        assertEquals(0, list.getFooterViewsCount());

        search.setQuery("", false);
        Phone.idle();
        assertEquals(51, list.getAdapter().getCount());

        // The next page comes in after a search has begun; it is there when the search is cleared
        Phone.lateReplies("page=");
        footer().performClick();
        search.setQuery("blue", false);
        // Waits on the app's full list rather than the adapter, which still shows only the search
        // hits.
        Phone.waitFor(() -> SonarApplication.getInstance().getThingsList().size() == 60);
        search.setQuery("", false);
        Phone.idle();
        // Clearing the search rebuilds the list from the full data, which includes the page that
        // arrived during the search.
        assertEquals(60, list.getAdapter().getCount());
    }

    @Test
    public void thingDetailsAndNotesEdit() throws Exception {
        ListView list = thingsList();
        // Position 1 is the second thing in the list, which the data makes Trolley 17.
        list.performItemClick(null, 1, 1);
        Phone.waitFor(() -> shown() instanceof ThingsDetailsFragment && shown().getView() != null);
        View details = shown().getView();
        // These two fields are filled by separate asynchronous steps, so the test waits for both
        // before asserting.
        Phone.waitFor(() -> text(details, R.id.txt_batteryLevelValue).length() > 0 && text(details, R.id.txt_detailsValue).length() > 0);
        assertTrue(text(details, R.id.txt_detailsValue), text(details, R.id.txt_detailsValue)
                .startsWith("Trolley 17 - Acme (model X2) with ID A-017 was last seen  at Aisle 7 on 2026-12-"));
        assertEquals("trolley, blue", text(details, R.id.txt_keyword_value));
        assertEquals("temperature, humidity", text(details, R.id.txt_beaconTypeValue));
        assertEquals("C0:FF:EE:00:00:11", text(details, R.id.txt_beaconIdValue));
        assertEquals("Within reach", text(details, R.id.txt_status_value));
        assertEquals("67%", text(details, R.id.txt_batteryLevelValue));
        assertEquals("62.42\u00B0F", text(details, R.id.txt_temperatureValue));
        assertEquals("47%", text(details, R.id.txt_humidityValue));

        // The menu action returns true when handled, and it swaps the notes text for a visible
        // edit box.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_edit_notes));
        EditText notes = details.findViewById(R.id.edt_notesValue);
        assertEquals(View.VISIBLE, notes.getVisibility());
        // Saved with the network down: the loading dialog goes and a message tells
        Phone.network(false);
        notes.setText("Fragile");
        notes.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Dialog saving = ShadowDialog.getLatestDialog();
        // Right after Done, the latest dialog is the loading one. Once it closes, the error dialog
        // becomes the latest.
        Phone.waitFor(() -> !saving.isShowing());
        assertEquals("Something went wrong.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_response)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Phone.network(true);
        // Meanwhile the thing is changed on the server; the notes are saved into the newer thing
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Phone.server.getPort() + "/app1/things/t017"))
                .header("Authorization", Phone.pref().getString(AppConstants.ACCESS_TOKEN, ""))
                .PUT(HttpRequest.BodyPublishers.ofString("{\"context\":{\"alternateIdentifier\":\"B-017\",\"notes\":\"\"}}")).build(), HttpResponse.BodyHandlers.discarding());
        // Runs after the server's copy was changed to B-017 with empty notes. The save is expected
        // to keep that change rather than write back the copy that was loaded when the screen
        // opened.
        notes.setText("Fragile");
        notes.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.waitFor(() -> details.findViewById(R.id.txt_notesValue).getVisibility() == View.VISIBLE);
        assertEquals("Fragile", text(details, R.id.txt_notesValue));
        // The details line now shows ID B-017, so the screen was rebuilt from the server's newer
        // thing after the save.
        Phone.waitFor(() -> text(details, R.id.txt_detailsValue).startsWith("Trolley 17 with ID B-017 was last seen"));

        // Shown again from the server
        main.setDetailsTab("");
        // Reopening the details loads the thing again, so the notes read here come from the
        // server.
        main.setDetailsTab("C0:FF:EE:00:00:11");
        Phone.waitFor(() -> shown().getView() != null && text(shown().getView(), R.id.txt_notesValue).equals("Fragile"));

        // Opened with the network down the loading dialog goes; notes are saved once it is back
        main.setDetailsTab("");
        Phone.network(false);
        main.setDetailsTab("C0:FF:EE:00:00:11");
        // The details load fails with the network down, and the loading dialog must still be
        // dismissed.
        Phone.waitFor(() -> shown().getView() != null && !ShadowDialog.getLatestDialog().isShowing());
        View offline = shown().getView();
        Phone.network(true);
        shadowOf(main).clickMenuItem(R.id.action_edit_notes);
        ((EditText) offline.findViewById(R.id.edt_notesValue)).setText("Keep dry");
        ((EditText) offline.findViewById(R.id.edt_notesValue)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The save succeeds even though the details never loaded, and the details line is then
        // filled as well.
        Phone.waitFor(() -> text(offline, R.id.txt_notesValue).equals("Keep dry") && text(offline, R.id.txt_detailsValue).startsWith("Trolley 17"));

        // Back from the details returns the page to the list.
        main.onBackPressed();
        Phone.idle();
        assertTrue(shown() instanceof MyThingsFragment);

        // The token expires and the user goes back before the details come: no dialog, no crash
        Phone.pref().edit().putString(AppConstants.ACCESS_TOKEN, "stale").commit();
        // Holds back the details reply by 500 ms, so the user has already left when the rejected
        // reply arrives.
        Phone.lateReplies("/things/t017");
        main.setDetailsTab("C0:FF:EE:00:00:11");
        Phone.waitFor(() -> shown() instanceof ThingsDetailsFragment && shown().getView() != null);
        main.setDetailsTab("");
        // Nothing visible changes here, so the test waits a fixed time instead of using `waitFor`,
        // then runs what was posted.
        Thread.sleep(1500); // the reply and its one retry
        Phone.idle();
        assertTrue(shown() instanceof MyThingsFragment);
    }

    /**
     * Throws if the id is missing from `root` or is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
