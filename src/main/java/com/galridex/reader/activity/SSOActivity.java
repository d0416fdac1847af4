/*
 * Hosts a web sign-on page and watches each navigation for the callback path, turning the first
 * hit into an app login. Both WebViewClient hooks go through onCallback, which matches the path
 * and, guarded by callbackSeen, starts SsoLoginTask at most once. That task builds a login object
 * from the callback's query parameters and hands it to LoginActivity.completeLogin on a background
 * thread. On status 200 it lets LoginActivity.openNextScreen choose the next screen; otherwise it
 * shows a toast and closes.
 */
package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import utils.AppUtils;

/**
 * Single sign-on: the organisation's sign-in page (extra URL, the ssoLoginUrl or ssoSignupUrl
 * setting) in a WebView. The page ends by going to .../sso/callback?authToken=&userId=&email=;
 * that address is not shown: its session is stored and the profile fetched as for a login, and
 * the screen the login was for opens (extras IS_CART_READY, GO_TO_TAB, COURSE_WEB_URL).
 */
public class SSOActivity extends AppCompatActivity {

    /** Set once the callback is seen, so that a second notice of it does nothing. */
    private boolean callbackSeen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso);
        WebView webView = findViewById(R.id.sso_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for the callback keeps the WebView from loading it; other
                // addresses load normally.
                return onCallback(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // loadUrl itself does not go through shouldOverrideUrlLoading, so this hook also
                // checks each page as it starts, and stopLoading cancels the callback page once it
                // is recognised.
                if (onCallback(Uri.parse(url))) {
                    view.stopLoading();
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }

    /** True when the address is the sign-on callback; its login then starts. */
    private boolean onCallback(Uri uri) {
        String path = uri.getPath();
        // Only the path is compared, so any host with a path ending in /sso/callback matches; a
        // URI without a path never does.
        if (path == null || !path.endsWith("/sso/callback")) {
            return false;
        }
        // Both hooks can report the same callback, so the flag keeps a second login task from
        // starting; true is still returned so the page stays unloaded.
        if (!callbackSeen) {
            callbackSeen = true;
            // The thread pool executor runs this in parallel instead of queueing it on the default
            // serial executor.
            new SsoLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
        return true;
    }

    /** Stores the callback's session and fetches the profile; the result is that call's status. */
    private class SsoLoginTask extends AsyncTask<Uri, Void, Integer> {

        @Override
        protected Integer doInBackground(Uri... uris) {
            try {
                // A missing parameter gives null from getQueryParameter, and put with a null value
                // removes the key instead of throwing, so the login object then simply lacks that
                // key.
                JSONObject login = new JSONObject()
                        .put("userId", uris[0].getQueryParameter("userId"))
                        .put("authToken", uris[0].getQueryParameter("authToken"));
                // The email is passed beside the login object, not inside it; the returned status
                // is compared with 200 in onPostExecute.
                return LoginActivity.completeLogin(SSOActivity.this, login, uris[0].getQueryParameter("email"), "");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return AppUtils.DEFAULT_STATUS;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (status == 200) {
                LoginActivity.openNextScreen(SSOActivity.this);
            } else {
                Toast.makeText(SSOActivity.this, ApplicationLevel.getInstance()
                        .getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                // callbackSeen stays set after a failure, so a new attempt needs the screen to be
                // opened again.
                finish();
            }
        }
    }
}
