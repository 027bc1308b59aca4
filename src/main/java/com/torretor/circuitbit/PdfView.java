/*
 * Shows a remote image, passed in the launching intent, in a zoomable tiled view, with brand and
 * solution labels taken from the same intent. onCreate configures the view and starts two
 * independent paths. loadImage fetches the bitmap through Glide and hands it to the view.
 * DownloadImageTask streams the same URL only to drive the progress bar and its label. An
 * out-of-memory error while setting the bitmap raises downsampleLevel and calls loadImage again
 * with a smaller target size, while showError and resetUI switch between the progress, error text
 * and retry button.
 */
package com.torretor.circuitbit;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.net.URL;
import java.net.URLConnection;

public class PdfView extends AppCompatActivity {
    private static final String TAG = "PdfView";
    private SubsamplingScaleImageView imageView;
    private ProgressBar progressBar;
    TextView brandshow, solutionshow;
    LinearLayout tophad;
    private TextView errorTextView, pdfloadtext, watermark;
    private Button retryButton;
    /**
     * Read once from the "image_url" extra and reused by the retry button and by reloadImage.
     */
    private String imageUrl;
    /**
     * Climbs as memory runs short. Level 0 loads at source size, level 1 caps the bitmap at screen
     * size, level 2 also caps it at 1280x720, level 3 at 960x540, and level 4 or more stops with
     * an error. The retry button sets it back to 0.
     */
    private int downsampleLevel = 0; // 0: full quality, higher: reduced resolution

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pdf_view);
        // Edge-to-edge lets content draw under the status and navigation bars, so the root view is
        // padded by their insets to keep the controls clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        brandshow = findViewById(R.id.brandshow);
        solutionshow = findViewById(R.id.solutionshow);
        tophad = findViewById(R.id.tophad);
        solutionshow.setText(getIntent().getStringExtra("solution_name_show"));
        brandshow.setText(getIntent().getStringExtra("brand_name_show"));
        // View setup sits in a try: if a lookup or the zoom configuration throws, an error is
        // shown and onCreate returns before any load starts.
        try {
            imageView = findViewById(R.id.image_view);
            progressBar = findViewById(R.id.pdf_progress_bar);
            errorTextView = findViewById(R.id.error_text_view);
            retryButton = findViewById(R.id.retry_button);
            pdfloadtext = findViewById(R.id.pdfloadtext);
            watermark = findViewById(R.id.watermark);
            imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
            // Zoom runs between scale 1 and 5 relative to the source, and a double tap zooms to 2
            // around the view centre.
            imageView.setMinScale(1.0f);
            imageView.setMaxScale(5.0f);
            imageView.setDoubleTapZoomScale(2.0f);
            imageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
        } catch (Exception e) {
            Log.e(TAG, "Error initializing views or SubsamplingScaleImageView", e);
            showError("Error initializing image view");
            return;
        }
        imageUrl = getIntent().getStringExtra("image_url");
        // The retry listener and both loads are set up only for a non-empty URL; otherwise the
        // error panel shows the missing-image message.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            retryButton.setOnClickListener(v -> {
                // Retry starts again from source size, so a load that ended at a reduced level is
                // tried at full quality first.
                downsampleLevel = 0; // Reset to full quality
                reloadImage();
                new DownloadImageTask().execute(imageUrl); // Retry download
            });
            loadImage(imageUrl);
            // The display load and the progress download run side by side; neither waits for the
            // other or shares data with it.
            new DownloadImageTask().execute(imageUrl); // Initial download
        } else {
            showError("No image provided");
        }
    }

    /**
     * Checks connectivity and URL shape, then picks a downsample level from free memory. It then
     * asks Glide for the bitmap, at source size when the level is 0 and at a capped size
     * otherwise. The render callbacks may call it again after an out-of-memory error, each time
     * with a higher level, so the level bounds the recursion.
     */
    private void loadImage(String url) {
        if (!isNetworkAvailable()) {
            showError("No internet connection available");
            return;
        }
        if (!isValidUrl(url)) {
            showError("Invalid image URL");
            return;
        }
        // Check available memory
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        try {
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes; integer division by 1024*1024 gives whole megabytes. For
            // example, 52,428,799 bytes reads as 49 MB, which is under the threshold and forces
            // level 1.
            long availableMemory = memoryInfo.availMem / (1024 * 1024); // Convert to MB
            if (availableMemory < 50) { // Low memory threshold
                // Math.max keeps a level already raised by an earlier out-of-memory retry instead
                // of lowering it back to 1.
                downsampleLevel = Math.max(downsampleLevel, 1); // Ensure reduced resolution
                Log.w(TAG, "Low memory (" + availableMemory + "MB), using downsample level: " + downsampleLevel);
            }
            Log.d(TAG, "Loading image from URL: " + url + ", Available memory: " + availableMemory + "MB, Downsample level: " + downsampleLevel);
        } catch (Exception e) {
            Log.e(TAG, "Error checking memory", e);
            showError("Error checking device memory");
            return;
        }
        // Posted to the UI thread; it shows the spinner and hides any earlier error before the
        // request is sent.
        resetUI();
        if (downsampleLevel == 0) {
            try {
                // Level 0 asks for the bitmap at its source size. DiskCacheStrategy.ALL keeps both
                // the fetched data and the decoded result on disk, so a later attempt can read
                // from disk instead of the network.
                Glide.with(this)
                        .asBitmap()
                        .load(url)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // runOnUiThread runs the block at once when already on the UI
                                // thread and posts it otherwise, so the view updates always happen
                                // on the main thread.
                                runOnUiThread(() -> {
                                    try {
                                        progressBar.setVisibility(View.GONE);
                                        pdfloadtext.setVisibility(View.GONE);
                                        watermark.setVisibility(View.VISIBLE);
                                        imageView.setImage(ImageSource.bitmap(resource));
                                        String toastMessage = "Image loaded with tiled rendering";
                                        Toast.makeText(PdfView.this, toastMessage, Toast.LENGTH_SHORT).show();
                                        long bitmapSize = resource.getByteCount() / (1024 * 1024);
                                        Log.d(TAG, toastMessage + ", Bitmap dimensions: " + resource.getWidth() + "x" + resource.getHeight() + ", Size: " + bitmapSize + "MB");
                                    } catch (Throwable t) {
                                        if (t instanceof OutOfMemoryError) {
                                            Log.w(TAG, "OutOfMemoryError rendering image, falling back to downsampling");
                                            downsampleLevel++;
                                            loadImage(url);
                                        } else {
                                            showError("Error rendering image: " + t.getMessage());
                                            Log.e(TAG, "Error rendering image", t);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // A failed fetch shows the error panel with retry and does not
                                // step down a level; only out-of-memory errors during rendering
                                // do.
                                runOnUiThread(() -> {
                                    showError("Error Download image");
                                    Log.e(TAG, "Image load failed");

                                });
                            }
                        });
            } catch (Exception e) {
                // Reached only when building or starting the request throws; failures reported
                // later go through onLoadFailed.
                showError("Error initiating image load: " + e.getMessage());
                Log.e(TAG, "Error initiating Glide load", e);
            }
        } else {
            // Downsample: use smaller target dimensions
            DisplayMetrics metrics = new DisplayMetrics();
            // The targets start at the screen's pixel size, so at level 1 Glide is asked for a
            // bitmap no larger than the display.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int targetWidth = metrics.widthPixels;
            int targetHeight = metrics.heightPixels;
            // Width and height are capped separately. On a 1080x2400 portrait screen, level 2
            // gives 1080x720 and level 3 gives 960x540.
            if (downsampleLevel == 2) {
                targetWidth = Math.min(targetWidth, 1280); // Reduce to 720p
                targetHeight = Math.min(targetHeight, 720);
            } else if (downsampleLevel == 3) {
                targetWidth = Math.min(targetWidth, 960); // Reduce to ~540p
                targetHeight = Math.min(targetHeight, 540);
            } else if (downsampleLevel >= 4) {
                showError("Unable to load image: too large for device");
                return;
            }
            // override sets the size Glide decodes to, and the transparent colour is its error
            // drawable.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(android.R.color.transparent)
                    .override(targetWidth, targetHeight); // Downsample target size
            try {
                Glide.with(this)
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                runOnUiThread(() -> {
                                    try {
                                        progressBar.setVisibility(View.GONE);
                                        pdfloadtext.setVisibility(View.GONE);
                                        watermark.setVisibility(View.VISIBLE);
                                        imageView.setImage(ImageSource.bitmap(resource));
                                        String toastMessage = downsampleLevel > 0 ? "Image loaded with reduced resolution" : "Image loaded successfully";
                                        Toast.makeText(PdfView.this, toastMessage, Toast.LENGTH_SHORT).show();
                                        long bitmapSize = resource.getByteCount() / (1024 * 1024);
                                        Log.d(TAG, toastMessage + ", Bitmap dimensions: " + resource.getWidth() + "x" + resource.getHeight() + ", Size: " + bitmapSize + "MB");
                                        // This is only logged; a bitmap over 50 MB is still handed
                                        // to the view.
                                        if (bitmapSize > 50) {
                                            Log.w(TAG, "Large Bitmap size (" + bitmapSize + "MB) may cause rendering issues");
                                        }
                                    } catch (Throwable t) {
                                        // Stepping down stops at level 3: an out-of-memory error
                                        // at level 3 goes to the error panel instead of reaching
                                        // the level-4 check.
                                        if (t instanceof OutOfMemoryError && downsampleLevel < 3) {
                                            Log.w(TAG, "OutOfMemoryError rendering image, increasing downsample level");
                                            downsampleLevel++;
                                            loadImage(url); // Retry with lower resolution
                                        } else {
                                            showError("Error rendering image: " + t.getMessage());
                                            Log.e(TAG, "Error rendering image", t);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                runOnUiThread(() -> {
                                    showError("Error loading image");
                                    Log.e(TAG, "Image load failed");
                                });
                            }
                        });
            } catch (Exception e) {
                showError("Error initiating image load: " + e.getMessage());
                Log.e(TAG, "Error initiating Glide load", e);
            }
        }
    }

    /**
     * Hides the error panel on the UI thread, then runs loadImage again with the stored URL. That
     * repeats the network, URL and memory checks before any request is sent.
     */
    private void reloadImage() {
        runOnUiThread(() -> {
            try {
                errorTextView.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    loadImage(imageUrl);
                } else {
                    showError("No image URL available for reload");
                }
            } catch (Exception e) {
                showError("Error reloading image: " + e.getMessage());
                Log.e(TAG, "Error reloading image", e);
            }
        });
    }

    /**
     * Can be called from any thread because the work is posted through runOnUiThread. It hides the
     * progress views and shows the message with the retry button, as a toast and in the log.
     * Exceptions, such as those from views never found when onCreate's setup failed, are logged
     * and dropped.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            try {
                progressBar.setVisibility(View.GONE);
                pdfloadtext.setVisibility(View.GONE);
                errorTextView.setText(message);
                errorTextView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                Log.w(TAG, message);
            } catch (Exception e) {
                Log.e(TAG, "Error displaying error message", e);
            }
        });
    }

    /**
     * The counterpart of showError: the loading indicators and image view become visible, and the
     * error text and retry button are hidden.
     */
    private void resetUI() {
        runOnUiThread(() -> {
            try {
                progressBar.setVisibility(View.VISIBLE);
                pdfloadtext.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                errorTextView.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.e(TAG, "Error resetting UI", e);
            }
        });
    }

    /**
     * With no active network, getActiveNetworkInfo gives null and so false. A network that exists
     * but is not connected also gives false, and any exception counts as offline.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "Error checking network", e);
            return false;
        }
    }

    /**
     * A URL passes only if the URL parser accepts it, which needs a known protocol, and it then
     * converts to a URI. A null or scheme-less string fails the first step.
     */
    private boolean isValidUrl(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Invalid URL: " + url, e);
            return false;
        }
    }

    /**
     * Reads the URL's body a second time in the background only to measure progress. The bytes are
     * discarded; the image shown comes from Glide.
     */
    private class DownloadImageTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server sends no length. In that case no
                // progress is published and the bar stays where it was.
                int fileLength = connection.getContentLength();
                long total = 0;
                byte[] data = new byte[1024];
                int count;
                while ((count = connection.getInputStream().read(data)) != -1) {
                    total += count;
                    if (fileLength > 0) {
                        // total is a long so that total*100 cannot overflow an int on large files.
                        // For example, 512 of 2048 bytes read gives 25.
                        int progress = (int) (total * 100 / fileLength);
                        publishProgress(progress);
                    }
                }
            } catch (Exception e) {
                // Errors are only printed. onPostExecute still runs afterwards, so the completion
                // label and the header appear whether or not the read finished.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread with the percentage published from doInBackground.
            progressBar.setProgress(progress[0]);
            pdfloadtext.setText("Loading Please Wait...   " + progress[0] + "%");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pdfloadtext.setText("Schematic Load Complete");
            // tophad, the row holding the brand and solution labels, is shown only here, after the
            // progress download ends.
            tophad.setVisibility(View.VISIBLE);
        }
    }
}
