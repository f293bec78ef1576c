/*
 * Tests the login screen. It covers the start-up prompts for internet and GPS, the login request
 * and which screen it opens, the errors each refused reply shows, the credit payment and exiting
 * with the back button. gpsOff() and network() change Robolectric's location and connectivity
 * shadows before startLogin(), so the screen's start-up checks see the state a test needs. The
 * tests then read the intent that was started, the stored user details, the error line, toasts and
 * shown dialogs.
 */
package com.dalvevia.Radyab5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.dalvevia.Radyab5.Library.DatabaseHandler;
import com.dalvevia.Radyab5.Library.MyFunctions;

import dispatch.DispatchServer;

import java.nio.file.Paths;
import java.util.HashMap;

import ir.moslem_deris.apps.zarinpal.ZarinPal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LoginTest extends AppTest {

    private void gpsOff() {
        // Switches off only the GPS provider; other providers keep their state.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** That network type is present and off, or missing (null) as on a device without it. */
    private void network(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null state removes that network type entirely instead of reporting it disconnected,
        // which is how a device without a mobile radio is built; otherwise the type is present,
        // available and in the given state.
        shadowOf(cm).setNetworkInfo(type, state == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state));
    }

    @Test
    public void startShowsTheImeiAndNoDialogWhenOnline() {
        Login login = startLogin(GOOD);
        assertEquals(string(R.string.login_imei) + GOOD, text(login, R.id.loginIMEI));
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void startAsksForInternetAndGpsWhenOff() {
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        gpsOff();
        startLogin(GOOD);
        // One dialog asks for internet and one for GPS.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void startWithoutMobileRadioAsksForInternetWhenWifiIsOff() {
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_MOBILE, null);
        startLogin(GOOD);
        // With no mobile entry, the wifi state alone decides, and GPS is still on, so only the
        // internet dialog shows.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void loginStoresTheDriverAndOpensMain() {
        Login login = login(GOOD, "1234", false);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        HashMap user = new DatabaseHandler(app).getUserDetails();
        // The stored user details hold 24 entries, so adding or dropping a stored field changes
        // this count.
        assertEquals(24, user.size());
        assertEquals("1001", user.get(MyFunctions.KEY_INTERNALCODE));
        assertEquals("5000", user.get(MyFunctions.KEY_SHARJ));
        // Login finishes itself once Main is started.
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusedLoginsShowTheirMessage() throws Exception {
        assertEquals(string(R.string.login_login_error), text(login(GOOD, "9999", false), R.id.loginErrorMsg));
        assertEquals(string(R.string.login_sharj_error), text(login(NO_CREDIT, "1234", false), R.id.loginErrorMsg));
        server.stop(0);
        // A server restarted with version "2.0" no longer matches the app's version, so the next
        // login is refused with the version error.
        server = DispatchServer.start(8765, "2.0", Paths.get("stubs/server/seed.txt"));
        Login login = login(GOOD, "1234", false);
        assertEquals(string(R.string.login_version_error), text(login, R.id.loginErrorMsg));
        // A refused login starts no activity and leaves the user details empty.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(new DatabaseHandler(app).getUserDetails().isEmpty());
    }

    @Test
    public void emptyPasswordSendsNothing() {
        Login login = startLogin(GOOD);
        login.findViewById(R.id.login).performClick();
        // No task was queued, so an empty password sends no request and only shows a toast.
        assertFalse(tasks.hasQueuedTasks());
        assertEquals(string(R.string.login_ramz_khali), toast());
    }

    @Test
    public void noServerShowsTheInternetError() {
        // With the server stopped the request cannot connect, and the screen shows the internet
        // error.
        server.stop(0);
        assertEquals(string(R.string.login_internet_error), text(login(GOOD, "1234", false), R.id.loginErrorMsg));
    }

    @Test
    public void loginWithMapOpensMainWithMap() {
        Intent next = shadowOf(login(GOOD, "1234", true)).getNextStartedActivity();
        assertEquals(MainWithMap.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void plainLoginAfterMapLoginWithoutPasswordOpensMain() {
        Login login = startLogin(GOOD);
        // Map login is tapped while the password is still empty; the later plain login must still
        // open Main and not MainWithMap.
        login.findViewById(R.id.login_map).performClick();
        ((TextView) login.findViewById(R.id.pword)).setText("1234");
        login.findViewById(R.id.login).performClick();
        settle();
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginWithMapWaitsForGps() {
        Login login = startLogin(GOOD);
        gpsOff();
        ((TextView) login.findViewById(R.id.pword)).setText("1234");
        // With GPS off, map login shows one dialog and queues no request.
        login.findViewById(R.id.login_map).performClick();
        assertFalse(tasks.hasQueuedTasks());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void unpaidChargeShowsTheError() {
        Login login = startLogin(NO_CREDIT);
        login.findViewById(R.id.sharj).performClick();
        assertEquals("خطا!!!\nپرداخت تایید نشد", text(login, R.id.loginErrorMsg));
    }

    @Test
    public void paidChargeCreditsTheDriver() throws Exception {
        Login login = startLogin(NO_CREDIT);
        // The next payment check is answered as paid with this reference, which the error line
        // then ends with.
        ZarinPal.answerPaidForTest("A00042");
        login.findViewById(R.id.sharj).performClick();
        assertTrue(text(login, R.id.loginErrorMsg).endsWith("A00042"));
        // After the paid charge the server holds 7000 as this driver's credit.
        assertEquals("7000", driver(NO_CREDIT).getString(MyFunctions.KEY_SHARJ));
    }

    @Test
    public void backTwiceExits() {
        Login login = startLogin(GOOD);
        login.onBackPressed();
        assertEquals(string(R.string.login_back_again), toast());
        assertFalse(login.isFinishing());
        // A second back press inside the window exits the app, which the tests see as ExitCalled.
        assertThrows(ExitCalled.class, login::onBackPressed);
    }
}
