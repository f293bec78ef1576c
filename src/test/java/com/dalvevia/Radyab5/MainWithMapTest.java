/*
 * Tests MainWithMap, the map screen. Its actions come from the options menu, and its reports run
 * on a repeating alarm. start() opens the screen and fills its menu, and menu() selects an item
 * and settles. alarm() fires the first scheduled alarm's PendingIntent, so a report runs as if the
 * receiver had been woken. rows() reads the list shown in the latest dialog. The tests check the
 * map camera and markers, which menu items are enabled, dialogs, toasts and the server's driver
 * record after each action.
 */
package com.dalvevia.Radyab5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevia.Radyab5.Library.CustomDialog;
import com.dalvevia.Radyab5.Library.MyFunctions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import ir.moslem_deris.apps.zarinpal.ZarinPal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

public class MainWithMapTest extends AppTest {
    MainWithMap map;
    /**
     * Filled once by onCreateOptionsMenu in start(); tests read its items' enabled state after
     * each action.
     */
    RoboMenu menu;

    /** Logs in with map and opens MainWithMap and its options menu. */
    void start(String imei) {
        map = open(imei, MainWithMap.class);
        menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
    }

    void menu(int item) {
        map.onOptionsItemSelected(menu.findItem(item));
        settle();
    }

    GoogleMap googleMap() {
        // The map fragment's getMap() gives the GoogleMap whose camera, markers and location the
        // tests read.
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    void seconds(int n) {
        // This screen's timer follows the real clock, so a test that reads it also sleeps in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
        settle();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The repeating alarm goes off: its broadcast reaches the manifest's receiver. */
    void alarm() throws Exception {
        // Fires only the first scheduled alarm; sending its PendingIntent delivers the broadcast
        // without waiting out the 60-second interval.
        alarms().getScheduledAlarms().get(0).operation.send();
        settle();
    }

    /** The rows of the latest dialog's list, as shown. */
    List<String> rows() {
        ListView list = dialog().findViewById(R.id.scroll_message);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter's getView, as the list would draw it, so rows
            // that would be off screen are read too.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_message)).getText().toString());
        }
        return rows;
    }

    @Test
    public void startShowsDriverOnMapReportsAndRunsTimer() throws Exception {
        start(GOOD);
        CameraPosition camera = googleMap().getCameraPosition();
        assertEquals(35.6999, camera.target.latitude, 1e-9);
        assertEquals(51.3385, camera.target.longitude, 1e-9);
        // Before any fix, the camera is centred on these coordinates at zoom 15, with the first
        // marker there.
        assertEquals(15f, camera.zoom, 0f);
        assertEquals("ایران", googleMap().getMarkers().get(0).getTitle());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9999));
        // dataSendOkCount is static and counts successful sends; 1 means the start report got
        // through.
        assertEquals(1, MyFunctions.dataSendOkCount); // the first report
        assertTrue(text(map, R.id.welcom).contains("علی"));
        assertFalse(dialog() instanceof CustomDialog);
        Thread.sleep(1000); // the timer counts the real clock
        seconds(1);
        // One real second plus one looper second should show one second; the pattern allows up to
        // five for slow runs.
        assertTrue(text(map, R.id.timer).matches(" 0:00:0[1-5] "));
    }

    @Test
    public void destroyedScreenStopsItsTimer() {
        start(GOOD);
        // The screen is torn down, then its timer text is cleared so any later tick would write to
        // it again.
        controller.pause().stop().destroy();
        ((TextView) map.findViewById(R.id.timer)).setText("");
        seconds(2);
        assertEquals("", text(map, R.id.timer));
    }

    @Test
    public void lowCreditShowsHint() {
        start(LOW_CREDIT);
        // For the low-credit driver a hint dialog opens at start, beginning with the low-credit
        // text and naming 500.
        assertTrue(text(dialog(), R.id.message).contains("500"));
        assertTrue(text(dialog(), R.id.message).startsWith(string(R.string.main_low_sharj)));
    }

    @Test
    public void readyJoinsTheTappedAllowedStation() throws Exception {
        start(GOOD);
        assertTrue(menu.findItem(R.id.menu_amadeh).isEnabled());
        menu(R.id.menu_amadeh);
        assertEquals(string(R.string.menu_istgahha_select), text(dialog(), R.id.title));
        ListView list = dialog().findViewById(R.id.scroll_message);
        // Position 1 is the second allowed row, so the server records station INo 2 and INob 1,
        // and the status shows place 1.
        list.performItemClick(null, 1, 1);
        settle();
        assertEquals("2", driver(GOOD).getString("INo"));
        assertEquals("1", driver(GOOD).getString("INob"));
        assertTrue(text(map, R.id.status).contains(string(R.string.main_status_amadeh) + "1 "));
        // Once ready, the ready item is disabled and ghayeb is enabled.
        assertFalse(menu.findItem(R.id.menu_amadeh).isEnabled());
        assertTrue(menu.findItem(R.id.menu_ghayeb).isEnabled());
    }

    @Test
    public void readyAtDebtCeilingShowsHintInstead() throws Exception {
        start(AT_CEILING);
        menu(R.id.menu_amadeh);
        // At the debt ceiling, ready shows the ceiling note and leaves S1 at 0.
        assertEquals(string(R.string.main_saghf) + "\n", text(dialog(), R.id.message));
        assertEquals("0", driver(AT_CEILING).getString("S1"));
    }

    @Test
    public void statusActionsSendTheirTags() throws Exception {
        start(GOOD);
        // Tag 1 is saved first so the driver is in a queue when the menu actions run.
        call("save", "internalcode", "1001", "tag", "1");
        menu(R.id.menu_sokhtgiri);
        assertEquals("2", driver(GOOD).getString("S2"));
        menu(R.id.menu_help);
        // Help adds 8 after the refuel tag 2, giving "18".
        assertEquals("18", driver(GOOD).getString("S2"));
        menu(R.id.menu_ghayeb);
        // ghayeb takes the driver out of the station, setting INo to 0.
        assertEquals("0", driver(GOOD).getString("INo"));
    }

    @Test
    public void alarmBeforeAnActionIsSentKeepsTheActionsTag() throws Exception {
        start(GOOD);
        // The walk-in is selected without settling and the alarm fires straight after. S1 must
        // still end at the walk-in's -1, not at the alarm report's value.
        map.onOptionsItemSelected(menu.findItem(R.id.menu_hozoori));
        alarms().getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle(); // the alarm's report queues behind the walk-in's
        settle();
        assertEquals("-1", driver(GOOD).getString("S1"));
    }

    @Test
    public void walkInThenEndServiceRefusingPriceUnder2000() throws Exception {
        start(GOOD);
        menu(R.id.menu_hozoori);
        assertEquals("-1", driver(GOOD).getString("S1"));
        assertTrue(menu.findItem(R.id.menu_service_end).isEnabled());
        assertFalse(menu.findItem(R.id.menu_logout).isEnabled());
        menu(R.id.menu_service_end);
        // An empty price field shows the too-small toast and sends nothing.
        tap(R.id.positiveButton); // no price
        assertEquals(string(R.string.main_small_number), toast());
        ((TextView) dialog().findViewById(R.id.edit1)).setText("1999");
        tap(R.id.positiveButton);
        // 1999 is one under the 2000 minimum and is refused the same way, so S1 stays -1.
        assertEquals(string(R.string.main_small_number), toast());
        assertEquals("-1", driver(GOOD).getString("S1"));
        ((TextView) dialog().findViewById(R.id.edit1)).setText("20000");
        tap(R.id.positiveButton);
        assertEquals("0", driver(GOOD).getString("S1"));
        // A price of 20000 leaves Be at 2000 on the server, as in MainTest.
        assertEquals("2000", driver(GOOD).getString("Be"));
        menu(R.id.menu_hozoori); // a walk-in passenger's price is 0
        assertEquals("0", driver(GOOD).getString("Pr"));
    }

    @Test
    public void stationListsShowTheServersRecords() {
        start(GOOD);
        menu(R.id.menu_istgahha_all);
        List<String> all = rows();
        // Four stations in all; the allowed list shows the first two of them.
        assertEquals(4, all.size());
        assertEquals("آژانس آزادی : ایستگاه 1 - میدان آزادی : تعداد 0 : تلفن 02166000011 ", all.get(0));
        menu(R.id.menu_istgahha);
        assertEquals(string(R.string.menu_istgahha), text(dialog(), R.id.title));
        assertEquals(all.subList(0, 2), rows());
    }

    @Test
    public void noAllowedStationShowsTheNoStationRow() {
        start(NO_STATION);
        menu(R.id.menu_istgahha);
        // With no allowed station, the list holds a single fixed row.
        assertEquals(List.of("ايستگاهي موجود نمي باشد"), rows());
    }

    @Test
    public void infoSettingsMinimizeAndChangePassword() {
        start(GOOD);
        menu(R.id.menu_info);
        String info = rows().get(0);
        assertTrue(info.contains(string(R.string.main_ersal_ok) + "1 "));
        assertTrue(info.contains(GOOD));
        assertTrue(info.contains("35.6999"));
        // The info row holds the send count, the IMEI, the last latitude and the credit with a
        // thousands separator, 5000 shown as "5,000".
        assertTrue(info.contains("5,000"));
        menu(R.id.menu_setting);
        assertEquals(string(R.string.main_nop), toast());
        menu(R.id.menu_minimize);
        // Minimize moves the task to the back rather than finishing the screen.
        assertTrue(shadowOf(map).isTaskMovedToBack());
        menu(R.id.menu_change_password);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(ChangePassword.class.getName(), next.getComponent().getClassName());
        assertEquals(GOOD, next.getStringExtra("imei"));
        // Change password passes the IMEI and the internal code 1001 as extras.
        assertEquals("1001", next.getStringExtra("internalcode"));
    }

    @Test
    public void chargeUnpaidShowsErrorPaidChargesTheDriver() throws Exception {
        start(GOOD);
        menu(R.id.menu_sharj);
        // Each charge selection runs a fresh payment check; the first is not confirmed and shows
        // the error.
        assertEquals("خطا!!!\nپرداخت تایید نشد", text(map, R.id.errorMsg));
        ZarinPal.answerPaidForTest("R77");
        menu(R.id.menu_sharj);
        assertTrue(text(map, R.id.errorMsg).endsWith("R77"));
        // The second check, answered as paid, credits the driver on the server.
        assertEquals("12000", driver(GOOD).getString("Sharj"));
    }

    @Test
    public void logoutSendsLeaveAndExits() throws Exception {
        start(GOOD);
        call("save", "internalcode", "1001", "tag", "1");
        menu(R.id.menu_logout);
        assertThrows(ExitCalled.class, () -> tap(R.id.positiveButton));
        // Confirming logout sends the leave report, which drops INo to 0, and then exits.
        assertEquals("0", driver(GOOD).getString("INo"));
        // Exiting cancels the repeating alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void quitExitsWithoutReport() throws Exception {
        start(GOOD);
        call("save", "internalcode", "1001", "tag", "1");
        menu(R.id.menu_quit);
        assertThrows(ExitCalled.class, () -> tap(R.id.positiveButton));
        // Quit exits without reporting, so the server keeps INo 1 from the save call, but the
        // alarm is still cancelled.
        assertEquals("1", driver(GOOD).getString("INo"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void tripOfferAndMessageDialogs() throws Exception {
        start(GOOD);
        call("operator", "internalcode", "1001", "alarm", "1", "mosafer", "Reza", "masir", "Valiasr 10");
        // The first alarm brings the trip offer.
        alarm();
        assertEquals(string(R.string.main_dilog_service), text(dialog(), R.id.title));
        assertTrue(text(dialog(), R.id.message).contains("Valiasr 10"));
        call("operator", "internalcode", "1001", "alarm", "2", "mosafer", "Notice", "masir", "Road closed");
        tap(R.id.negativeButton);
        // After the offer is rejected, the message saved meanwhile shows without another alarm
        // firing.
        assertEquals(string(R.string.main_dilog_payam), text(dialog(), R.id.title));
        assertTrue(text(dialog(), R.id.message).contains("Road closed"));
    }

    @Test
    public void repeatingAlarmSendsReport() throws Exception {
        start(GOOD);
        // The report alarm repeats every 60000 ms, one minute.
        assertEquals(60000, alarms().getScheduledAlarms().get(0).interval);
        call("operator", "internalcode", "1001", "alarm", "2", "mosafer", "Notice", "masir", "Road closed");
        alarm();
        assertTrue(text(dialog(), R.id.message).contains("Road closed"));
        // onetimeTimer adds one more alarm next to the repeating one, giving two.
        map.onetimeTimer(null);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    @Config(shadows = TestGeocoder.class)
    public void addressSearchMarksChosenAddress() throws Exception {
        Address address = new Address(Locale.ROOT);
        address.setAddressLine(0, "Enghelab Sq");
        address.setLatitude(35.70);
        address.setLongitude(51.39);
        TestGeocoder.addresses = List.of(address);
        start(GOOD);
        AutoCompleteTextView search = map.findViewById(R.id.geo_autocomplete);
        search.setText("E");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750)); // the pause before a look-up
        settleAfter(200);
        // A single letter starts no look-up, so the adapter stays empty.
        assertEquals(0, search.getAdapter().getCount());
        search.setText("En");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        // Polled up to 40 times, 50 ms apart (about two seconds), until the filter publishes a
        // row.
        for (int i = 0; i < 40 && search.getAdapter().getCount() == 0; i++) {
            settleAfter(50); // Geocoder runs on the filter's thread
        }
        assertEquals(1, search.getAdapter().getCount());
        search.showDropDown(); // as the view does when its window is visible (Robolectric's stays GONE)
        settle();
        // Committing completion 0 picks the first row. Its text fills the field, the camera moves
        // to it, and a second marker at index 1 carries its title.
        search.onCommitCompletion(new CompletionInfo(0, 0, null)); // the driver picks the first row
        assertEquals("Enghelab Sq", search.getText().toString());
        CameraPosition camera = googleMap().getCameraPosition();
        assertEquals(35.70, camera.target.latitude, 1e-9);
        assertEquals("Enghelab Sq", googleMap().getMarkers().get(1).getTitle());
        map.findViewById(R.id.geo_autocomplete_clear).performClick();
        // The clear button empties the search field.
        assertEquals("", search.getText().toString());
    }

    void fix(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(51.40);
        // A GPS fix at the given latitude and a longitude of 51.40, then a settle so it reaches
        // the screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    @Test
    public void locationFixReachesMapAndNextReport() throws Exception {
        start(GOOD);
        fix(35.71);
        assertEquals(35.71, googleMap().getMyLocation().getLatitude(), 1e-9);
        // The first fix moves both the my-location point and the camera.
        assertEquals(35.71, googleMap().getCameraPosition().target.latitude, 1e-9);
        fix(35.72); // later fixes leave the camera where it is
        assertEquals(35.72, googleMap().getMyLocation().getLatitude(), 1e-9);
        // A later fix moves only the my-location point; the camera stays on the first fix.
        assertEquals(35.71, googleMap().getCameraPosition().target.latitude, 1e-9);
        alarm();
        assertEquals("35.72", driver(GOOD).getString("X"));
        // The next report carries the latest fix, and the server keeps Y as "51.4", without the
        // trailing zero.
        assertEquals("51.4", driver(GOOD).getString("Y"));
    }

    @Test
    public void backTwiceMinimizes() {
        start(GOOD);
        map.onBackPressed();
        assertEquals(string(R.string.main_back_again), toast());
        seconds(3); // a second back only counts within 3 s
        map.onBackPressed();
        // After the window has passed, this press counts as a first press again, so only the next
        // one minimizes.
        assertFalse(shadowOf(map).isTaskMovedToBack());
        map.onBackPressed();
        assertEquals(string(R.string.main_minimize), toast());
        assertTrue(shadowOf(map).isTaskMovedToBack());
    }
}
