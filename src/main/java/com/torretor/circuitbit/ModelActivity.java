/*
 * Shows the series of one phone brand, fetched as JSON from a link looked up in Constants.LINKS,
 * and lets the user drill down through a model dialog and a solution dialog until a chosen
 * solution opens in PdfView. On creation it refreshes the links, deletes the cache directories and
 * asks the server whether the account for the stored mobile number is active. The series request
 * is only sent from an observer on SharedViewModel once that flag turns true. seriesNames and
 * seriesModels are filled together, so a row index in the list picks its model array. Cancelling
 * or failing the solution dialog reopens the model dialog for the same series.
 */
package com.torretor.circuitbit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelActivity extends AppCompatActivity {

    private ListView listView;
    private ProgressBar progressBar;
    private TextView errorTextView;
    private Button retryButton;
    private ArrayAdapter<String> adapter;
    /**
     * Kept in step with seriesModels: entry i of both lists comes from the same series object, and
     * both are cleared and refilled together in the fetch response.
     */
    private ArrayList<String> seriesNames;
    private ArrayList<JSONArray> seriesModels;
    private RequestQueue requestQueue;
    private SharedViewModel sharedViewModel;
    /**
     * Taken from the "brand" intent extra, or "samsung" when absent; showSolutionDialog reads it
     * to decide whether the Samsung link rewrite applies.
     */
    private String brand;
    private int currentSeriesPosition = -1; // One-based position of the selected series

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_model);
        // Edge-to-edge drawing puts content behind the status and navigation bars, so the root
        // view is padded by their insets to keep the list visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Update links from server
        LinkManager.updateLinksFromServer(this, new LinkManager.UpdateCallback() {
            @Override
            public void onSuccess() {
                // Update Constants.LINKS
                Constants.LINKS = LinkManager.getLinks(ModelActivity.this);
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });

        // Clear cache
        clearCache(this);

        listView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_bar);
        errorTextView = findViewById(R.id.error_text_view);
        retryButton = findViewById(R.id.retry_button);
        seriesNames = new ArrayList<>();
        seriesModels = new ArrayList<>();
        // Scoped to this activity, so the account flag lives as long as the activity's ViewModel
        // store.
        sharedViewModel = new ViewModelProvider(this).get(SharedViewModel.class);
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        SharedPreferences sharedPreferences = getSharedPreferences("myApp", MODE_PRIVATE);
        // Defaults to an empty string when nothing is stored, in which case the status URL is just
        // the configured link.
        String mobileNumber = sharedPreferences.getString("mobile", "");
        checkUserStatus(mobileNumber);

        try {
            // The adapter is bound to the seriesNames list itself, so the fetch response only has
            // to mutate that list and call notifyDataSetChanged.
            adapter = new ArrayAdapter<>(this, R.layout.list_item_brand, R.id.brand_text, seriesNames);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            errorTextView.setText("Error initializing adapter: " + e.getMessage());
            errorTextView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Adapter error", Toast.LENGTH_SHORT).show();
        }

        // The clicked row position is also the index into seriesModels, because both lists are
        // filled in the same order.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            showModelDialog(position);
        });

        retryButton.setOnClickListener(v -> {
            errorTextView.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            // A failed status check leaves the account unactivated, so the status is asked again.
            if (!sharedViewModel.getAccountActivated().getValue()) checkUserStatus(mobileNumber);
            // The brand is read again from the intent, so a retry always fetches the same brand
            // the activity was started with.
            brand = getIntent().getStringExtra("brand");
            if (brand == null) brand = "samsung";
            fetchDataFromServer(brand);
        });

        brand = getIntent().getStringExtra("brand");
        if (brand == null) brand = "samsung";
        fetchDataFromServer(brand);
    }

    private void fetchDataFromServer(String brand) {
        String url;
        // Matching is case-insensitive, and an unknown brand uses the samsung link; the response
        // is still read under the requested brand's own lowercased key.
        switch (brand.toLowerCase()) {
            case "samsung":
                url = Constants.LINKS.get("samsung");
                break;
            case "xiaomi":
                url = Constants.LINKS.get("xiaomi");
                break;
            case "vivo":
                url = Constants.LINKS.get("vivo");
                break;
            case "tecno":
                url = Constants.LINKS.get("tecno");
                break;
            case "infinix":
                url = Constants.LINKS.get("infinix");
                break;
            case "oppo":
                url = Constants.LINKS.get("oppo");
                break;
            default:
                url = Constants.LINKS.get("samsung");
                break;
        }
        // The list and error views stay hidden until the observer's request succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        // Each call registers an observer of its own tied to this activity's lifecycle; LiveData
        // delivers the current value on registration, so if the account is already active the
        // request goes out at once, and a false value sends nothing.
        sharedViewModel.getAccountActivated().observe(this, isActivated -> {
            if (isActivated) {
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                        response -> {
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            // Cleared before refilling so a retry doesn't append a second copy of
                            // the series.
                            seriesNames.clear();
                            seriesModels.clear();
                            try {
                                // Expects {"brand":[{"Series A":[...]},{"Series B":[...]}]}; only
                                // the first key of each series object is read, giving names Series
                                // A and Series B with their model arrays.
                                JSONArray data = response.getJSONArray(brand.toLowerCase());
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject seriesObj = data.getJSONObject(i);
                                    String seriesName = seriesObj.keys().next();
                                    JSONArray models = seriesObj.getJSONArray(seriesName);
                                    seriesNames.add(seriesName);
                                    seriesModels.add(models);
                                }
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                progressBar.setVisibility(View.GONE);
                                errorTextView.setText("Error parsing : " + e.getMessage());
                                errorTextView.setVisibility(View.VISIBLE);
                                retryButton.setVisibility(View.VISIBLE);
                                Toast.makeText(this, "Error parsing ", Toast.LENGTH_SHORT).show();
                            }
                        },
                        error -> {
                            progressBar.setVisibility(View.GONE);
                            errorTextView.setText("Error fetching data: " + error.getMessage());
                            errorTextView.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            Toast.makeText(this, "Error fetching data", Toast.LENGTH_SHORT).show();
                        });
                requestQueue.add(request);
            }
        });
    }

    private void showModelDialog(int seriesPosition) {
        try {
            currentSeriesPosition = seriesPosition + 1; // Store selected series
            JSONArray models = seriesModels.get(seriesPosition);
            ArrayList<String> displayModels = new ArrayList<>();
            ArrayList<JSONArray> modelSolutions = new ArrayList<>();
            ArrayList<String> rawModelNames = new ArrayList<>(); // Store raw model name

            // Every model object needs a "model" string and a "hardware_solutions" array; a
            // missing key throws JSONException, which is caught below and shows a toast instead of
            // a dialog.
            for (int i = 0; i < models.length(); i++) {
                JSONObject modelData = models.getJSONObject(i);
                String modelName = modelData.getString("model");
                JSONArray solutions = modelData.getJSONArray("hardware_solutions");
                displayModels.add(modelName);
                modelSolutions.add(solutions);
                // Holds the same names as displayModels, and this is the list passed on to the
                // solution dialog.
                rawModelNames.add(modelName);
            }

            if (displayModels.isEmpty()) {
                Toast.makeText(this, "No models available", Toast.LENGTH_SHORT).show();
                return;
            }

            // Adds a folder icon to the left of each model name with 16 pixels of padding between
            // icon and text.
            ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displayModels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_icon, 0, 0, 0);
                    textView.setCompoundDrawablePadding(16);
                    return view;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Model");
            // which indexes modelSolutions and rawModelNames, which were filled in the same order
            // as the shown names.
            builder.setAdapter(modelAdapter, (dialog, which) -> {
                showSolutionDialog(modelSolutions.get(which), rawModelNames.get(which), seriesPosition);
            });
            // Cancelling leaves the user on the series list with nothing reopened.
            builder.setOnCancelListener(dialog -> {
                // Do nothing on model dialog cancel
            });
            builder.show();
        } catch (JSONException e) {
            Toast.makeText(this, "Error loading models: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Toast.makeText(this, "Invalid series data", Toast.LENGTH_SHORT).show();
        }
    }

    private void showSolutionDialog(JSONArray solutions, String rawModelName, int seriesPosition) {
        try {
            ArrayList<String> solutionNames = new ArrayList<>();
            ArrayList<String> solutionLinks = new ArrayList<>();
            for (int i = 0; i < solutions.length(); i++) {
                JSONObject solution = solutions.getJSONObject(i);
                String solutionName = solution.getString("name");
                String fileLink = solution.getString("file");
                // Replace "Model Name Not Found" for Samsung brand
                if (brand != null && brand.equalsIgnoreCase("samsung") && !fileLink.contains(rawModelName)) {
                    fileLink = fileLink.replace("Model Name Not Found", rawModelName);
                }
                solutionNames.add(solutionName);
                solutionLinks.add(fileLink);
            }

            // An empty solution list sends the user back to the model dialog of the same series
            // instead of showing an empty dialog.
            if (solutionNames.isEmpty()) {
                Toast.makeText(this, "No solutions available", Toast.LENGTH_SHORT).show();
                showModelDialog(seriesPosition); // Revert to model dialog
                return;
            }

            ArrayAdapter<String> solutionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, solutionNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.image_icon, 0, 0, 0);
                    textView.setCompoundDrawablePadding(16);
                    return view;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Solution");
            // No click listener is given to the builder, so the dialog does not dismiss itself on
            // a tap; item clicks are handled by the listener set on its ListView after show().
            builder.setAdapter(solutionAdapter, null);
            AlertDialog solutionDialog = builder.create();
            // Outside touches are ignored, while the back button still cancels and so triggers the
            // listener below that reopens the model dialog.
            solutionDialog.setCanceledOnTouchOutside(false);
            solutionDialog.setOnCancelListener(dialog -> {
                // Revert to model dialog
                showModelDialog(seriesPosition);
            });
            solutionDialog.show();

            // The dialog builds its list during show(), which is why the list view is read only
            // after that call.
            ListView solutionListView = solutionDialog.getListView();
            if (solutionListView != null) {
                solutionListView.setOnItemClickListener((parent, view, solutionPosition, id) -> {
                    Intent intent = new Intent(this, PdfView.class);
                    // PdfView receives the solution link, the solution name and the model name as
                    // extras; the dialog stays open behind it.
                    intent.putExtra("image_url", solutionLinks.get(solutionPosition));
                    intent.putExtra("solution_name_show", solutionNames.get(solutionPosition));
                    intent.putExtra("brand_name_show", rawModelName); // Use raw model name
                    startActivity(intent);
                });
            } else {
                Toast.makeText(this, "Error: Unable to initialize solution list", Toast.LENGTH_SHORT).show();
                solutionDialog.dismiss();
                showModelDialog(seriesPosition); // Revert to model dialog
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Error loading solutions: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            showModelDialog(seriesPosition); // Revert to model dialog
        } catch (NullPointerException e) {
            Toast.makeText(this, "Invalid solution data", Toast.LENGTH_SHORT).show();
            showModelDialog(seriesPosition); // Revert to model dialog
        }
    }

    /**
     * The user counts as active only when "user_status" is exactly "active"; any other value sets
     * the flag false, so the series request is never sent, and a request or parse error shows the
     * retry button instead.
     */
    private void checkUserStatus(String mobileNumber) {
        String checkUserStatusLink = Constants.LINKS.get("checkUserStatuso");
        // The mobile number is appended to the link as-is, with no separator or encoding added.
        String checkUserStatusUrl = checkUserStatusLink + mobileNumber;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, checkUserStatusUrl, null,
                response -> {
                    try {
                        String userStatus = response.getString("user_status");
                        boolean active = userStatus.equals("active");
                        sharedViewModel.setAccountActivated(active);
                    } catch (JSONException e) {
                        progressBar.setVisibility(View.GONE);
                        errorTextView.setText("Error checking user status: " + e.getMessage());
                        errorTextView.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        Toast.makeText(this, "Error checking user status", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    errorTextView.setText("Error checking user status: " + error.getMessage());
                    errorTextView.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    Toast.makeText(this, "Error checking user status", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(request);
    }

    /**
     * Any exception while deleting is printed and swallowed, so a cache that can't be cleared
     * never stops the activity from starting.
     */
    private void clearCache(Context context) {
        try {
            // Clear internal cache directory
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }

            // Clear external cache directory
            File externalDir = context.getExternalCacheDir();
            if (externalDir != null && externalDir.isDirectory()) {
                deleteDir(externalDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first: children are removed before their directory, and the first child that
     * can't be deleted makes it return false, leaving the remaining siblings and the parent in
     * place.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // Also reached for plain files, which are removed by the same delete call as empty
        // directories.
        return dir.delete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further queued requests are processed once the
        // activity is destroyed.
        requestQueue.stop();
    }

}
