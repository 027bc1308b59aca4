/*
 * Collects a name and a mobile number, refreshes the stored links from the server, then posts a
 * registration to the "login" link. The mobile number is saved, the links are copied into
 * Constants.LINKS and MainActivity is started only after the server answers "success". A refusal,
 * a network error or a failed link refresh each end in a toast and leave the screen open.
 */
package com.torretor.circuitbit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hbb20.CountryCodePicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. It registers the name, mobile and country with the server's "login" link and
 * stores the mobile number that the other screens read from the "myApp" preferences.
 */
public class LoginActivity extends AppCompatActivity {
    private CountryCodePicker ccp;
    private EditText nameEdit, mobileEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ccp = findViewById(R.id.ccp);
        nameEdit = findViewById(R.id.name);
        mobileEdit = findViewById(R.id.mobile);
        Button btnlogin = findViewById(R.id.btnlogin);
        btnlogin.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        // Both fields are trimmed, so input made only of spaces counts as empty.
        String name = nameEdit.getText().toString().trim();
        String mobile = mobileEdit.getText().toString().trim();
        // The name is checked before the mobile, so only one field shows an error at a time, and
        // nothing is sent until both are filled.
        if (name.isEmpty()) {
            nameEdit.setError("Please enter your name");
            return;
        }
        if (mobile.isEmpty()) {
            mobileEdit.setError("Please enter your mobile number");
            return;
        }
        // The links are refreshed first because register reads the "login" URL from them; without
        // a successful refresh no request is built.
        LinkManager.updateLinksFromServer(this, new LinkManager.UpdateCallback() {
            @Override
            public void onSuccess() {
                register(name, mobile);
            }

            @Override
            public void onFailure(String reason) {
                Toast.makeText(LoginActivity.this, "Sign in failed: " + reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void register(String name, String mobile) {
        CountryPickerUtils.CountryDetails country = CountryPickerUtils.getCountryDetails(ccp);
        JSONObject body = new JSONObject();
        try {
            body.put("key", MyMethods.MY_KEY);
            body.put("name", name);
            body.put("mobile", mobile);
            body.put("country", country.countryName);
            body.put("code", country.phoneCode);
            body.put("device_id", DeviceUtils.getDeviceId(this));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                LinkManager.getLinkByKey(this, "login"), body,
                response -> {
                    // optString yields an empty string when "status" is absent, so a reply without
                    // it is handled as a refusal.
                    if ("success".equals(response.optString("status"))) {
                        // MainActivity checks this stored number at launch, so saving it is what
                        // takes later launches past the sign-in screen.
                        getSharedPreferences("myApp", Context.MODE_PRIVATE).edit().putString("mobile", mobile).apply();
                        Constants.LINKS = LinkManager.getLinks(this);
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(this, response.optString("message", "Sign in failed"), Toast.LENGTH_LONG).show();
                    }
                },
                error -> Toast.makeText(this, "Sign in failed: " + error, Toast.LENGTH_LONG).show());
        Volley.newRequestQueue(this).add(request);
    }
}
