/*
 * Displays a book's HTML in a WebView and prefers a cached file over a network fetch. onCreate
 * reads the intent extras and checks the cache file through BookCacheUtils. It then either reads
 * that file on the spot and calls showContent, or starts ContentTask, whose onPostExecute goes to
 * showContent, to logout, or to an error toast. showContent is the one place that hides the
 * progress bar and loads the page, using the API base URL as base so relative links resolve
 * against the server.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import jh.BookCacheUtils;
import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;

/**
 * Shows a reflowable book's HTML in a WebView: from its downloaded file when BOOK_DOWNLOAD_FLAG
 * is set and the file is there, else from books/{id}/content. Extras: BOOK_ID_EXIST,
 * BOOK_TITLE, BOOK_DOWNLOAD_FLAG.
 */
public class ReflowReaderActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private String bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reflow_reader);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        webView = findViewById(R.id.reader_web_view);
        progressBar = findViewById(R.id.reader_progress_bar);
        bookId = getIntent().getStringExtra("BOOK_ID_EXIST");
        File file = BookCacheUtils.getBookFile(this, bookId);
        // Both conditions are needed: a file left behind while the flag is off is ignored, and a
        // missing file with the flag on falls through to the network.
        if (getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", false) && file.exists()) {
            try {
                // The whole file is read on the main thread and decoded as UTF-8; an IOException
                // falls through to the network fetch below instead of leaving the screen blank.
                showContent(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // Returning here skips the network task, which would otherwise load the page a
                // second time.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when there is no usable cached copy or reading it failed.
        new ContentTask().execute();
    }

    private void showContent(String html) {
        progressBar.setVisibility(View.GONE);
        webView.loadDataWithBaseURL(ApiClient.getBaseUrl(), html, "text/html", "UTF-8", null);
    }

    /** Loads the book's HTML from the server; an auth mismatch logs the user out. */
    private class ContentTask extends AsyncTask<Void, Void, HttpResponse> {
        @Override
        protected HttpResponse doInBackground(Void... params) {
            try {
                // The third argument is true here, where the fetch in SwitchOrgActivity passes
                // false for its calls without auth.
                return ApiClient.get("books/" + bookId + "/content", new HashMap<>(), true);
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure becomes an empty body with AppUtils.DEFAULT_STATUS, so
                // onPostExecute never receives null.
                return new HttpResponse("", AppUtils.DEFAULT_STATUS);
            }
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // The body text is checked before the status, so this message logs the user out
            // whatever the status code is.
            if (response.getBody().equals("Auth token do not match")) {
                AppUtils.logout(ReflowReaderActivity.this);
                finish();
            } else if (response.getStatusCode() == 200) {
                showContent(response.getBody());
            } else {
                // The bar is hidden here because showContent, which normally hides it, is not
                // called on this path.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ReflowReaderActivity.this, ApplicationLevel.getInstance().getLocalizedString(
                        R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
