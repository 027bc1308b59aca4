/*
 * Loads the full set of images from the test_point_isp link once and shows them in a two-column
 * grid, filtering by title on the device as the user types. imageList keeps the whole server
 * result, and filteredList is the subset the adapter shows. performSearch rebuilds filteredList
 * from imageList, so it does nothing until a load has filled imageList. A 500 ms debounce delays
 * each search, a second text watcher toggles the clear icon, and tapping a cell opens
 * FullImageActivity with that image's url and title.
 */
package com.torretor.circuitbit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageViewActivity extends AppCompatActivity {

    private GridView gridView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private EditText searchEdit;
    private ImageView clearSearch;
    private ImageAdapter adapter;
    /**
     * imageList is filled only by a load response. filteredList is handed to the adapter and is
     * only cleared and refilled in place, never reassigned.
     */
    private List<ImageItem> imageList = new ArrayList<>();
    private List<ImageItem> filteredList = new ArrayList<>();
    private RequestQueue volleyQueue;

    /**
     * Holds only the pending debounced search, so clearing all of its messages cancels just that
     * search.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // setupGridView must run before loadImages, because the response calls
        // adapter.notifyDataSetChanged.
        initViews();
        setupSearch();
        setupGridView();
        loadImages("");
    }

    private void initViews() {
        gridView = findViewById(R.id.grid_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);
        searchEdit = findViewById(R.id.search_edit);
        clearSearch = findViewById(R.id.clear_search);
        volleyQueue = Volley.newRequestQueue(this);
    }

    private void setupSearch() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drops any search still pending, so only the last edit's search runs, 500 ms
                // after it.
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.postDelayed(() -> {
                    // The Editable s is read when the delayed task fires, so the search uses the
                    // text as it stands then.
                    String query = s.toString().trim();
                    performSearch(query);
                }, 500);
            }
        });

        clearSearch.setOnClickListener(v -> {
            // Setting the text also fires both watchers. This hides the icon and schedules a
            // second performSearch("") 500 ms later, which repeats the immediate one.
            searchEdit.setText("");
            performSearch("");
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void performSearch(String query) {
        // Text typed before the images arrive is not lost, because the load response runs
        // performSearch with the current text.
        if (imageList.isEmpty()) return;

        filteredList.clear();

        if (query.isEmpty()) {
            filteredList.addAll(imageList);
        } else {
            // The match is a case-insensitive substring test on the title, using the default
            // locale. For example, "mic" matches "Board MIC pads".
            String searchLower = query.toLowerCase();
            for (ImageItem item : imageList) {
                if (item.getTitle().toLowerCase().contains(searchLower)) {
                    filteredList.add(item);
                }
            }
        }

        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void setupGridView() {
        gridView.setNumColumns(2);

        adapter = new ImageAdapter(this, filteredList);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes filteredList, the same list the grid shows, so the tapped
                // cell maps to the right item even while a filter is applied.
                ImageItem selectedImage = filteredList.get(position);
                Intent intent = new Intent(ImageViewActivity.this, FullImageActivity.class);
                intent.putExtra("image_url", selectedImage.getImageUrl());
                intent.putExtra("image_title", selectedImage.getTitle());
                startActivity(intent);
            }
        });
    }

    /**
     * The search parameter is added only for a non-empty query. onCreate passes "", so the whole
     * set is fetched and filtering stays local.
     */
    private void loadImages(String searchQuery) {
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        String url = Constants.LINKS.get("test_point_isp");
        if (!searchQuery.isEmpty()) {
            try {
                // If encoding throws, the url is left without the search parameter and the full
                // set is requested.
                url += "?search=" + URLEncoder.encode(searchQuery, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // When success is false, nothing is shown or changed apart from hiding the
                        // progress bar.
                        if (response.getBoolean("success")) {
                            JSONArray images = response.getJSONArray("images");
                            // The list is cleared only after the images array has been read, so a
                            // response with no images key keeps the previous list.
                            imageList.clear();

                            for (int i = 0; i < images.length(); i++) {
                                JSONObject obj = images.getJSONObject(i);
                                imageList.add(new ImageItem(
                                        obj.getString("image_url"),
                                        obj.getString("image_title")
                                ));
                            }

                            // All items are shown first, and the performSearch call below narrows
                            // them to the current search text.
                            filteredList.clear();
                            filteredList.addAll(imageList);

                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                            // Text typed before the load arrived filters it now.
                            performSearch(searchEdit.getText().toString().trim());
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Error loading images", Toast.LENGTH_LONG).show();
                        emptyView.setText("Error loading images");
                        emptyView.setVisibility(View.VISIBLE);
                    } finally {
                        progressBar.setVisibility(View.GONE);
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setText("Failed to load images. Check connection.");
                    emptyView.setVisibility(View.VISIBLE);
                }
        );
        // Tagged so onDestroy can cancel it
        request.setTag(this);

        volleyQueue.add(request);
    }

    /**
     * For search text "abc" with no matches this shows "No images found for 'abc'". With no text
     * it shows the plain message.
     */
    private void updateEmptyState() {
        if (filteredList.isEmpty()) {
            String searchText = searchEdit.getText().toString().trim();
            if (!searchText.isEmpty()) {
                emptyView.setText("No images found for '" + searchText + "'");
            } else {
                emptyView.setText("No images found");
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (volleyQueue != null) {
            // Cancels the load tagged with this activity and stops the queue's threads, so no
            // response touches views after destroy.
            volleyQueue.cancelAll(this);
            volleyQueue.stop();
        }
        // Drops a search still waiting on the handler.
        searchHandler.removeCallbacksAndMessages(null);
    }
}
