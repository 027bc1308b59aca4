/*
 * Tests ModelActivity, which is opened with a "brand" extra: the series, model and solution picks
 * that lead to PdfView, the empty list for an inactive account, and the error and Retry path when
 * a link is broken. Tests that need the lists first activate the signed-in number on the server.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ModelActivityTest extends StandInTest {
    private ModelActivity open(String brand) {
        Intent intent = new Intent(app(), ModelActivity.class).putExtra("brand", brand);
        // setup runs the activity through create, start and resume, so its loading has started
        // before the screen is returned.
        return Robolectric.buildActivity(ModelActivity.class, intent).setup().get();
    }

    @Test
    public void seriesThenModelThenSolutionOpensTheViewer() throws Exception {
        signedIn();
        server.activate(MOBILE, LocalDateTime.now().plusDays(30));
        ModelActivity screen = open("samsung");
        ListView series = screen.findViewById(R.id.list_view);
        waitFor(() -> series.getVisibility() == View.VISIBLE && series.getAdapter().getCount() == 2);
        assertEquals("Galaxy M", series.getAdapter().getItem(1));

        series.performItemClick(null, 1, 1);
        AlertDialog models = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Model", shadowOf(models).getTitle().toString());
        // Position 1 picks the second series and then its second model; the solution dialog opens
        // from that pick.
        models.getListView().performItemClick(null, 1, 1);

        AlertDialog solutions = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Solution", shadowOf(solutions).getTitle().toString());
        solutions.getListView().performItemClick(null, 0, 0);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(PdfView.class.getName(), viewer.getComponent().getClassName());
        // The chosen model names both the image file under the brand folder and the
        // "brand_name_show" extra.
        assertTrue(viewer.getStringExtra("image_url").endsWith("/images/samsung/M31.png"));
        assertEquals("M31", viewer.getStringExtra("brand_name_show"));
    }

    @Test
    public void anInactiveAccountGetsNoSeries() throws Exception {
        signedIn();
        ModelActivity screen = open("vivo");
        // A second passes, yet the progress bar stays up and no series are added, because the
        // account was never activated.
        pass(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.list_view).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    /** Opens the brand with the link broken, checks the error, then taps Retry once the screen has the links again. */
    private ModelActivity retryAfterBreaking(String brand, String link, String error) throws Exception {
        String good = Constants.LINKS.get(link);
        // Inserting "missing/" after "/api/" points this one request at a path the server lacks,
        // so it fails while the other links stay good.
        Constants.LINKS.put(link, good.replace("/api/", "/api/missing/"));
        ModelActivity screen = open(brand);
        View retry = screen.findViewById(R.id.retry_button);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // The error text starts with the message for the step that failed; only that prefix is
        // compared.
        assertTrue(((TextView) screen.findViewById(R.id.error_text_view)).getText().toString().startsWith(error));

        // The screen refreshes the links from the server, after which Retry finds them.
        waitFor(() -> Constants.LINKS.get(link).equals(good));
        retry.performClick();
        return screen;
    }

    @Test
    public void aFailedStatusCheckOrFetchShowsTheErrorAndRetryLoadsAgain() throws Exception {
        signedIn();
        server.activate(MOBILE, LocalDateTime.now().plusDays(30));
        // Breaking the status-check link fails before any series are fetched, while breaking the
        // brand's own link fails at the fetch, and each failure has its own message.
        ListView xiaomi = retryAfterBreaking("xiaomi", "checkUserStatuso", "Error checking user status").findViewById(R.id.list_view);
        waitFor(() -> xiaomi.getAdapter().getCount() > 0);

        ModelActivity screen = retryAfterBreaking("oppo", "oppo", "Error fetching data");
        ListView series = screen.findViewById(R.id.list_view);
        waitFor(() -> series.getAdapter().getCount() == 2);
        // After a successful Retry the error text is hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.error_text_view).getVisibility());
        assertEquals("A Series", series.getAdapter().getItem(0));
    }
}
