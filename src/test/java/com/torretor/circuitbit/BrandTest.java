/*
 * Robolectric tests of the Brands tab: a search across six brand files, opening a result's
 * solution in PdfView, the rules for short queries and the clear icon, and the account gate over
 * the brand cards. Each test opens MainActivity on the tab with mainOnTab and lets network replies
 * arrive through waitFor, both helpers of StandInTest.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BrandTest extends StandInTest {
    /** Types the query and waits until the last of the six brand files has answered. */
    private ListView search(MainActivity main, String query, int rows) throws Exception {
        ((EditText) main.findViewById(R.id.editTextSearch)).setText(query);
        ListView list = main.findViewById(R.id.listViewResults);
        int[] answered = {0};
        // The adapter's changes are counted; it is expected to change once per brand file answer,
        // so six changes mean every file has replied before the row count is checked.
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                answered[0]++;
            }
        };
        list.getAdapter().registerDataSetObserver(observer);
        waitFor(() -> answered[0] == 6);
        // Removing the observer keeps it from counting the changes made by later searches in the
        // same test.
        list.getAdapter().unregisterDataSetObserver(observer);
        assertEquals(rows, list.getAdapter().getCount());
        return list;
    }

    /** Clicks the row with the label, then the first solution; returns the viewer's intent. */
    private Intent openSolution(MainActivity main, ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by their label, which is the item the adapter returns; the click
            // passes no view, only the position and an id equal to it.
            if (list.getAdapter().getItem(i).equals(label)) {
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Solution", shadowOf(dialog).getTitle().toString());
        // The first choice in the dialog is the model's first solution, which must start PdfView
        // with the image URL and the names as extras.
        shadowOf(dialog).clickOnItem(0);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfView.class.getName(), viewer.getComponent().getClassName());
        return viewer;
    }

    @Test
    public void searchFindsModelsInAllBrandFilesAndOpensTheViewer() throws Exception {
        MainActivity main = mainOnTab(R.id.tab_brands);
        ListView list = search(main, "note", 4);
        assertEquals(View.VISIBLE, list.getVisibility());

        Intent viewer = openSolution(main, list, "Redmi Note 12 (Redmi Note - XIAOMI)");
        // Labels join the model, its series and the upper-case brand; the extras carry the model's
        // image path under the brand's folder, the solution name, and the model name in
        // "brand_name_show".
        assertTrue(viewer.getStringExtra("image_url").endsWith("/images/xiaomi/redmi-note-12.png"));
        assertEquals("Full Schematic", viewer.getStringExtra("solution_name_show"));
        assertEquals("Redmi Note 12", viewer.getStringExtra("brand_name_show"));
    }

    @Test
    public void rowsAreShownAsEachBrandFileAnswers() throws Exception {
        // One brand file answers late; the test waits only on the row count, so rows must reach
        // the list as the other files answer.
        slow("samsung", 3000);
        MainActivity main = mainOnTab(R.id.tab_brands);
        ((EditText) main.findViewById(R.id.editTextSearch)).setText("note");
        ListView list = main.findViewById(R.id.listViewResults);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(4, list.getCount());
    }

    @Test
    public void aSamsungResultGetsItsModelNameInTheSchematicLink() throws Exception {
        MainActivity main = mainOnTab(R.id.tab_brands);
        ListView list = search(main, "A10s", 1);
        Intent viewer = openSolution(main, list, "A10s (Galaxy A - SAMSUNG)");
        // Here the model name itself forms the image file name in the link.
        assertTrue(viewer.getStringExtra("image_url").endsWith("/images/samsung/A10s.png"));
    }

    @Test
    public void shortQueriesHideTheListAndTheClearIconEmptiesTheBox() throws Exception {
        MainActivity main = mainOnTab(R.id.tab_brands);
        EditText box = main.findViewById(R.id.editTextSearch);
        ListView list = search(main, "hot", 2);

        box.setText("ho");
        // A query of three characters shows rows, while one of two characters hides the list and
        // empties the adapter.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getAdapter().getCount());

        search(main, "spark", 2);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP two pixels inside the box's right edge hits the clear icon drawn there; it
        // empties the box, and the now-empty query hides the list.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, box.getRight() - 2, 5, 0));
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void anAccountNotMadeActiveStaysGated() throws Exception {
        MainActivity main = mainOnTab(R.id.tab_brands);
        TextView notice = main.findViewById(R.id.brandactive);
        waitFor(() -> notice.getText().length() > 0);
        // Without an activation the notice replaces the cards, and the progress bar is gone too,
        // so the status check has finished.
        assertTrue(notice.getText().toString().startsWith("Please Active Your Account\n Your subscription is not active"));
        assertEquals(View.GONE, main.findViewById(R.id.brandlayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar3).getVisibility());
    }

    @Test
    public void anActiveAccountSeesTheBrandCardsWhichOpenTheirModels() throws Exception {
        signedIn();
        server.activate(MOBILE, LocalDateTime.now().plusDays(30));
        MainActivity main = mainOnTab(R.id.tab_brands);
        View cards = main.findViewById(R.id.brandlayout);
        waitFor(() -> cards.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.brandactive).getVisibility());

        main.findViewById(R.id.samsung).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("samsung", next.getStringExtra("brand"));
    }
}
