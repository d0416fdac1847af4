/*
 * Runs a search typed into one field and shows the results in whatever view fits the screen that
 * opened it. The keyboard's search action calls search, which hides the keyboard and then either
 * swaps a fragment into search_container with the query in its arguments or starts a SearchTask.
 * SearchTask is a template: onPreExecute shows the progress bar, doInBackground fills a list
 * through the subclass's find, and onPostExecute hides the bar, passes the list to show and, when
 * the list is empty, shows the no-result text. StoreSearchTask fills the grid RecyclerView and
 * BookmarkSearchTask the plain ListView.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import adapters.ItemsAdapter;
import app.discussion.DiscussionFragment;
import fragments.AffiliateFragment;
import network.HttpResponse;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * Search, from the home screen's action bar and the store lists. FROM_TAB says what is searched:
 * "Public Forum" shows the forum feed (FEED_TYPE) for the query, "Affiliate Links" the user's
 * links whose title has it, "My Bookmarks" the user's bookmarks whose title has it; without it
 * the store's items of every type are searched.
 */
public class SearchActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;
    private String fromTab;
    private View progressBar;
    private TextView noResultText;
    private RecyclerView storeResults;
    private ListView bookmarkResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        appLevel = ApplicationLevel.getInstance();
        fromTab = getIntent().getStringExtra("FROM_TAB");

        AppUtils.setUpToolbar(this, appLevel.getLocalizedString(R.string.search, "search"));

        progressBar = findViewById(R.id.search_progress_bar);
        noResultText = findViewById(R.id.no_result_text);
        storeResults = findViewById(R.id.search_results);
        // The column count comes from a resource integer, so it can differ by screen
        // configuration.
        storeResults.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_columns_count_list)));
        bookmarkResults = findViewById(R.id.bookmark_results);

        EditText searchEdit = findViewById(R.id.search_edit);
        searchEdit.setHint(appLevel.getLocalizedString(R.string.search, "search"));
        // Only the keyboard's search action starts a search; other actions return false so their
        // default handling still runs.
        searchEdit.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimmed, so a query of spaces becomes empty; an empty query is still searched.
                search(view.getText().toString().trim());
                return true;
            }
            return false;
        });
    }

    private void search(String query) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(findViewById(R.id.search_edit).getWindowToken(), 0);
        // Hidden before each search so an earlier no-result message does not stay over new
        // results.
        noResultText.setVisibility(View.GONE);
        // Fragments read the query under SEARCH_QUERY; the forum fragment also needs a feed type,
        // which is All when none was passed in.
        Bundle args = new Bundle();
        args.putString("SEARCH_QUERY", query);
        if ("Public Forum".equals(fromTab)) {
            String feedType = getIntent().getStringExtra("FEED_TYPE");
            args.putString("FEED_TYPE", feedType == null ? "All" : feedType);
            showFragment(new DiscussionFragment(), args);
        } else if ("Affiliate Links".equals(fromTab)) {
            args.putBoolean("IS_LINK", true);
            showFragment(new AffiliateFragment(), args);
        } else if ("My Bookmarks".equals(fromTab)) {
            // The bookmark and store cases fill views of this activity instead of a fragment.
            new BookmarkSearchTask(query).execute();
        } else {
            new StoreSearchTask(query).execute();
        }
    }

    private void showFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // replace removes any fragment an earlier search put in the container, so only the latest
        // search's fragment is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.search_container, fragment).commit();
    }

    /** Finds the results in the background behind the progress bar, then shows them or says there are none. */
    private abstract class SearchTask<T> extends AsyncTask<Void, Void, ArrayList<T>> {
        /**
         * The trimmed query, used by find and by the no-result message.
         */
        final String query;

        SearchTask(String query) {
            this.query = query;
        }

        /**
         * Runs on the background thread and adds matches to the given list; if it throws, whatever
         * it added before the exception is kept.
         */
        abstract void find(ArrayList<T> results) throws IOException, JSONException;

        /**
         * Runs on the main thread with the finished list, even when that list is empty.
         */
        abstract void show(ArrayList<T> results);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<T> doInBackground(Void... voids) {
            // The list is created here and always returned, so onPostExecute never gets null; a
            // failure partway through yields a partial or empty list, and an empty one leads to
            // the no-result message.
            ArrayList<T> results = new ArrayList<>();
            try {
                find(results);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<T> results) {
            progressBar.setVisibility(View.GONE);
            // show runs before the empty check so that earlier results are replaced by an empty
            // adapter instead of staying on screen.
            show(results);
            if (results.isEmpty()) {
                // The message is formatted with the query as its argument, so the text names what
                // was searched for.
                noResultText.setText(appLevel.getFormattedString(R.string.no_result_found, "no_result_found", query));
                noResultText.setVisibility(View.VISIBLE);
            }
        }
    }

    /** The store items of every type whose title has the query (subFilters, type "all"). */
    private class StoreSearchTask extends SearchTask<BookEntity> {

        StoreSearchTask(String query) {
            super(query);
        }

        @Override
        void find(ArrayList<BookEntity> results) throws IOException, JSONException {
            Map<String, String> search = new HashMap<>();
            search.put("searchQuery", query);
            // The type all and the map's searchQuery go to AppUtils.fetchStorePage; a non-200
            // status adds nothing, which ends in the no-result message.
            HttpResponse response = AppUtils.fetchStorePage("all", 50, search);
            if (response.getStatusCode() == 200) {
                // Parsing uses the same type string as the request and the user's stored country.
                results.addAll(AppUtils.parseStorePage(response.getBody(), "all",
                        PreferenceHelper.getInstance(SearchActivity.this).getCountry()));
            }
        }

        @Override
        void show(ArrayList<BookEntity> results) {
            storeResults.setAdapter(new ItemsAdapter(SearchActivity.this, results, "all"));
        }
    }

    /** The titles of the user's bookmarks that have the query. */
    private class BookmarkSearchTask extends SearchTask<String> {

        BookmarkSearchTask(String query) {
            super(query);
        }

        @Override
        void find(ArrayList<String> results) throws JSONException {
            Map<String, String> params = new HashMap<>();
            // Only the first 100 bookmarks (skip 0) are fetched and matching happens on the
            // device, so bookmarks beyond them are never searched.
            params.put("limit", "100");
            params.put("skip", "0");
            JSONObject bookmarks = AppUtils.getJson("bookmark/list", params);
            // A null reply counts as no bookmarks; a reply without data throws JSONException,
            // which leaves the list empty.
            JSONArray data = bookmarks == null ? new JSONArray() : bookmarks.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                // optString gives an empty string for a missing title, and that matches only an
                // empty query.
                String title = data.getJSONObject(i).optString("title");
                // Both sides are lowercased with Locale.ROOT so the match ignores case the same
                // way in every locale; for example, a title Soup matches the queries SOUP and
                // soup.
                if (title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                    results.add(title);
                }
            }
        }

        @Override
        void show(ArrayList<String> results) {
            bookmarkResults.setAdapter(new ArrayAdapter<>(SearchActivity.this, android.R.layout.simple_list_item_1, results));
        }
    }
}
