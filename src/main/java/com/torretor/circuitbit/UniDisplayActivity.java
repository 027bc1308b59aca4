/*
 * Shows display models with their compatible phones and a count, loaded page by page as JSON
 * through a Volley queue that the activity owns. Browse mode and search mode share currentQuery,
 * currentPage, hasMore and isLoading. A fresh load or a new query resets them and cancels tagged
 * requests, and each good response appends its rows and advances currentPage. A footer holding a
 * Load More button is attached only while rows exist and the server reports has_more, and its
 * clicks always go through search with the stored query. A search box chooses between reload,
 * search and clearing 500 ms after typing stops.
 */
package com.torretor.circuitbit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UniDisplayActivity extends AppCompatActivity {

    /**
     * Sent as the limit parameter. Whether another page exists is decided by the server's
     * has_more, not by comparing row counts with this value.
     */
    private static final int PAGE_SIZE = 20;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private View footerView;
    private LCDAdapter adapter;
    private RequestQueue volleyQueue;

    private final List<LCDCombo> displayedList = new ArrayList<>();
    /**
     * Empty in browse mode. Load More sends it as q, so after a plain reload the next page is
     * requested as "?q=&page=2&limit=20".
     */
    private String currentQuery = "";
    /**
     * The next page to request, counted from 1, and raised only after a successful response. After
     * the first page it is 2. A failed Load More leaves it unchanged, so the next click asks for
     * the same page.
     */
    private int currentPage = 1;
    /**
     * Copied from each response's has_more. Once it is false, Load More does nothing.
     */
    private boolean hasMore = true;
    /**
     * Set while a request is in flight. search() ignores Load More until a response, error or
     * setup failure clears it.
     */
    private boolean isLoading = false;

    /**
     * A main-looper handler for the debounced search, so the runnable works on the UI thread.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uni_display);
        // Pads the root view by the system bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();
        setupAdapter();
        // Builds the footer once. ensureFooter and hideFooter attach and detach it later, and it
        // is never rebuilt.
        createLoadMoreFooter();
        setupSearch();
        loadInitialData();
    }

    private void initViews() {
        listView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);
        volleyQueue = Volley.newRequestQueue(this);
    }

    private void setupAdapter() {
        adapter = new LCDAdapter(displayedList);
        listView.setAdapter(adapter);
    }

    private void createLoadMoreFooter() {
        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER);
        // These padding values are in pixels, not dp.
        footer.setPadding(0, 32, 0, 32);
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT
        ));

        Button loadMore = new Button(this);
        loadMore.setText("Load More");
        footer.addView(loadMore);

        // Kept so the same instance can be added and removed. The getFooterViewsCount checks rely
        // on it being the only footer.
        footerView = footer;

        loadMore.setOnClickListener(v -> loadMoreItems());
    }

    // ==================== DEBOUNCED SEARCH ====================
    private void setupSearch() {
        EditText searchEdit = findViewById(R.id.search_edit);

        // Reads the text when it runs. "ab" starts a new search, "" or only spaces returns to
        // browsing, and a single character such as "x" clears the list and shows a hint.
        Runnable searchRunnable = () -> {
            String q = searchEdit.getText().toString().trim();
            if (q.length() >= 2) {
                search(q, false);
            } else if (q.isEmpty()) {
                loadInitialData();
            } else {
                clearResults();
            }
        };

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the 500 ms wait, so fast typing produces a single call with
                // the final text.
                debounceHandler.removeCallbacks(searchRunnable);
                debounceHandler.postDelayed(searchRunnable, 500);
            }
        });
    }

    // ==================== LOAD ALL LCD DATA ====================
    private void loadInitialData() {
        // Resets paging to browse mode. A request still in flight is cancelled, so its rows do
        // not mix with this load's, and setting the flag here blocks Load More until this
        // response returns.
        volleyQueue.cancelAll(this);
        currentQuery = "";
        currentPage = 1;
        displayedList.clear();
        adapter.notifyDataSetChanged();
        hasMore = true;
        isLoading = true;

        showLoading(false);
        emptyView.setVisibility(View.GONE);

        // For page 1 this is the stored URL plus "?page=1&limit=20".
        String url = Constants.LINKS.get("uni_display") + "?page=" + currentPage + "&limit=" + PAGE_SIZE;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONArray results = response.getJSONArray("results");
                            // Read before the rows. A missing has_more throws into the catch, and
                            // nothing is added.
                            hasMore = response.getBoolean("has_more");

                            // Rows collect in a separate list first, so a malformed item leaves
                            // displayedList as it was.
                            List<LCDCombo> newItems = new ArrayList<>();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject obj = results.getJSONObject(i);
                                newItems.add(new LCDCombo(
                                        obj.getString("display_model"),
                                        obj.getString("compatible_phones"),
                                        obj.getString("model_count")
                                ));
                            }

                            displayedList.addAll(newItems);
                            adapter.notifyDataSetChanged();
                            // Advanced only here, after the rows are added, so the next Load More
                            // asks for the following page.
                            currentPage++;

                            // Decides between the empty message, the footer, or neither, from the
                            // new list and hasMore.
                            updateFooterAndEmpty();
                        } else {
                            // When success is false, paging stays untouched. finally still clears
                            // the flag and the spinner.
                            Toast.makeText(this, "API error", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Parse error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    } finally {
                        // Cleared on every path of this listener, so Load More is not blocked for
                        // good.
                        isLoading = false;
                        hideLoading();
                    }
                },
                error -> {
                    isLoading = false;
                    hideLoading();
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("Failed to load. Check internet connection.");
                    // Tapping the message retries the first page with a full reset.
                    emptyView.setOnClickListener(v -> loadInitialData());
                }
        );

        request.setTag(this);
        volleyQueue.add(request);
    }

    // ==================== SEARCH FOR LCD ====================
    private void search(String query, boolean loadMore) {
        // Load More while a request is in flight is discarded, not queued.
        if (isLoading && loadMore) return;

        // A new query cancels any request in flight and restarts at page 1. Load More returns
        // before any request once the server reports has_more false.
        if (!loadMore) {
            volleyQueue.cancelAll(this);
            currentQuery = query;
            currentPage = 1;
            displayedList.clear();
            adapter.notifyDataSetChanged();
            hasMore = true;
        } else if (!hasMore) return;

        isLoading = true;
        // A new query shows the spinner. A Load More page shows none, and the footer button stays
        // in place.
        showLoading(loadMore);

        try {
            // For example, the query "lcd a" on page 2 appends "?q=lcd+a&page=2&limit=20" to the
            // stored URL. Encoding keeps spaces and & from breaking the query string.
            String url = Constants.LINKS.get("uni_display") + "?q=" +
                    java.net.URLEncoder.encode(currentQuery, "UTF-8") +
                    "&page=" + currentPage + "&limit=" + PAGE_SIZE;

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET, url, null,
                    response -> {
                        try {
                            if (response.getBoolean("success")) {
                                JSONArray results = response.getJSONArray("results");
                                hasMore = response.getBoolean("has_more");

                                List<LCDCombo> newItems = new ArrayList<>();
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject obj = results.getJSONObject(i);
                                    newItems.add(new LCDCombo(
                                            obj.getString("display_model"),
                                            obj.getString("compatible_phones"),
                                            obj.getString("model_count")
                                    ));
                                }

                                // A first page replaces the list, and a Load More page appends to
                                // it.
                                if (!loadMore) displayedList.clear();
                                displayedList.addAll(newItems);
                                adapter.notifyDataSetChanged();
                                currentPage++;

                                updateFooterAndEmpty();
                            } else {
                                Toast.makeText(this, "Search failed", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "Parse error", Toast.LENGTH_LONG).show();
                        } finally {
                            isLoading = false;
                            hideLoading();
                        }
                    },
                    error -> {
                        isLoading = false;
                        hideLoading();
                        // The list and currentPage stay as they were, so pressing Load More again
                        // retries the same page.
                        Toast.makeText(this, "Network error", Toast.LENGTH_LONG).show();
                    }
            );

            request.setTag(this);
            volleyQueue.add(request);

        } catch (Exception e) {
            isLoading = false;
            hideLoading();
            Toast.makeText(this, "Search error", Toast.LENGTH_LONG).show();
        }
    }

    private void loadMoreItems() {
        // Reuses the stored query rather than the text box, so edited text that has not yet been
        // debounced does not affect the next page.
        search(currentQuery, true);
    }

    /**
     * Paging state is left as it was. With the footer removed, Load More cannot be reached until a
     * new search or reload. A request still in flight is cancelled, so its rows do not replace
     * the hint.
     */
    private void clearResults() {
        volleyQueue.cancelAll(this);
        isLoading = false;
        hideLoading();
        displayedList.clear();
        adapter.notifyDataSetChanged();
        hideFooter();
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText("Type at least 2 characters to search");
    }

    private void updateFooterAndEmpty() {
        // An empty list shows the message and drops the footer. Otherwise the message is hidden,
        // and the footer shows only while hasMore is true. For example, 20 rows with has_more true
        // show Load More, and 7 rows with has_more false remove it.
        if (displayedList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("No LCD combos found");
            hideFooter();
        } else {
            emptyView.setVisibility(View.GONE);
            if (hasMore) ensureFooter();
            else hideFooter();
        }
    }

    private void showLoading(boolean loadMore) {
        // Only first-page loads show the full spinner. hideLoading hides it whichever kind of load
        // ran.
        if (!loadMore) progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    private void ensureFooter() {
        // The count check keeps the single footer from being added twice as several pages arrive.
        if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
    }

    private void hideFooter() {
        // Does nothing when no footer is attached, so callers need not check first.
        if (listView.getFooterViewsCount() > 0) listView.removeFooterView(footerView);
    }

    /**
     * Holds one row's values as the server sent them, all as strings.
     */
    private static class LCDCombo {
        final String displayModel;
        final String compatiblePhones;
        final String modelCount;

        LCDCombo(String displayModel, String compatiblePhones, String modelCount) {
            this.displayModel = displayModel;
            this.compatiblePhones = compatiblePhones;
            this.modelCount = modelCount;
        }
    }

    private class LCDAdapter extends ArrayAdapter<LCDCombo> {

        LCDAdapter(List<LCDCombo> combos) {
            super(UniDisplayActivity.this, R.layout.lcd_combo_item, combos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder caches the three text views for each inflated row, so recycled rows skip
            // findViewById.
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.lcd_combo_item, parent, false);
                holder = new ViewHolder();
                holder.displayModel = convertView.findViewById(R.id.display_model);
                holder.compatiblePhones = convertView.findViewById(R.id.compatible_phones);
                holder.modelCount = convertView.findViewById(R.id.model_count);
                // The holder is stored in the row's tag and read back when the row is recycled.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LCDCombo combo = getItem(position);
            holder.displayModel.setText("Display: " + combo.displayModel);
            holder.compatiblePhones.setText("Phones: " + combo.compatiblePhones);
            holder.modelCount.setText("Total: " + combo.modelCount);

            return convertView;
        }

        class ViewHolder {
            TextView displayModel;
            TextView compatiblePhones;
            TextView modelCount;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels all requests tagged with this activity and a pending search, so neither
        // first-page nor Load More callbacks run after destroy, and stops the queue's threads.
        if (volleyQueue != null) {
            volleyQueue.cancelAll(this);
            volleyQueue.stop();
        }
        // A null token drops every pending callback, including a debounced search or reload that
        // would otherwise run after the queue stopped.
        debounceHandler.removeCallbacksAndMessages(null);
    }
}
