/*
 * Shows the page at the URL extra in a WebView and leaves through a single exit path. Continue and
 * the system back key both go through onBackPressed, which sets HomeScreenActivity's static flag
 * only for a before-logout page.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.swadcooking.android.R;

/**
 * The organisation's message page shown after login (extra is_login) or before logout
 * (is_logout): the page at URL and a Continue button. Leaving a before-logout page (Continue or
 * back) makes the home screen log out when it comes back (HomeScreenActivity.logoutPending).
 */
public class LoginLogoutWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_logout_webview);
        WebView webView = findViewById(R.id.message_webview);
        // With a WebViewClient set, links inside the page load in this WebView instead of being
        // handed to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("URL"));
        // Routed through onBackPressed so that Continue and back set the logout flag the same way.
        findViewById(R.id.continue_button).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("is_logout", false)) {
            // Set before the activity finishes, so the flag is already in place when the home
            // screen comes back.
            HomeScreenActivity.logoutPending = true;
        }
        super.onBackPressed();
    }
}
