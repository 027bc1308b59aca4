/*
 * Checks the launcher alone: nothing stores a mobile number first, so MainActivity starts
 * LoginActivity and finishes itself.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends StandInTest {
    @Test
    public void withoutStoredMobileTheLauncherOpensSignIn() {
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null if nothing was started, which fails the next line with a NullPointerException.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
