/*
 * Displays one course item, or a plain web address, inside an embedded web view and reports the
 * learner's time and completion back to the server. The ITEM_TYPE extra picks the loading path.
 * Forms and code exercises load a server page directly. Articles and links are fetched, or read
 * from downloaded encrypted storage, by LoadContentTask and wrapped in an HTML page with bundled
 * scripts and styles. Other types load the URL extra. While an item is open, a Timer posts one
 * minute of time on each tick and onPause posts the remainder. Completion arrives through
 * ProgressSyncListener callbacks or MarkCompletedTask, and the outcome is sent as the local
 * OPEN_COURSE_ITEM broadcast so a listening screen can open the next or previous item. itemType,
 * courseId, itemId, startTime, downloaded and decryptManager are shared by the activity, its web
 * clients and its background tasks.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.reciever.CustomTabsBottomBarManager;
import com.galridex.reader.utility.CourseDecryptManager;
import com.swadcooking.android.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import utils.AppUtils;
import utils.PreferenceHelper;
import common.ProgressSyncTask;
import browser.CustomTabOpener;
import listeners.ProgressSyncListener;
import network.ApiClient;
import network.HttpResponse;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ProgressSyncListener callbacks further down are driven by the ProgressSyncTask that
 * saveProgressAndFinish starts, and they finish this screen once completion is confirmed.
 */
public class WebviewActivity extends AppCompatActivity implements ProgressSyncListener {


    private PreferenceHelper dataStore;
    private ProgressSyncTask timeSyncTask;
    private ProgressBar progressBar;
    private NestedWebView webView;
    private View settingsPanel;
    private ViewStub settingsStub;
    /**
     * Holds the page's pending file chooser between onShowFileChooser and onActivityResult
     * (request code 100). It must be answered once, with files or null, or the page's picker stays
     * waiting.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * These ids default to "" rather than null, so the equals calls made on them before the extras
     * are read cannot throw.
     */
    private String itemId = "";
    private String courseId = "";
    /**
     * Read before super.onCreate. It selects the window style, the web clients, the JavaScript
     * bridge and the content source throughout the class.
     */
    private String itemType = "";

    /**
     * Flipped by the settings menu entry to alternate between showSettings and hideSettings.
     */
    public boolean settingsVisible = false;

    private String courseType;
    private String title;
    private ApplicationLevel applicationLevel;
    /**
     * True when the intent carries ITEM_ID. It gates the timer, the options menu, the bottom
     * navigation bar and time saving.
     */
    private boolean hasItem = false;
    /**
     * Reused by every saveTimeSpent call. That method is synchronized because the Timer thread and
     * the AsyncTask pool can both reach it.
     */
    Map<String, String> updateParams = new HashMap<>();

    /**
     * Created on a background thread by LoadContentTask for downloaded items. interceptContent
     * returns null until it exists.
     */
    private CourseDecryptManager decryptManager;

    /**
     * Set when the intent carries non-empty ACTIVITY_DATA or when the page calls
     * FormJsInterface.onSubmit. For form items the Next button marks completion only when this is
     * true.
     */
    private boolean formSubmitted = false;
    private boolean downloaded;
    private boolean isSample = false;
    /**
     * Filled from the article JSON's allowPrint flag. The print menu entry follows it after
     * invalidateOptionsMenu.
     */
    private boolean printAllowed = false;
    private boolean isCompleted = false;
    private boolean discussionAllowed = true;
    /**
     * Once set, saveTimeAsync stops posting time for this item.
     */
    private boolean itemCompleted = false;

    /**
     * Start of the interval whose seconds have not yet been reported. startTimer, each timer tick
     * and saveProgressAndFinish reset it.
     */
    long startTime = System.currentTimeMillis();
    Timer timer;
    /**
     * Total discussion entries for this item, read by onPrepareOptionsMenu to draw the badge.
     */
    private int discussionCount = 0;
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The type has to be known before super.onCreate, because requestWindowFeature must run
        // before any content is added to the window.
        if (getIntent().hasExtra("ITEM_TYPE")) {
            itemType = getIntent().getStringExtra("ITEM_TYPE");
        }

        // Live and code items run full screen in landscape, with no title bar.
        if (itemType.equals("graphylive") || itemType.equals("code")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (!intent.hasExtra("URL") && intent.hasExtra("COURSE_WEB_URL")) {
            String courseWebUrl = intent.getStringExtra("COURSE_WEB_URL");
            intent.putExtra("URL", courseWebUrl.startsWith("http") ? courseWebUrl : "https://" + PreferenceHelper.getInstance(this).getDomain() + "/" + courseWebUrl);
        }
        // With IS_TAB and an available opener, the page opens in a custom tab and this activity
        // finishes before any layout is set. With no opener it falls through to the web view.
        if (intent.hasExtra("IS_TAB")) {
            CustomTabOpener customTabOpener = AppUtils.getCustomTabOpener(this);
            if (customTabOpener != null) {
                String url = intent.getStringExtra("URL");
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                customTabOpener.open(this, uri);
                finish();
                return;
            }
        }
        dataStore = PreferenceHelper.getInstance(this);

        applicationLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE stops screenshots and screen recording of this window when the application
        // asks for a secure screen.
        if (applicationLevel.isSecureScreenEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_webview2);

        webView = findViewById(R.id.webview);
        LinearLayout bottomContainer = findViewById(R.id.bottom_container);

        settingsStub = findViewById(R.id.stub_settings);
        TextView nextItemLabel = findViewById(R.id.next_item_label);
        final TextView prevItemLabel = findViewById(R.id.prev_item_label);
        View seperatorView = findViewById(R.id.view_seperator);
        progressBar = findViewById(R.id.webview_progress_bar);
        Toolbar mToolbar = findViewById(R.id.toolbar);

        title = intent.getStringExtra("TITLE");
        // An ITEM_ID extra is what makes this a tracked course item rather than a plain web page.
        if (intent.hasExtra("ITEM_ID")) {

            hasItem = true;
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            itemId = intent.getStringExtra("ITEM_ID");
            courseId = intent.getStringExtra("COURSE_ID");
            final String itemIndex = intent.getStringExtra("INDEX");

            downloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);

            courseType = intent.getStringExtra("COURSE_TYPE");

            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);

            if (intent.hasExtra("ALLOW_DISCUSSION")) {
                discussionAllowed = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
            }

            // A form that arrives with non-empty saved answers counts as already submitted.
            if (isFormType() && intent.hasExtra("ACTIVITY_DATA")) {

                String activityData = intent.getStringExtra("ACTIVITY_DATA");
                if (activityData != null && activityData.length() > 0) {
                    formSubmitted = true;
                }
            }

            if (itemType.equals("graphylive") || itemType.equals("code")) {
                findViewById(R.id.app_bar_layout).setVisibility(View.GONE);
                mToolbar.setVisibility(View.GONE);
                bottomContainer.setVisibility(View.GONE);
            } else {

                String nextItemText;

                // "Next item" is shown when no progress will be recorded here. Otherwise the label
                // promises to complete the item and continue.
                if (isCompleted || isSample || isFormType() || AppUtils.isProgressNotTracked(courseType)) {
                    nextItemText = applicationLevel.getLocalizedString(R.string.next_item, "next_item");
                } else {
                    nextItemText = applicationLevel.getLocalizedString(R.string.complete_and_continue, "complete_and_continue");
                }

                nextItemLabel.setText(nextItemText);
                prevItemLabel.setText(applicationLevel.getLocalizedString(R.string.prev_item, "prev_item"));

                // Sample items hide all navigation. The first item in a course hides only Previous
                // and its separator.
                if (isSample) {
                    prevItemLabel.setVisibility(View.INVISIBLE);
                    seperatorView.setVisibility(View.INVISIBLE);
                    nextItemLabel.setVisibility(View.INVISIBLE);
                } else if ("first".equals(itemIndex)) {
                    prevItemLabel.setVisibility(View.GONE);
                    seperatorView.setVisibility(View.GONE);
                }

                // Tracked items that are not forms go through saveProgressAndFinish and return
                // early, so the broadcast and finish happen in its callbacks. Forms mark
                // completion locally only after submission. Samples, completed items and untracked
                // courses broadcast "next" with enableNext false.
                nextItemLabel.setOnClickListener(view -> {


                    String currentItemId = itemId;
                    boolean enableNext = false;

                    if (isCompleted || isSample || AppUtils.isProgressNotTracked(courseType)) {
                        enableNext = false;
                    } else {
                        if (!isFormType()) {
                            saveProgressAndFinish();
                            return;
                        } else {
                            if (formSubmitted) {
                                enableNext = true;
                                currentItemId = itemId;
                                dataStore.markItemCompleted(courseId, itemId);
                            }

                        }
                    }

                    broadcastItemAction(currentItemId, "next", enableNext);

                    stopTimer();

                    finish();

                });
                // Previous never records progress. It stops the timer before finishing so no tick
                // fires after the screen is gone.
                prevItemLabel.setOnClickListener(view -> {
                    broadcastItemAction(itemId, "prev", false);
                    stopTimer();
                    finish();
                });
            }
        } else
            bottomContainer.setVisibility(View.GONE);


        // Full-screen types hid the toolbar above, so the action bar is set up only for the other
        // types.
        if (!itemType.equals("graphylive") && !itemType.equals("code")) {

            setSupportActionBar(mToolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            getSupportActionBar().setTitle(title);
        }


        // The second setCacheMode call below replaces the first, so LOAD_DEFAULT is the mode that
        // applies.
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Third-party cookies are accepted for this web view, so embedded content from other hosts
        // can keep its sessions.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Pages loaded over https cannot pull in http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Forms load a server-rendered page. The page reports submission through FormJsInterface.
        // Sample forms use the preview path with only the org id, while real forms pass the auth
        // token and user id in the query.
        if (itemType.length() > 0 && isFormType())

        {
            FormJsInterface jsInterface = new FormJsInterface();

            webView.setWebViewClient(new CourseWebViewClient());
            webView.setWebChromeClient(new CustomChromeClient());

            webView.addJavascriptInterface(jsInterface, "FormJsInterface");
            String formContentApi;

            if (isSample) {
                formContentApi = ApiClient.getBaseUrl() + "preview/courses/mobile/"
                        + courseId + "/activities/" + itemId + "/get" + "?orgId="
                        + applicationLevel.getOrgId();
            } else{
                formContentApi = ApiClient.getBaseUrl() + "/courses/mobile/"
                        + courseId + "/activities/" + itemId + "/get" + "?apiVersion=2&authToken="
                        + applicationLevel.getAuthToken() + "&userId=" + applicationLevel.getUserId() + "&orgId="
                        + applicationLevel.getOrgId();
            }

            webView.loadUrl(formContentApi);

        } else if (itemType.equalsIgnoreCase("code")) {
            // Code exercises get a bridge for leaving the screen. On each down or up touch the
            // view takes focus, so the page's editor can receive keyboard input.
            CompilerJsInterface jsInterface = new CompilerJsInterface();
            webView.setWebViewClient(new CourseWebViewClient());
            webView.setWebChromeClient(new CustomChromeClient());
            webView.addJavascriptInterface(jsInterface, "GraphyCompilerJsInterface");
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener((view, event) -> requestFocusOnTouch(view, event));

            String urlPrefix = ApiClient.getBaseUrl() + "courses/mobile/";
            if(isSample){
                urlPrefix = ApiClient.getBaseUrl() + "preview/courses/mobile/";
            }
            String code_url = urlPrefix + courseId + "/codes/" + itemId + "?authToken="
                    + applicationLevel.getAuthToken() + "&userId=" + applicationLevel.getUserId() + "&orgId=" + applicationLevel.getOrgId() + "&os=android";

            webView.loadUrl(code_url);

        } else if (itemType.length() > 0 && !itemType.equalsIgnoreCase("scorm") && !itemType.equalsIgnoreCase("graphylive")) {
            ArticleJsInterface jsInterface = new ArticleJsInterface();

            webView.setWebViewClient(new CourseWebViewClient());
            webView.setWebChromeClient(new CustomChromeClient());
            webView.addJavascriptInterface(jsInterface, "JsInterface");
            String api = isSample ? "preview/courses/" : "v1/courses/";
            String url = api + courseId + "/articles/" + itemId + "/get";
            new LoadContentTask().execute(url);

            webView.setOnTouchListener((view, event) -> {
                if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE)
                    settingsPanel.setVisibility(View.GONE);
                return false;
            });

        } else {
            // SCORM pages get the user, org and auth token as cookies on the page's host. If the
            // URL cannot be parsed, domain stays null. Live items get a back bridge. Untyped pages
            // use plain clients.
            String domain = null;

            if (itemType.equalsIgnoreCase("scorm")) {
                try {
                    URL pageUrl = new URL(intent.getStringExtra("URL"));
                    domain = pageUrl.getHost();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                webView.setWebViewClient(new CourseWebViewClient());
                webView.setWebChromeClient(new WebChromeClient());
                cookieManager.setCookie(domain, "userId=" + applicationLevel.getUserId() + "; Path=/;");
                cookieManager.setCookie(domain, "orgId=" + applicationLevel.getOrgId() + "; Path=/;");
                cookieManager.setCookie(domain, "authToken=" + applicationLevel.getAuthToken() + "; Path=/;");
            } else if (itemType.equalsIgnoreCase("graphylive")) {
                LiveJsInterface jsInterface = new LiveJsInterface();
                webView.setWebViewClient(new CourseWebViewClient());
                webView.setWebChromeClient(new CustomChromeClient());

                webView.addJavascriptInterface(jsInterface, "ClxAndroidJsInterface");

            } else {
                // A plain WebViewClient never hides the progress bar, so it is hidden here at
                // once.
                progressBar.setVisibility(View.GONE);
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(new WebChromeClient());

            }
            webView.loadUrl(intent.getStringExtra("URL"));
        }
        // The discussion badge is fetched only for article items, with discussions enabled and
        // allowed, while online.
        if (hasItem && itemType.equals("article") && dataStore.isDiscussionEnabled() && AppUtils.isNetworkAvailable(this) && discussionAllowed) {
            loadDiscussionCount();

        }
    }

    /**
     * Asks for the first page of discussion activities (limit 1, skip 0) just to read the "total"
     * field. It returns the string "true" on success, and the UI-thread step then rebuilds the
     * menu so onPrepareOptionsMenu draws the badge.
     */
    private void loadDiscussionCount() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("limit", "1");
                queryParams.put("skip", "0");
                queryParams.put("courseId", courseId);
                queryParams.put("courseItemId", itemId);

                try {
                    // An exception leaves the default response in place, so the status check fails
                    // and the menu is left alone.
                    response = ApiClient.get("activities/organization/" + applicationLevel.getOrgId(), queryParams, true);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject data = new JSONObject(response.getBody());
                        discussionCount = data.optInt("total", 0);
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null && result.equalsIgnoreCase("true")) {
                    invalidateOptionsMenu();
                }
            }
        }.execute(null, null, null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Plain web pages get no menu at all.
        if (hasItem)
            getMenuInflater().inflate(R.menu.course_article_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Print follows printAllowed. Settings are hidden for scorm, link and form items, whose
        // pages are not the bundled article page. The discussion button appears for articles where
        // discussion is allowed.
        if (hasItem) {
            menu.findItem(R.id.print_article).setVisible(printAllowed);
            if (itemType.equals("scorm") || itemType.equals("link") || isFormType()) {
                menu.findItem(R.id.settings).setVisible(false);
            }

            if (hasItem && itemType.equals("article") && discussionAllowed) {
                menu.findItem(R.id.discussion_action_button).setVisible(true);
                View view = menu.findItem(R.id.discussion_action_button).getActionView();
                TextView discussionCountText = view.findViewById(R.id.discussion_count);
                ImageView disccusionIcon = view.findViewById(R.id.discussion_icom);
                Drawable icon = getResources().getDrawable(R.drawable.ic_chat_white);
                disccusionIcon.setImageDrawable(icon);

                // A count of zero hides the badge text instead of showing "0".
                if (discussionCount > 0) {

                    discussionCountText.setVisibility(View.VISIBLE);
                    discussionCountText.setText(String.valueOf(discussionCount));
                } else {
                    discussionCountText.setVisibility(View.GONE);
                }
                // Opens the discussion screen for this item and passes on whether it is a sample.
                view.setOnClickListener(v -> {
                    Intent intent = new Intent(WebviewActivity.this, CourseItemDiscussionActivity.class);
                    intent.putExtra("ITEM_ID", itemId);
                    intent.putExtra("ITEM_TITLE", title);
                    intent.putExtra("COURSE_ID", courseId);
                    intent.putExtra("IS_SAMPLE", isSample);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                });
            } else {
                menu.findItem(R.id.discussion_action_button).setVisible(false);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * JavaScript bridge methods run off the UI thread, so the back navigation is posted to the UI
     * thread.
     */
    private void exitOnUiThread() {

        runOnUiThread(() -> goBack());
    }

    /**
     * Converts elapsed milliseconds to whole seconds, so 125400 ms becomes 125. startTime is reset
     * right away so that onPause's saveTimeAsync does not count those seconds a second time.
     */
    private void saveProgressAndFinish() {

        long time = (System.currentTimeMillis() - startTime) / 1000;

        startTime = System.currentTimeMillis();


        if (AppUtils.isNetworkAvailable(this)) {

            // Any sync still running is cancelled before a new one starts, so only the newest task
            // reports completion.
            if (timeSyncTask != null)
                timeSyncTask.cancel(true);

            timeSyncTask = new ProgressSyncTask(this, this, courseId, itemId, time);
            timeSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            // Offline, completion and time are kept locally and the item is treated as done at
            // once. The list is told Next is enabled and the screen closes.
            itemCompleted = true;
            dataStore.saveItemCompletionOffline(courseId, itemId, (int) time, true);
            broadcastItemAction(itemId, "next", true);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // This local itemId is the menu entry id and hides the course item field inside this
        // method.
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.print_article:
                printArticle();
                return true;

            case R.id.settings:

                // The settings entry alternates between showing and hiding the panel, using
                // settingsVisible to decide which.
                if (!settingsVisible) {
                    showSettings();
                    settingsVisible = true;
                } else {
                    hideSettings();
                    settingsVisible = false;
                }
                return true;

        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void printArticle() {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        printManager.print(jobName, printDocumentAdapter,
                new PrintAttributes.Builder().build());

    }

    /**
     * Form items are those typed "activity" or "form", in any letter case.
     */
    private boolean isFormType() {
        return itemType.equalsIgnoreCase("activity") ||
                itemType.equalsIgnoreCase("form");
    }

    private void goBack() {
        onBackPressed();
    }

    /**
     * Skips samples and items already completed. The elapsed seconds are worked out on the pool
     * thread from the current startTime.
     */
    private void saveTimeAsync() {

        if (isSample || itemCompleted)
            return;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                long time = (System.currentTimeMillis() - startTime) / 1000;
                saveTimeSpent((int) time);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

    }

    /**
     * Online, the time is posted to the course time endpoint and any failure is only printed.
     * Offline, the time is stored locally for downloaded courses; otherwise it is not recorded
     * anywhere.
     */
    private synchronized void saveTimeSpent(int time) {
        if (AppUtils.isNetworkAvailable(this)) {
            updateParams.put("itemId", itemId);
            updateParams.put("time", String.valueOf(time));
            updateParams.put("apiVersion", "2");

            try {
                ApiClient.post("/courses/"
                        + courseId + "/time/update", updateParams);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

            if (downloaded) {

                dataStore.saveTimeSpentOffline(courseId, itemId, time);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Time is flushed and the timer stopped on every pause. onResume starts a new timer, which
        // also resets startTime.
        if (hasItem) {
            saveTimeAsync();
            stopTimer();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


    }

    private void hideSettings() {
        if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE)
            settingsPanel.setVisibility(View.GONE);
    }

    /**
     * Handles full-screen video, camera and microphone requests, and file uploads for the item
     * pages.
     */
    public class CustomChromeClient extends WebChromeClient {

        private View customView;
        private int originalOrientation;
        private CustomViewCallback customViewCallback;
        private int originalUiVisibility;

        private CustomChromeClient() {
        }

        public Bitmap getDefaultVideoPoster() {
            // The bundled image is shown for video elements before playback starts.
            return BitmapFactory.decodeResource(getResources(), R.drawable.video_poster);
        }

        /**
         * Undoes onShowCustomView. It removes the full-screen view, restores the saved system UI
         * flags and orientation, then tells the web view through the saved callback.
         */
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.originalUiVisibility);
            setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Only the reader server's pages and the page this screen was opened with get camera and microphone
            String origin = request.getOrigin().getScheme() + "://" + request.getOrigin().getAuthority() + "/";
            if (!ApiClient.getBaseUrl().startsWith(origin) && !(getIntent().getStringExtra("URL") + "/").startsWith(origin)) {
                request.deny();
                return;
            }
            // Every requested resource is granted first. For audio capture, the app-level
            // RECORD_AUDIO permission is then requested with code 101 if not already held.
            request.grant(request.getResources());
            final String[] resources = request.getResources();
            for (String resource : resources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    requestPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 101);
                }
            }
        }

        public void onShowCustomView(View view,
                                     CustomViewCallback customViewCallback) {
            // A second show request while a view is already up closes the current one and ignores
            // the new one.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // The current system UI flags and orientation are saved so onHideCustomView can
            // restore them.
            this.originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = getRequestedOrientation();
            this.customViewCallback = customViewCallback;
            ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The immersive flags hide the status and navigation bars while the video fills the
            // decor view.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }


        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // An earlier chooser left open is answered with null first, so the page is not left
            // waiting on a stale callback.
            if (WebviewActivity.this.filePathCallback != null) {
                WebviewActivity.this.filePathCallback.onReceiveValue(null);
                WebviewActivity.this.filePathCallback = null;
            }
            WebviewActivity.this.filePathCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();

            try {
                // The result arrives in onActivityResult under request code 100.
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException ex) {
                // When no app can pick files, the callback is dropped and false is returned, so
                // the web view treats the request as not handled.
                WebviewActivity.this.filePathCallback = null;
                Toast.makeText(WebviewActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }
    }

    public void requestPermission(String origin, String permission, int requestCode) {

        // Does nothing when the permission is already held. When the platform says a rationale is
        // due, a toast is shown instead of the request dialog.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Toast.makeText(this, "shouldShowRequestPermissionRationale", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(WebviewActivity.this, new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // startTimer also resets startTime, so time spent away from the screen is never counted.
        if (hasItem)
            startTimer();
    }


    /**
     * Opens the link in a custom tab with a bottom bar labelled "next item". With no opener it
     * falls back to a new web view screen. This activity finishes in both cases.
     */
    void openLinkInTab(String linkUrl) {

        String nextItemStr = applicationLevel.getLocalizedString(R.string.next_item, "next_item");
        CustomTabOpener openerBottomBar = CustomTabsBottomBarManager.
                createTabOpener(WebviewActivity.this,
                        courseId, itemId, true, nextItemStr, isSample);

        if (openerBottomBar != null) {
            openerBottomBar.open(WebviewActivity.this, Uri.parse(linkUrl));
        } else {
            openNewsLink(linkUrl);
        }

        finish();
    }

    /**
     * The new screen gets only TITLE and URL, no ITEM_ID, so it runs as a plain page without
     * timer, menu or navigation.
     */
    void openNewsLink(String url) {
        Intent linkIntent = new Intent(this, WebviewActivity.class);
        linkIntent.putExtra("TITLE", title);
        linkIntent.putExtra("URL", url);
        startActivity(linkIntent);
        overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app see OPEN_COURSE_ITEM
     * with the item id, the action and whether Next may be enabled.
     */
    private void broadcastItemAction(String currentItemId, String action, boolean enableNext) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNext);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shared by the typed item views. It hides the progress bar when a page finishes, serves
     * article images and assets itself, and routes outgoing links.
     */
    private class CourseWebViewClient extends WebViewClient {


        // Checks the host against the session's certificate with the platform's default verifier
        private boolean verifyHost(String requestUrl, String host, SSLSession sess) {

            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sess);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The bar is hidden on every finished page, including sub-frame and redirect finishes
            // the web view reports.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            if (request.getUrl().toString().startsWith(ApiClient.getBaseUrl().replace("/readerapi/", ""))
                    && !itemType.equals("scorm") && !itemType.equals("graphylive") && !itemType.equals("code")
                    && (request.getUrl().toString().contains("images") || request.getUrl().toString().contains("assets"))) {

                return interceptContent(request.getUrl().toString());
            }

            return super.shouldInterceptRequest(webView, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {

            // Applies the same rule through the older string-based callback, which some web view
            // versions still call.
            if (url.startsWith(ApiClient.getBaseUrl().replace("/readerapi/", ""))
                    && !itemType.equals("scorm") && !itemType.equals("graphylive") && !itemType.equals("code")
                    && (url.contains("images") || url.contains("assets"))) {
                return interceptContent(url);
            }

            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * For downloaded items the URL is decoded, its last path segment is taken as the asset
         * name, and the bytes come from decryptManager. A null return lets the web view load the
         * request normally.
         */
        private WebResourceResponse interceptContent(String resourceUrl) {

            WebResourceResponse webContent = null;

            if (downloaded) {
                if (decryptManager == null) return null;

                try {

                    String url = URLDecoder.decode(resourceUrl, "UTF-8");
                    String assetName = url.substring(url.lastIndexOf('/') + 1);

                    return decryptManager.getResource(url, itemId, assetName);


                } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                    e.printStackTrace();
                }


            } else {

                String newUrl = resourceUrl;

                // Online, URLs containing "/s/articles" are fetched as they are. Other article
                // URLs have every "articles" replaced by "readerapi/articles" and get credentials
                // appended. Any other URL leaves newUrl null, so the URL constructor throws, the
                // catch runs and null is returned.
                if (!resourceUrl.contains("/s/articles")) {
                    if (resourceUrl.contains("articles")) {
                        resourceUrl = resourceUrl.replace("articles", "readerapi/articles");
                        newUrl = resourceUrl + "?authToken=" + applicationLevel.getAuthToken() + "&userId=" + applicationLevel.getUserId() + "&orgId=" + applicationLevel.getOrgId();
                    } else {
                        newUrl = null;
                    }
                }
                try {

                    URL url = new URL(newUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    final String requestUrl = newUrl;
                    // The hostname check is delegated to verifyHost, which uses the platform's
                    // default verifier.
                    if (connection instanceof HttpsURLConnection)
                        ((HttpsURLConnection) connection).setHostnameVerifier((s, sslSession) -> verifyHost(requestUrl, s, sslSession));

                    // A 5 second connect timeout limits how long the page waits on a missing
                    // asset. The stream is handed to the web view only for a 200 reply, with its
                    // MIME type taken from the URL.
                    connection.setConnectTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    connection.connect();
                    InputStream content = connection.getInputStream();

                    if (connection.getResponseCode() == 200) {
                        String fileType = AppUtils.getMimeType(newUrl);
                        webContent = new WebResourceResponse(fileType, "UTF-8", content);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return webContent;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {


            // Link and SCORM pages keep every navigation inside the view, because false tells the
            // web view to load the URL itself.
            if (!itemType.equals("link") && !itemType.equals("scorm")) {
                if (isFormType()) {
                    // Form pages stay on server course pages. Any other address is handed to an
                    // external app, and a missing handler is only printed.
                    if (url.startsWith(ApiClient.getBaseUrl() + "/courses/mobile/"))
                        return false;
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }

                } else {
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        url = "http://" + url;
                    }

                    // Addresses containing "zoom" are first sent to one fixed browser package. If
                    // that package is missing, they go to any app that can view them.
                    if (url.contains("zoom")) {
                        Intent zoomIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        zoomIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        zoomIntent.setPackage("com.android.chrome");
                        try {
                            startActivity(zoomIntent);
                        } catch (ActivityNotFoundException ex) {
                            zoomIntent.setPackage(null);
                            startActivity(zoomIntent);
                        }

                    } else {

                        String appName = getResources().getString(R.string.packageName);
                        CustomTabOpener customTabOpener = AppUtils.getCustomTabOpener(WebviewActivity.this);
                        // For the packageName resource containing "exampleclient", or when no
                        // custom tab opener exists, links open in a new plain web view screen.
                        // Otherwise they open in a custom tab.
                        if (appName.contains("exampleclient") || customTabOpener == null) {
                            openNewsLink(url);
                        } else {
                            Uri uri = Uri.parse(url);
                            customTabOpener.open(WebviewActivity.this, uri);
                        }
                    }
                    return true;
                }

            }
            return false;
        }

    }

    /**
     * Each tick runs on the Timer thread. It resets startTime on the UI thread and posts a fixed
     * 60 seconds through saveTimeSpent on the Timer thread itself.
     */
    public void createTimerTask() {
        if (isSample)
            return;
        timerTask = new TimerTask() {
            public void run() {

                runOnUiThread(() -> startTime = System.currentTimeMillis());

                saveTimeSpent(60);
            }
        };
    }


    /**
     * The first tick comes 60 s after start, then every 60 s. For a 150 s visit, ticks post 60 s
     * at 60 s and at 120 s, startTime moves to the 120 s mark, and onPause posts the remaining 30.
     */
    public void startTimer() {

        if (isSample)
            return;

        timer = new Timer();
        startTime = System.currentTimeMillis();
        createTimerTask();
        timer.schedule(timerTask, 60000, 60000);

    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why startTimer builds a new Timer and task
     * each time.
     */
    public void stopTimer() {

        if (isSample)
            return;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    @Override
    public void onSyncStarted() {
        // Called when the progress sync begins, so the bar shows until a result callback hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNoInternet() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, applicationLevel.getLocalizedString(R.string.no_internet_connection2,
                "no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemCompleted(String response, String completedItemId) {

        // Reports for any other item id (compared case-insensitively) are ignored, so this screen
        // closes only for its own item.
        if (!completedItemId.equalsIgnoreCase(itemId))
            return;
        progressBar.setVisibility(View.GONE);
        itemCompleted = true;
        // Completion is recorded locally before the broadcast, so a listening screen that reads
        // stored state sees the item as done.
        dataStore.markItemCompleted(courseId, itemId);

        broadcastItemAction(itemId, "next", true);

        finish();

    }

    @Override
    public void onError(String message) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);


        // Answers the chooser opened by onShowFileChooser. parseResult turns a cancelled or empty
        // result into null, which the page reads as no file chosen.
        if (requestCode == 100) {
            if (filePathCallback == null) {
                return;
            }
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            filePathCallback = null;
        }
    }

    @Override
    public void onDestroy() {
        if (hasItem) {
            stopTimer();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // The timer is stopped before navigating away so no tick fires for a closed item.
        if (hasItem) {
            stopTimer();
        }
        // When the app asks for it, the home screen is brought forward with CLEAR_TOP and told
        // which tab to show, then the normal back handling runs.
        if (AppUtils.shouldOpenHome(this)) {
            Intent intent = new Intent(WebviewActivity.this, HomeActivity.class);
            String extraAction = AppUtils.getHomeTab(WebviewActivity.this);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", extraAction);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * These four helpers run a page function by name through a javascript: URL, with the value
     * placed inside single quotes in the script.
     */
    public void applyTheme(String themeName) {

        webView.loadUrl("javascript: changeTheme('" + themeName + "');");
    }

    public void setFontSize(int textSize) {

        webView.loadUrl("javascript: updateFontSize('" + textSize + "');");
    }

    public void setLineHeight(String lineHeight) {

        webView.loadUrl("javascript: changeLineHeight('" + lineHeight + "');");
    }

    public void setTextAlignment(String alignment) {

        webView.loadUrl("javascript: changeTextAlignment('" + alignment + "');");
    }

    /**
     * Fetches or reads the article content in the background and builds the full HTML page.
     * doInBackground returns a status string ("true", "false", "no_data" or "not_availabe"), and
     * onPostExecute switches on it. The fields carry data from the background step to the UI step.
     */
    private class LoadContentTask extends AsyncTask<String, Void, String> {

        String availableFrom, availableUntil, contentHtml;

        @Override
        protected String doInBackground(String... params) {

            String content = "";
            if (!downloaded) {
                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                Map<String, String> queryParams = new HashMap<>();

                // Sample requests go to the preview path without apiVersion, and their reply body
                // is the content itself. For sample links the body is the address to open.
                if (!isSample) {
                    queryParams.put("apiVersion", "2");
                }

                try {
                    response = ApiClient.get(params[0], queryParams);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    if (isSample) {

                        if (itemType.equals("link")) {
                            contentHtml = response.getBody();
                            return "true";
                        } else {
                            content = response.getBody();
                        }
                    } else {
                        JSONObject data;
                        try {
                            data = new JSONObject(response.getBody());
                            // A time-based item the server marks unavailable stops here. Its start
                            // and end times are formatted for the alert shown in onPostExecute.
                            if (data.has("galridex:availability") &&
                                    data.getString("galridex:availability").equalsIgnoreCase("timebased")
                                    && !data.optBoolean("galridex:isAvailable", true)) {
                                long startTime = data.getLong("galridex:startTime");
                                long endTime = data.getLong("galridex:endTime");
                                availableFrom = AppUtils.formatDate(startTime, "dd/MM/yyyy hh:mm aaa");
                                availableUntil = AppUtils.formatDate(endTime, "dd/MM/yyyy hh:mm aaa");
                                return "not_availabe";
                            }
                            content = data.optString("galridex:content", "");
                            printAllowed = data.optBoolean("galridex:allowPrint", false);

                            // For links, the content field holds the address to open, not page
                            // markup.
                            if (itemType.equals("link")) {

                                contentHtml = content;
                                return "true";
                            }
                        } catch (JSONException e) {

                            return "false";
                        }
                    }
                } else {
                    return "false";
                }

            } else {

                try {

                    // The download location takes one of three forms: a content tree URI, a file
                    // path, or a base path under which the course sits in a folder named by user
                    // id. Any exception on these paths leaves content empty, which ends as
                    // "no_data".
                    String courseBaseDir = dataStore.getDownloadPath(courseType);

                    if (courseBaseDir.startsWith("content")) {

                        Uri baseUri = Uri.parse(courseBaseDir);
                        DocumentFile dirFile = DocumentFile.fromTreeUri(WebviewActivity.this, baseUri);
                        // The course folder is first looked up by exact id. Failing that, the
                        // first entry whose name contains the id is used.
                        DocumentFile courseDir = dirFile.findFile(courseId);
                        if (courseDir == null) {
                            DocumentFile[] files = dirFile.listFiles();
                            if (files != null) {

                                for (DocumentFile file : files) {
                                    if (file.getName().contains(courseId)) {
                                        courseDir = dirFile.findFile(file.getName());
                                        break;
                                    }
                                }
                            }

                        }
                        decryptManager = CourseDecryptManager.fromDocument(WebviewActivity.this, courseId, courseDir);

                    } else if (courseBaseDir.startsWith("file")) {
                        String coursePath = courseBaseDir + File.separator + courseId;
                        File dirFile = new File(coursePath);

                        if (!dirFile.exists() && new File(courseBaseDir).listFiles() != null) {
                            for (File courseFile : new File(courseBaseDir).listFiles()) {
                                if (courseFile.getName().contains(courseId)) {
                                    coursePath = courseBaseDir + File.separator + courseFile.getName();
                                    break;

                                }
                            }
                        }

                        decryptManager = CourseDecryptManager.fromPath(courseId, coursePath);
                    } else {

                        String coursePath = dataStore.getDownloadPath(courseType) + File.separator + applicationLevel.getUserId() + File.separator + courseId;
                        decryptManager = CourseDecryptManager.fromPath(courseId, coursePath);
                    }

                    // The decrypted item is JSON, and the markup sits in galridex:content inside
                    // galridex:resource.
                    JSONObject data = new JSONObject(decryptManager.readItem(itemId));
                    JSONObject resource = data.getJSONObject("galridex:resource");
                    content = resource.getString("galridex:content");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // An empty body from any path, online or downloaded, is reported as no data rather
            // than shown as a blank page.
            if (content.isEmpty())
                return "no_data";

            // Puts the user's name, type, segment and email into a global SPUSER object.
            // JSONObject.quote escapes each value so quotes in them cannot end the script string
            // early.
            String userJsString = "" +
                    "\n<script>var SPUSER = {" +
                    "name: " + JSONObject.quote(dataStore.getUserValue("fname")) + "," +
                    "type: " + JSONObject.quote(dataStore.getUserValue("type")) + "," +
                    "segment: " + JSONObject.quote(dataStore.getUserValue("segment")) + "," +
                    " email: " + JSONObject.quote(dataStore.getUserEmail()) +
                    "};</script>";


            String mathJax = "";
            String jqueryJs = "";
            String jsData = "";
            String cssData = "";

            // Each raw resource is read in one go into a buffer sized by available(). If any read
            // fails, the resources not yet read stay as empty strings and the page is still built.
            try {
                Resources resources = getResources();
                InputStream inputStream = resources.openRawResource(R.raw.course_activity_js);
                byte[] b = new byte[inputStream.available()];
                inputStream.read(b);
                jsData = "\n<script type=\"text/javascript\">\n" +
                        new String(b) +
                        "\n</script>\n";
                inputStream.close();

                inputStream = resources.openRawResource(R.raw.jquery_min);
                b = new byte[inputStream.available()];
                inputStream.read(b);
                jqueryJs = "\n<script type=\"text/javascript\">\n" +
                        new String(b) +
                        "\n</script>\n";
                inputStream.close();

                inputStream = resources.openRawResource(R.raw.mathjax);
                b = new byte[inputStream.available()];
                inputStream.read(b);
                mathJax = "\n<script type=\"text/javascript\">\n" +
                        new String(b) +
                        "\n</script>\n";

                inputStream.close();

                inputStream = resources.openRawResource(R.raw.course_activity_css);
                b = new byte[inputStream.available()];
                inputStream.read(b);
                cssData = "<style type=\"text/css\">\n\n"
                        + new String(b) +
                        "\n\n</style>";
                inputStream.close();

                // The regex matches a backslash followed by a double quote and swaps each such
                // pair for the &quot; entity.
                cssData = cssData.replaceAll("\\\\\"", "&quot;");

            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Form items are wrapped in a form with a Submit button whose data-id carries the item
            // id. The inline MathJax script is placed after the content, just before the closing
            // body tag.
            if (isFormType()) {

                String htmlPageData = "<html> <head>\n" +
                        "\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, " +
                        "user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" +
                        "\n" +
                        cssData +
                        "\n" +
                        jqueryJs +
                        jsData +
                        userJsString +
                        "\n\n" +
                        "<script type=\"text/javascript\" " +
                        "src=\"file:///android_asset/mathjax/" +
                        "MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n" +
                        "\n" +
                        "</head><body><form><div id=\"articleHtml\">"
                        +
                        content
                        +
                        "</div>\n<div style=\"text-align:center\"><button id=\"submitBtn\" class=\"btn\" data-id='" + itemId + "'>Submit</button></div></form>";

                contentHtml = htmlPageData + mathJax + "</body></html>";

            } else {

                String htmlPageData = "<html> <head>\n" +
                        "\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, " +
                        "user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" +
                        "\n" +
                        cssData +
                        "\n" +
                        jqueryJs +
                        jsData +
                        userJsString +
                        "\n\n" +
                        "<script type=\"text/javascript\" " +
                        "src=\"file:///android_asset/mathjax/" +
                        "MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n" +
                        "\n" +
                        "</head><body><div id=\"articleHtml\">"
                        +
                        content
                        +
                        "</div>";

                contentHtml = htmlPageData + mathJax + "</body></html>";
            }

            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            switch (result) {


                case "true":

                     // The menu is rebuilt so the print entry, hidden while printAllowed was
                     // false, appears.
                     if (printAllowed)
                        invalidateOptionsMenu();

                    // Links open directly when already completed or a sample. Otherwise completion
                    // is posted first and MarkCompletedTask opens the link.
                    if(itemType.equals("link")){
                        if(isCompleted || isSample){
                            openLinkInTab(contentHtml);
                        } else {
                            new MarkCompletedTask(contentHtml).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else if (contentHtml.contains("https://player.vimeo.com"))
                        webView.loadDataWithBaseURL("https://"+dataStore.getDomain() + "/", contentHtml, "text/html", "UTF-8", null);
                    else
                        webView.loadDataWithBaseURL(ApiClient.getBaseUrl(), contentHtml, "text/html", "UTF-8", null);
                    break;
                case "false":
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(WebviewActivity.this,
                            applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_SHORT).show();
                    break;

                case "no_data":
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(WebviewActivity.this,
                            applicationLevel.getLocalizedString(R.string.no_data_found, "no_data_found"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case "not_availabe":
                    progressBar.setVisibility(View.GONE);
                    String message = applicationLevel.getFormattedString(R.string.item_availability_alert,
                            "item_availability_alert", availableFrom, availableUntil);
                    // The dialog's OK button closes the dialog and this screen, since the item
                    // cannot be shown yet.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
                    alertDialog.setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(applicationLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> closeAndFinish(dialog, which));
                    alertDialog.show();
                    break;

                default:
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(WebviewActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong,
                            "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }


        }

        private void closeAndFinish(DialogInterface dialog, int which) {

            dialog.dismiss();
            finish();
        }
    }

    private void showSettings() {

        // The stub is inflated on first use and only shown again afterwards. The listeners are
        // rebound on every call.
        if (settingsPanel == null) {
            settingsPanel = settingsStub.inflate();


        } else {
            settingsPanel.setVisibility(View.VISIBLE);
        }
        final Button decreaseFontBtn = settingsPanel.findViewById(R.id.decrease_font_btn);
        Button increaseFontBtn = settingsPanel.findViewById(R.id.increase_font_btn);
        final TextView textSizeLabel = settingsPanel.findViewById(R.id.text_size_label);
        TextView settingLabel = settingsPanel.findViewById(R.id.setting_label);

        settingLabel.setText(applicationLevel.getLocalizedString(R.string.settings, "settings"));
        decreaseFontBtn.setOnClickListener(view -> {

            // The size shown in the label is the current value, and it moves one step per press
            // between 15 and 22. At 15 a minus press only disables the minus button; any step down
            // re-enables plus.
            int currentFontSize = Integer.parseInt(textSizeLabel.getText().toString());
            if (currentFontSize <= 15) {
                decreaseFontBtn.setEnabled(false);
            } else {
                currentFontSize--;
                increaseFontBtn.setEnabled(true);
                textSizeLabel.setText(String.valueOf(currentFontSize));
                setFontSize(currentFontSize);
            }
        });

        increaseFontBtn.setOnClickListener(view -> {

            // Mirrors the minus button: at 22 a press only disables plus, and any step up
            // re-enables minus.
            int currentFontSize = Integer.parseInt(textSizeLabel.getText().toString());
            if (currentFontSize >= 22) {
                increaseFontBtn.setEnabled(false);
            } else {
                currentFontSize++;
                decreaseFontBtn.setEnabled(true);
                textSizeLabel.setText(String.valueOf(currentFontSize));
                setFontSize(currentFontSize);
            }
        });

        final ImageView whiteBg = settingsPanel.findViewById(R.id.white_background);
        final ImageView blackBg = settingsPanel.findViewById(R.id.black_background);
        final ImageView sepiaBg = settingsPanel.findViewById(R.id.sepia_background);

        ImageView lineHeightSmall = settingsPanel.findViewById(R.id.line_height_small);
        ImageView lineHeightMedium = settingsPanel.findViewById(R.id.line_height_medium);
        ImageView lineHeightLarge = settingsPanel.findViewById(R.id.line_height_large);

        ImageView justifyLeft = settingsPanel.findViewById(R.id.justify_left);
        ImageView justifyCenter = settingsPanel.findViewById(R.id.justify_center);
        ImageView justify = settingsPanel.findViewById(R.id.justify);

        // The three background choices act as a group. The chosen one gets a check mark, the
        // others are cleared, and the page theme is switched.
        whiteBg.setOnClickListener(v -> {

            whiteBg.setImageResource(R.drawable.ic_right_gray);
            blackBg.setImageResource(android.R.color.transparent);
            sepiaBg.setImageResource(android.R.color.transparent);
            applyTheme("white");
        });


        blackBg.setOnClickListener(v -> {

            whiteBg.setImageResource(android.R.color.transparent);
            blackBg.setImageResource(R.drawable.ic_right);
            sepiaBg.setImageResource(android.R.color.transparent);
            applyTheme("night");
        });

        sepiaBg.setOnClickListener(v -> {

            whiteBg.setImageResource(android.R.color.transparent);
            blackBg.setImageResource(android.R.color.transparent);
            sepiaBg.setImageResource(R.drawable.ic_right_gray);
            applyTheme("sepia");
        });

        // Alignment choices highlight the selected icon, grey the other two, and send the class
        // name to the page.
        justifyLeft.setOnClickListener(v -> {

            justifyLeft.setBackgroundResource(R.drawable.bg_image_enabled);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
            justify.setBackgroundResource(R.drawable.bg_image_gray);
            setTextAlignment("justify-left");

        });

        justifyCenter.setOnClickListener(v -> {

            justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_enabled);
            justify.setBackgroundResource(R.drawable.bg_image_gray);
            setTextAlignment("justify-center");

        });
        justify.setOnClickListener(v -> {

            justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
            justify.setBackgroundResource(R.drawable.bg_image_enabled);
            setTextAlignment("justify");

        });

        // Line-height choices follow the same pattern as alignment, with the small, medium or
        // large class name sent to the page.
        lineHeightSmall.setOnClickListener(v -> {

            lineHeightSmall.setBackgroundResource(R.drawable.bg_image_enabled);
            lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
            lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);
            setLineHeight("line-height-small");


        });

        lineHeightMedium.setOnClickListener(v -> {

            lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
            lineHeightMedium.setBackgroundResource(R.drawable.bg_image_enabled);
            lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);
            setLineHeight("line-height-medium");

        });

        lineHeightLarge.setOnClickListener(v -> {

            lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
            lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
            lineHeightLarge.setBackgroundResource(R.drawable.bg_image_enabled);
            setLineHeight("line-height-large");
        });

    }

    /**
     * Exposed to live pages as ClxAndroidJsInterface so the page can close this screen.
     */
    private class LiveJsInterface {

        @JavascriptInterface
        public void onBackPressed() {
            exitOnUiThread();
        }

    }

    /**
     * Exposed to code pages as GraphyCompilerJsInterface, with the same back behaviour as the live
     * bridge.
     */
    private class CompilerJsInterface {

        @JavascriptInterface
        public void onBackPressed() {
            exitOnUiThread();
        }

    }

    /**
     * Registered on article pages under the name JsInterface.
     */
    private static class ArticleJsInterface {

        @JavascriptInterface
        public void submitFormData(String responses, String id) {

        }


    }

    /**
     * Returns false so the touch still reaches the web view after focus is requested.
     */
    private static boolean requestFocusOnTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            if (!view.hasFocus()) {
                view.requestFocus();
            }
        }
        return false;
    }

    /**
     * Registered on form pages as FormJsInterface. A submission sets formSubmitted, which lets the
     * Next button mark the form completed.
     */
    private class FormJsInterface {

        @JavascriptInterface
        public void onSubmit() {
            Toast.makeText(WebviewActivity.this, applicationLevel.getLocalizedString(R.string.data_saved_successfully,
                    "data_saved_successfully"), Toast.LENGTH_SHORT).show();
            formSubmitted = true;
        }
    }

    /**
     * Posts completion for a link item with zero time, then opens the link or shows the server's
     * message. The network call runs on the thread pool, and the result handling runs on the UI
     * thread.
     */
    private class MarkCompletedTask extends AsyncTask<Void, Void, String> {

        String linkUrl, message;

        public MarkCompletedTask(String linkUrl) {
            this.linkUrl = linkUrl;
        }

        @Override
        protected String doInBackground(Void... params) {

            // The network check comes before any request, so offline users get the no-internet
            // toast and not a generic error.
            if (!AppUtils.isNetworkAvailable(WebviewActivity.this)) {
                return "no_internet";
            }

            HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> postParams = new HashMap<>();
            postParams.put("time", "0");
            try {
                response = ApiClient.post("courses/"
                        + courseId + "/items/" + itemId + "/completed", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getBody());
                    // The server's "response" flag decides completion. When it is false, its
                    // message is kept and shown through onError.
                    itemCompleted = data.getBoolean("response");

                    if(!itemCompleted)
                    message = data.getString("message");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("true")) {

                // Local completion is recorded before opening the link, and openLinkInTab then
                // finishes this screen.
                if (itemCompleted) {
                    dataStore.markItemCompleted(courseId, itemId);
                    openLinkInTab(linkUrl);
                } else {
                    onError(message);
                }
            } else if (result.equalsIgnoreCase("no_internet")) {
                onNoInternet();
            } else {
                        onError(applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
            }

        }
    }
}
