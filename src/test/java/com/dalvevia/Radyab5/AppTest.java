package com.dalvevia.Radyab5;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dalvevia.Radyab5.Library.MyFunctions;
import com.sun.net.httpserver.HttpServer;

import dispatch.DispatchServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app from its start (Login) under Robolectric against the dispatch server stand-in,
 * started from its seed for each test on the address of the app's server_url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String GOOD = "356938035643809";     // 1001, credit 5000, beside station 1 (Azadi)
    static final String NO_CREDIT = "356938035643817"; // 1002
    static final String LOW_CREDIT = "356938035643825"; // 1003, credit 500
    static final String AT_CEILING = "356938035643833"; // 1004, debt 30000S
    static final String NO_STATION = "356938035643858"; // 1006, agency without stations

    /** Geocoder answering every look-up with the test's addresses (the app makes its own Geocoders). */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return addresses;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return addresses;
        }
    }

    HttpServer server;
    PausedExecutorService tasks = new PausedExecutorService();
    Application app;
    ActivityController<? extends Activity> controller; // of the screen that open() started

    /** What System.exit becomes in a test: an exception, so the JVM lives on. */
    static class ExitCalled extends SecurityException {
    }

    @Before
    public void startServer() throws Exception {
        server = DispatchServer.start(8765, "1.0", Paths.get("stubs/server/seed.txt"));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
                permission.READ_PHONE_STATE);
        MyFunctions.dataSendOkCount = 0;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
    }

    @After
    public void stopServer() {
        System.setSecurityManager(null);
        server.stop(0);
        tasks.shutdown();
    }

    /** Runs the queued server calls and what they post back, until nothing is left. */
    void settle() {
        for (int i = 0; i < 6; i++) {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a real timer or thread of the app (button delays, address look-ups), then settles. */
    void settleAfter(long millis) throws InterruptedException {
        Thread.sleep(millis);
        settle();
    }

    Login startLogin(String imei) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    /** Logs in as the driver with that IMEI and password from Login's own buttons. */
    Login login(String imei, String password, boolean withMap) {
        Login login = startLogin(imei);
        ((TextView) login.findViewById(R.id.pword)).setText(password);
        login.findViewById(withMap ? R.id.login_map : R.id.login).performClick();
        settle();
        return login;
    }

    /** Logs in and starts the screen that Login opens, as the system would. */
    <T extends Activity> T open(String imei, Class<T> screen) {
        Intent next = shadowOf(login(imei, "1234", screen == MainWithMap.class)).getNextStartedActivity();
        ActivityController<T> started = Robolectric.buildActivity(screen, next).setup();
        controller = started;
        settle();
        return started.get();
    }

    /** A call of the server stand-in made by the test, e.g. the operator's command. */
    static JSONObject call(String op, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/radyab/" + op).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The driver's fields as the server holds them now. */
    static JSONObject driver(String imei) throws Exception {
        return call("login", "imei", imei, "password", "1234", "version", "1.0");
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps one of the latest dialog's buttons. */
    void tap(int buttonId) {
        View button = dialog().findViewById(buttonId);
        button.performClick();
        settle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return app.getString(id);
    }
}
