/*
 * Each tap of the button starts a RedeemTask with the trimmed code. The task posts the code, and
 * onPostExecute picks the message to show and decides whether to close. The button stays disabled
 * from onPreExecute to onPostExecute, so only one request runs at a time.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;

/**
 * Redeems an access code: the server checks it and gives the user the items it names. The
 * server's message is shown either way; an accepted code closes the screen, and the library
 * screens reload when the user comes back to them.
 */
public class RedeemCouponActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;
    private Button redeemButton;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        appLevel = ApplicationLevel.getInstance();

        AppUtils.setUpToolbar(this, appLevel.getLocalizedString(R.string.apply_access_code, "apply_access_code"));

        EditText codeEdit = findViewById(R.id.access_code_edit);
        codeEdit.setHint(appLevel.getLocalizedString(R.string.access_code_hint, "access_code_hint"));
        progressBar = findViewById(R.id.redeem_progress_bar);
        redeemButton = findViewById(R.id.redeem_button);
        redeemButton.setText(appLevel.getLocalizedString(R.string.redeem, "redeem"));
        // The code is trimmed, so " AB12 " is sent as "AB12". An empty code is still sent, and the
        // server decides.
        redeemButton.setOnClickListener(v -> new RedeemTask(codeEdit.getText().toString().trim()).execute());
    }

    /** POST accessCode/redeem {code} → {response, message}. */
    private class RedeemTask extends AsyncTask<Void, Void, HttpResponse> {
        private final String code;

        RedeemTask(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Disabled so that repeated taps cannot send a second redeem while one is running.
            redeemButton.setEnabled(false);
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("code", code);
            try {
                return ApiClient.post("accessCode/redeem", params);
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException becomes a response with an empty body, so onPostExecute always
                // receives a non-null response.
                return new HttpResponse("", AppUtils.DEFAULT_STATUS);
            }
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            progressBar.setVisibility(View.GONE);
            redeemButton.setEnabled(true);
            // The generic error text stays unless a 200 response carries a readable "message".
            String message = appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
            boolean accepted = false;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject result = new JSONObject(response.getBody());
                    // If "message" is missing, getString throws before "response" is read, so the
                    // generic text is shown and the screen stays open.
                    message = result.getString("message");
                    // A missing or non-boolean "response" counts as not accepted.
                    accepted = result.optBoolean("response");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Toast.makeText(RedeemCouponActivity.this, message, Toast.LENGTH_LONG).show();
            if (accepted) {
                // Only an accepted code closes the screen. On a rejected code, the user stays and
                // can edit and retry.
                finish();
            }
        }
    }
}
