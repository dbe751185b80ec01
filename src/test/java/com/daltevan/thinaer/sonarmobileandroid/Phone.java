package com.daltevan.thinaer.sonarmobileandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.JobIntentService;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.Volley;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;
import com.daltevan.thinaer.sonarmobileandroid.fragments.DetailsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stub.CloudServer;
import stub.LocalHttpStack;

/**
 * Test helper: the phone around the app. It brings up the server stand-in, points the app's
 * Volley queue at it, turns the radios on, and starts activities and recorded jobs as the phone
 * would.
 */
public class Phone {

    /**
     * Replaced at every boot and set to null by stop.
     */
    public static CloudServer server;
    /**
     * Controllers in launch order. stop and restart destroy them.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** A new process: the app's statics as a fresh start leaves them, the server up, radios on. */
    public static void boot() {
        // Frames come as the clock moves, as on a phone: UserDetailsActivity asks for a new menu
        // pass from every pass, which endless frames at one instant would never leave.
        ShadowChoreographer.setPaused(true);
        // One frame every 16 ms, the same step idle advances the clock.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // These statics outlive a test in the same sandbox, so they are set back to a fresh
        // start's values.
        AppConstants.FREEZING_STATUS = false;
        AppConstants.REFRESH_TOKEN_CALLED = false;
        AppConstants.PREVIOUS_TAB = 0;
        SonarApplication.TIMER_SECOUNDS = 0;
        DetailsFragment.searchQuery = "";
        started.clear();
        try {
            // JobIntentService keeps its enqueuers, with the scheduler of the process they were made in
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            // A test that failed before stop can leave a server running.
            if (server != null)
                server.stop();
            server = CloudServer.start("stubs/cloud-data.json");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The queue is swapped before any activity starts, so the first request already goes to
        // the stub.
        SonarApplication.getInstance().setmRequestQueue(Volley.newRequestQueue(app, new LocalHttpStack(server.getPort())));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static MainActivity start() {
        boot();
        return launch(MainActivity.class, null);
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup runs create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        started.add(controller);
        // Runs work posted during creation before the caller looks at the screen.
        idle();
        return controller.get();
    }

    /** A CLEAR_TOP start of a running activity: the running one is destroyed, a new one made. */
    public static <T extends Activity> T restart(Class<T> activityClass, Intent intent) {
        // Iterates a copy because matching controllers are removed from started.
        for (ActivityController<?> controller : new ArrayList<>(started))
            if (activityClass.isInstance(controller.get())) {
                controller.pause().stop().destroy();
                started.remove(controller);
            }
        return launch(activityClass, intent);
    }

    /** The network: up, or down so that every request of the app's queue fails to connect. */
    public static void network(boolean up) {
        // Nothing listens on port 1, so connects fail fast.
        sendThrough(new LocalHttpStack(up ? server.getPort() : 1));
    }

    /** The network up, with the replies to requests whose address holds part half a second late. */
    public static void lateReplies(String part) {
        sendThrough(new LocalHttpStack(server.getPort()) {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
                if (request.getUrl().contains(part))
                    LockSupport.parkNanos(500_000_000L);
                return super.executeRequest(request, headers);
            }
        });
    }

    /** Replaces the app's request queue with one that sends through the given stack. */
    private static void sendThrough(LocalHttpStack stack) {
        // The old queue is stopped so its dispatchers take no more requests.
        SonarApplication.getInstance().getmRequestQueue().stop();
        SonarApplication.getInstance().setmRequestQueue(Volley.newRequestQueue(RuntimeEnvironment.getApplication(), stack));
    }

    /** Logs in through ApplicationsActivity as the login form starts it. */
    public static ApplicationsActivity login(String email, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationsActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        return launch(ApplicationsActivity.class, intent);
    }

    /** Logs in with one application and runs the download it enqueues. */
    public static void loginAndDownload() {
        ApplicationsActivity applications = login("ann@sonar.example", "sonar-ann");
        waitFor(applications::isFinishing);
        // Robolectric's JobScheduler only records the download, so it is run here.
        runJobs();
        // Places and things arrive in separate replies, so both lists are awaited.
        waitFor(() -> SonarApplication.getInstance().getPlacesList().size() > 0 && SonarApplication.getInstance().getThingsList().size() > 0);
    }

    /** Runs the JobIntentService work that JobScheduler recorded, as the scheduler would. */
    @SuppressWarnings("unchecked")
    public static void runJobs() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        try {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                // Cancelled first, so a job the work schedules again shows as a new pending job.
                scheduler.cancel(job.getId());
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(job.getService().getClassName());
                Service service = Robolectric.buildService(serviceClass).create().get();
                // onHandleWork is protected. It is called directly, on the test thread, with no
                // extras.
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, new Intent(service, serviceClass));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        // At most 1000 tries, each 16 ms of looper time plus 15 ms of real sleep, so about 15 s of
        // wall time.
        for (int i = 0; i < 1000; i++) {
            // Idling first delivers replies posted to the main looper before the condition is
            // read.
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                // Real time lets Volley's network threads make progress.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Ends what the test started, so that its timers find no live screen in the next test. */
    public static void stop() {
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
        started.clear();
        SonarApplication.getInstance().getmRequestQueue().stop();
        // Left null so that a later boot does not stop it twice.
        server.stop();
        server = null;
    }

    /** The radio: one advertisement reported to every LE scan callback that the app registered. */
    public static void advertise(String name, String mac, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Iterates a copy because a callback may stop its scan and unregister.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(device, rssi, new byte[0]);
    }

    public static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.layout_tab)).getTabAt(position).select();
        idle();
    }

    public static void idle() {
        // Moves the clock one frame and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    public static SharedPreferences pref() {
        return SonarApplication.getInstance().getPref();
    }
}
