/*
 * Robolectric tests of behaviour outside the Geiger list. They cover the settings screen and its
 * range check, the Scanning Log counters and reset, the boot receiver and restartable scan
 * service, and the GPS, Bluetooth and location-permission prompts at launch. They also cover the
 * About dialog and the user guide. Each test starts through Phone.start or Phone.boot, and
 * tearDown calls Phone.stop after each one.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * Casts the found view to TextView, so a missing id gives a NullPointerException and another
     * view type gives a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the activity's whole window through its decor view.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Opens the settings from the menu, checks the range shown, and enters a new one. */
    private static SettingsActivity settings(MainActivity main, String lowerShown, String lower, String higher) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Phone.launch(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        // The screen shows the lower range without the minus sign that is stored: the first call
        // expects 150, and after 90 is saved as -90 the second call expects 90.
        assertEquals(lowerShown, text(settings, R.id.edt_lowerRange));
        ((EditText) settings.findViewById(R.id.edt_lowerRange)).setText(lower);
        ((EditText) settings.findViewById(R.id.edt_higherRange)).setText(higher);
        return settings;
    }

    @Test
    public void settingsFromTheMenuAreSavedAndUsedAndABadRangeRefused() {
        MainActivity main = Phone.start();
        // Enters 90 and 20, which are stored as -90 and -20; the lower bound is the weaker signal.
        SettingsActivity settings = settings(main, "150", "90", "20");
        // These taps pick the throttle and the delete timeout, which the asserts below read back
        // as 50 and 10000 milliseconds.
        settings.findViewById(R.id.txt_50ms).performClick();
        settings.findViewById(R.id.txt_10sec).performClick();
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // A valid save finishes the settings screen.
        assertTrue(settings.isFinishing());
        assertEquals(50, Phone.pref().getInt(AppConstants.THROTTLING_TIMER, 0));
        assertEquals(10000, Phone.pref().getInt(AppConstants.DELETE_TIMEOUT, 0));
        assertEquals(-90, Phone.pref().getInt(AppConstants.LOWER_RANGE, 0));
        assertEquals(-20, Phone.pref().getInt(AppConstants.HIGHER_RANGE, 0));

        // With the range -90 to -20, -95 lies below the lower bound and -15 above the higher, so
        // only the -50 device is stored and the list holds one.
        Phone.advertise("Too far", "AA:BB:CC:00:00:01", -95);
        Phone.advertise("Too near", "AA:BB:CC:00:00:02", -15);
        Phone.advertise("In range", "AA:BB:CC:00:00:03", -50);
        Phone.waitFor(() -> SonarApplication.getInstance().getDbManager().checkDeviceExist("AA:BB:CC:00:00:03"));
        assertEquals(1, SonarApplication.getInstance().getDbManager().getBLEDeviceList().size());

        // Lower 20 and higher 90 are refused, because stored as -20 and -90 the lower would lie
        // above the higher.
        SettingsActivity refused = settings(main, "90", "20", "90");
        refused.findViewById(R.id.txt_20ms).performClick();
        refused.findViewById(R.id.txt_30sec).performClick();
        shadowOf(refused).clickMenuItem(R.id.action_save);
        // A refused save shows this toast and keeps the screen open.
        assertEquals("Please enter valid range", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
        // Committing the shared editor writes whatever a refused save left staged on it. The
        // asserts then prove that nothing was left: range, throttle and timeout still hold the
        // first save, not the refused 20 ms and 30 s.
        SonarApplication.getInstance().getPrefEdit().commit(); // a later save elsewhere in the app
        assertEquals(-90, Phone.pref().getInt(AppConstants.LOWER_RANGE, 0));
        assertEquals(50, Phone.pref().getInt(AppConstants.THROTTLING_TIMER, 0));
        assertEquals(10000, Phone.pref().getInt(AppConstants.DELETE_TIMEOUT, 0));
    }

    @Test
    public void scanningLogCountsAndResets() {
        MainActivity main = Phone.start();
        // The first sighting of a MAC counts as an insertion and the next one of the same MAC as
        // an update, so the log below reads 2 scans, 1 insert and 1 update.
        Phone.advertise("Tag A7", "AA:BB:CC:00:00:A7", -70);
        Phone.waitFor(() -> SonarApplication.getInstance().getInsertions() == 1);
        Phone.advertise("Tag A7", "AA:BB:CC:00:00:A7", -60);
        Phone.waitFor(() -> SonarApplication.getInstance().getUpdations() == 1);
        Phone.selectTab(main, 2);
        View log = main.viewPagerAdapter.getItem(2).getView();
        // The held tab 2 fragment's view is read after selecting the tab.
        assertEquals("2", text(log, R.id.txt_totalScanTitleValue));
        assertEquals("1", text(log, R.id.txt_insertValue));
        assertEquals("1", text(log, R.id.txt_updateValue));

        // The timer counts seconds, also after the tab's view was made again
        Phone.selectTab(main, 0);
        Phone.selectTab(main, 2);
        // Set to 0 so the count after the idles can be checked as exactly 3, which fails if the
        // timer has stopped or ticks too often.
        SonarApplication.TIMER_SECOUNDS = 0;
        for (int i = 0; i < 220; i++)
            Phone.idle();
        assertEquals(3, SonarApplication.TIMER_SECOUNDS);

        // Reset clears the counters shown on the log and empties the stored device list.
        shadowOf(main).clickMenuItem(R.id.action_reset);
        Phone.idle();
        log = main.viewPagerAdapter.getItem(2).getView();
        assertEquals("0", text(log, R.id.txt_totalScanTitleValue));
        assertEquals("0", text(log, R.id.txt_insertValue));
        assertEquals(0, SonarApplication.getInstance().getDbManager().getBLEDeviceList().size());
    }

    @Test
    public void bootStartsTheScanServiceWhichStoresSightingsAndRestarts() throws InterruptedException {
        Phone.boot();
        Application app = RuntimeEnvironment.getApplication();
        // The boot broadcast reaches BootReceiver. Robolectric only records the service start, so
        // the service is built and driven by hand below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BootableService.class.getName(), started.getComponent().getClassName());

        // The service is started twice on one instance, and a sighting after that must still be
        // stored.
        ServiceController<BootableService> service = Robolectric.buildService(BootableService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        Phone.advertise("Tag A7", "AA:BB:CC:00:00:A7", -70);
        Phone.waitFor(() -> SonarApplication.getInstance().getDbManager().checkDeviceExist("AA:BB:CC:00:00:A7"));

        // Destroying the service leads to a new start request for BootableService, which is read
        // back and built again.
        service.destroy();
        Phone.idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(BootableService.class.getName(), restarted.getComponent().getClassName());
        ServiceController<BootableService> again = Robolectric.buildService(BootableService.class, restarted).create().startCommand(0, 1);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // One LE scan callback remains: the restarted service's.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // No timer of the destroyed service is left to start its scan again once Bluetooth is off
        shadowOf(adapter).setEnabled(false);
        // 300 ms of real time lets any timer left by the destroyed service reach its deadline
        // before idle runs it. The count staying at 1 shows no scan was started again.
        Thread.sleep(300);
        Phone.idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        again.destroy();
    }

    @Test
    public void gpsOffShowsTheLocationDialogBluetoothOffAsksToEnableAndLocationIsAskedFor() {
        Phone.boot();
        Application app = RuntimeEnvironment.getApplication();
        // With GPS off, launch shows a dialog whose settings button opens location settings and
        // closes the dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Phone.launch(MainActivity.class, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // With GPS on but Bluetooth off, launch asks to enable Bluetooth through
        // startActivityForResult.
        main = Phone.launch(MainActivity.class, null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        // With fine location denied, launch requests permission with request code 100.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Phone.launch(MainActivity.class, null);
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // Scanning is stopped first, so the grant below shows up as exactly one new scan callback.
        main.scanLeDevice(false);
        int scans = shadowOf(adapter).getLeScanCallbacks().size();
        // Grant results of 0 equal PackageManager.PERMISSION_GRANTED for both permissions.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0, 0});
        assertEquals(scans + 1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void userGuideAndAbout() {
        MainActivity main = Phone.start();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The About item opens a dialog whose EULA text carries a link span; btn_post closes the
        // dialog.
        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        TextView review = about.findViewById(R.id.txt_review);
        assertEquals("Review the EULA at sonar.example/eula", review.getText().toString());
        assertEquals("https://sonar.example/eula", ((Spanned) review.getText()).getSpans(0, review.length(), URLSpan.class)[0].getURL());
        about.findViewById(R.id.btn_post).performClick();
        assertFalse(about.isShowing());

        drawer.getMenu().performIdentifierAction(R.id.nav_user_guide, 0);
        // The user guide opens as its own activity; each section starts with its title line, and
        // action_close finishes it.
        UserGuideActivity guide = Phone.launch(UserGuideActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(text(guide, R.id.txt_geigerCounter).startsWith("Geiger Counter\n"));
        assertTrue(text(guide, R.id.txt_abouts).startsWith("About\n"));
        shadowOf(guide).clickMenuItem(R.id.action_close);
        assertTrue(guide.isFinishing());
    }
}
