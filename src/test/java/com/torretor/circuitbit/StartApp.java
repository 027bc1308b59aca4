/*
 * Builds the launcher activity as its users meet it and, when that activity started another during
 * setup, builds that one from the same intent in its place. The texts are then gathered
 * depth-first from the window's decor view.
 */
package com.torretor.circuitbit;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app as its users do, from the launcher MainActivity with Robolectric as
 * its host and the stand-in server of stubs/server running, lets the screen settle and prints the
 * texts it shows. Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends StandInTest {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one hop is followed; null means the launcher stayed.
        if (next != null) {
            ActivityController<?> controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            activity = controller.setup().get();
        }
        // Eighty looper steps of 50 ms, about 400 ms of real time.
        pass(4000);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Both INVISIBLE and GONE skip the whole subtree, so texts of hidden children never print.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Buttons and EditTexts are TextViews too, so their labels and typed text print, but hints
        // do not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
