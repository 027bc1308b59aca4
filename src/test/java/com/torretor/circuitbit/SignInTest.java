/*
 * Tests LoginActivity: a filled form registers, stores the number and opens MainActivity, while an
 * empty field is flagged and nothing is sent.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends StandInTest {
    @Test
    public void signInRegistersWithTheServerAndOpensTheMainScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.name)).setText("Karim");
        ((EditText) login.findViewById(R.id.mobile)).setText(MOBILE);
        login.findViewById(R.id.btnlogin).performClick();

        // The activity finishes only after a "success" reply, so finishing marks the end of the
        // request chain.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MOBILE, app().getSharedPreferences("myApp", Context.MODE_PRIVATE).getString("mobile", null));
        // A stored "Profile" link shows that the links were refreshed and copied into
        // Constants.LINKS.
        assertNotNull(Constants.LINKS.get("Profile"));

        // With the number stored, the launcher opens the main screen at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsRefusedOnItsFieldAndNothingIsSent() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.name);
        EditText mobile = login.findViewById(R.id.mobile);
        login.findViewById(R.id.btnlogin).performClick();
        // With both fields empty only the name is flagged, because the check stops at the first
        // empty field.
        assertNotNull(name.getError());

        name.setText("Karim");
        login.findViewById(R.id.btnlogin).performClick();
        assertNotNull(mobile.getError());

        pass(500);
        // No "login" link is stored because validation returned before any link refresh, so no
        // registration could have been posted.
        assertNull(LinkManager.getLinkByKey(app(), "login"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
