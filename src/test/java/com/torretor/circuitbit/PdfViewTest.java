/*
 * Tests PdfView, which takes the image URL, the solution name and the model name as extras. A good
 * URL loads into the zoomable image view with the header shown, and a missing or invalid URL ends
 * in an error with Retry.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PdfViewTest extends StandInTest {
    private PdfView open(String url) {
        Intent intent = new Intent(app(), PdfView.class)
                .putExtra("image_url", url)
                .putExtra("solution_name_show", "Full Schematic")
                .putExtra("brand_name_show", "A20");
        return Robolectric.buildActivity(PdfView.class, intent).setup().get();
    }

    private static String text(PdfView screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theSchematicLoadsIntoTheZoomableView() throws Exception {
        fetchLinks();
        // The image URL is built from the fetched brand link, so fetchLinks must run first; only
        // the path after the host is swapped.
        PdfView screen = open(Constants.LINKS.get("samsung").replace("api/brands/samsung.json", "images/samsung/A20.png"));
        SubsamplingScaleImageView image = screen.findViewById(R.id.image_view);
        // The image and the header are awaited together, so all the texts below are checked after
        // loading.
        waitFor(() -> image.hasImage() && screen.findViewById(R.id.tophad).getVisibility() == View.VISIBLE);
        assertEquals("Schematic Load Complete", text(screen, R.id.pdfloadtext));
        assertEquals("A20", text(screen, R.id.brandshow));
        assertEquals("Full Schematic", text(screen, R.id.solutionshow));
        assertEquals(View.GONE, screen.findViewById(R.id.error_text_view).getVisibility());
    }

    @Test
    public void aMissingOrInvalidUrlShowsTheErrorAndRetry() throws Exception {
        // A null URL gets its own message, distinct from the one for an invalid URL.
        PdfView missing = open(null);
        waitFor(() -> missing.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertEquals("No image provided", text(missing, R.id.error_text_view));

        PdfView invalid = open("http://127.0.0.1:18480/images/samsung/Model Name Not Found.png");
        waitFor(() -> invalid.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertEquals("Invalid image URL", text(invalid, R.id.error_text_view));
        // With an invalid URL nothing reaches the image view.
        assertFalse(((SubsamplingScaleImageView) invalid.findViewById(R.id.image_view)).hasImage());
    }
}
