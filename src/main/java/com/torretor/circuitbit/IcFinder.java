/*
 * Shows a paged list of IC records fetched as JSON from the server, with a debounced search box
 * and a Load More footer. onCreate builds the views, adapter and footer before the first call to
 * loadInitialData, which fetches page 1 with no query. Typed text of 3 or more characters goes
 * through search, which either starts a new query or appends the next page. displayedList backs
 * the adapter, while currentQuery, currentPage, hasMore and isLoading carry the paging state from
 * one request to the next. Every request is tagged with the activity, so cancelAll can drop a
 * stale one before a new list load replaces its rows.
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IcFinder extends AppCompatActivity {

    /**
     * Sent as the limit parameter of every request. The server does the paging, and currentPage
     * only counts which page comes next.
     */
    private static final int PAGE_SIZE = 50;

    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyView;

    private RequestQueue volleyQueue;

    private DeviceAdapter adapter;
    /**
     * The adapter is built on this very list, so the code clears or appends here and then calls
     * notifyDataSetChanged rather than handing the adapter a new list.
     */
    private final List<Device> displayedList = new ArrayList<>();
    /**
     * Built once and attached or detached by ensureFooter and hideFooter. It is shown only while
     * the list is non-empty and hasMore is true.
     */
    private View footerView;

    /**
     * An empty string means the default unfiltered list is showing. clearResults uses this to
     * choose between reloading and showing the empty state.
     */
    private String currentQuery = "";
    /**
     * The page the next request asks for. It is 1 before any load and advances only after a page
     * is parsed without error.
     */
    private int currentPage = 1;
    /**
     * Copied from the has_more field of the last parsed response. It gates both load-more requests
     * and the footer.
     */
    private boolean hasMore = true;
    /**
     * Stops overlapping load-mores. search() returns early for one while this is true, and every
     * response and error path sets it back to false.
     */
    private boolean isLoading = false;

    /**
     * Bound to the main looper, so the debounced search runs on the UI thread and may touch views.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ic_finder);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The order matters: loadInitialData uses the queue from initViews and the adapter from
        // setupAdapter, and its response needs footerView to exist.
        initViews();
        setupAdapter();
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
        adapter = new DeviceAdapter(displayedList);
        listView.setAdapter(adapter);
    }

    private void createLoadMoreFooter() {
        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER);
        // These values are raw pixels, not dp, so the footer's spacing varies with screen density.
        footer.setPadding(0, 32, 0, 32);
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT
        ));

        Button loadMore = new Button(this);
        loadMore.setText("Load More");
        footer.addView(loadMore);

        footerView = footer;
        // The click sends the next page of whatever currentQuery holds, which is the empty query
        // after a default load.
        loadMore.setOnClickListener(v -> loadMoreItems());
    }

    private void setupSearch() {
        EditText searchEdit = findViewById(R.id.search_edit);

        // Runs 400 ms after the last edit. A trimmed query under 3 characters is not sent to the
        // server; an empty one restores the default list, and 1 or 2 characters restore it or show
        // the empty state.
        Runnable searchRunnable = () -> {
            String q = searchEdit.getText().toString().trim();
            if (q.length() >= 3) {
                search(q, false);
            } else if (q.isEmpty()) {
                loadInitialData();
            } else {
                clearResults();
            }
        };

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke restarts the 400 ms timer. Typing "lm3" quickly therefore runs
                // the search once, 400 ms after the "3".
                debounceHandler.removeCallbacks(searchRunnable);
                debounceHandler.postDelayed(searchRunnable, 400);
            }
        });
    }

    /**
     * Resets paging and reloads page 1 with no query. A request still in flight is cancelled, so
     * its rows are not added to this load's.
     */
    private void loadInitialData() {
        volleyQueue.cancelAll(this);
        currentQuery = "";
        currentPage = 1;
        displayedList.clear();
        adapter.notifyDataSetChanged();
        hasMore = true;
        // Set before the request goes out, so a Load More tap during this load is ignored by
        // search's guard.
        isLoading = true;

        showLoading(false);
        emptyView.setVisibility(View.GONE);

        String url = Constants.LINKS.get("find_ic") + "?page=1&limit=" + PAGE_SIZE;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        JSONArray results = response.getJSONArray("results");
                        // A missing has_more or results key throws, which leads to the parse-error
                        // toast and leaves the list empty.
                        hasMore = response.getBoolean("has_more");

                        List<Device> newItems = new ArrayList<>();
                        // Rows are gathered in a separate list first, so a bad object partway
                        // through the array adds none of the page.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject obj = results.getJSONObject(i);
                            newItems.add(new Device(
                                    obj.getString("ic_no"),
                                    obj.getString("ic_type"),
                                    obj.getString("brand"),
                                    obj.getString("model")
                            ));
                        }

                        displayedList.addAll(newItems);
                        adapter.notifyDataSetChanged();

                        // Page 1 has just been shown, so the next load-more asks for page 2 with
                        // an empty q.
                        currentPage = 2;
                        updateFooterAndEmpty();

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
                    // The empty view becomes the retry control. Its click listener calls
                    // loadInitialData again.
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("Failed to load. Tap to retry.");
                    emptyView.setOnClickListener(v -> loadInitialData());
                }
        );
        // Without this tag, cancelAll(this) in the other methods and in onDestroy would not find
        // this request.
        request.setTag(this);
        volleyQueue.add(request);
    }

    /**
     * With loadMore false, this cancels any request in flight, starts a new query at page 1 and
     * clears the list. With true, it appends the next page of currentQuery, and does nothing once
     * has_more was false or while another request is in flight.
     */
    private void search(String query, boolean loadMore) {
        // Only load-more is blocked while a request is in flight. A new query goes on and cancels
        // the request it replaces.
        if (isLoading && loadMore) return;

        if (!loadMore) {
            volleyQueue.cancelAll(this);
            currentQuery = query;
            currentPage = 1;
            displayedList.clear();
            adapter.notifyDataSetChanged();
            hasMore = true;
        } else {
            if (!hasMore) return;
        }

        isLoading = true;
        // A new query shows the full progress bar. A load-more shows no spinner and keeps the rows
        // already on screen.
        showLoading(loadMore);

        // For query "lm 358" on page 1 this yields ?q=lm+358&page=1&limit=50. The one-argument
        // encode uses the platform's default charset.
        String url = Constants.LINKS.get("find_ic") + "?q=" + URLEncoder.encode(currentQuery)
                + "&page=" + currentPage + "&limit=" + PAGE_SIZE;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        JSONArray results = response.getJSONArray("results");
                        hasMore = response.getBoolean("has_more");

                        List<Device> newItems = new ArrayList<>();
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject obj = results.getJSONObject(i);
                            newItems.add(new Device(
                                    obj.getString("ic_no"),
                                    obj.getString("ic_type"),
                                    obj.getString("brand"),
                                    obj.getString("model")
                            ));
                        }

                        // For a new query the list is cleared again at the moment of delivery, so
                        // the response replaces whatever is listed then rather than adding to it.
                        if (!loadMore) displayedList.clear();
                        displayedList.addAll(newItems);
                        adapter.notifyDataSetChanged();

                        // Page 1 of a new query leaves this at 2, and a load-more of page 2 leaves
                        // it at 3. On an error it is unchanged, so the next tap asks for the same
                        // page again.
                        currentPage++;
                        updateFooterAndEmpty();

                    } catch (Exception e) {
                        Toast.makeText(this, "Parse error", Toast.LENGTH_LONG).show();
                    } finally {
                        isLoading = false;
                        hideLoading();
                    }
                },
                error -> {
                    // Rows already shown stay in place, and clearing the flag lets Load More
                    // retry.
                    isLoading = false;
                    hideLoading();
                    // A failed search only shows a toast, unlike the initial load.
                    Toast.makeText(this, "Network error", Toast.LENGTH_LONG).show();
                }
        );
        request.setTag(this);
        volleyQueue.add(request);
    }

    private void loadMoreItems() {
        search(currentQuery, true);
    }

    /**
     * Called for a query of 1 or 2 characters. currentQuery is not reset here, so after a real
     * search each further short edit keeps showing the empty state rather than reloading. A
     * request still in flight is cancelled, so its rows do not replace that state.
     */
    private void clearResults() {
        // With no active query the default list is what the user expects, so it is reloaded from
        // page 1.
        if (currentQuery.isEmpty()) {
            loadInitialData();
        } else {
            volleyQueue.cancelAll(this);
            // Volley delivers no callback for a cancelled request. Without this line, isLoading
            // would stay true and every later load-more would be ignored.
            isLoading = false;
            hideLoading();
            displayedList.clear();
            adapter.notifyDataSetChanged();
            // Hiding the footer stops a load-more from appending pages of the old query to the
            // empty state.
            hideFooter();
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("No results found");
        }
    }

    /**
     * With 50 rows and has_more true the footer is shown. With 0 rows the "No results found" text
     * appears and the footer is removed.
     */
    private void updateFooterAndEmpty() {
        if (displayedList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("No results found");
            hideFooter();
        } else {
            emptyView.setVisibility(View.GONE);
            if (hasMore) ensureFooter();
            else hideFooter();
        }
    }

    private void showLoading(boolean loadMore) {
        // Only a new list load shows the bar. A load-more relies on the footer button staying
        // visible.
        if (!loadMore) progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    private void ensureFooter() {
        // The count check stops the same footer being added twice when several pages arrive.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView);
        }
    }

    private void hideFooter() {
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }
    }

    /**
     * One row built from the ic_no, ic_type, brand and model fields of a result object. Every
     * field is required, because getString throws on a missing key.
     */
    private static class Device {
        final String icNo, icType, brand, model;

        Device(String icNo, String icType, String brand, String model) {
            this.icNo = icNo;
            this.icType = icType;
            this.brand = brand;
            this.model = model;
        }
    }

    /**
     * Backed by displayedList, so getItem(position) reads straight from the activity's list.
     */
    private class DeviceAdapter extends ArrayAdapter<Device> {
        DeviceAdapter(List<Device> devices) {
            super(IcFinder.this, R.layout.ic_find_list, devices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. Only a null convertView costs an inflate, and all
            // four texts are then overwritten for the new position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ic_find_list, parent, false);
            }
            Device d = getItem(position);

            ((TextView) convertView.findViewById(R.id.ic_no_txt)).setText("IC No: " + d.icNo);
            ((TextView) convertView.findViewById(R.id.ic_type_txt)).setText("IC Type: " + d.icType);
            ((TextView) convertView.findViewById(R.id.brand_txt)).setText("Brand: " + d.brand);
            ((TextView) convertView.findViewById(R.id.model_txt)).setText("Model: " + d.model);

            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity and a pending search, so no callback
        // touches views after destroy, and stops the queue's threads.
        if (volleyQueue != null) {
            volleyQueue.cancelAll(this);
            // Stops the queue's worker threads. This runs after cancelAll, so nothing is delivered
            // afterwards.
            volleyQueue.stop();
        }
        debounceHandler.removeCallbacksAndMessages(null);
    }
}
