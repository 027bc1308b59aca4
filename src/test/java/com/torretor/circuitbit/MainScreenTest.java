/*
 * Tests MainActivity once signed in: the home tab's loading state and delayed list, tab switching
 * that keeps one fragment per tab across a recreation, and the menu's tool screens. Time is
 * advanced with pass so that posted work and fragment commits run.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class MainScreenTest extends StandInTest {
    private static long volleyThreads() {
        // Counts the live Volley NetworkDispatcher threads in the whole JVM, so the difference
        // between two counts shows how many threads were started in between.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void homeShowsProgressBannersThenRecentModelsOnOneQueue() throws Exception {
        signedIn();
        long threads = volleyThreads();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressBar progress = main.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("Loading...", ((TextView) main.findViewById(R.id.loadingText)).getText().toString());
        assertTrue(((ImageView) main.findViewById(R.id.image_slider)).getDrawable() != null);

        // Just past three seconds, the home tab drops the progress bar and shows its list.
        pass(3100);
        ListView list = main.findViewById(R.id.listView);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        waitFor(() -> list.getAdapter() != null);
        // Rows are numbered from zero, followed by a colon and two spaces before the model name.
        assertEquals("0:  Redmi Note 12", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // A queue made with Volley's defaults runs four dispatcher threads, so at most eight new
        // threads allows no more than two queues.
        assertTrue(volleyThreads() - threads <= 8);
    }

    @Test
    public void tabsSwitchFragmentsAlsoAfterRecreationAndTheMenuOpensTheTools() throws Exception {
        signedIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View home = main.findViewById(R.id.image_slider);
        main.findViewById(R.id.tab_brands).performClick();
        // commit only schedules the fragment transaction, so time must pass before the views
        // change.
        pass(100);
        assertTrue(main.findViewById(R.id.editTextSearch).isShown());
        assertFalse(home.isShown());
        main.findViewById(R.id.tab_profile).performClick();
        pass(100);
        assertTrue(main.findViewById(R.id.btnlogout).isShown());
        assertFalse(main.findViewById(R.id.editTextSearch).isShown());
        main.findViewById(R.id.tab_home).performClick();
        pass(100);
        assertTrue(home.isShown());

        main.findViewById(R.id.tab_profile).performClick();
        // Home's timer is still running when its fragment is destroyed.
        main = controller.recreate().get();
        // All three tabs were visited, so all three fragments come back, and profile stays shown
        // because showTab(0) is skipped on recreation.
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
        assertTrue(main.findViewById(R.id.btnlogout).isShown());
        main.findViewById(R.id.tab_brands).performClick();
        pass(100);
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            assertEquals(tab instanceof BrandFragment, tab.isVisible());
        }
        // Passing the home tab's three-second delay after the recreation lets any leftover delayed
        // work run, and that work must not fail the test.
        pass(3100);

        int[] items = {R.id.menu_ic_finder, R.id.menu_test_point, R.id.menu_uni_battery, R.id.menu_uni_display};
        Class<?>[] screens = {IcFinder.class, ImageViewActivity.class, UniBatteryActivity.class, UniDisplayActivity.class};
        // Items and screens are paired by index, in the same order in which onOptionsItemSelected
        // checks them.
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
