/*
 * Checks the password-change screen through its UI and against the server. start() reaches the
 * screen the way a driver would, through MainWithMap's options menu. change() fills the three
 * password fields, taps the change button, settles and returns the alert text. The tests cover
 * success, a repeat that does not match, an empty password, a wrong old password and no network,
 * then read the driver's login result back from the server.
 */
package com.dalvevia.Radyab5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class ChangePasswordTest extends AppTest {
    /**
     * Set by start(), so each test calls start() before change().
     */
    ChangePassword screen;

    /** Opens ChangePassword from MainWithMap's menu, as the system would. */
    void start() {
        MainWithMap map = open(GOOD, MainWithMap.class);
        RoboMenu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        map.onOptionsItemSelected(menu.findItem(R.id.menu_change_password));
        // The intent MainWithMap started is built into a fresh ChangePassword so the extras it
        // carries reach the screen; setup() takes it through create, start and resume.
        screen = Robolectric.buildActivity(ChangePassword.class, shadowOf(map).getNextStartedActivity()).setup().get();
    }

    /** Types the three passwords and taps change; returns the alert shown. */
    String change(String old, String next, String repeat) {
        ((TextView) screen.findViewById(R.id.oldPass)).setText(old);
        ((TextView) screen.findViewById(R.id.newPass)).setText(next);
        ((TextView) screen.findViewById(R.id.repeatPass)).setText(repeat);
        screen.findViewById(R.id.btchangepass2).performClick();
        // The change request finishes after the click returns, so the alert is read only once
        // settle() has let it complete.
        settle();
        return text(screen, R.id.alertpass);
    }

    @Test
    public void changedPasswordLogsInAndOldOneNoLonger() throws Exception {
        start();
        assertEquals(string(R.string.changepass_ok), change("1234", "5678", "5678"));
        // A login reply of Res 0 is read as accepted and 1 as refused, so afterwards the new
        // password works and the old one fails.
        assertEquals("0", call("login", "imei", GOOD, "password", "5678", "version", "1.0").getString("Res"));
        assertEquals("1", call("login", "imei", GOOD, "password", "1234", "version", "1.0").getString("Res"));
    }

    @Test // checked on the phone, nothing sent
    public void newPasswordMustMatchRepeatAndNotBeEmpty() throws Exception {
        start();
        assertEquals(string(R.string.changepass_notequal), change("1234", "5678", "5679"));
        assertEquals(string(R.string.login_ramz_khali), change("1234", "", ""));
        assertEquals("0", driver(GOOD).getString("Res"));
    }

    @Test
    public void wrongOldPasswordAndNoNetworkShowTheirErrors() throws Exception {
        start();
        assertEquals(string(R.string.changepass_invalidold), change("9999", "5678", "5678"));
        // With no active network, the same valid passwords that succeed in the first test now give
        // the internet error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(string(R.string.login_internet_error), change("1234", "5678", "5678"));
        assertEquals("0", driver(GOOD).getString("Res"));
    }
}
