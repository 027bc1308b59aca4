/*
 * Each test fetches the links, builds one tool screen and drives its search box and load-more
 * footer while the server may hold chosen replies. The helpers read what the adapter holds, not
 * what is drawn, and type returns only once the progress bar is gone.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The four tool screens of the main menu, against the stand-in server. */
public class ToolScreensTest extends StandInTest {
    /**
     * Links come first so Constants.LINKS holds the server's addresses when setup() creates the
     * screen.
     */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        fetchLinks();
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Rows of the list, without its footer. */
    private static int rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list_view);
        // ListView counts header and footer views in getCount; only footers are taken off here.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static String emptyText(Activity screen) {
        TextView empty = screen.findViewById(R.id.empty_view);
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : "";
    }

    /** Types the text, lets the screen's search pause pass and waits for any reply it asked for. */
    private static void type(Activity screen, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.search_edit)).setText(text);
        pass(600);
        waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    private static void loadMore(Activity screen) {
        ListView list = screen.findViewById(R.id.list_view);
        // The footer is the last adapter item, and its first child is the view clicked to load
        // more.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
        footer.getChildAt(0).performClick();
    }

    private static String row(Activity screen, int position, int field) {
        ListView list = screen.findViewById(R.id.list_view);
        // A row view built afresh with no view to reuse, so it shows the adapter's data for that
        // position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
    }

    @Test
    public void icFinderPagesByFiftyWithLoadMoreAndAShortEditDuringTheLoadAddsNoRowsTwice() throws Exception {
        // Holds any request with page=1 first in its query for 500 ms of real time, so "p" is
        // typed while the first load can still be pending.
        slow("[?]page=1", 500);
        IcFinder screen = open(IcFinder.class);
        type(screen, "p");
        // This real sleep lets the held reply arrive, and pass delivers it; fifty rows, not a
        // hundred, shows the rows were added once.
        Thread.sleep(600);
        pass(100);
        assertEquals(50, rows(screen));
        ListView list = screen.findViewById(R.id.list_view);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("IC No: MT6358-A10S", row(screen, 0, R.id.ic_no_txt));

        loadMore(screen);
        // The second page holds the last 10 of 60 rows, and its has_more of false removes the
        // footer.
        waitFor(() -> rows(screen) == 60);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void icFinderSearchesFromThreeCharactersAndShortQueriesRestoreOrEmpty() throws Exception {
        IcFinder screen = open(IcFinder.class);
        waitFor(() -> rows(screen) == 50);
        // Two characters start no search, so the first page stays.
        type(screen, "pm");
        assertEquals(50, rows(screen));

        // Twelve matches fit in one page, so no footer is added.
        type(screen, "pmic");
        waitFor(() -> rows(screen) == 12);
        assertEquals("IC Type: PMIC", row(screen, 0, R.id.ic_type_txt));
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_view)).getFooterViewsCount());

        // The same two characters after a search empty the list instead of restoring it.
        type(screen, "pm");
        assertEquals(0, rows(screen));
        assertEquals("No results found", emptyText(screen));
        type(screen, "");
        waitFor(() -> rows(screen) == 50);
    }

    @Test
    public void testPointsFilterLocallyAndATileOpensTheFullImage() throws Exception {
        ImageViewActivity screen = open(ImageViewActivity.class);
        GridView grid = screen.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        View tile = grid.getAdapter().getView(1, null, grid);
        assertEquals("Galaxy A10s Test Point", ((TextView) tile.findViewById(R.id.grid_title)).getText().toString());
        // The tile's image loads asynchronously, so this waits until a drawable is set.
        waitFor(() -> ((ImageView) tile.findViewById(R.id.grid_image)).getDrawable() != null);

        type(screen, "isp");
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clear_search).getVisibility());
        type(screen, "zzz");
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals("No images found for 'zzz'", emptyText(screen));
        // The full set returns at once on clear, with no looper time passed.
        screen.findViewById(R.id.clear_search).performClick();
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("", emptyText(screen));

        // A null view is passed; position 2 is the third tile, whose title travels as the
        // image_title extra.
        grid.performItemClick(null, 2, 2);
        Intent full = shadowOf(screen).getNextStartedActivity();
        assertEquals("Vivo Y20 EDL Test Point", full.getStringExtra("image_title"));
        FullImageActivity image = Robolectric.buildActivity(FullImageActivity.class, full).setup().get();
        assertEquals("Vivo Y20 EDL Test Point", ((TextView) image.findViewById(R.id.full_image_title)).getText().toString());
        waitFor(() -> ((ImageView) image.findViewById(R.id.photo_view)).getDrawable() != null);
        image.findViewById(R.id.back_button).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void batteriesSearchOnTheServerAndAnEmptyBoxReloads() throws Exception {
        UniBatteryActivity screen = open(UniBatteryActivity.class);
        waitFor(() -> rows(screen) == 8);
        type(screen, "galaxy");
        waitFor(() -> rows(screen) == 1);
        assertEquals("Battery: EB-BA205ABU", row(screen, 0, R.id.battery_model));
        assertEquals("Total: 3", row(screen, 0, R.id.phone_count));

        // One character keeps the last results rather than searching or clearing.
        type(screen, "g");
        assertEquals(1, rows(screen));
        type(screen, "");
        waitFor(() -> rows(screen) == 8);

        // A reload asked for while a search is answered slowly is not replaced by that search.
        slow("q=galaxy", 1000);
        ((EditText) screen.findViewById(R.id.search_edit)).setText("galaxy");
        pass(600);
        type(screen, "");
        // Real time for the held reply to arrive and pass to deliver it; eight rows shows it was
        // dropped.
        Thread.sleep(1000);
        pass(100);
        assertEquals(8, rows(screen));
    }

    @Test
    public void displaysPageByTwentyAndSearchFromTwoCharacters() throws Exception {
        UniDisplayActivity screen = open(UniDisplayActivity.class);
        ListView list = screen.findViewById(R.id.list_view);
        waitFor(() -> rows(screen) == 20);
        assertEquals(1, list.getFooterViewsCount());
        loadMore(screen);
        waitFor(() -> rows(screen) == 40);
        loadMore(screen);
        waitFor(() -> rows(screen) == 45);
        assertEquals(0, list.getFooterViewsCount());

        // One character clears the list and shows the hint instead of the old rows.
        type(screen, "o");
        assertEquals(0, rows(screen));
        assertEquals("Type at least 2 characters to search", emptyText(screen));
        type(screen, "oled");
        waitFor(() -> rows(screen) == 15);
        assertEquals("Display: OLED Galaxy A10s", row(screen, 0, R.id.display_model));
        assertEquals(0, list.getFooterViewsCount());

        // A new query, or an emptied box, replaces a search that is still being answered.
        slow("q=|[?]page=1", 1000);
        // Holds for a second any request with q= in it, or with page=1 first, so searches and
        // reloads alike are held.
        EditText box = screen.findViewById(R.id.search_edit);
        box.setText("incell");
        pass(600);
        // oled is held too; had the earlier incell reply ended the wait or filled the list, row 0
        // would differ.
        type(screen, "oled");
        assertEquals("Display: OLED Galaxy A10s", row(screen, 0, R.id.display_model));
        box.setText("galaxy");
        pass(600);
        box.setText("");
        pass(600);
        // Real time for both held replies; twenty rows shows the reload's first page is what
        // stays.
        Thread.sleep(1100);
        pass(100);
        assertEquals(20, rows(screen));
    }
}
