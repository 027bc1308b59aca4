/*
 * Builds the profile screen from server data and lets the user log out or open a support chat.
 * onCreateView finds the views, creates one Volley queue and sends three requests on it.
 * fetchProfile POSTs for the name, number, country and picture. checkUserStatus and
 * checkWarningStatus each GET the status address with the stored mobile appended: one turns the
 * expiry date into a days-left label, the other shows or hides the warning. Volley delivers the
 * replies on the main thread, where they write straight into the views, and onDestroyView cancels
 * whatever is still pending.
 */
package com.torretor.circuitbit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    TextView username,Countryname,mobilenumber,warning;
    Button btnlogout;
    ImageView tgid,profileimage;
    RelativeLayout layoutprofile;
    ProgressBar progressBar2;
    TextView daysLeftTextView;
    /**
     * Created in onCreateView, shared by the three requests and stopped in onDestroyView; a new
     * queue is built each time the view is recreated.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_profile, container, false);
        username=fragmentView.findViewById(R.id.username);
        Countryname=fragmentView.findViewById(R.id.Countryname);
        mobilenumber=fragmentView.findViewById(R.id.mobilenumber);
        btnlogout=fragmentView.findViewById(R.id.btnlogout);
        warning=fragmentView.findViewById(R.id.warning);
        profileimage=fragmentView.findViewById(R.id.profileimage);
       layoutprofile=fragmentView.findViewById(R.id.layoutprofile);
       progressBar2=fragmentView.findViewById(R.id.progressBar2);
       daysLeftTextView=fragmentView.findViewById(R.id.daysLeftTextView);
       // All three requests use the requestQueue field, so it is set before any of them.
       requestQueue = Volley.newRequestQueue(requireContext());
       fetchProfile();
        // The mobile comes from the "myApp" preferences, and both status requests are sent
        // whatever value is stored there.
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("myApp", Context.MODE_PRIVATE);
        String mobileNumber = sharedPreferences.getString("mobile", "");
        checkUserStatus(mobileNumber);
        checkWarningStatus(mobileNumber);
        btnlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout overwrites the stored mobile instead of removing it. apply updates memory
                // at once and writes to disk in the background. The host activity is then finished
                // so it leaves the back stack behind LoginActivity.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("mobile", "");
                editor.apply();
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
                requireActivity().finish();

            }
        });
        tgid=fragmentView.findViewById(R.id.tgid);
        tgid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTGAppChat("sample_support");
            }
        });

        return fragmentView;
    }
    /**
     * POSTs the key and the stored mobile, read through MainActivity.sharedPreferences. All four
     * response fields are required. If one is missing, the progress bar is hidden and the profile
     * layout stays hidden.
     */
    private void fetchProfile() {
        String url = Constants.LINKS.get("Profile");


        JSONObject jsonObject=new JSONObject();

        try {
            jsonObject.put("key",MyMethods.MY_KEY);
            jsonObject.put("mobile",MainActivity.sharedPreferences.getString("mobile",""));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest objectRequest=new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString turns non-string values into text, so, for example, a numeric
                    // mobilenum is still displayed.
                    String result=response.getString("result");
                    String mobilenum=response.getString("mobilenum");
                    String countrynm=response.getString("countrynm");
                    String image=response.getString("image");

                    username.setText(result);
                    mobilenumber.setText(mobilenum);
                    Countryname.setText(countrynm);

                    // Picasso fetches the picture asynchronously; the layout is shown at once
                    // without waiting for it.
                    Picasso.get().load(image).into(profileimage);
                   layoutprofile.setVisibility(View.VISIBLE);
                   progressBar2.setVisibility(View.GONE);


                } catch (JSONException e) {
                    progressBar2.setVisibility(View.GONE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar2.setVisibility(View.GONE);
                // requireContext throws IllegalStateException if the fragment has been detached by
                // the time the error arrives.
                AlertDialog.Builder dialog=new AlertDialog.Builder(requireContext());
                dialog.setTitle("Server Response Error");
                dialog.setMessage("Please Check Your Internet And Try Again");
                AlertDialog alertDialog=dialog.create();
                alertDialog.show();

            }
        });
        requestQueue.add(objectRequest);

    }
    private void checkUserStatus(String mobileNumber) {
        String checkUserStatusLink = Constants.LINKS.get("checkUserStatuso");
        // The address is built by plain concatenation, so the mobile is added unencoded.
        String url = checkUserStatusLink + mobileNumber;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // user_status is read before status is checked, so a reply without it
                            // shows the parsing error even when status is not success.
                            String userStatus = response.getString("user_status");

                            // Only the exact string "success" leads to the expiry calculation; any
                            // other status shows the server's message field.
                            if (status.equals("success")) {
                                String expiryDateStr = response.getString("expiry_date");



                                // Calculate and display days left
                                String daysLeftMessage = calculateDaysLeft(expiryDateStr, userStatus);
                                daysLeftTextView.setText(daysLeftMessage);

                            } else {
                                String message = response.getString("message");
                                daysLeftTextView.setText("Error: " + message);
                            }
                        } catch (Exception e) {
                            daysLeftTextView.setText("Error parsing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        daysLeftTextView.setText("Error: Failed to connect to server");
                    }
                }
        );

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns the text for the days-left view. It is "deactivated" when the status says so, when
     * the expiry has passed, or when anything fails to parse; otherwise it is the months and days
     * to the expiry.
     */
    private String calculateDaysLeft(String expiryDateStr, String userStatus) {
        try {
            // Expiry date comes in yyyy-MM-dd HH:mm:ss format
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parsed in the device's default time zone. A null or malformed string throws, and the
            // catch returns "deactivated", even when the status is active.
            Date expiryDate = sdf.parse(expiryDateStr);
            Date currentDate = new Date(); // now

            // Deactivate status மட்டும் check பண்ணு
            if (userStatus.equals("deactivated")) {
                return "deactivated";
            }

            // Expiry date <= current datetime means deactivated
            if (expiryDate.getTime() <= currentDate.getTime()) {
                return "deactivated";
            }

            // Difference in java.time (years, months, days)
            LocalDate currentLocalDate = LocalDate.of(
                    currentDate.getYear() + 1900,
                    currentDate.getMonth() + 1,
                    currentDate.getDate()
            );
            LocalDate expiryLocalDate = LocalDate.of(
                    expiryDate.getYear() + 1900,
                    expiryDate.getMonth() + 1,
                    expiryDate.getDate()
            );

            Period period = Period.between(currentLocalDate, expiryLocalDate);

            // Whole years count as months. For example, the 10th of one month to the 25th of the
            // next gives "1 months and 15 days Left", and a year and two months gives "14 months Left".
            int months = (int) period.toTotalMonths();
            int days = period.getDays();

            // Both parts are zero or positive because the expiry date is today or later. An expiry
            // exactly one month away has a days part of 0 and gives "1 months Left".
            if (months > 0 && days > 0)
                return months + " months and " + days + " days Left";
            else if (months > 0)
                return months + " months Left";
            else if (days >= 0)
                return days + " days Left";   // இன்றும் 0 days இருந்தா கூட காட்டும்

        } catch (Exception e) {
            return "deactivated";
        }

        // safety net-ஆ இங்க வந்தாலும் deactivated
        return "deactivated";
    }

    /**
     * Sends its own GET to the same address as checkUserStatus and reads only user_status. Exactly
     * "active" hides the warning and any other value shows it; a parse or network error leaves the
     * warning as the layout set it.
     */
    private void checkWarningStatus(String mobileNumber) {
        String checkUserStatusLink = Constants.LINKS.get("checkUserStatuso");
        String url = checkUserStatusLink + mobileNumber;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String userStatus = response.getString("user_status");

                            if (userStatus.equals("active")) {
                                warning.setVisibility(View.GONE);
                            } else {
                                warning.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        requestQueue.add(jsonObjectRequest);
    }

    /** Replies that arrive after the view is gone are dropped, since they need its context. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The filter accepts every request, so pending calls from all three methods are cancelled
        // before the queue stops.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }

    /**
     * Opens the chat page for the given id with a view intent. If no installed app handles it,
     * startActivity throws, and the exception is only printed.
     */
    private void openTGAppChat(String id) {
        try {
            String url = "https://t.me/"+id;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
