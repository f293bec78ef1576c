package com.dalvevia.Radyab5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvevia.Radyab5.Library.DatabaseHandler;
import com.dalvevia.Radyab5.Library.MyFunctions;

import java.util.HashMap;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void loginStoresTheDriverAndOpensMain() {
        Login login = login(GOOD, "1234", false);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        HashMap user = new DatabaseHandler(app).getUserDetails();
        assertEquals(24, user.size());
        assertEquals("1001", user.get(MyFunctions.KEY_INTERNALCODE));
        assertEquals("5000", user.get(MyFunctions.KEY_SHARJ));
        assertTrue(login.isFinishing());
    }
}
