/*
 * Robolectric tests of the Geiger Counter tab. Sightings sent through Phone are stored in
 * BLEDBManager and listed by the tab's ListView. They are matched to downloaded things and places,
 * filtered by signal range, sorted, searched, frozen, aged out, and opened in the details tab. The
 * seen and list helpers wait until the store or the adapter reaches the expected state, so
 * assertions read settled results.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.database.BLEDBManager;
import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.fragments.ThingsDetailsFragment;
import com.daltevan.thinaer.sonarmobileandroid.models.BleDbDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class GeigerCounterTest {

    /**
     * After the logged-in download, THING is shown as Cart 44 with id t044 and PLACE as Dock 1, as
     * the first test asserts; TAG matches neither.
     */
    private static final String THING = "C0:FF:EE:00:00:2C", PLACE = "D0:0C:00:00:00:01", TAG = "AA:BB:CC:00:00:A7";
    private MainActivity main;

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * Boots, logs in and downloads, then opens MainActivity on the Geiger tab; main must be set
     * before list is called.
     */
    private void loggedIn() {
        Phone.boot();
        Phone.loginAndDownload();
        main = Phone.launch(MainActivity.class, null);
        Phone.selectTab(main, 0);
    }

    private static BLEDBManager db() {
        return SonarApplication.getInstance().getDbManager();
    }

    /** Advertises until the throttle timer, which keeps one sighting a tick, has stored it. */
    private static void seen(String name, String mac, int rssi) {
        // A device that is never stored, such as one out of range, keeps this loop waiting, so the
        // tests use plain advertise for devices that must be refused.
        Phone.waitFor(() -> {
            Phone.advertise(name, mac, rssi);
            return db().checkDeviceExist(mac);
        });
    }

    /**
     * Waits for exactly rows items instead of reading the count at once, since the adapter can lag
     * behind the store.
     */
    private ListView list(int rows) {
        ListView list = main.viewPagerAdapter.getItem(0).getView().findViewById(R.id.list_counter);
        Phone.waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Adapter items are BleDbDevice objects, as the cast requires.
     */
    private static BleDbDevice row(ListView list, int position) {
        return (BleDbDevice) list.getAdapter().getItem(position);
    }

    @Test
    public void liveScanStoresAndListsSightingsMatchedToThingsAndPlaces() {
        loggedIn();
        seen("Radio name", THING, -45);
        seen("Another name", PLACE, -62);
        seen("Tag A7", TAG, -74);
        // The nameless device and the readings -150 and -1 are refused, while -149 is kept, so
        // exactly four devices are stored.
        Phone.advertise(null, "AA:BB:CC:00:00:01", -50);
        Phone.advertise("Too far", "AA:BB:CC:00:00:02", -150);
        Phone.advertise("Too near", "AA:BB:CC:00:00:03", -1);
        seen("Tag A8", "AA:BB:CC:00:00:A8", -149);
        assertEquals(4, db().getBLEDeviceList().size());

        ListView list = list(4);
        // Rows run strongest first (-45, -62, -74, -149). A registered device shows its thing or
        // place name, not the advertised one, so THING's Radio name reads Cart 44.
        assertEquals("Cart 44", row(list, 0).getDeviceName());
        assertEquals(AppConstants.REGISTERED, row(list, 0).isRegistered());
        assertEquals("t044", row(list, 0).getId());
        assertEquals("Dock 1", row(list, 1).getDeviceName());
        assertEquals(AppConstants.REGISTERED, row(list, 1).isRegistered());
        assertEquals("Tag A7", row(list, 2).getDeviceName());
        assertEquals(AppConstants.NOT_REGISTERED, row(list, 2).isRegistered());

        shadowOf(list).populateItems();
        // Row text: rssi as a plain number, the MAC after ": ", a range word by strength (-45
        // Within reach, -74 Nearby, -149 Out of reach), and the thing's location on row 0.
        assertEquals("-45", text(list.getChildAt(0), R.id.txt_deviceRssi));
        assertEquals(": " + THING, text(list.getChildAt(0), R.id.txt_macValue));
        assertEquals("Within reach", text(list.getChildAt(0), R.id.txt_deviceRange));
        assertEquals("Location: Dock 1", text(list.getChildAt(0), R.id.txt_location));
        assertEquals("Nearby", text(list.getChildAt(2), R.id.txt_deviceRange));
        assertEquals("Out of reach", text(list.getChildAt(3), R.id.txt_deviceRange));

        // A sighting stored at 14:05 shows on the 24-hour clock
        long afternoon = LocalDate.now().plusDays(1).atTime(14, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Writes a timestamp in epoch milliseconds straight into the store; the list is filled
        // again on each try until Tag A7's row at position 2 shows the new time.
        db().insert("Tag A7", TAG, String.valueOf(afternoon), -74, "", "", 0, "0");
        Phone.waitFor(() -> {
            shadowOf(list).populateItems();
            return text(list.getChildAt(2), R.id.txt_timestampValue).endsWith(" 14:05:00");
        });
    }

    @Test
    public void rssiSortSearchAndFreeze() {
        main = Phone.start();
        seen("Tag A7", TAG, -74);
        seen("Beacon 12", "AA:BB:CC:00:00:12", -40);
        ListView list = list(2);
        assertEquals("Beacon 12", row(list, 0).getDeviceName());

        View root = main.viewPagerAdapter.getItem(0).getView();
        // Each tap on the RSSI title flips the order: the first puts the weaker -74 on top, and
        // the second puts the stronger -40 back on top.
        root.findViewById(R.id.txt_rssi_title).performClick();
        assertEquals("Tag A7", row(list, 0).getDeviceName());
        root.findViewById(R.id.txt_rssi_title).performClick();
        assertEquals("Beacon 12", row(list, 0).getDeviceName());

        SearchView search = root.findViewById(R.id.search);
        // The query filters rows by text: A7 leaves one row, 12 leaves Beacon 12, and an empty
        // query brings both back, which list(2) waits for.
        search.setQuery("A7", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tag A7", row(list, 0).getDeviceName());
        search.setQuery("12", false);
        assertEquals("Beacon 12", row(list, 0).getDeviceName());
        search.setQuery("", false);
        list(2);

        ((SwitchCompat) root.findViewById(R.id.swt_scan)).setChecked(true);
        // The switch sets the static FREEZING_STATUS. While it is on, a new device is still not
        // stored after 20 waits; once it is off the same device is stored and the list shows a
        // third row.
        assertTrue(AppConstants.FREEZING_STATUS);
        Phone.advertise("Tag B1", "AA:BB:CC:00:00:B1", -60);
        for (int i = 0; i < 20; i++)
            Phone.waitFor(() -> true);
        assertFalse(db().checkDeviceExist("AA:BB:CC:00:00:B1"));
        ((SwitchCompat) root.findViewById(R.id.swt_scan)).setChecked(false);
        seen("Tag B1", "AA:BB:CC:00:00:B1", -60);
        list(3);
    }

    @Test
    public void staleUnknownDevicesAreDroppedThingsAndPlacesKept() throws InterruptedException {
        Phone.boot();
        // A delete timeout of 1000 ms lets unknown devices age out within the test.
        Phone.pref().edit().putInt(AppConstants.DELETE_TIMEOUT, 1000).commit();
        main = Phone.launch(MainActivity.class, null);
        seen("Tag A7", TAG, -74);
        // The pager makes the Geiger view again after the Scanning Log tab; its old timers end
        Phone.selectTab(main, 2);
        ViewPager pager = main.findViewById(R.id.vpSettings);
        Phone.waitFor(() -> { // a phone's frames end the pager's scroll; the Geiger view goes
            pager.computeScroll();
            return main.viewPagerAdapter.getItem(0).getView() == null;
        });
        Phone.selectTab(main, 0);
        // The login starts MainActivity again while the tag keeps advertising: its row stays
        ApplicationsActivity login = Phone.login("ann@sonar.example", "sonar-ann");
        Phone.waitFor(() -> {
            Phone.advertise("Tag A7", TAG, -74);
            return login.isFinishing();
        });
        // MainActivity is restarted from the intent that the login started.
        main = Phone.restart(MainActivity.class, shadowOf(login).getNextStartedActivity());
        // Sightings are matched only once THING is in getThingsHashList, which the next wait
        // ensures.
        Phone.runJobs();
        Phone.waitFor(() -> SonarApplication.getInstance().getThingsHashList().containsKey(THING));
        seen("Tag A7", TAG, -74);
        // Advertising every 50 ms for 30 rounds, about 1.5 s and past the 1000 ms timeout, keeps
        // the tag stored with no new insertion: a device seen again is updated, not dropped and
        // inserted again.
        int insertions = SonarApplication.getInstance().getInsertions();
        for (int i = 0; i < 30; i++) {
            Phone.advertise("Tag A7", TAG, -74);
            Thread.sleep(50);
            Phone.idle();
        }
        assertTrue(db().checkDeviceExist(TAG));
        assertEquals(insertions, SonarApplication.getInstance().getInsertions());

        // Once the tag stops advertising it is dropped, while THING and PLACE stay under the same
        // timeout, leaving two rows.
        seen("Cart 44", THING, -45);
        seen("Dock 1", PLACE, -62);
        Phone.waitFor(() -> !db().checkDeviceExist(TAG));
        assertTrue(db().checkDeviceExist(THING));
        assertTrue(db().checkDeviceExist(PLACE));
        list(2);
    }

    @Test
    public void aSightingBufferedWhenTheScreenGoesIsNotStoredAfterIt() throws InterruptedException {
        Phone.boot();
        // A 2000 ms throttle keeps Beacon 12 buffered when MainActivity restarts. After 2300 ms,
        // past one tick, it must still not be stored.
        Phone.pref().edit().putInt(AppConstants.THROTTLING_TIMER, 2000).commit();
        main = Phone.launch(MainActivity.class, null);
        seen("Tag A7", TAG, -74);
        Phone.advertise("Beacon 12", "AA:BB:CC:00:00:12", -40);
        main = Phone.restart(MainActivity.class, null);
        Thread.sleep(2300);
        Phone.idle();
        assertFalse(db().checkDeviceExist("AA:BB:CC:00:00:12"));
    }

    @Test
    public void tapOnARegisteredDeviceOpensItsDetails() {
        loggedIn();
        seen("Tag A7", TAG, -40);
        seen("Cart 44", THING, -45);
        ListView list = list(2);
        // Row 0 is the unregistered Tag A7 at -40, so tapping it stays on tab 0. Row 1 is the
        // registered Cart 44: tapping it stores t044 as SELECTED_THING, shows
        // ThingsDetailsFragment with its details and selects tab 1.
        list.performItemClick(null, 0, 0);
        assertEquals(0, main.<android.support.design.widget.TabLayout>findViewById(R.id.layout_tab).getSelectedTabPosition());

        list.performItemClick(null, 1, 1);
        assertEquals("t044", Phone.pref().getString(AppConstants.SELECTED_THING, ""));
        DetailsFragment details = (DetailsFragment) main.viewPagerAdapter.getItem(1);
        Phone.waitFor(() -> details.getCurrentFragment() instanceof ThingsDetailsFragment && details.getCurrentFragment().getView() != null
                && text(details.getCurrentFragment().getView(), R.id.txt_detailsValue).startsWith("Cart 44 - Acme"));
        assertEquals(1, main.<android.support.design.widget.TabLayout>findViewById(R.id.layout_tab).getSelectedTabPosition());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
