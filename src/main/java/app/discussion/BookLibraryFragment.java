/*
 * Shows a grid of books for one library tab, chosen by the TAB_TITLE argument. "All eBooks" pages
 * through a server list 12 books at a time and can be narrowed by a horizontal strip of subjects.
 * "Downloaded" rebuilds its list from a local cache, keeping only downloaded ids, and "Recent"
 * reads recently opened books from preferences. Background tasks fill the shared books list and
 * then, on the main thread, either hand it to BookListAdapter or set up an empty-state icon,
 * message and action button whose label later decides what a tap does. LibraryFlags, the coupon
 * flag and refreshRecentBooks are checked in onResume and setUserVisibleHint to decide whether a
 * tab reloads or only redraws its download state.
 */
package app.discussion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.customviews.NpaLinearLayoutManager;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.SubjectCategoryEntity;
import com.swadcooking.android.R;

import eh.BookListAdapter;

import utils.AppUtils;
import utils.PreferenceHelper;

import jh.BookCacheUtils;

import network.ApiClient;
import network.HttpResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookLibraryFragment extends Fragment implements BookListAdapter.OnBookClickListener {
    /**
     * Set in onAttach whenever the context is an Activity. Being static, it is shared by every
     * instance of this fragment and holds whichever one attached last; it is used for intents,
     * dialogs, cache reads and logout.
     */
    public static Activity activity;
    private RecyclerView categoryList;
    private RecyclerView bookGrid;
    private ProgressBar progressBar;
    private ProgressBar footerProgressBar;
    private TextView emptyMessage;
    private Button actionButton;
    private ImageView emptyIcon;
    private BookListAdapter bookAdapter;
    /**
     * The context given to onAttach; network checks and the preference helper use it.
     */
    private Context context;

    private PreferenceHelper preferenceHelper;
    ApplicationLevel appLevel;
    /**
     * Ids of downloaded books, split from the comma-separated preference string, with spaces
     * around commas removed, so "a, b ,c" becomes [a, b, c]. It is re-read before every rebuild or
     * redraw that depends on download state.
     */
    private List<String> downloadedIds = new ArrayList<>();
    /**
     * Holds only the most recent load result. Every parse method clears it first, so for "All
     * eBooks" paging it holds just the latest page, which onPostExecute appends to the adapter.
     */
    private final ArrayList<BookEntity> books = new ArrayList<>();
    /**
     * "All eBooks", "Downloaded" or "Recent" select which source, empty-state text and refresh
     * rules apply; it comes from the fragment arguments.
     */
    public String tabTitle = "";
    /**
     * Set when a reader is opened from the Recent tab, so that onResume rebuilds the list on
     * return. It is saved in onSaveInstanceState so a recreated fragment still does this.
     */
    private boolean refreshRecentBooks = false;
    private String searchQuery = "";
    /**
     * Set just before the coupon screen opens. onResume clears it and reloads if the list is still
     * empty.
     */
    private boolean awaitingCoupon = false;

    /**
     * Offset of the next "All eBooks" page, sent as the "skip" query value: 0 for a fresh load,
     * then 12, 24 and so on for each appended page.
     */
    private int skip = 0;
    /**
     * Written by loadBooks and read in BooksLoadTask.onPreExecute to tell a fresh load from a
     * next-page load.
     */
    private boolean loadingMore = false;

    private LinearLayout searchResultContainer;
    private TextView searchResultLabel;

    /**
     * Each running task is kept so a newer load can cancel the older one and onDestroyView can
     * cancel all three.
     */
    private BooksLoadTask booksTask;
    private CategoryLoadTask categoriesTask;
    private SubjectBooksTask subjectTask;
    private CategoryAdapter categoryAdapter;

    /**
     * Bound to the looper of the thread that creates the fragment; the reader openers post their
     * JSON save to it so the save runs after the intent has been started.
     */
    Handler handler = new Handler();

    /**
     * Stores the book's raw JSON under its resource id with the current time. A book with empty
     * JSON is skipped, and a JSON error is only printed. openPdfReader uses this; the other two
     * openers repeat the same steps inline.
     */
    private void saveBookToCache(BookEntity book) {
        if (book.getBookJsonObject().length() > 0) {
            try {
                preferenceHelper.saveBookJson(
                        new JSONObject(book.getBookJsonObject()),
                        book.getBookIdExist(),
                        System.currentTimeMillis()
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Categories load on the thread-pool executor, so they run beside book loads, which use
     * AsyncTask's serial executor. Offline, the strip is hidden and no request is made.
     */
    private void loadCategories() {
        if (AppUtils.isNetworkAvailable(context)) {
            if (categoriesTask != null) categoriesTask.cancel(true);
            categoriesTask = new CategoryLoadTask();
            // doInBackground ignores this argument.
            categoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            categoryList.setVisibility(View.GONE);
        }
    }

    private void loadSubjectBooks(String subject) {
        // Selecting another subject cancels the earlier subject or All eBooks load, so a slow reply
        // cannot overwrite the newer list. Like BooksLoadTask it runs on the serial executor, so
        // the two never fill books at the same time.
        if (subjectTask != null) subjectTask.cancel(true);
        if (booksTask != null) booksTask.cancel(true);
        subjectTask = new SubjectBooksTask();
        subjectTask.execute(subject);
    }

    /**
     * Reads a bare JSON array, the form mergeSubjectBooks returns. If the text is not an array,
     * the constructor throws before clear and books keeps its old contents; a bad entry stops the
     * loop with the earlier entries kept.
     */
    private void parseBooksArray(String json) {
        try {
            JSONArray array = new JSONArray(json);
            books.clear();
            for (int i = 0; i < array.length(); i++) {
                books.add(parseBook(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the object form of the downloaded cache, {"data":[...]}, keeping only books whose
     * resource id is still in downloadedIds and taking the rest out of the adapter.
     */
    private void parseDownloadedBooks(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray dataArray = root.getJSONArray("data");
            books.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                BookEntity book = parseBook(dataArray.getJSONObject(i));
                if (downloadedIds.contains(book.getBookIdExist())) {
                    books.add(book);
                } else {
                    // removeBook is called once for each cached book that is no longer downloaded,
                    // on the main thread, which owns the adapter's list, and the grid is redrawn.
                    activity.runOnUiThread(() -> {
                        bookAdapter.removeBook(book.getBookIdExist());
                        bookAdapter.notifyDataSetChanged();
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Server page shape is {"data":{"data":[...]}}, and holds at most 12 books because the request
     * sets limit to 12.
     */
    private void parseCircleData(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray dataArray = root.getJSONObject("data").getJSONArray("data");
            books.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                books.add(parseBook(dataArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subject reply shape is {"data":[...]}; the whole list replaces books.
     */
    private void parseSubjectBooks(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray dataArray = root.getJSONArray("data");
            books.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                books.add(parseBook(dataArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Run from the back-to-library action and the clear-search button. It drops the search,
     * re-reads downloaded ids, reloads the first page and reloads the categories.
     */
    private void resetLibrary() {
        searchQuery = "";
        searchResultContainer.setVisibility(View.GONE);
        String rawIds = preferenceHelper.getDownloadedIdsString();
        // The downloaded ids are re-read before the load so the labels on the reloaded books match
        // the current preferences.
        downloadedIds = Arrays.asList(rawIds.split("\\s*,\\s*"));
        books.clear();
        // With append false, skip goes back to 0. Any pending subject load is cancelled, so the
        // unfiltered list wins.
        loadBooks(false);
        // A filled category list is replaced by a fresh one so that its selection starts over
        if (categoryAdapter == null || categoryAdapter.items.size() != 0) {
            categoryAdapter = new CategoryAdapter();
            categoryList.setLayoutManager(new NpaLinearLayoutManager(
                    context, NpaLinearLayoutManager.HORIZONTAL, false));
            categoryList.setAdapter(categoryAdapter);
        }
        loadCategories();
    }

    /**
     * Builds the downloaded list from the older cache form, a JSON array of subject groups each
     * holding {"_id":{"subject":...}}. For each subject it reads that subject's cached books and
     * keeps those whose id is downloaded. Example: subjects A with a1, a2 and B with b1, and
     * downloadedIds [a2, b1], give [a2, b1]. The result is written back as {"data":[a2,b1]}, and
     * "[a2,b1]" is returned.
     */
    private String mergeSubjectBooks(String json) {
        JSONObject merged = new JSONObject();
        JSONArray mergedArray = new JSONArray();
        try {
            JSONArray subjects = new JSONArray(json);
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject item = subjects.getJSONObject(i);
                String subjectName = item.getJSONObject("_id").getString("subject");
                String cached = BookCacheUtils.readSubjectCache(
                        ApplicationLevel.getInstance().getUserKey(), activity, subjectName);
                // A subject with no cache adds nothing.
                if (!cached.equals("")) {
                    JSONArray cachedArray = new JSONObject(cached).getJSONArray("data");
                    for (int j = 0; j < cachedArray.length(); j++) {
                        JSONObject book = cachedArray.getJSONObject(j);
                        String bookId = book.getJSONObject("galridex:resource").getString("id");
                        if (downloadedIds.contains(bookId)) {
                            mergedArray.put(book);
                        }
                    }
                }
            }
            // Written in object form, so the next read of the downloaded cache does not start with
            // "[" and goes through parseDownloadedBooks instead of merging again.
            merged.put("data", mergedArray);
            BookCacheUtils.writeDownloadedCache(
                    appLevel.getUserKey(), activity, merged.toString());
        } catch (JSONException e) {
        }
        return mergedArray.toString();
    }

    /**
     * Throws JSONException when the resource object, its id, its authors object or the top-level
     * "_id" is missing; the callers' catch then stops their loops. The title defaults to "", and
     * the format defaults to "reflow" only when its key is absent.
     */
    private BookEntity parseBook(JSONObject item) throws JSONException {
        BookEntity book = new BookEntity();
        book.setBookJsonObject(item.toString());
        book.setBookIdExist(item.getJSONObject("galridex:resource").getString("id"));
        String format = item.getJSONObject("galridex:resource").has("galridex:format")
                ? item.getJSONObject("galridex:resource").optString("galridex:format") : "reflow";
        book.setBookType(format);

        String authors = "";
        // An author value may be one string or an array of strings. A string is wrapped in a
        // one-item array so both cases join the same way: ["A","B"] gives ",A,B", then "A,B"; "A"
        // gives "A".
        JSONObject authorsObj = item.getJSONObject("galridex:resource").getJSONObject("galridex:authors");
        if (authorsObj.has("galridex:author")) {
            JSONArray authorArray;
            if (authorsObj.get("galridex:author") instanceof JSONArray) {
                authorArray = authorsObj.getJSONArray("galridex:author");
            } else {
                authorArray = new JSONArray();
                authorArray.put(authorsObj.getString("galridex:author"));
            }
            String list = "";
            for (int i = 0; i < authorArray.length(); i++) {
                list = list + "," + authorArray.getString(i);
            }
            // Drop the leading comma
            authors = list.isEmpty() ? "" : list.substring(1, list.length());
        }
        book.setAuthor(authors);
        book.setBookId(item.getString("_id"));
        String resourceId = item.getJSONObject("galridex:resource").getString("id");
        // The download label reflects downloadedIds as it was when the book was parsed, so the ids
        // must be refreshed before reparsing.
        book.setDownloadStatus(downloadedIds.contains(resourceId) ? "Remove" : "Download");
        // The cover URL is built from the API base URL and the resource id, for example base +
        // "books/42/cover".
        book.setThumbnailUrl(ApiClient.getBaseUrl() + "books/"
                + item.getJSONObject("galridex:resource").getString("id") + "/cover");
        book.setTitle(item.getJSONObject("galridex:resource").optString("galridex:title", ""));
        return book;
    }

    /**
     * Expects a JSON array of entries, each with a "book_json" object. books is cleared even when
     * nothing is stored, which is how an empty Recent tab is detected. It runs on a background
     * thread from BooksLoadTask and on the main thread from onResume and setUserVisibleHint.
     */
    private void loadRecentBooks() {
        String json = "";
        try {
            json = preferenceHelper.getRecentBooksJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        books.clear();
        if (json.length() > 0) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i).getJSONObject("book_json");
                    books.add(parseBook(item));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The button's current label is the only state here. onPostExecute sets it for each empty
     * case, and the comparisons below, which ignore case, map it back to an action. Example:
     * "no_internet" sets the try-again label, so a tap reloads books and categories, but only once
     * the device is online.
     */
    private void onEmptyButtonClick(final ViewGroup container, View v) {
        String label = actionButton.getText().toString();
        if (label.equalsIgnoreCase(appLevel.getLocalizedString(R.string.try_again, "try_again"))) {
            if (AppUtils.isNetworkAvailable(context)) {
                loadBooks(false);
                loadCategories();
            }
        } else if (label.equalsIgnoreCase(appLevel.getLocalizedString(R.string.apply_access_code, "apply_access_code"))) {
            // Marks the return from the coupon screen so onResume can reload an empty list.
            awaitingCoupon = true;
            startActivity(new Intent(activity, RedeemCouponActivity.class));
        } else if (label.equalsIgnoreCase(getString(R.string.back_to_library))) {
            resetLibrary();
        } else if (label.equalsIgnoreCase(getString(R.string.gotostore))) {
            // Opens the home screen on its Store tab.
            startActivity(new Intent(activity, com.galridex.reader.home.activities.HomeActivity.class).putExtra("GO_TO_TAB", "Store"));
        } else if (label.equalsIgnoreCase("START READING NOW") ||
                label.equalsIgnoreCase(getString(R.string.download_now))) {
            if (container != null) {
                ViewPager pager = container.findViewById(R.id.organizationLibraryViewPager);
                if (pager != null && pager.getAdapter().getCount() == 3) {
                    pager.setCurrentItem(2);
                }
            }
        }
    }

    private void onClearSearchClick(View v) {
        resetLibrary();
    }

    /**
     * Passing true asks for the next "All eBooks" page; onPreExecute then adds 12 to skip. Both
     * this task and the subject task use AsyncTask's default serial executor.
     */
    public void loadBooks(boolean append) {
        loadingMore = append;
        // The previous load, and a subject load, are cancelled first, so only the latest load
        // shows its list.
        if (booksTask != null) booksTask.cancel(true);
        if (subjectTask != null) subjectTask.cancel(true);
        booksTask = new BooksLoadTask();
        booksTask.execute();
    }

    /**
     * The JSON save is posted to the handler, so it runs after this method has started the reader.
     * fromCache becomes BOOK_DOWNLOAD_FLAG and tells the reader whether the book is read from
     * local storage; it is false when the book is opened online.
     */
    public void openReflowReader(final BookEntity book, boolean fromCache) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (book.getBookJsonObject().length() > 0) {
                    try {
                        preferenceHelper.saveBookJson(new JSONObject(book.getBookJsonObject()),
                                book.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Returning from a reader opened on the Recent tab makes onResume rebuild the list, which
        // picks up the save posted above.
        if (tabTitle.equals("Recent")) {
            refreshRecentBooks = true;
        }
        Intent intent = new Intent(activity, ReflowReaderActivity.class);
        intent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intent.putExtra("BOOK_TITLE", book.getTitle());
        intent.putExtra("BOOK_DOWNLOAD_FLAG", fromCache);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intent);
    }

    /**
     * Same steps and extras as openReflowReader, but it starts the fixed-format reader;
     * onBookClick calls it only for downloaded books, so fromCache is true there.
     */
    public void openFixedReader(final BookEntity book, boolean fromCache) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (book.getBookJsonObject().length() > 0) {
                    try {
                        preferenceHelper.saveBookJson(new JSONObject(book.getBookJsonObject()),
                                book.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (tabTitle.equals("Recent")) {
            refreshRecentBooks = true;
        }
        Intent intent = new Intent(activity, FixedFormatReaderActivity.class);
        intent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intent.putExtra("BOOK_TITLE", book.getTitle());
        intent.putExtra("BOOK_DOWNLOAD_FLAG", fromCache);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intent);
    }

    /**
     * The PDF reader gets no download flag and no sample flag, only the id, title and web URL.
     */
    public void openPdfReader(final BookEntity book) {
        handler.post(() -> saveBookToCache(book));
        if (tabTitle.equals("Recent")) {
            refreshRecentBooks = true;
        }
        Intent intent = new Intent(activity, MainPdfReaderActivity.class);
        intent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intent.putExtra("BOOK_TITLE", book.getTitle());
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intent);
    }

    /**
     * Shows the three empty-state views with whatever icon, text and label they already hold.
     */
    public void showEmptyState() {
        emptyIcon.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Offset of the page loaded last, or 0 after a fresh load.
     */
    public int getSkip() {
        return skip;
    }

    /**
     * Fixed and PDF books open only when downloaded; otherwise the tap does nothing. Any other
     * format, including the "reflow" default, opens from storage if downloaded, online if the
     * device is connected, or else shows an error dialog.
     */
    @Override
    public void onBookClick(final BookEntity book) {
        String format = book.getBookType();
        if (format.equalsIgnoreCase("fixed")) {
            if (bookAdapter.isDownloaded(book.getBookIdExist())) {
                openFixedReader(book, true);
            }
        } else if (format.equalsIgnoreCase("pdf")) {
            if (bookAdapter.isDownloaded(book.getBookIdExist())) {
                openPdfReader(book);
            }
        } else if (bookAdapter.isDownloaded(book.getBookIdExist())) {
            openReflowReader(book, true);
        } else if (AppUtils.isNetworkAvailable(activity)) {
            openReflowReader(book, false);
        } else {
            AppUtils.showAlertDialog(activity, getString(R.string.error),
                    "No internet connection." + "This book is not yet downloaded. Please connect to internet to read the book.");
        }
    }

    /**
     * Steps run in order: restore the Recent flag, read the tab and search arguments, create the
     * preference helper, read downloaded ids, then attach the adapter and load. loadBooks reads
     * tabTitle and parseBook reads downloadedIds, so both must be set before the load starts.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        appLevel = ApplicationLevel.getInstance();
        if (savedState != null) {
            refreshRecentBooks = savedState.getBoolean("refresh_recent_books");
        }
        Bundle args = getArguments();
        if (args != null) {
            tabTitle = args.getString("TAB_TITLE");
            searchQuery = args.getString("SEARCH_QUERY");
        }

        preferenceHelper = PreferenceHelper.getInstance(context);
        String rawIds = preferenceHelper.getDownloadedIdsString();
        downloadedIds = Arrays.asList(rawIds.split("\\s*,\\s*"));

        if (bookAdapter == null) {
            // The adapter gets this fragment as its click listener and is created only once, so it
            // survives view recreation along with books.
            bookAdapter = new BookListAdapter(getActivity(), new ArrayList<BookEntity>(), this, this);
        }
        bookGrid.setAdapter(bookAdapter);

        // The fragment keeps books and its adapter across view recreation, so an existing list is
        // shown without reloading.
        if (books.size() == 0) {
            loadBooks(false);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // The subject strip appears only on the unfiltered "All eBooks" tab. A fresh adapter
        // starts with no items, so categories are requested each time this runs.
        if (tabTitle.equals("All eBooks") && searchQuery.isEmpty()) {
            categoryList.setVisibility(View.VISIBLE);
            categoryAdapter = new CategoryAdapter();
            categoryList.setLayoutManager(new NpaLinearLayoutManager(
                    context, NpaLinearLayoutManager.HORIZONTAL, false));
            categoryList.setAdapter(categoryAdapter);
            if (categoryAdapter.items.size() == 0) {
                loadCategories();
            }
        } else {
            categoryList.setVisibility(View.GONE);
        }

        AppUtils.refreshSession(context);
    }

    /**
     * Both context and the static activity are taken from the attach call; everything later that
     * needs an Activity reads the static field.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.context = ctx;
        if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        }
    }

    /**
     * Looks up every view the tasks later touch. It sizes the grid from a resource integer and
     * hides the empty state until a load reports its result. The container is captured so the
     * empty-state button can find the pager around this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedState) {
        View root = inflater.inflate(R.layout.library_book_category_fragment, container, false);
        bookGrid = root.findViewById(R.id.org_book_gridview);
        categoryList = root.findViewById(R.id.book_subject_category_list);
        emptyMessage = root.findViewById(R.id.library_no_book_message);
        emptyIcon = root.findViewById(R.id.empty_list_icon);
        actionButton = root.findViewById(R.id.no_content_button);
        Button backToLibraryButton = root.findViewById(R.id.clear_search_button);
        searchResultLabel = root.findViewById(R.id.search_result_label);
        searchResultContainer = root.findViewById(R.id.search_result_label_container);
        progressBar = root.findViewById(R.id.book_progress_bar);
        footerProgressBar = root.findViewById(R.id.library_footer_progress_bar);
        int columns = getResources().getInteger(R.integer.assessment_catagory_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        bookGrid.setLayoutManager(layoutManager);
        emptyIcon.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(v -> onEmptyButtonClick(container, v));
        backToLibraryButton.setOnClickListener(v -> onClearSearchClick(v));
        return root;
    }

    /**
     * Cancelling with true makes AsyncTask call onCancelled instead of onPostExecute, so no result
     * is applied to views of the destroyed layout.
     */
    @Override
    public void onDestroyView() {
        if (booksTask != null) booksTask.cancel(true);
        if (categoriesTask != null) categoriesTask.cancel(true);
        if (subjectTask != null) subjectTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * On return from the coupon screen with an empty list, the adapter and offset are reset and
     * the first page is reloaded, and the method returns early. Otherwise, Recent rebuilds on the
     * main thread when a reader was opened from it. "All eBooks" with a list only redraws:
     * refreshAll redraws without new ids and is not cleared here, while refreshList hands the
     * adapter the fresh ids and is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (awaitingCoupon) {
            awaitingCoupon = false;
            if (books.size() == 0) {
                bookAdapter.clearBooks();
                skip = 0;
                loadBooks(false);
                return;
            }
        }
        if (tabTitle.equals("Recent") && refreshRecentBooks) {
            refreshRecentBooks = false;
            String rawIds = preferenceHelper.getDownloadedIdsString();
            downloadedIds = Arrays.asList(rawIds.split("\\s*,\\s*"));
            books.clear();
            loadRecentBooks();
            // An empty Recent result leaves the adapter and empty state as they were.
            if (books.size() > 0) {
                bookAdapter.setBooks(books);
                emptyIcon.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            }
        } else if (tabTitle.equals("All eBooks") && books.size() > 0) {
            if (LibraryFlags.refreshAll || LibraryFlags.refreshList) {
                String rawIds = preferenceHelper.getDownloadedIdsString();
                downloadedIds = Arrays.asList(rawIds.split("\\s*,\\s*"));
                if (LibraryFlags.refreshAll) {
                    bookAdapter.refresh();
                } else if (LibraryFlags.refreshList) {
                    LibraryFlags.refreshList = false;
                    bookAdapter.setDownloadedIds(downloadedIds);
                    bookAdapter.refresh();
                }
            }
        }
    }

    /**
     * Keeps the Recent refresh flag across recreation; onActivityCreated reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("refresh_recent_books", refreshRecentBooks);
    }

    /**
     * The adapter is told about start and stop before the superclass call; it is set in
     * onActivityCreated, which runs before onStart.
     */
    @Override
    public void onStart() {
        bookAdapter.onFragmentStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        bookAdapter.onFragmentStop();
        super.onStop();
    }

    /**
     * The pager calls this as the tab's visibility changes. The subject strip and search label are
     * hidden outright on the Downloaded and Recent tabs.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (tabTitle.equals("Downloaded") || tabTitle.equals("Recent")) {
            categoryList.setVisibility(View.GONE);
            searchResultContainer.setVisibility(View.GONE);
        }
        if (tabTitle.equals("Downloaded") && isVisible) {
            // Downloaded reloads only when LibraryFlags marks a change, and clears that flag so
            // later visits reuse the list.
            if (LibraryFlags.downloadsChanged) {
                LibraryFlags.downloadsChanged = false;
                String rawIds = preferenceHelper.getDownloadedIdsString();
                downloadedIds = Arrays.asList(rawIds.split("\\s*,\\s*"));
                books.clear();
                loadBooks(false);
            }
        } else if (isVisible && tabTitle.equals("Recent") && !refreshRecentBooks) {
            refreshRecentBooks = false;
            String rawIds = preferenceHelper.getDownloadedIdsString();
            downloadedIds = Arrays.asList(rawIds.split("\\s*,\\s*"));
            books.clear();
            loadRecentBooks();
            if (books.size() > 0) {
                bookAdapter.setBooks(books);
                emptyIcon.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            }
        } else if (isVisible && tabTitle.equals("All eBooks") && books.size() > 0) {
            if (searchQuery != null && !searchQuery.isEmpty()) {
                searchResultContainer.setVisibility(View.VISIBLE);
            } else {
                searchResultContainer.setVisibility(View.GONE);
            }
            String rawIds = preferenceHelper.getDownloadedIdsString();
            downloadedIds = Arrays.asList(rawIds.split("\\s*,\\s*"));
            if (LibraryFlags.refreshAll) {
                bookAdapter.refresh();
            } else if (LibraryFlags.refreshList) {
                LibraryFlags.refreshList = false;
                bookAdapter.setDownloadedIds(downloadedIds);
                bookAdapter.refresh();
            }
        }
    }

    /**
     * Loads the list for the current tab. doInBackground leaves one of "true", "no_data",
     * "no_internet", "false" or the session-mismatch text in status, and onPostExecute switches on
     * that field rather than on its argument, which holds the same string.
     */
    private class BooksLoadTask extends AsyncTask<Void, Void, String> {
        String status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only "All eBooks" pages: a fresh load resets skip and shows the central spinner,
            // while a next-page load adds 12 and shows the footer spinner.
            if (tabTitle.equalsIgnoreCase("All eBooks")) {
                if (!loadingMore) {
                    skip = 0;
                    progressBar.setVisibility(View.VISIBLE);
                    footerProgressBar.setVisibility(View.GONE);
                } else {
                    // Next page of 12 books
                    skip += 12;
                    progressBar.setVisibility(View.GONE);
                    footerProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Recent reads preferences here, on the background thread.
            if (tabTitle.equals("Recent")) {
                loadRecentBooks();
                status = books.size() <= 0 ? "no_data" : "true";
            } else if (tabTitle.equals("Downloaded")) {
                // The downloaded cache has two forms. Text starting with "[" is the per-subject
                // array and goes through mergeSubjectBooks, which rewrites it in object form. Any
                // other non-empty text is parsed as the object form.
                status = BookCacheUtils.readDownloadedCache(appLevel.getUserKey(), activity).trim();
                if (status.isEmpty()) {
                    status = "no_data";
                } else if (status.startsWith("[")) {
                    String merged = mergeSubjectBooks(status);
                    parseBooksArray(merged);
                } else {
                    parseDownloadedBooks(status);
                }
                status = books.size() <= 0 ? "no_data" : "true";
            } else if (tabTitle.equals("All eBooks") && AppUtils.isNetworkAvailable(context)) {
                // This response stays in place when the request throws, so the checks below then
                // see its empty body and default status code.
                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                HashMap<String, String> queryParams = new HashMap<>();
                queryParams.put("type", "books");
                // queryData is an empty JSON object, "{}".
                queryParams.put("queryData", new JSONObject().toString());
                queryParams.put("categoryLevel", "1");
                queryParams.put("isVerticalFilters", "false");
                queryParams.put("limit", "12");
                queryParams.put("skip", skip + "");
                if (searchQuery != null && searchQuery.length() > 0) {
                    queryParams.put("searchQuery", searchQuery);
                }
                try {
                    response = ApiClient.get("v1/users/circleData/get", queryParams, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    status = "false";
                }
                // A session-mismatch body is checked before the status code and ends in logout in
                // onPostExecute.
                if (response.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                } else if (response.getStatusCode() != 200) {
                    status = "false";
                } else {
                    parseCircleData(response.getBody());
                    // An empty further page only ends the paging; an empty first page means no books.
                    status = books.size() <= 0 && skip == 0 ? "no_data" : "true";
                }
            } else {
                status = "no_internet";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            footerProgressBar.setVisibility(View.GONE);
            // The session is gone, so the user is logged out and the host activity closes.
            if (status.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.logout(activity);
                getActivity().finish();
            } else if (status.equals("true")) {
                // A next page is appended; a first page, or any other tab, replaces the adapter's
                // list.
                if (tabTitle.equals("All eBooks") && skip > 0) {
                    bookAdapter.addBooks(books);
                } else {
                    bookAdapter.setBooks(books);
                }
                emptyIcon.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

                // A search shows "showing results for" with the query; otherwise the subject strip
                // is shown.
                if (searchQuery != null && searchQuery.length() > 0) {
                    searchResultContainer.setVisibility(View.VISIBLE);
                    searchResultLabel.setText("showing results for \"" + searchQuery + "\"");
                } else {
                    searchResultContainer.setVisibility(View.GONE);
                    categoryList.setVisibility(View.VISIBLE);
                }
            } else if (status.equals("no_data")) {
                if (tabTitle.equals("Downloaded")) {
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_large));
                    emptyMessage.setText(getString(R.string.no_data_message));
                    actionButton.setText(getString(R.string.download_now));
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                } else if (tabTitle.equals("Recent")) {
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recent_large));
                    emptyMessage.setText(getResources().getString(R.string.no_book_message2));
                    actionButton.setText(appLevel.getLocalizedString(R.string.apply_access_code, "apply_access_code"));
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                } else if (tabTitle.equals("All eBooks")) {
                    // A search with no hits offers back-to-library; an empty library with no
                    // search offers the store.
                    if (searchQuery != null && searchQuery.length() > 0) {
                        emptyMessage.setText(appLevel.getFormattedString(
                                R.string.no_result_found, "no_result_found", searchQuery));
                        actionButton.setText(getString(R.string.back_to_library));
                    } else {
                        emptyMessage.setText(getResources().getString(R.string.no_book_message));
                        actionButton.setText(getString(R.string.gotostore));
                    }
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    categoryList.setVisibility(View.GONE);
                    searchResultContainer.setVisibility(View.GONE);
                }
            } else if (status.equals("no_internet")) {
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                emptyMessage.setText(appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
                actionButton.setText(appLevel.getLocalizedString(R.string.try_again, "try_again"));
                emptyIcon.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                searchResultContainer.setVisibility(View.GONE);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
            // Any finished load clears the adapter's static pending-refresh flag.
            if (BookListAdapter.refreshPending) {
                BookListAdapter.refreshPending = false;
            }
        }
    }

    /**
     * Backs the horizontal subject strip. setItems replaces the whole list, with "All eBooks" as
     * the first item. Exactly one item is selected at a time, and it is drawn with the non-gray
     * background.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<SubjectCategoryEntity> items = new ArrayList<>();

        public void setItems(ArrayList<SubjectCategoryEntity> list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_category_tags_view, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            CategoryViewHolder catHolder = (CategoryViewHolder) holder;
            SubjectCategoryEntity item = items.get(position);
            catHolder.titleView.setText(item.getTitle());
            if (!item.isSelected()) {
                catHolder.titleView.setBackgroundResource(R.drawable.bg_rounded_left_right_gray);
            } else {
                catHolder.titleView.setBackgroundResource(R.drawable.bg_rounded_left_right);
            }
            // The position is captured at bind time; setItems and notifyDataSetChanged rebind
            // every row, so it stays correct.
            catHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the already selected subject does nothing, so the list is not
                    // reloaded.
                    if (items.get(position).isSelected()) return;
                    for (SubjectCategoryEntity entity : items) {
                        entity.setSelected(false);
                    }
                    items.get(position).setSelected(true);
                    // books, the adapter and the offset are emptied before the new load, so a
                    // later load cannot append to an earlier subject's books.
                    books.clear();
                    bookAdapter.clearBooks();
                    skip = 0;
                    // "All eBooks" goes back to the paged server list; any other title loads that
                    // subject's books.
                    if (items.get(position).getTitle().equals("All eBooks")) {
                        loadBooks(false);
                    } else {
                        loadSubjectBooks(items.get(position).getTitle());
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;

            public CategoryViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.store_category_tag_text);
            }
        }
    }

    /**
     * Fetches the subject list and returns it with a selected "All eBooks" entry first. It returns
     * null on a failed request, a status other than 200, the session-mismatch body or bad JSON.
     * Example: subjects [Math, Art] give [All eBooks, Math, Art].
     */
    private class CategoryLoadTask extends AsyncTask<String, String, ArrayList<SubjectCategoryEntity>> {
        String responseBody = "";

        @Override
        protected ArrayList<SubjectCategoryEntity> doInBackground(String... params) {
            HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
            HashMap<String, String> urlParams = new HashMap<>();
            try {
                response = ApiClient.get("v1/users/books/circles", urlParams, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                responseBody = response.getBody();
                if (responseBody.trim().equals("Auth token do not match")) {
                    return null;
                }
                try {
                    JSONArray array = new JSONArray(responseBody);
                    ArrayList<SubjectCategoryEntity> list = new ArrayList<>();
                    list.clear();
                    SubjectCategoryEntity allBooks = new SubjectCategoryEntity();
                    allBooks.setTitle("All eBooks");
                    allBooks.setSelected(true);
                    list.add(allBooks);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        SubjectCategoryEntity entity = new SubjectCategoryEntity();
                        entity.setTitle(item.getJSONObject("_id").getString("subject"));
                        entity.setSelected(false);
                        list.add(entity);
                    }
                    return list;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SubjectCategoryEntity> result) {
            super.onPostExecute(result);
            // A session mismatch logs out and closes the activity. Otherwise the strip is shown
            // only when there is at least one subject besides "All eBooks" and the adapter exists.
            if (responseBody.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.logout(activity);
                activity.finish();
            } else if (result != null && result.size() > 1 && categoryAdapter != null) {
                categoryList.setVisibility(View.VISIBLE);
                categoryAdapter.setItems(result);
            }
        }
    }

    /**
     * Loads up to 500 books for one subject in a single request, with skip always 0, and replaces
     * the adapter's list rather than appending. Like BooksLoadTask, it reports through its status
     * field.
     */
    private class SubjectBooksTask extends AsyncTask<String, String, String> {
        String status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Offline, no request is made, and onPostExecute shows a no-internet toast.
            if (!AppUtils.isNetworkAvailable(context)) {
                status = "no_internet";
            } else {
                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                Map<String, String> urlParams = new HashMap<>();
                urlParams.put("limit", "500");
                urlParams.put("skip", "0");
                try {
                    // The subject name is URL-encoded so that spaces or slashes in it stay within
                    // one path segment; a space is sent as %20, since a path reads + as itself.
                    response = ApiClient.get("/books/subjects/" +
                            URLEncoder.encode(params[0]).replace("+", "%20"), urlParams, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A status other than 200, including one left by a request that threw, becomes
                // "false" and shows the generic error toast.
                if (response.getStatusCode() == 200) {
                    status = response.getBody();
                    if (status.trim().equals("Auth token do not match")) {
                        return status;
                    }
                    parseSubjectBooks(status);
                    // books now holds the subject's list, and onPostExecute passes it to the
                    // adapter.
                    status = "true";
                } else {
                    status = "false";
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (status.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.logout(activity);
                getActivity().finish();
            } else if (status.equals("true")) {
                bookAdapter.setBooks(books);
            } else if (status.equals("no_internet")) {
                Toast.makeText(activity, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getResources().getString(R.string.somethingwentwrong),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
