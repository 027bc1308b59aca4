/*
 * Tests the Profile tab: the account fields and remaining time, logout back to sign-in, and the
 * screen's handling of an incomplete reply, of an unknown number and of a reply that arrives after
 * the activity is gone.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends StandInTest {
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String daysLeft(MainActivity main) throws InterruptedException {
        // The remaining time arrives with a network reply, so the helper waits until the text is
        // filled.
        waitFor(() -> text(main, R.id.daysLeftTextView).length() > 0);
        return text(main, R.id.daysLeftTextView);
    }

    @Test
    public void profileShowsTheAccountAndLogoutReturnsToSignIn() throws Exception {
        MainActivity main = mainOnTab(R.id.tab_profile);
        waitFor(() -> main.findViewById(R.id.layoutprofile).getVisibility() == View.VISIBLE);
        assertEquals("Rahim", text(main, R.id.username));
        assertEquals("+880 " + MOBILE, text(main, R.id.mobilenumber));
        assertEquals("Bangladesh", text(main, R.id.Countryname));
        waitFor(() -> ((ImageView) main.findViewById(R.id.profileimage)).getDrawable() != null);
        // Without an activation the account reads "deactivated" and the warning appears.
        assertEquals("deactivated", daysLeft(main));
        waitFor(() -> main.findViewById(R.id.warning).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.tgid).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertNotNull(chat.getData());

        main.findViewById(R.id.btnlogout).performClick();
        // Logout writes an empty number rather than removing it; if the key were removed, the
        // default null would come back instead.
        assertEquals("", app().getSharedPreferences("myApp", Context.MODE_PRIVATE).getString("mobile", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void daysLeftCountsWholeYearsAsMonthsAndAnExpiredAccountIsDeactivated() throws Exception {
        signedIn();
        // An expiry one year ahead, at the last second of that day, is shown as 12 months, not as
        // a year or as days.
        server.activate(MOBILE, LocalDate.now().plusYears(1).atTime(23, 59, 59));
        MainActivity active = mainOnTab(R.id.tab_profile);
        assertEquals("12 months Left", daysLeft(active));
        waitFor(() -> active.findViewById(R.id.warning).getVisibility() == View.GONE);

        // An expiry one day past is shown as deactivated.
        server.activate(MOBILE, LocalDateTime.now().minusDays(1));
        assertEquals("deactivated", daysLeft(mainOnTab(R.id.tab_profile)));
    }

    @Test
    public void aReplyMissingAFieldEndsTheLoadingWithTheProfileHidden() throws Exception {
        signedIn();
        // Changing the server's secret makes MainActivity's link refresh fail, so its success
        // callback cannot overwrite the redirected "Profile" link below.
        server.set("hmac_secret", "rotated");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The profile request goes to the recent-models link, whose reply lacks the profile
        // fields, so loading ends with the profile layout hidden.
        Constants.LINKS.put("Profile", Constants.LINKS.get("recent_model"));
        main.findViewById(R.id.tab_profile).performClick();
        pass(100);
        waitFor(() -> main.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.layoutprofile).getVisibility());
    }

    @Test
    public void anUnknownNumberGetsTheErrorDialogUnlessTheScreenIsGone() throws Exception {
        signedIn();
        // commit writes synchronously, so the unknown number is in place before MainActivity reads
        // it.
        app().getSharedPreferences("myApp", Context.MODE_PRIVATE).edit().putString("mobile", "1999999999").commit();
        slow("profile", 300);
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.tab_profile).performClick();
        pass(100);
        // The first activity is destroyed while its delayed profile reply is pending; when that
        // reply arrives, no dialog may appear.
        left.pause().stop().destroy();
        Thread.sleep(400);
        pass(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The delay is cleared, so a second activity gets the reply in time and shows the error
        // dialog.
        slow("", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server Response Error", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.layoutprofile).getVisibility());
    }
}
