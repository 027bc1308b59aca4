/*
 * Fetches a JSON object of named links from a server URL assembled from string resources. The
 * request is signed by sending the current Unix time and its HMAC-SHA256 as headers. A successful
 * response is stored unchanged in SharedPreferences, and getLinks and getLinkByKey parse that
 * stored text again on each call. Until one update has succeeded, both readers find nothing: an
 * empty map or null. Results of an update reach the caller only through UpdateCallback, and the
 * callback may be null.
 */
package com.torretor.circuitbit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LinkManager {

    private static final String TAG = "LinkManager";
    /**
     * Shared by saveLinksJson and both readers. The writer and readers must use the same file and
     * key, or the readers see nothing.
     */
    private static final String PREF_NAME = "my_app_prefs";
    private static final String KEY_LINKS_JSON = "links_json";
    /**
     * Its UTF-8 bytes are the HMAC key, and the server must hold the same key for the signature to
     * match.
     */
    private static final String SECRET_KEY = "YOUR_HMAC_SECRET_KEY";

    /**
     * Each path of a request calls onSuccess or onFailure on the callback it was given, unless
     * that callback is null.
     */
    public interface UpdateCallback {
        void onSuccess();

        void onFailure(String reason);
    }

    public static void updateLinksFromServer(Context context, UpdateCallback callback) {
        // The seven string resources are joined in this order to form the request URL.
        final String serverUrl = context.getString(R.string.url1) + context.getString(R.string.url2) + context.getString(R.string.app) + context.getString(R.string.domain) + context.getString(R.string.data) + context.getString(R.string.link) + context.getString(R.string.cd);
        // A new queue is created on every call, and each response path stops it once the single
        // request completes.
        RequestQueue queue = Volley.newRequestQueue(context);

        // Seconds since the epoch: for example, 1234567 ms becomes "1234".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        // The server verifies this signature of the Unix timestamp
        String signature = generateHMAC(timestamp, SECRET_KEY);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, serverUrl,
                response -> {
                    // The queue serves this one request, so it stops once the answer is in.
                    queue.stop();
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // A body carrying an error key counts as a failure. Nothing is saved, so
                        // the previously stored links stay readable.
                        if (jsonObject.has("error")) {
                            Log.e(TAG, "Server error: " + jsonObject.getString("error"));
                            if (callback != null) callback.onFailure(jsonObject.getString("error"));
                            return;
                        }

                        // The whole response text replaces the stored copy. apply() writes to disk
                        // in the background but updates the in-memory prefs at once.
                        saveLinksJson(context, response);
                        Log.d(TAG, "Links updated successfully from server");

                        if (callback != null) callback.onSuccess();

                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing JSON: " + e.getMessage());
                        if (callback != null) callback.onFailure(e.getMessage());
                    }
                },
                error -> {
                    queue.stop();
                    // Volley errors can have a null message, so a fallback text is logged and
                    // passed on.
                    Log.e(TAG, "Failed to update links: " + (error.getMessage() != null ? error.getMessage() : "Unknown error"));
                    if (callback != null)
                        callback.onFailure(error.getMessage() != null ? error.getMessage() : "Network error");
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Timestamp", timestamp);
                headers.put("X-Signature", signature);
                return headers;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Returns the MAC as lowercase hex. The 32 bytes of a SHA-256 MAC give 64 characters, and a
     * byte of 0x0A becomes "0a".
     */
    private static String generateHMAC(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKeySpec);
            byte[] hmacBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

            StringBuilder result = new StringBuilder();
            for (byte b : hmacBytes) {
                result.append(String.format("%02x", b));
            }
            return result.toString();

        } catch (Exception e) {
            Log.e(TAG, "Error generating HMAC: " + e.getMessage());
            // On failure the request is still sent, with an empty X-Signature header.
            return "";
        }
    }

    private static void saveLinksJson(Context context, String jsonString) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_LINKS_JSON, jsonString);
        editor.apply();
    }

    /**
     * A new map is built on each call, and it is empty when nothing is stored. If parsing fails
     * partway, only the entries copied so far are returned, and getString turns non-string values
     * into their string form.
     */
    public static Map<String, String> getLinks(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonString = sharedPref.getString(KEY_LINKS_JSON, null);
        Map<String, String> links = new HashMap<>();

        if (jsonString == null) {
            Log.d(TAG, "No links found in SharedPreferences");
            return links;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                links.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON: " + e.getMessage());
        }

        return links;
    }


    /**
     * Returns null when nothing is stored, when the key is absent or when the stored text does not
     * parse, so callers must handle null.
     */
    public static String getLinkByKey(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonString = sharedPref.getString(KEY_LINKS_JSON, null);
        if (jsonString == null) return null;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has(key)) {
                return jsonObject.getString(key);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON for key " + key + ": " + e.getMessage());
        }

        return null;
    }

}
