/*
 * Shows six brand cards that open ModelActivity with a brand key, and a search box that looks up
 * model names in every brand JSON file listed in Constants.LINKS. Text of three or more characters
 * clears the results and sends one Volley GET per brand URL. Each response appends matching row
 * labels to searchResults and the matching model objects to allModelsData, so a tapped row maps
 * back to its model. Tapping a row opens a dialog of that model's hardware solutions, and choosing
 * one starts PdfView. An activation flag in SharedViewModel, set by a status request keyed by the
 * stored mobile number, decides whether the brand panel or the activation message is shown.
 */
package com.torretor.circuitbit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandFragment extends Fragment {

    private EditText editTextSearch;
    private ListView listViewResults;
    private ArrayAdapter<String> adapter;
    /**
     * Parallel to allModelsData: entry i of this list is the row label for model object i. Every
     * write clears both lists together or appends to both together, which keeps the indexes
     * aligned for the click handler.
     */
    private ArrayList<String> searchResults;
    private ArrayList<JSONObject> allModelsData;
    /**
     * Searches use requestQueue and the status check uses statusRequestQueue, so cancelAll in
     * fetchJsonData never drops the status request.
     */
    private RequestQueue requestQueue,statusRequestQueue;
    /**
     * Read from Constants.LINKS once, in onCreateView. The order here sets the order in which
     * requests are queued, not the order in which their rows arrive.
     */
    private ArrayList<String> jsonUrls;
    ProgressBar progressBar3;
    CardView infinix, oppo, samsung, tecno, vivo, xiaomi;

    private TextView brandActiveTextView;
    private RelativeLayout brandLayout;
    private SharedViewModel sharedViewModel;

    public BrandFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brand, container, false);

        // LinkManager ব্যবহার করে সার্ভার থেকে লিংক আপডেট আনুন
        LinkManager.updateLinksFromServer(requireContext(), new LinkManager.UpdateCallback() {
            // jsonUrls and the status URL are read from Constants.LINKS further down this method,
            // so a map replaced here after they were read does not reach them.
            @Override
            public void onSuccess() {
                // আপডেট করা লিংক লোড করুন
                Constants.LINKS = LinkManager.getLinks(view.getContext());
            }

            // On failure Constants.LINKS keeps whatever it already held.
            @Override
            public void onFailure(String errorMessage) {


            }
        });

        editTextSearch = view.findViewById(R.id.editTextSearch);
        listViewResults = view.findViewById(R.id.listViewResults);
        requestQueue = Volley.newRequestQueue(requireContext());
        searchResults = new ArrayList<>();
        allModelsData = new ArrayList<>();
        // The adapter wraps searchResults itself, so the search code edits that list in place and
        // calls notifyDataSetChanged instead of building a new adapter. R.id.textViewModel is the
        // TextView inside list_item that shows each label.
        adapter = new ArrayAdapter<>(requireContext(), R.layout.list_item, R.id.textViewModel, searchResults);
        listViewResults.setAdapter(adapter);

        // JSON লিস্ট আপডেট করুন
        jsonUrls = new ArrayList<>(Arrays.asList(
                Constants.LINKS.get("infinix"),
                Constants.LINKS.get("oppo"),
                Constants.LINKS.get("tecno"),
                Constants.LINKS.get("vivo"),
                Constants.LINKS.get("xiaomi"),
                Constants.LINKS.get("samsung")
        ));

        // সার্চ ক্লিয়ার আইকনের ক্লিক ইভেন্ট
        editTextSearch.setOnTouchListener((v, event) -> {
            // Only the release of a touch is tested; down and move events fall through to the
            // field's normal handling. Example: for a field 600 px wide with a 48 px right
            // drawable, a release at x ≥ 552 clears the box.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap counts as a clear-icon tap when it lands within the width of the right
                // compound drawable from the field's own right edge; the layout must set that
                // drawable.
                if (event.getX() >= (editTextSearch.getWidth() - editTextSearch.getCompoundDrawables()[2].getBounds().width())) {
                    editTextSearch.setText(""); // সার্চ বক্স ফাঁকা করুন
                    listViewResults.setVisibility(View.GONE); // ListView লুকিয়ে দিন
                    // Returning true consumes the release. setText("") also fires afterTextChanged
                    // with an empty query, which empties both result lists.
                    return true;
                }
            }
            return false;
        });
        setupSearchListener();
        setupModelClickListener();

        progressBar3 = view.findViewById(R.id.progressBar3);

        infinix = view.findViewById(R.id.infinix);
        oppo = view.findViewById(R.id.oppo);
        samsung = view.findViewById(R.id.samsung);
        tecno = view.findViewById(R.id.tecno);
        vivo = view.findViewById(R.id.vivo);
        xiaomi = view.findViewById(R.id.xiaomi);

        // Each card passes its own lower-case key, which ModelActivity receives as the "brand"
        // extra.
        infinix.setOnClickListener(v -> openModelActivity("infinix"));
        oppo.setOnClickListener(v -> openModelActivity("oppo"));
        samsung.setOnClickListener(v -> openModelActivity("samsung"));
        tecno.setOnClickListener(v -> openModelActivity("tecno"));
        vivo.setOnClickListener(v -> openModelActivity("vivo"));
        xiaomi.setOnClickListener(v -> openModelActivity("xiaomi"));

        brandActiveTextView = view.findViewById(R.id.brandactive);
        brandLayout = view.findViewById(R.id.brandlayout);
        // The provider is scoped to the activity, so every fragment of that activity sees the same
        // activation flag.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);


        //Active or deactive check
        statusRequestQueue = Volley.newRequestQueue(requireContext());
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("myApp", Context.MODE_PRIVATE);
        // With no stored number this is an empty string, and the status URL becomes the base link
        // alone.
        String mobileNumber = sharedPreferences.getString("mobile", "");
        checkUserStatus(mobileNumber);

        // Tied to the view's lifecycle, so the observer stops with this view and a new one is
        // added on each onCreateView. On the false path only visibility changes; checkUserStatus
        // hides the progress bar itself in that case.
        sharedViewModel.getAccountActivated().observe(getViewLifecycleOwner(), isActivated -> {
            if (isActivated) {
                brandActiveTextView.setVisibility(View.GONE);
                brandLayout.setVisibility(View.VISIBLE);
                progressBar3.setVisibility(View.GONE);
            } else {
                brandActiveTextView.setVisibility(View.VISIBLE);
                brandLayout.setVisibility(View.GONE);
            }
        });

        return view;
    }

    private void setupSearchListener() {
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed first. "  ab " has length 2 and only clears the lists,
                // while "abc" clears them and starts a new fetch.
                String searchQuery = s.toString().trim();

                if (searchQuery.length() >= 3) {
                    listViewResults.setVisibility(View.VISIBLE);

                    // The lists are emptied before fetchJsonData so rows from an earlier query
                    // never mix with new ones. The notify call follows at once because the adapter
                    // views the same list.
                    searchResults.clear();
                    allModelsData.clear();
                    adapter.notifyDataSetChanged();

                    fetchJsonData(searchQuery);
                } else {
                    searchResults.clear();
                    allModelsData.clear();
                    adapter.notifyDataSetChanged();
                    // A query of one or two characters hides the list. An empty box leaves the
                    // list's visibility as it was, and the list is empty anyway.
                    if (searchQuery.length() > 0) {
                        listViewResults.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void setupModelClickListener() {
        listViewResults.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check covers a tap that lands after new typing has cleared the lists.
            if (position >= 0 && position < allModelsData.size()) {
                JSONObject modelObject = allModelsData.get(position);

                try {
                    // A model object lacking "model" or "hardware_solutions" throws here, and the
                    // tap does nothing.
                    String rawModelName = modelObject.getString("model");
                    JSONArray solutions = modelObject.getJSONArray("hardware_solutions");
                    showSolutionDialog(solutions, rawModelName, position);
                } catch (JSONException e) {
                }
            }
        });
    }

    private void fetchJsonData(String searchQuery) {
        // completedRequests is a one-element array so the listener classes can increment a shared
        // count. Volley delivers callbacks on the main thread, so the count needs no locking. Each
        // of the requests raises it once, through success, parse failure or network error.
        final int[] completedRequests = {0};
        int totalUrls = jsonUrls.size();

        // Cancelling every pending request on this queue stops replies to an earlier query from
        // adding rows after the lists were cleared.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        for (int i = 0; i < jsonUrls.size(); i++) {
            final String url = jsonUrls.get(i);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The key comes from the file name in the URL; for example, a URL
                                // ending in vivo.json gives "vivo". The response must hold its
                                // root array under that same key. Otherwise the throw below routes
                                // to the catch, and the request is still counted.
                                String brandKey = getBrandKeyFromUrl(url);
                                if (response.has(brandKey)) {
                                    JSONArray brandArray = response.getJSONArray(brandKey);
                                    for (int j = 0; j < brandArray.length(); j++) {
                                        JSONObject seriesObject = brandArray.getJSONObject(j);
                                        Iterator<String> keys = seriesObject.keys();
                                        // Each array element is read as an object that maps a
                                        // series name to its model array. Only the first key from
                                        // keys() is used, and any further keys in the object are
                                        // skipped.
                                        if (keys.hasNext()) {
                                            String seriesKey = keys.next();
                                            JSONArray modelArray = seriesObject.getJSONArray(seriesKey);
                                            for (int k = 0; k < modelArray.length(); k++) {
                                                JSONObject modelObject = modelArray.getJSONObject(k);
                                                if (modelObject.has("model")) {
                                                    String model = modelObject.getString("model");
                                                    // The match is a case-insensitive substring test:
                                                    // the query "note" matches "Redmi Note 12".
                                                    if (model.toLowerCase().contains(searchQuery.toLowerCase())) {
                                                        // Example label: model "A15", series "A Series" and
                                                        // key "samsung" give "A15 (A Series - SAMSUNG)".
                                                        // showSolutionDialog later reads the brand back from
                                                        // this text.
                                                        searchResults.add(model + " (" + seriesKey + " - " + brandKey.toUpperCase() + ")");
                                                        allModelsData.add(modelObject);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Rows already added from this response before a throw stay in
                                    // the lists; only the rest of that brand's file is skipped.
                                    throw new JSONException("JSON রুট অবজেক্টে কী নেই: " + brandKey);
                                }
                                completedRequests[0]++;
                                processCompletion(searchQuery, completedRequests[0], totalUrls);
                            } catch (JSONException e) {
                                completedRequests[0]++;
                                processCompletion(searchQuery, completedRequests[0], totalUrls);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            completedRequests[0]++;
                            processCompletion(searchQuery, completedRequests[0], totalUrls);
                        }
                    });

            // Caching is off, so each search goes to the network instead of Volley's cache.
            jsonObjectRequest.setShouldCache(false);
            requestQueue.add(jsonObjectRequest);
        }
    }

    private void showSolutionDialog(JSONArray solutions, String modelName, int resultPosition) {
        // The clicked row ends in "- BRAND)", the brand whose file the model came from.
        String row = searchResults.get(resultPosition);
        // Example: in "A15 (A Series - SAMSUNG)", lastIndexOf finds the last " - ", +3 skips past
        // it, and length()-1 drops the ")", leaving "SAMSUNG". Using the last separator keeps this
        // right when a series name itself contains " - ".
        String brandName = row.substring(row.lastIndexOf(" - ") + 3, row.length() - 1);
        Activity currentActivity = requireActivity();

        try {
            final ArrayList<String> solutionNames = new ArrayList<>();
            final ArrayList<String> solutionUrls = new ArrayList<>();

            for (int i = 0; i < solutions.length(); i++) {
                JSONObject solution = solutions.getJSONObject(i);
                String name = solution.getString("name");
                // A solution without "name" or "file" throws, and no dialog is shown for the
                // model.
                String url = solution.getString("file");

                // For samsung, the file URL may carry a placeholder text that is replaced with the
                // model name. The comparison ignores case because the row label holds the brand in
                // upper case.
                if (brandName != null && brandName.equalsIgnoreCase("samsung") && url.contains("Model Name Not Found")) {
                    url = url.replace("Model Name Not Found", modelName);
                }

                solutionNames.add(name);
                solutionUrls.add(url);
            }

            // A model with an empty solutions array opens no dialog.
            if (solutionNames.isEmpty()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setTitle("Select Solution");
            // solutionNames and solutionUrls share indexes, so which selects the name and the URL
            // of the same solution.
            builder.setItems(solutionNames.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(currentActivity, PdfView.class);
                    intent.putExtra("image_url", solutionUrls.get(which));
                    intent.putExtra("solution_name_show", solutionNames.get(which));
                    // PdfView receives the model name under the brand_name_show key.
                    intent.putExtra("brand_name_show", modelName);
                    currentActivity.startActivity(intent);
                    dialog.dismiss();
                }
            });

            builder.setOnCancelListener(d -> { });

            AlertDialog dialog = builder.create();
            // Only a list choice or Back closes the dialog; touches outside it are ignored, and
            // the cancel listener does nothing extra.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (JSONException e) {
        }
    }

    private String getBrandKeyFromUrl(String url) {
        // The contains tests run in this order, and the first hit wins. A URL naming none of the
        // six files gives "unknown", and the response is then checked for that key like any other.
        if (url.contains("oppo.json")) {
            return "oppo";
        } else if (url.contains("samsung.json")) {
            return "samsung";
        } else if (url.contains("xiaomi.json")) {
            return "xiaomi";
        } else if (url.contains("vivo.json")) {
            return "vivo";
        } else if (url.contains("infinix.json")) {
            return "infinix";
        } else if (url.contains("tecno.json")) {
            return "tecno";
        } else {
            return "unknown";
        }
    }

    /**
     * Every response refreshes the list, so the ListView always knows the rows added so far.
     */
    private void processCompletion(String searchQuery, int currentCount, int totalCount) {
        adapter.notifyDataSetChanged();
        if (currentCount == totalCount) {
            if (searchResults.isEmpty()) {
            }
        }
    }

    private void checkUserStatus(String mobileNumber) {
        // LINKS ম্যাপ থেকে API URL পান
        String apiUrl = Constants.LINKS.get("checkUserStatuso");
        // The mobile number is appended straight onto the "checkUserStatuso" link with no
        // separator added.
        String url = apiUrl + mobileNumber;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String userStatus = response.getString("user_status");
                            // Only a user_status of exactly "active" sets the shared flag; the
                            // observer then hides the progress bar. Any other status shows the
                            // server's message.
                            if (userStatus.equals("active")) {
                                sharedViewModel.setAccountActivated(true);

                            } else {
                                String message = response.getString("message");
                                brandActiveTextView.setText("Please Active Your Account\n " + message);
                                progressBar3.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // A missing user_status or message field also lands here and shows the
                            // generic text.
                            brandActiveTextView.setText("Please Active Your Account");
                            progressBar3.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        brandActiveTextView.setText("Error: Failed to connect to server");
                        progressBar3.setVisibility(View.GONE);
                    }
                });

        statusRequestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping both queues halts their dispatch. onCreateView builds new queues each time, so
        // a recreated view never reuses these.
        requestQueue.stop();
        statusRequestQueue.stop();
    }

    private void openModelActivity(String brand) {
        // requireContext throws if the fragment is not attached, so the brand cards only work
        // while it is.
        Intent intent = new Intent(requireContext(), ModelActivity.class);
        intent.putExtra("brand", brand);
        startActivity(intent);
    }
}
