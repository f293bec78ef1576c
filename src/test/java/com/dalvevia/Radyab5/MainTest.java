/*
 * Tests Main, the status screen without a map. It runs against the dispatch server on port 8765,
 * which a test may replace mid-run. tick() moves the main looper's clock so Main's one-second
 * timer and its periodic reports fire. press() clicks a button and waits past its delay.
 * buttons(), shown(), status() and server() turn the screen and the server's record into strings.
 * Tests seed the server with call() before or after opening Main, then check the status line,
 * which buttons are visible, dialogs, notifications, and the S1, S2, Be, X and Y fields on the
 * server.
 */
package com.dalvevia.Radyab5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvevia.Radyab5.Library.DatabaseHandler;
import com.sun.net.httpserver.HttpServer;

import dispatch.DispatchServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * Main from Login against the server stand-in. Main's timer reads System.currentTimeMillis(), which follows
 * Robolectric's clock only in instrumented classes, hence instrumentedPackages (Main, Main$...).
 */
@Config(instrumentedPackages = "com.dalvevia.Radyab5.Main")
public class MainTest extends AppTest {
    /**
     * Set by open() in each test, and replaced after recreate(); every helper reads its views from
     * it.
     */
    Main main;

    /** Lets Main's 1-second timer run for that many seconds, then settles. */
    void tick(int seconds) {
        // Moving the looper clock fires each timer tick that falls due in that span; settle() then
        // lets the reports those ticks started complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Taps one of Main's buttons; each acts after its 1500 ms timer. */
    void press(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        // Waiting 2000 ms gives 500 ms more than the 1500 ms button delay, so the delayed action
        // has run before the screen is read.
        settleAfter(2000);
    }

    String shown(int id) {
        return text(main, id);
    }

    String status(int id) {
        // The expected status line is the last-status label, a space, then the status text.
        return string(R.string.main_laststatus) + " " + string(id);
    }

    /** Which of ready, refuel, walk-in, end service and logout are visible, e.g. "10101". */
    String buttons() {
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.button_amadeh, R.id.button_sokhtgiri, R.id.button_hozoori,
                R.id.button_service_end, R.id.button_logout}) {
            // One digit per button, in the array's order. For example "10101" means ready, walk-in
            // and logout are shown and refuel and end service are hidden.
            b.append(main.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return b.toString();
    }

    String server(String imei, String key) throws Exception {
        return driver(imei).getString(key);
    }

    Notification notification(int id) {
        // Returns null when no notification with that id is posted, which the message and logout
        // tests rely on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    void assertSent(int okReports) {
        // The trailing space stops a count of 1 from also matching 10 or 11; the info text is the
        // failure message.
        assertTrue(shown(R.id.info), shown(R.id.info).contains(string(R.string.main_ersal_ok) + okReports + " "));
    }

    void assertError(int id) {
        // A report error appears twice, in the error line and as a toast, and both must match.
        assertEquals(string(id), shown(R.id.loginErrorMsg));
        assertEquals(string(id), toast());
    }

    LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void startShowsTheStoredDriverAndReports() throws Exception {
        main = open(AT_CEILING, Main.class);
        assertEquals("32 - رضا محمدی" + string(R.string.main_welcom), shown(R.id.textwelcom));
        assertEquals(status(R.string.main_status_ghayeb), shown(R.id.status));
        // For the driver at the debt ceiling, the debt line ends with the ceiling note, and end
        // service starts disabled.
        assertEquals(string(R.string.main_lastbedehi) + " 30000 " + string(R.string.main_saghf), shown(R.id.bedehi));
        assertFalse(main.findViewById(R.id.button_service_end).isEnabled());
        assertEquals("10101", buttons());
        // Notification 9999 is posted when Main starts and is removed again on logout.
        assertEquals(string(R.string.main_noti_text), notification(9999).extras.getString(Notification.EXTRA_TEXT));
        tick(1);
        // The timer shows hours:minutes:seconds with a space on each side.
        assertEquals(" 0:00:01 ", shown(R.id.timerTextView));
        assertSent(1); // the start report (tag 0)
        // The start report sends tag 0, so S1 reads 0 on the server.
        assertEquals("0", server(AT_CEILING, "S1"));
    }

    @Test
    public void buttonsSendTheirTagsAndShowTheReply() throws Exception {
        main = open(GOOD, Main.class);
        press(R.id.button_amadeh); // 1: queue of station 1, first place
        assertEquals("1", server(GOOD, "S1"));
        // A ready reply puts the queue place and the station into the status, here place 1 at
        // station 1.
        assertEquals(string(R.string.main_laststatus) + " " + string(R.string.main_status_amadeh) + "1 "
                + string(R.string.main_istgah) + " 1", shown(R.id.status));
        // Once the driver is ready, the ready button hides and refuel shows.
        assertEquals("01101", buttons());
        press(R.id.button_sokhtgiri); // 2: refuel
        assertEquals("2", server(GOOD, "S2"));
        assertTrue(shown(R.id.status).endsWith(string(R.string.main_status_sokhtgiri)));
        assertEquals("10101", buttons());
        press(R.id.button_help); // 8: help
        // Help is added after the current S2 value, so refuel 2 followed by help 8 reads "18".
        assertEquals("18", server(GOOD, "S2"));
        assertTrue(shown(R.id.status).endsWith(string(R.string.main_status_sokhtgiri) + string(R.string.main_status_help)));
        press(R.id.button_hozoori); // 9: walk-in passenger
        // A walk-in passenger sets S1 to -1, and the local user details follow.
        assertEquals("-1", server(GOOD, "S1"));
        assertEquals(status(R.string.main_status_service) + string(R.string.main_status_help), shown(R.id.status));
        // While in service, end service is the one visible button.
        assertEquals("00010", buttons());
        assertEquals("-1", new DatabaseHandler(app).getUserDetails().get("S1"));
    }

    @Test // Res 5, 2, 4 and no reply
    public void reportErrorsShowTheirMessages() throws Exception {
        // This driver is in no station, so ready gets Res 5, shown as the not-in-station error.
        main = open(NO_STATION, Main.class);
        press(R.id.button_amadeh);
        assertError(R.string.main_notInIstgah_error);
        // A refused ready leaves the buttons as they were.
        assertEquals("10101", buttons());
        server.stop(0); // the driver is gone from the server
        Path seed = Files.createTempFile("seed", ".txt");
        Files.write(seed, Files.readAllLines(Paths.get("stubs/server/seed.txt")).stream()
                .filter(line -> !line.contains("| 1006 |")).collect(Collectors.toList()));
        server = DispatchServer.start(8765, "1.0", seed);
        Files.delete(seed);
        tick(10);
        assertError(R.string.main_saveUser_error);
        server.stop(0); // Res 4 (no answer from the agency), which the stand-in never gives
        // A plain HttpServer on the same port answers every request under /radyab/ with Res 4.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/radyab/", exchange -> {
            // 11 is the byte length of the body written next, {"Res":"4"}.
            exchange.sendResponseHeaders(200, 11);
            exchange.getResponseBody().write("{\"Res\":\"4\"}".getBytes());
            exchange.close();
        });
        server.start();
        // Each 30-second tick reaches the next periodic report.
        tick(30);
        assertError(R.string.main_noresponse_error);
        server.stop(0);
        // With nothing listening, the report cannot connect and shows the internet error.
        tick(30);
        assertError(R.string.login_internet_error);
    }

    @Test
    public void periodicReportAtTenAndFortySeconds() {
        main = open(GOOD, Main.class);
        tick(9);
        assertSent(1); // the start report only
        // Stopping at :10 lets the report started then finish in settle() before the clock moves
        // on.
        tick(1); // :10
        tick(29);
        assertSent(2);
        tick(1); // :40
        tick(1);
        // The third send comes only once :40 has passed.
        assertSent(3);
        assertEquals(" 0:00:41 ", shown(R.id.timerTextView));
    }

    @Test // after Main is made anew (e.g. on rotation) only the new one reports
    public void recreatedMainReportsOnce() {
        main = open(GOOD, Main.class);
        // recreate() destroys this Main and builds a new one. The old instance's timer must stop,
        // or the count would pass four.
        controller.recreate();
        settle();
        // The helpers must read the new instance, not the destroyed one.
        main = (Main) controller.get();
        tick(10);
        tick(30);
        tick(1);
        assertSent(4); // two starts, :10 and :40
    }

    @Test // no periodic report while a request is pending; its dialog counts down
    public void pendingRequestHoldsBackThePeriodicReport() throws Exception {
        main = open(GOOD, Main.class);
        tick(8);
        main.findViewById(R.id.button_help).performClick();
        // The help click acts after 1500 ms of real time, so the test sleeps 2000 ms before the
        // looper runs the click's work.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle(); // the help report waits in the queue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // :9 and :10
        // While help waits, its dialog title counts down and reads 19 at this point.
        assertEquals(string(R.string.login_login_title) + " 19", shadowOf(dialog()).getTitle());
        settle();
        tick(1);
        // Two sends, start and help; the :10 report was held back while help was pending.
        assertSent(2); // start and help, none at :10
    }

    @Test
    public void tripOfferAcceptedThenPassengerOnBoard() throws Exception {
        main = open(GOOD, Main.class);
        // Alarm 1 puts a trip offer on the driver's server record, and the :10 report brings it to
        // Main.
        call("operator", "internalcode", "1001", "alarm", "1", "mosafer", "Reza", "masir", "Vali Asr 12");
        tick(10);
        // Trip offers post notification 8888, whose text ends with the route.
        assertTrue(notification(8888).extras.getString(Notification.EXTRA_TEXT).endsWith("Vali Asr 12"));
        assertEquals(string(R.string.main_dilog_service), text(dialog(), R.id.title));
        assertEquals(string(R.string.main_lastmosafer) + " \n Reza \n " + string(R.string.main_lastaddress)
                + " \n Vali Asr 12", text(dialog(), R.id.message));
        // Accepting leaves S2 at 1 and opens the route dialog.
        tap(R.id.positiveButton); // 4: accept
        assertEquals("1", server(GOOD, "S2"));
        assertEquals(status(R.string.main_status_daryaft_address), shown(R.id.status));
        assertEquals(string(R.string.main_dialog_masir_title), text(dialog(), R.id.title));
        tap(R.id.positiveButton); // 6: passenger on board
        assertEquals("4", server(GOOD, "S2"));
        assertEquals(status(R.string.main_status_service_masir), shown(R.id.status));
        assertEquals("10110", buttons());
    }

    @Test // reject sends 5; cancelling after accepting sends 7
    public void tripOfferRejectedOrServiceCancelled() throws Exception {
        // Tag 2 makes the driver refuel before Main opens; rejecting the offer then clears S2 to
        // 0.
        call("save", "tag", "2", "internalcode", "1001"); // refuelling
        main = open(GOOD, Main.class);
        call("operator", "internalcode", "1001", "alarm", "1", "mosafer", "Reza", "masir", "Vali Asr 12");
        tick(10);
        tap(R.id.negativeButton);
        assertEquals("0", server(GOOD, "S2"));
        call("operator", "internalcode", "1001", "alarm", "1", "mosafer", "Sara", "masir", "Tajrish");
        // The second offer arrives with the :40 report.
        tick(30);
        tap(R.id.positiveButton);
        // Cancelling after accepting sends tag 7, which frees both S1 and S2 and returns the
        // status to ghayeb.
        tap(R.id.negativeButton);
        JSONObject driver = driver(GOOD);
        assertEquals("0", driver.getString("S1"));
        assertEquals("0", driver.getString("S2"));
        assertEquals(status(R.string.main_status_ghayeb), shown(R.id.status));
    }

    @Test // message
    public void messageShowsItsDialog() throws Exception {
        main = open(GOOD, Main.class);
        // Alarm 2 is a message, not a trip offer, so it opens the message dialog and posts no 8888
        // notification.
        call("operator", "internalcode", "1001", "alarm", "2", "mosafer", "Notice", "masir", "Office closed");
        tick(10);
        assertEquals(string(R.string.main_dilog_payam), text(dialog(), R.id.title));
        assertEquals(string(R.string.main_onvan) + " \n Notice \n " + string(R.string.main_matn) + " \n Office closed",
                text(dialog(), R.id.message));
        assertNull(notification(8888));
        tap(R.id.positiveButton);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void endServiceSendsThePriceAndFreesTheDriver() throws Exception {
        // Tag 9 puts the driver in service before Main opens, so end service is the one button
        // shown.
        call("save", "tag", "9", "internalcode", "1001"); // walk-in passenger on board
        main = open(GOOD, Main.class);
        assertEquals("00010", buttons());
        // The button's delay passes before the price dialog is read, and its edit1 field takes the
        // price.
        press(R.id.button_service_end);
        ((TextView) dialog().findViewById(R.id.edit1)).setText("20000");
        tap(R.id.positiveButton);
        JSONObject driver = driver(GOOD);
        assertEquals("0", driver.getString("S1"));
        // For a price of 20000 the server records Be as 2000, and the debt line shows the same.
        assertEquals("2000", driver.getString("Be"));
        assertEquals(string(R.string.main_lastprice) + " 20000", shown(R.id.price));
        assertEquals(string(R.string.main_lastbedehi) + " 2000", shown(R.id.bedehi));
        assertEquals(status(R.string.main_status_ghayeb), shown(R.id.status));
        assertTrue(main.findViewById(R.id.button_service_end).isEnabled());
    }

    @Test
    public void logoutSendsTag3AndExits() throws Exception {
        call("save", "tag", "1", "internalcode", "1001"); // in the queue of station 1
        main = open(GOOD, Main.class);
        // Logout first asks for confirmation.
        press(R.id.button_logout);
        assertEquals(string(R.string.main_dilog_exit), text(dialog(), R.id.message));
        dialog().findViewById(R.id.positiveButton).performClick();
        // The exit happens in work that settle() runs, so settle() is what throws ExitCalled.
        assertThrows(ExitCalled.class, this::settle);
        assertEquals("0", server(GOOD, "S1"));
        assertTrue(main.isFinishing());
        // Logout finishes Main and removes the start notification.
        assertNull(notification(9999));
    }

    @Test // the app exits even when the logout report gets no reply
    public void logoutExitsWithoutReply() throws Exception {
        main = open(GOOD, Main.class);
        press(R.id.button_logout);
        // The server stops between showing the dialog and confirming, so the logout report gets no
        // reply.
        server.stop(0);
        dialog().findViewById(R.id.positiveButton).performClick();
        assertThrows(ExitCalled.class, this::settle);
    }

    @Test
    public void menuShowsStationListAndSettingsNotice() throws Exception {
        // Another driver queued at station 1 makes the list show 1 for station 1 and 0 for station
        // 2.
        call("save", "tag", "1", "internalcode", "1005"); // another driver in the queue of station 1
        main = open(GOOD, Main.class);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_istgahha));
        settle();
        assertEquals(string(R.string.menu_istgahha), text(dialog(), R.id.title));
        assertEquals("1 - میدان آزادی : 1\n2 - میدان انقلاب : 0", text(dialog(), R.id.message));
        main.onOptionsItemSelected(menu.findItem(R.id.menu_setting));
        // Settings shows a toast.
        assertEquals(string(R.string.main_nop), toast());
        server.stop(0);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_istgahha));
        settle();
        // A failed station-list request shows the internet error, as a failed report does.
        assertError(R.string.login_internet_error);
    }

    @Test
    @Config(shadows = TestGeocoder.class)
    public void locationFixShowsAddressAndGoesWithTheNextReport() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Enghelab Sq.");
        // TestGeocoder is given this address to return for look-ups.
        TestGeocoder.addresses = List.of(address);
        main = open(GOOD, Main.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7009);
        fix.setLongitude(51.391);
        shadowOf(locations()).simulateLocation(fix);
        settle(); // the fix reaches MyGPS, whose thread asks Geocoder for its address
        // The address is filled from another thread, so the view is polled up to 100 times, 50 ms
        // apart (about five seconds), until it is no longer empty.
        for (int i = 0; i < 100 && shown(R.id.location_address).isEmpty(); i++) {
            settleAfter(50);
        }
        assertEquals(string(R.string.main_provider) + " gps", shown(R.id.prov));
        assertEquals("Enghelab Sq.", shown(R.id.location_address));
        // The fix is sent with the :10 report, after which the server holds it as X and Y.
        tick(10);
        JSONObject driver = driver(GOOD);
        assertEquals(35.7009, driver.getDouble("X"), 1e-9);
        assertEquals(51.391, driver.getDouble("Y"), 1e-9);
        // The latitude line shows the value as given, 35.7009, without rounding.
        assertEquals(string(R.string.main_lat) + " 35.7009", shown(R.id.lat));
    }

    @Test // GPS switched off and on shows in the provider text
    public void gpsOffAndOnShowsInProviderText() {
        main = open(GOOD, Main.class);
        assertEquals(string(R.string.main_provider) + " gps", shown(R.id.prov));
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        // With GPS off, the provider text switches to the no-GPS string in red; turning GPS back
        // on restores "gps".
        assertEquals(string(R.string.main_provider) + " " + string(R.string.main_provider_no_gps), shown(R.id.prov));
        assertEquals(Color.RED, ((TextView) main.findViewById(R.id.prov)).getCurrentTextColor());
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        settle();
        assertEquals(string(R.string.main_provider) + " gps", shown(R.id.prov));
    }
}
