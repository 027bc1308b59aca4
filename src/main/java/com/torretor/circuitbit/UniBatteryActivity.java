/*
 * Shows battery models with their compatible phones and a count, fetched as JSON through a Volley
 * queue that the activity owns. loadAllData requests the whole set, and search requests the same
 * endpoint with a q parameter. Both rebuild displayedList in place and notify the adapter that
 * wraps it. A search box schedules one of these calls 500 ms after typing stops, and each fetch
 * cancels the previous one through the shared request tag. onDestroy cancels requests, stops the
 * queue and clears the debounce handler.
 */
package com.torretor.circuitbit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

public class UniBatteryActivity extends AppCompatActivity {

    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private BatteryAdapter adapter;
    private RequestQueue volleyQueue;

    /**
     * Backs the adapter directly, since ArrayAdapter keeps the list it is given. Responses clear
     * and refill this same instance and then call notifyDataSetChanged, so the field must never be
     * reassigned.
     */
    private final List<BatteryCombo> displayedList = new ArrayList<>();
    /**
     * Bound to the main looper, so the debounced search runs on the UI thread, where it may touch
     * views and the request queue.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unibattery);
        // Pads the root view by the system bar insets so the list is not drawn under the status or
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Order matters here. initViews supplies the list view, progress bar and queue that
        // setupAdapter and loadAllData use, and the adapter must exist before any response calls
        // it.
        initViews();
        setupAdapter();
        setupSearch();
        loadAllData();
    }

    private void initViews() {
        listView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);
        volleyQueue = Volley.newRequestQueue(this);
    }

    private void setupAdapter() {
        adapter = new BatteryAdapter(displayedList);
        listView.setAdapter(adapter);
    }

    // ==================== DEBOUNCED SEARCH ====================
    private void setupSearch() {
        EditText searchEdit = findViewById(R.id.search_edit);

        // Reads the field when it runs, not when it was posted, so only the latest text counts.
        // "ab" searches, "" or only spaces reloads everything, and a single character does
        // nothing, so the current list stays shown.
        Runnable searchRunnable = () -> {
            String q = searchEdit.getText().toString().trim();
            if (q.length() >= 2) {
                search(q);
            } else if (q.isEmpty()) {
                loadAllData();
            }
        };

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit removes the pending run and posts a fresh one. Typing "abc" quickly
                // therefore yields one search for "abc", 500 ms after the last key.
                debounceHandler.removeCallbacks(searchRunnable);
                debounceHandler.postDelayed(searchRunnable, 500);
            }
        });
    }

    // ==================== LOAD ALL BATTERY DATA ====================
    private void loadAllData() {
        // A request still in flight is cancelled, so an older answer cannot replace this one.
        volleyQueue.cancelAll(this);
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        String url = Constants.LINKS.get("uni_battery");

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        // When success is false, nothing changes except that finally hides the
                        // spinner, so the previous rows stay.
                        if (response.getBoolean("success")) {
                            JSONArray results = response.getJSONArray("results");

                            displayedList.clear();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject obj = results.getJSONObject(i);
                                // getString also returns numeric JSON values such as phone_count
                                // as text. A missing key throws into the catch below.
                                displayedList.add(new BatteryCombo(
                                        obj.getString("battery_model"),
                                        obj.getString("compatible_phones"),
                                        obj.getString("phone_count")
                                ));
                            }

                            // Sends one notification after the whole batch rather than one per
                            // row.
                            adapter.notifyDataSetChanged();

                            if (displayedList.isEmpty()) {
                                emptyView.setText("No battery data found");
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Error loading data", Toast.LENGTH_LONG).show();
                        emptyView.setText("Error loading data");
                        emptyView.setVisibility(View.VISIBLE);
                    } finally {
                        // Runs on every path through this listener, including success false and
                        // parse failures.
                        progressBar.setVisibility(View.GONE);
                    }
                },
                error -> {
                    // Network or HTTP failures land here. The rows from the last good load stay in
                    // the list under the message.
                    progressBar.setVisibility(View.GONE);
                    emptyView.setText("Failed to load data. Check connection.");
                    emptyView.setVisibility(View.VISIBLE);
                }
        );

        // The tag is what cancelAll(this) matches, in both fetch methods and in onDestroy.
        request.setTag(this);
        volleyQueue.add(request);
    }

    // ==================== SEARCH FOR BATTERY ====================
    private void search(String query) {
        // Unlike loadAllData, this does not hide the empty view, so an earlier message stays until
        // a response sets it.
        volleyQueue.cancelAll(this);
        progressBar.setVisibility(View.VISIBLE);

        try {
            // URLEncoder form-encodes the query, so "Galaxy S9" becomes "Galaxy+S9", and
            // characters such as & cannot break the query string.
            String url = Constants.LINKS.get("uni_battery") + "?q=" +
                    java.net.URLEncoder.encode(query, "UTF-8");

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET, url, null,
                    response -> {
                        try {
                            if (response.getBoolean("success")) {
                                JSONArray results = response.getJSONArray("results");

                                displayedList.clear();
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject obj = results.getJSONObject(i);
                                    displayedList.add(new BatteryCombo(
                                            obj.getString("battery_model"),
                                            obj.getString("compatible_phones"),
                                            obj.getString("phone_count")
                                    ));
                                }

                                adapter.notifyDataSetChanged();

                                if (displayedList.isEmpty()) {
                                    // The message uses the query captured when this request was
                                    // built, not the current text.
                                    emptyView.setText("No results found for: " + query);
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            // A parse failure keeps whatever rows were shown before this search.
                            Toast.makeText(this, "Search error", Toast.LENGTH_LONG).show();
                        } finally {
                            progressBar.setVisibility(View.GONE);
                        }
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, "Search failed", Toast.LENGTH_LONG).show();
                    }
            );

            request.setTag(this);
            volleyQueue.add(request);

        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Search error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row values are kept exactly as the server sent them, as strings, and the count is never
     * parsed.
     */
    private static class BatteryCombo {
        final String batteryModel;
        final String compatiblePhones;
        final String phoneCount;

        BatteryCombo(String batteryModel, String compatiblePhones, String phoneCount) {
            this.batteryModel = batteryModel;
            this.compatiblePhones = compatiblePhones;
            this.phoneCount = phoneCount;
        }
    }

    private class BatteryAdapter extends ArrayAdapter<BatteryCombo> {

        BatteryAdapter(List<BatteryCombo> combos) {
            super(UniBatteryActivity.this, R.layout.battery_combo_item, combos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is passed in. Recycled rows are rebound, and each
            // text view is looked up again on every call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.battery_combo_item, parent, false);
            }

            BatteryCombo combo = getItem(position);

            ((TextView) convertView.findViewById(R.id.battery_model))
                    .setText("Battery: " + combo.batteryModel);
            ((TextView) convertView.findViewById(R.id.compatible_phones))
                    .setText("Phones: " + combo.compatiblePhones);
            ((TextView) convertView.findViewById(R.id.phone_count))
                    .setText("Total: " + combo.phoneCount);

            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every request tagged with this activity, covering both full loads and searches,
        // and a pending search, then stops the queue's threads.
        if (volleyQueue != null) {
            volleyQueue.cancelAll(this);
            volleyQueue.stop();
        }
        // A null token removes every pending callback, including a debounced search that would
        // otherwise use the queue after it stopped.
        debounceHandler.removeCallbacksAndMessages(null);
    }
}
