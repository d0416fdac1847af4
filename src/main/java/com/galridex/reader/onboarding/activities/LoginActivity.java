/*
 * Drives sign-in in three stages: onCreate either hands off to the SSO screen or builds the form,
 * onLoginClick checks that both fields are filled and starts LoginTask, and LoginTask posts the
 * credentials off the main thread. The two public static methods, completeLogin and
 * openNextScreen, take the Context or Activity they need; completeLogin stores the session and
 * fetches the profile, and openNextScreen routes by this screen's incoming extras, so the routing
 * extras must be carried through to here. The progress dialog is the one piece of state shared
 * between the activity and its task.
 */
package com.galridex.reader.onboarding.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.SSOActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.swadcooking.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * The login screen: email and password against the server, or the organisation's single sign-on
 * page when its ssoEnabled setting is on. The extras say what the login is for (IS_CART_READY,
 * GO_TO_TAB, BOOK_ENTITY_FLAG, COURSE_WEB_URL, as for sign-up); after the login that screen
 * opens. "Sign up" opens UserSignUpActivity with the same extras.
 */
public class LoginActivity extends AppCompatActivity {

    private ApplicationLevel app;
    private PreferenceHelper prefs;
    private EditText emailInput, passwordInput;
    /**
     * Built on the first attempt and reused; shown for the whole of each LoginTask run.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationLevel.getInstance();
        prefs = PreferenceHelper.getInstance(getApplicationContext());

        // With SSO on, all incoming extras are forwarded so the routing information survives, and
        // finish() plus return skip inflating the form, leaving the view fields null.
        if (prefs.getSettingBoolean("ssoEnabled", false)) {
            Intent ssoIntent = new Intent(this, SSOActivity.class).putExtras(getIntent());
            ssoIntent.putExtra("URL", prefs.getOrgSetting("ssoLoginUrl"));
            startActivity(ssoIntent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        emailInput = findViewById(R.id.login_email);
        passwordInput = findViewById(R.id.login_password);
        Button loginButton = findViewById(R.id.login_button);
        TextView signUpLink = findViewById(R.id.sign_up);

        emailInput.setHint(app.getLocalizedString(R.string.email, "email"));
        passwordInput.setHint(app.getLocalizedString(R.string.login_password_hint, "login_password_hint"));
        loginButton.setText(app.getLocalizedString(R.string.login, "login"));
        signUpLink.setText(app.getLocalizedString(R.string.login_sign_up_link, "login_sign_up_link"));

        loginButton.setOnClickListener(this::onLoginClick);
        // Sign-up gets the same extras and the login screen closes, so back does not return here.
        signUpLink.setOnClickListener(v -> {
            startActivity(new Intent(this, UserSignUpActivity.class).putExtras(getIntent()));
            finish();
        });
    }

    private void onLoginClick(View view) {
        // The email is trimmed but the password is sent as typed, spaces included.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Only emptiness is checked, email first, so with both fields empty just the email message
        // shows.
        if (email.isEmpty()) {
            toast(app.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
        } else if (password.isEmpty()) {
            toast(app.getLocalizedString(R.string.please_enter_password, "please_enter_password"));
        } else {
            // THREAD_POOL_EXECUTOR lets the task start at once instead of waiting behind other
            // AsyncTasks on the default serial executor.
            new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password);
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * POST login with the organisation's prefixed email; on 200 the session is stored and the
     * profile fetched. The result is the status of the failing call, or 200.
     */
    private class LoginTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginActivity.this);
                // Not cancelable, so the user cannot dismiss it and tap login again while the
                // request runs.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(app.getLocalizedString(R.string.logging_in, "logging_in"));
            }
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Map<String, String> httpParams = new HashMap<>();
            httpParams.put("email", prefs.getEmailPrefix() + "-" + params[0]);
            httpParams.put("password", params[1]);
            httpParams.put("app", "android");
            httpParams.put("deviceId", AppUtils.getDeviceId(LoginActivity.this));
            httpParams.put("model", app.getDeviceModel());
            httpParams.put("osversion", app.getOsVersion());
            // pubId is sent only when a value is stored.
            if (!prefs.getPubId().isEmpty()) {
                httpParams.put("pubId", prefs.getPubId());
            }
            try {
                HttpResponse response = ApiClient.post("login", httpParams);
                // A non-200 login status is returned as is; onPostExecute shows the login-failed
                // message only for 400.
                if (response.getStatusCode() != 200) {
                    return response.getStatusCode();
                }
                JSONObject login = new JSONObject(response.getBody());
                // The stored email is the server's userEmail when present, else the typed one
                // without the prefix.
                return completeLogin(LoginActivity.this, login, login.optString("userEmail", params[0]), params[1]);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return AppUtils.DEFAULT_STATUS;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            progressDialog.dismiss();
            // 200 here needs both calls to succeed: if the login worked but the profile fetch did
            // not, the session is already stored yet the generic message shows and this screen
            // stays.
            if (status == 200) {
                openNextScreen(LoginActivity.this);
            } else if (status == 400) {
                toast(app.getLocalizedString(R.string.login_failed_alert, "login_failed_alert"));
            } else {
                toast(app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
            }
        }
    }

    /**
     * Stores the session of a login answer ({_id, userId, authToken, microserviceAuthToken,
     * communityToken, downloadedBooks | downloadedCourses, phone}) as sign-up does, then fetches
     * the user's profile (GET /user/getById). Runs off the main thread; returns the profile call's
     * status.
     */
    public static int completeLogin(Context context, JSONObject login, String email, String password)
            throws JSONException, IOException {
        ApplicationLevel app = ApplicationLevel.getInstance();
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        // userId and authToken are required (getString throws JSONException); the other fields
        // fall back to "" through optString.
        String userId = login.getString("userId");
        app.setSessionId(login.optString("_id"));
        app.setUserId(userId);
        app.setAuthToken(login.getString("authToken"));
        app.setMicroserviceAuthToken(login.optString("microserviceAuthToken"));
        app.setCommunityToken(login.optString("communityToken"));
        // When both lists are present only downloadedBooks is stored, and only it is synced for
        // the user.
        if (login.has("downloadedBooks")) {
            prefs.setDownloadedBooks(login.getJSONArray("downloadedBooks").toString());
            prefs.syncDownloadedBooks(context, userId);
        } else if (login.has("downloadedCourses")) {
            prefs.setDownloadedCourses(login.getJSONArray("downloadedCourses").toString());
        }
        prefs.saveLoginDetails(email, password, login.optString("phone", ""), "", userId, login.getString("authToken"));

        // Runs after the session fields above are set; its status, not the login's, becomes the
        // method's result.
        HttpResponse response = ApiClient.get("/user/getById", new HashMap<>());
        if (response.getStatusCode() == 200) {
            JSONObject profile = new JSONObject(response.getBody());
            // Without loginToken in the profile, whatever was stored before is left unchanged.
            if (profile.has("loginToken")) {
                prefs.setLoginToken(profile.getString("loginToken"));
            }
            prefs.setUserProfile(profile.toString());
            // Runs after setUserProfile, reading the access back from prefs.
            AppUtils.setUserAccess(prefs.getUserAccess());
        }
        return response.getStatusCode();
    }

    /**
     * After a login, opens what it was for, as sign-up does: the course page (COURSE_WEB_URL),
     * the checkout (IS_CART_READY "true"), the book or course screen beneath (BOOK_ENTITY_FLAG),
     * else home on GO_TO_TAB; without a tab, on the library when the login was asked for it
     * (AppUtils.openLibraryAfterLogin), else on the store. The login screen closes.
     */
    public static void openNextScreen(Activity activity) {
        Intent extras = activity.getIntent();
        String courseWebUrl = extras.getStringExtra("COURSE_WEB_URL");
        String goToTab = extras.getStringExtra("GO_TO_TAB");
        // Only the first matching case acts: with both COURSE_WEB_URL and IS_CART_READY set, just
        // the course page opens.
        if (courseWebUrl != null) {
            activity.startActivity(AppUtils.getWebViewIntent(activity).putExtra("COURSE_WEB_URL", courseWebUrl));
        } else if ("true".equals(extras.getStringExtra("IS_CART_READY"))) {
            activity.startActivity(new Intent(activity, BillingDetailsActivity.class));
        } else if (!extras.getBooleanExtra("BOOK_ENTITY_FLAG", false)) {
            if (goToTab == null || goToTab.isEmpty()) {
                goToTab = AppUtils.openLibraryAfterLogin ? AppUtils.getDefaultLibraryTab(activity) : "Store";
            }
            Intent home = new Intent(activity, HomeActivity.class);
            home.putExtra("GO_TO_TAB", goToTab);
            home.putExtra("IS_FROM_LOGIN_REGISTER", true);
            // CLEAR_TASK with NEW_TASK empties the back stack, so back from home cannot return to
            // the login or anything before it.
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(home);
        }
        // Runs on every path, including the one that starts nothing.
        activity.finish();
    }
}
