/*
 * Shows a paged grid of store items of one type, seeded from JSON passed in the launching intent
 * and extended by POST requests that each ask for 12 items. The books list is shared by the
 * adapter and every LoadItemsTask, which appends each page in onPostExecute; sort and filter
 * changes clear it, reset the static skipCount, cancel any running task and start a fresh one.
 * Sort state lives in sortBy and sortDir, chosen from a popup menu and mirrored in sortLabel.
 * Filter state lives in queryData plus four filter lists that go to and come back from
 * StoreFiltersActivity. The three parse methods turn server filter arrays into FiltersEntity
 * lists, marking entries whose label appears in the current query.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.swadcooking.android.R;

import adapters.ItemsAdapter;

import utils.AppUtils;
import utils.PreferenceHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import fragments.CartDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.HttpResponse;

/**
 * Acts as the listener for its own sort popup, so every sort choice arrives in onMenuItemClick.
 */
public class StoreEndLevelItemListActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener
{

    /**
     * Offset of the next page, sent as skip. Static, so it is shared by every instance of this
     * screen and by the task; onCreate, filter results, re-sorts and first-page tasks set it to 0,
     * and each follow-up page task adds 12.
     */
    public static int skipCount;
    /**
     * Backing list for the adapter; onCreate seeds it from the intent JSON and each task's
     * onPostExecute appends its page, so it only grows until a sort or filter change clears it.
     */
    private final ArrayList<BookEntity> books = new ArrayList<>();
    /**
     * Sent as type; choosing course parsing when it equals "courses" ignoring case, and choosing
     * the empty-list message by prefix.
     */
    public String itemsType;
    public int columnsCount;
    /**
     * The single task in flight; every start path cancels the previous one before replacing it.
     */
    public LoadItemsTask loadTask;
    private ItemsAdapter itemsAdapter;
    private String country;
    private TextView sortLabel, noItemText, filterLabel;
    private LinearLayout filterLayout;
    private ProgressBar storeProgressBar, footerProgressBar;
    /**
     * Filter query as a JSON string; empty means no filter and is sent as an empty JSON object.
     */
    private String queryData = "";
    /**
     * Sent as categoryLevel; 3 unless the ITEM_LEVEL extra overrides it.
     */
    private int itemLevel = 3;

    private ArrayList<FiltersEntity> authorFilters;
    private ArrayList<FiltersEntity> publisherFilters;
    private ArrayList<FiltersEntity> priceFilters;
    private ArrayList<FiltersEntity> languageFilters;

    /**
     * True when the next task loads a first page: onPreExecute then resets the offset and shows
     * the full-screen progress bar instead of the footer one. onPostExecute sets it back to false.
     */
    private boolean isLoading = false;
    /**
     * An empty sortBy means no sort keys are sent; sortDir is "1" for ascending or "-1" for
     * descending as set in onMenuItemClick.
     */
    private String sortDir = "";
    private String sortBy = "";

    private PreferenceHelper userSession;
    private ApplicationLevel appLevel;

    /**
     * Localized sort labels read once in onCreate; updateSortLabel writes them into sortLabel and
     * showMenu compares sortLabel's text against them, so the shown text doubles as the record of
     * the current sort.
     */
    private String createdDateLabel, priceLowHighLabel, priceHighLowLabel, topSellingLabel,
            recommendedLabel, titleLabel;

    public StoreEndLevelItemListActivity() {
        itemsType = "";
        columnsCount = 1;
    }

    /**
     * Builds the screen in a fixed order: views and labels, then intent extras and sort state,
     * then the seed data from HOME_ITEMS_JSON, and only then the adapter, so the adapter's first
     * list already holds the seeded items.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_end_level_item_list);
        appLevel = ApplicationLevel.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = findViewById(R.id.items_recycler_view);

        storeProgressBar = findViewById(R.id.store_progress_bar);
        footerProgressBar = findViewById(R.id.store_footer_progress_bar);
        filterLayout = findViewById(R.id.filter_layout);
        noItemText = findViewById(R.id.no_item_text);
        filterLabel = findViewById(R.id.filter_label);
        sortLabel = findViewById(R.id.sort_by_label);

        TextView filterBtn = findViewById(R.id.filter_btn);
        TextView sortByBtn = findViewById(R.id.sort_by_btn);

        filterBtn.setText(appLevel.getLocalizedString(R.string.filters, "filters"));
        sortByBtn.setText(appLevel.getLocalizedString(R.string.sortby, "sortby"));
        createdDateLabel = appLevel.getLocalizedString(R.string.course_filter_new_added, "course_filter_new_added");
        recommendedLabel = appLevel.getLocalizedString(R.string.recommended, "recommended");
        priceLowHighLabel = appLevel.getLocalizedString(R.string.course_filter_low_high, "course_filter_low_high");
        priceHighLowLabel = appLevel.getLocalizedString(R.string.course_filter_price_high_low, "course_filter_price_high_low");
        topSellingLabel = appLevel.getLocalizedString(R.string.course_filter_top_selling, "course_filter_top_selling");
        titleLabel = appLevel.getLocalizedString(R.string.course_filter_title, "course_filter_title");

        userSession = PreferenceHelper.getInstance(this);
        // Without a stored country, country stays null and no country parameter is sent.
        if (userSession.hasCountry()) {
            country = userSession.getCountry();
        }

        final Intent intent = getIntent();

        View filterBtnLayout = (View) filterBtn.getParent();
        filterBtnLayout.setOnClickListener(view -> openStoreFilters(intent, view));

        filterBtn.setOnClickListener(view -> openStoreFiltersFromLabel(intent, view));
        View sortByBtnLayout = (View) sortByBtn.getParent();
        sortByBtnLayout.setOnClickListener(this::onSortRowClick);
        sortByBtn.setOnClickListener(this::onSortButtonClick);

        skipCount = 0;
        itemsType = intent.getStringExtra("ITEMS_TYPE");
        String itemsTitle = intent.getStringExtra("ITEMS_TITLE");
        queryData = intent.getStringExtra("QUERY_DATA");
        itemLevel = intent.getIntExtra("ITEM_LEVEL", 3);

        // With top selling enabled the intent's sort is ignored and sortBy stays empty, so the
        // first requests carry no sort keys and the sort label is blank.
        if (!userSession.isTopSellingEnabled()) {
            sortBy = intent.getStringExtra("SORT_BY");
            sortDir = intent.getStringExtra("SORT_DIR");
        }

        if (intent.hasExtra("FILTER_LABEL")) {
            filterLabel.setText(intent.getStringExtra("FILTER_LABEL"));
        }

        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        columnsCount = getResources().getInteger(R.integer.store_columns_count_list);
        // Must run after sortBy and sortDir are read from the intent.
        updateSortLabel();

        try {
            JSONObject homeItem;

            String homeItems = intent.getStringExtra("HOME_ITEMS_JSON");
            JSONArray resultData = new JSONArray();
            // An empty HOME_ITEMS_JSON leaves resultData empty, which leads to the network load
            // below.
            if (homeItems.length() > 0) {
                homeItem = new JSONObject(homeItems);
                // Seed filters are parsed with an empty query, so none start checked; each list
                // stays null when its key is missing.
                if (homeItem.has("authorFilters"))
                    authorFilters = parseCountFilters(homeItem.getJSONArray("authorFilters").toString(), "");
                if (homeItem.has("publisherFilters"))
                    publisherFilters = parseCountFilters(homeItem.getJSONArray("publisherFilters").toString(), "");
                if (homeItem.has("langFilters"))
                    languageFilters = parseLanguageFilters(homeItem.getJSONArray("langFilters").toString(), "");
                if (homeItem.has("priceFilters"))
                    priceFilters = parsePriceFilters(homeItem.getJSONArray("priceFilters").toString(), "");

                // If sub-home or data is missing, the JSONException skips both loops, books stays
                // empty and the network load below starts.
                resultData = homeItem.getJSONObject("sub-home").getJSONArray("data");
            }

            books.clear();
            // Courses need the session's course options; every other type goes through the generic
            // store-item parser.
            if (itemsType.equalsIgnoreCase("courses")) {
                for (int i = 0; i < resultData.length(); i++) {
                    books.add(AppUtils.parseCourse(userSession, resultData.getJSONObject(i), country, userSession.getCourseOptions()));
                }
            } else {
                for (int i = 0; i < resultData.length(); i++) {
                    books.add(AppUtils.parseStoreItem(resultData.getJSONObject(i), itemsType, country));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(itemsTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        recyclerView.setLayoutManager(new GridLayoutManager(this, columnsCount));
        recyclerView.setHasFixedSize(false);
        itemsAdapter = new ItemsAdapter(this, books, itemsType);
        recyclerView.setAdapter(itemsAdapter);


        // Loads the first page only when the seed produced nothing; isLoading true makes
        // onPreExecute reset the offset, and fresh false lets the response refresh the filter
        // lists.
        if (books.size() == 0) {

            isLoading = true;
            if (loadTask != null)
                loadTask.cancel(true);
            loadTask = new LoadItemsTask(false);
            loadTask.execute("");
        }
    }

    /**
     * Passes the four filter lists and the QUERY_DATA extra of the launching intent to the filters
     * screen with request code 1; the choice comes back through onActivityResult.
     */
    private void openStoreFilters(Intent intent, View view) {

        Intent filtersIntent = new Intent(StoreEndLevelItemListActivity.this, StoreFiltersActivity.class);
        filtersIntent.putExtra("PRICE_FILTER", priceFilters);
        filtersIntent.putExtra("LANGUAGE_FILTER", languageFilters);
        filtersIntent.putExtra("AUTHOR_FILTER", authorFilters);
        filtersIntent.putExtra("PUBLISHER_FILTER", publisherFilters);
        filtersIntent.putExtra("QUERY_DATA", intent.getStringExtra("QUERY_DATA"));
        startActivityForResult(filtersIntent, 1);
    }

    /**
     * Same launch as openStoreFilters, bound to the label itself so a tap on either the label or
     * its parent row opens the filters screen.
     */
    private void openStoreFiltersFromLabel(Intent intent, View view) {

        Intent filtersIntent = new Intent(StoreEndLevelItemListActivity.this, StoreFiltersActivity.class);
        filtersIntent.putExtra("PRICE_FILTER", priceFilters);
        filtersIntent.putExtra("LANGUAGE_FILTER", languageFilters);
        filtersIntent.putExtra("AUTHOR_FILTER", authorFilters);
        filtersIntent.putExtra("PUBLISHER_FILTER", publisherFilters);
        filtersIntent.putExtra("QUERY_DATA", intent.getStringExtra("QUERY_DATA"));
        startActivityForResult(filtersIntent, 1);
    }

    /**
     * The row and the button both open the same sort popup, anchored at the tapped view.
     */
    private void onSortRowClick(View view) {

        showMenu(view);
    }

    private void onSortButtonClick(View view) {

        showMenu(view);
    }

    /**
     * Builds the sort popup with localized titles, then checks the entry matching the label
     * currently shown.
     */
    public void showMenu(View view) {

        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.sort_by_popup_menu);

        Menu menu = popupMenu.getMenu();
        menu.findItem(R.id.new_added).setTitle(createdDateLabel);
        menu.findItem(R.id.price_lth).setTitle(priceLowHighLabel);
        menu.findItem(R.id.price_htl).setTitle(priceHighLowLabel);
        menu.findItem(R.id.sort_by_title).setTitle(titleLabel);

        boolean topSellingEnabled = userSession.isTopSellingEnabled();
        // The fifth entry is shared: its title here and its sort key in onMenuItemClick both
        // depend on the top-selling preference.
        menu.findItem(R.id.recommended).setTitle((topSellingEnabled) ? topSellingLabel : recommendedLabel);

        popupMenu.show();
        MenuItem menuItem;
        // Entries are picked by position, so positions 0 to 4 must stay newest, low-to-high,
        // high-to-low, title, and recommended or top selling; reordering the menu resource would
        // check a different entry. A blank or unknown label falls back to position 0.
        if (sortLabel.getText().equals(createdDateLabel)) {
            menuItem = popupMenu.getMenu().getItem(0);
        } else if (sortLabel.getText().equals(priceLowHighLabel)) {
            menuItem = popupMenu.getMenu().getItem(1);
        } else if (sortLabel.getText().equals(priceHighLowLabel)) {
            menuItem = popupMenu.getMenu().getItem(2);
        } else if (sortLabel.getText().equals(titleLabel)) {
            menuItem = popupMenu.getMenu().getItem(3);
        } else if (sortLabel.getText().equals(recommendedLabel)
                || sortLabel.getText().equals(topSellingLabel)) {
            menuItem = popupMenu.getMenu().getItem(4);
        } else {
            menuItem = popupMenu.getMenu().getItem(0);
        }
        menuItem.setChecked(true);
    }

    /**
     * Only result code 1 is handled; it carries the new query, the label text and all four filter
     * lists from the filters screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == 1) {

            queryData = data.getStringExtra("FILTER_QUERY_DATA");
            authorFilters = (ArrayList<FiltersEntity>) data.getSerializableExtra("AUTHOR_FILTER");
            priceFilters = (ArrayList<FiltersEntity>) data.getSerializableExtra("PRICE_FILTER");
            languageFilters = (ArrayList<FiltersEntity>) data.getSerializableExtra("LANGUAGE_FILTER");
            publisherFilters = (ArrayList<FiltersEntity>) data.getSerializableExtra("PUBLISHER_FILTER");
            // A new filter invalidates paging, so the offset and the list are reset before the
            // load starts.
            skipCount = 0;

            books.clear();
            itemsAdapter.updateItems(books);
            filterLabel.setText(data.getStringExtra("FILTER_LABEL"));

            isLoading = true;
            if (loadTask != null)
                loadTask.cancel(true);
            // fresh true makes doInBackground skip the filter refresh, so the four lists just
            // returned from the filters screen are kept.
            loadTask = new LoadItemsTask(true);
            loadTask.execute("");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps sort key and direction to a label. Price also needs the direction: price with "1" shows
     * low-to-high and with "-1" high-to-low; price with any other direction, or an unknown or
     * empty key, blanks the label.
     */
    private void updateSortLabel() {

        if (sortBy.equals("createdDate")) {
            sortLabel.setText(createdDateLabel);
        } else if (sortBy.equals("galridex:resource.galridex:price") && sortDir.equals("1")) {
            sortLabel.setText(priceLowHighLabel);
        } else if (sortBy.equals("galridex:resource.galridex:price") && sortDir.equals("-1")) {
            sortLabel.setText(priceHighLowLabel);
        } else if (sortBy.equals("galridex:resource.galridex:title")) {
            sortLabel.setText(titleLabel);
        } else if (sortBy.equals("galridex:resource.galridex:recommendLevel")) {
            sortLabel.setText(recommendedLabel);
        } else if (sortBy.equals("galridex:resource.galridex:topselling")) {
            sortLabel.setText(topSellingLabel);
        } else {
            sortLabel.setText("");
        }
    }

    /**
     * Share is hidden on every call and search is hidden when top selling is enabled. The cart
     * action view shows a count badge only when the cart holds items, e.g. 3 items shows "3" while
     * 0 hides the badge.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);

        MenuItem shareMenuItem = menu.findItem(R.id.share);
        shareMenuItem.setVisible(false);

        if (userSession.isTopSellingEnabled()) {
            MenuItem searchMenuItem = menu.findItem(R.id.store_search);
            searchMenuItem.setVisible(false);
        }

        MenuItem cartMenuItem = menu.findItem(R.id.store_cart_item);
        cartMenuItem.setTitle(appLevel.getLocalizedString(R.string.view_cart, "view_cart"));
        View cartItem = menu.findItem(R.id.store_cart_item).getActionView();
        TextView cartCount = cartItem.findViewById(R.id.txtCount);

        if (CartDialog.getInstance().getItems().size() > 0) {
            cartCount.setVisibility(View.VISIBLE);
            cartCount.setText(String.valueOf(CartDialog.getInstance().getItems().size()));
        } else {
            cartCount.setVisibility(View.GONE);
        }
        cartItem.setOnClickListener(this::onCartClick);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An empty cart shows a toast instead of opening the dialog.
     */
    private void onCartClick(View view) {

        CartDialog cartDialogFragment = CartDialog.getInstance();
        if (cartDialogFragment.isEmpty()) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
        } else {
            cartDialogFragment.show(this.getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }

    /**
     * Each case returns early when the chosen sort is already active, so picking it again does not
     * restart the load. Title sorts ascending, the others descending. Every branch returns true,
     * marking the click as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.price_lth:
                if (sortBy.equals("galridex:resource.galridex:price") && sortDir.equals("1")) {
                    return true;
                }
                sortBy = "galridex:resource.galridex:price";
                sortDir = "1";

                restartLoading(priceLowHighLabel);
                return true;

            case R.id.price_htl:
                if (sortBy.equals("galridex:resource.galridex:price") && sortDir.equals("-1")) {
                    return true;
                }
                sortBy = "galridex:resource.galridex:price";
                sortDir = "-1";

                restartLoading(priceHighLowLabel);
                return true;

            case R.id.new_added:
                // Only the key is compared, since newest-first is the one direction this case
                // sets.
                if (sortBy.equals("createdDate")) {
                    return true;
                }
                sortBy = "createdDate";
                sortDir = "-1";

                restartLoading(createdDateLabel);
                return true;

            case R.id.sort_by_title:
                if (sortBy.equals("galridex:resource.galridex:title")) {
                    return true;
                }
                sortBy = "galridex:resource.galridex:title";
                sortDir = "1";

                restartLoading(titleLabel);
                return true;

            case R.id.recommended:

                // Uses the same preference that set this entry's title in showMenu, so the title
                // and the sort key stay in step.
                if (userSession.isTopSellingEnabled()) {
                    if (sortBy.equals("galridex:resource.galridex:topselling")) {
                        return true;
                    }
                    sortBy = "galridex:resource.galridex:topselling";
                    sortDir = "-1";
                    restartLoading(topSellingLabel);
                } else {
                    if (sortBy.equals("galridex:resource.galridex:recommendLevel")) {
                        return true;
                    }
                    sortBy = "galridex:resource.galridex:recommendLevel";
                    sortDir = "-1";
                    restartLoading(recommendedLabel);
                }
                return true;

            default:
                // Any other item falls back to sorting by newest first
                sortBy = "createdDate";
                sortDir = "-1";

                restartLoading(createdDateLabel);
                break;
        }
        return true;
    }

    /**
     * Order matters here. A running load is cancelled, and the list is emptied and the adapter
     * told before the new task starts, so old results never mix with the re-sorted ones. The
     * offset is also reset to 0.
     */
    private void restartLoading(String sortLabelText) {

        sortLabel.setText(sortLabelText);
        skipCount = 0;

        books.clear();
        itemsAdapter.updateItems(books);
        isLoading = true;
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new LoadItemsTask(true);
        loadTask.execute("");
    }

    /**
     * Up goes through onBackPressed so the home-screen check there applies; share is consumed with
     * no action; search opens the search screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.share:
                return true;

            case R.id.store_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cancelling keeps the task's onPostExecute from touching the views after destruction, since
     * AsyncTask calls onCancelled instead once cancel has been called.
     */
    @Override
    public void onDestroy() {

        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        if (AppUtils.shouldOpenHome(this))
        {
            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }

    /**
     * Fetches one page of up to 12 items on a background thread and appends it on the main thread.
     * isLoading, read in onPreExecute, decides between a first page and the next one; fresh
     * decides whether the response may replace the filter lists.
     */
    public class LoadItemsTask extends AsyncTask<String, String, ArrayList<BookEntity>>
    {
        /**
         * Within this class, false is passed only by the load started from onCreate; restarts
         * after sorting or filtering pass true.
         */
        boolean fresh;
        public LoadItemsTask(boolean fresh) {
            this.fresh = fresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noItemText.setVisibility(View.GONE);
            // First page: offset 0 and full-screen progress with the filter row hidden. Next page:
            // the offset grows by one page, e.g. 12 becomes 24, and only the footer spinner shows.
            if (isLoading)
            {
                skipCount = 0;
                filterLayout.setVisibility(View.INVISIBLE);
                storeProgressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            } else {
                skipCount += 12;
                storeProgressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {

            // Placeholder with an empty body and AppUtils.DEFAULT_STATUS, replaced by the post
            // result.
            HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);

            Map<String, String> postParams = new HashMap<>();
            postParams.put("type", itemsType);
            postParams.put("limit", "12");
            postParams.put("skip", "" + skipCount);
            postParams.put("isVerticalFilters", "true");
            // No filter is sent as an empty JSON object, "{}".
            postParams.put("queryData", ((queryData.length() > 0) ? queryData : new JSONObject().toString()));
            postParams.put("categoryLevel", "" + itemLevel);
            // Sort keys are sent only as a pair and only when a sort was chosen or came from the
            // intent.
            if (!sortBy.isEmpty()) {
                postParams.put("sortBy", sortBy);
                postParams.put("sortDir", sortDir);
            }

            if (country != null) {
                postParams.put("country", country);
            }

            postParams.put("apiVersion", "6");

            try {
                // Blocking POST to the organization's subFilters endpoint, allowed here because
                // doInBackground runs off the main thread.
                response = ApiClient.post("bs/organizations/" + appLevel.getOrgId() + "/subFilters/v3", postParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return null;
            }

            ArrayList<BookEntity> bookList = new ArrayList<>();

            // If the request throws, null makes onPostExecute show the error. Only an HTTP 200
            // body is parsed; any other status skips parsing entirely.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject json = new JSONObject(response.getBody());
                    // The current query is parsed again so each filter list can mark the entries
                    // already selected; with no query, every entry comes back unchecked.
                    JSONObject filterObject = new JSONObject((queryData.length() > 0) ? queryData : "{}");

                    // Skipped when fresh is true, as for restarts after sorting or filtering.
                    // These assignments happen on the background thread.
                    if (!fresh) {
                        if (json.has("authorFilters")) {
                            authorFilters = parseCountFilters(json.getJSONArray("authorFilters").toString(), filterObject.optString("galridex:resource.galridex:authors.galridex:author", ""));

                        }
                        if (json.has("publisherFilters")) {
                            publisherFilters = parseCountFilters(json.getJSONArray("publisherFilters").toString(), filterObject.optString("galridex:resource.galridex:publisher", ""));

                        }
                        if (json.has("langFilters")) {
                            languageFilters = parseLanguageFilters(json.getJSONArray("langFilters").toString(), filterObject.optString("galridex:resource.galridex:language", ""));

                        }
                        if (json.has("priceFilters")) {
                            priceFilters = parsePriceFilters(json.getJSONArray("priceFilters").toString(), filterObject.optString("galridex:resource.galridex:price", ""));
                        }
                    }

                    // A missing sub-home or data throws into the catch below, leaving bookList
                    // empty.
                    JSONArray jsonArray = json.getJSONObject("sub-home").getJSONArray("data");
                    if (itemsType.equalsIgnoreCase("courses")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            bookList.add(AppUtils.parseCourse(userSession, jsonArray.getJSONObject(i), country, userSession.getCourseOptions()));
                        }
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            bookList.add(AppUtils.parseStoreItem(jsonArray.getJSONObject(i), itemsType, country));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Non-200 and unparsable bodies return an empty list rather than null, so they end
            // with the no-items text, not the error toast.
            return bookList;
        }

        /**
         * Runs on the main thread; hides both spinners and clears isLoading whatever the outcome.
         */
        @Override
        protected void onPostExecute(ArrayList<BookEntity> bookList) {
            footerProgressBar.setVisibility(View.GONE);
            storeProgressBar.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);
            isLoading = false;

            if (bookList != null)
            {
                // Appends rather than replaces, so pages accumulate; the no-items check counts the
                // whole list, not just this page.
                books.addAll(bookList);
                itemsAdapter.updateItems(books);

                if (itemsAdapter.getItemCount() == 0) {
                    // Message chosen by type prefix: "assess" and "package" get their own text,
                    // any other type a formatted message that includes the type.
                    if (itemsType.startsWith("assess")) {
                        noItemText.setText(appLevel.getLocalizedString(R.string.no_assessment_found, "no_assessment_found"));
                    } else if (itemsType.startsWith("package")) {
                        noItemText.setText(appLevel.getLocalizedString(R.string.no_package_found, "no_package_found"));
                    } else {
                        noItemText.setText(appLevel.getFormattedString(R.string.no_item_found, "no_item_found", itemsType));
                    }
                    noItemText.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(StoreEndLevelItemListActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // Clears the adapter's static loadingMore flag once any load ends.
            if (ItemsAdapter.loadingMore) {
                ItemsAdapter.loadingMore = false;
            }
        }
    }

    /**
     * Turns author or publisher facets into filter entries. Each element needs an _id object whose
     * filter field is the label; entries with a zero or missing count, an empty label or the text
     * "null" are dropped. An entry is checked when queryData contains the label as a substring,
     * e.g. label "Lee" with queryData "Lee, Park". A JSONException ends the parse, returning the
     * entries built so far.
     */
    private ArrayList<FiltersEntity> parseCountFilters(String filtersJson,
                                                       String queryData) {

        ArrayList<FiltersEntity> filters = new ArrayList<>();
        try {

            JSONObject jsonObj;
            JSONArray jsonArray = new JSONArray(filtersJson);
            for (int k = 0; k < jsonArray.length(); k++) {
                FiltersEntity filter = new FiltersEntity();
                JSONObject object = jsonArray.getJSONObject(k);
                int count = object.optInt("count", 0);
                jsonObj = object.getJSONObject("_id");
                String label = jsonObj.optString("filter", "");

                if (count > 0 && !label.equalsIgnoreCase("null") && !label.isEmpty()) {
                    filter.setLabel(label);
                    filter.setCount(String.valueOf(count));

                    if (queryData.length() > 0 && queryData.contains(label)) {
                        filter.setChecked(true);
                    } else {
                        filter.setChecked(false);
                    }
                    filters.add(filter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filters;
    }

    /**
     * Reads only the first array element, whose keys other than _id are price-bucket labels and
     * whose values are counts read as strings and parsed as integers. Buckets with a count of 0 or
     * less are dropped, e.g. {"0-100":"5","100-500":"0"} yields one entry, 0-100 with count 5.
     * Entry order follows the object's key iteration. An empty array throws at getJSONObject(0)
     * and returns an empty list.
     */
    private ArrayList<FiltersEntity> parsePriceFilters(String filtersJson,
                                                       String queryData) {

        ArrayList<FiltersEntity> filters = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(filtersJson);
            JSONObject object = jsonArray.getJSONObject(0);
            Iterator<String> priceKeys = object.keys();
            while (priceKeys.hasNext()) {
                FiltersEntity filter = new FiltersEntity();
                String priceKey = priceKeys.next();

                if (!priceKey.equals("_id")) {
                    int count = Integer.parseInt(object.getString(priceKey));
                    if (count > 0) {
                        filter.setLabel(priceKey);
                        filter.setCount(object.getString(priceKey));
                        if (queryData.length() > 0 && queryData.contains(priceKey)) {
                            filter.setChecked(true);
                        } else {
                            filter.setChecked(false);
                        }
                        filters.add(filter);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filters;
    }

    /**
     * Like parseCountFilters, but the filter value is a language code: the entry keeps the code as
     * its language key and shows the code's display name in the device's default locale. A missing
     * filter or count field throws, ending the parse with the entries built so far.
     */
    private ArrayList<FiltersEntity> parseLanguageFilters(String filtersJson,
                                                          String queryData) {

        ArrayList<FiltersEntity> filters = new ArrayList<>();
        try {

            JSONObject jsonObj;
            JSONArray jsonArray = new JSONArray(filtersJson);
            for (int k = 0; k < jsonArray.length(); k++) {
                FiltersEntity filter = new FiltersEntity();
                JSONObject object = jsonArray.getJSONObject(k);
                jsonObj = object.getJSONObject("_id");
                String label = jsonObj.getString("filter");

                if (!label.equalsIgnoreCase("null")) {
                    if (!label.isEmpty()) {
                        int count = Integer.parseInt(object.getString("count"));

                        if (count > 0) {
                            Locale loc = new Locale(label);

                            filter.setLanguageKey(label);
                            String langName = loc.getDisplayLanguage();
                            // The first letter is upper-cased, e.g. "es" on a Spanish-language
                            // device gives "español", shown as "Español"; an empty display name
                            // falls back to the raw code.
                            langName = (langName.length() > 0) ? langName.substring(0, 1).toUpperCase() + langName.substring(1) : jsonObj.getString("filter");
                            filter.setLabel(langName);
                            filter.setCount(object.getString("count"));

                            // The checked state is matched on the code, not the display name.
                            if (queryData.length() > 0 && queryData.contains(label)) {
                                filter.setChecked(true);
                            } else {
                                filter.setChecked(false);
                            }
                            filters.add(filter);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filters;
    }

}
