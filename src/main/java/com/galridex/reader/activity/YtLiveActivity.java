/*
 * Plays a YouTube embed of a class video in a WebView beside a chat panel, reports watch time to
 * the course API and shows a moving watermark over the player. onCreate reads the intent extras,
 * finds the views, attaches the DiscussionFragment for chat, configures the WebView and loads the
 * embed URL. PlayerWebViewClient then injects scripts that hide player chrome and send the video's
 * play, pause and fullscreen events back through JsBridge. Play starts the watch and watermark
 * timers; pause or leaving the screen reports the unfinished interval and stops them, while each
 * 60-second watch tick posts a full minute. The layout is rebuilt on each configuration change the
 * activity receives, using the isChatEnabled and isLiveChat flags, which are saved and restored
 * across recreation.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import utils.AppUtils;
import utils.PreferenceHelper;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import discussion.DiscussionFragment;

import network.ApiClient;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * Implements ChatListener so the chat fragment can toggle chat and blocked state here, and
 * OnClickListener for the send button and the chat placeholder row registered in onCreate.
 */
public class YtLiveActivity extends AppCompatActivity implements DiscussionFragment.ChatListener, View.OnClickListener {
    private WebView webView;
    private LinearLayout progressContainer;
    /**
     * Set true in onCreate once the extras are read; watch ticks and onBackPressed act only when
     * it is set.
     */
    private boolean initialized = false;
    private boolean isDownloaded = false;
    private String itemId = "";
    private String itemTitle = "";

    private String courseId = "";

    /**
     * Timers and tasks are built fresh by each startTimers call, because a cancelled
     * java.util.Timer cannot schedule again and a TimerTask cannot be scheduled twice.
     */
    Timer watchTimer;
    Timer watermarkTimer;
    TimerTask watchTimerTask;
    TimerTask watermarkTimerTask;

    /**
     * Reused for every time post; each call overwrites the same three keys.
     */
    Map<String, String> timeParams = new HashMap<String, String>();

    /**
     * Ensures at most one "completed" post per activity instance; onBackPressed also reads it to
     * flag the course list for refresh.
     */
    private boolean completedSent = false;
    private boolean allowWatermark = true;
    private boolean isSample = false;

    private boolean isCompleted = false;

    /**
     * Keeps startTimers from scheduling a second set and tells reportWatchTimeAsync whether an
     * interval is still open.
     */
    private boolean timersRunning = false;
    private boolean isLive = true;
    private boolean isLiveChat = true;
    private boolean isChatEnabled = true;
    private EditText messageInput;
    private ImageView sendButton;
    private String chatToken;
    private TextView watermarkTextView;
    /**
     * Player CSS class names hidden and removed after page load; an entry with spaces matches only
     * elements that carry all of those classes, as getElementsByClassName treats it as a class
     * list.
     */
    public ArrayList<String> playerClassesToHide = new ArrayList<>();
    private RelativeLayout addMessageContainer;
    private LinearLayout dummyChatContainer;
    /**
     * Replaced in onCreate by the 16:9 height for the screen width; 200 is the floor.
     */
    private int playerHeight = 200;
    private LinearLayout chatContainer;
    private ApplicationLevel applicationLevel;
    private PreferenceHelper preferenceHelper;
    private LinearLayout titleContainer;
    private FrameLayout playerContainer;

    private void clearMessageInput(){
        messageInput.setText("");
    }

    /**
     * Acts only while the input has focus: empties it, hides the keyboard and swaps the input row
     * back to the placeholder row.
     */
    private void dismissChatInput () {
        if (messageInput.hasFocus()) {
            clearMessageInput();
            messageInput.clearFocus();
            hideKeyboard(messageInput);
            dummyChatContainer.setVisibility(View.VISIBLE);
            addMessageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Passes item, user first name and chat token to a new chat fragment; replace means a second
     * call swaps the fragment rather than stacking one. onCreate skips this on recreation, when
     * saved state exists.
     */
    private void showChatFragment () {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        DiscussionFragment discussionFragment = new DiscussionFragment();

        Bundle args = new Bundle();

        args.putString("ITEM_ID", itemId);
        args.putString("ITEM_TITLE", itemTitle);
        args.putString("FNAME", preferenceHelper.getUserValue("fname"));
        args.putString("CHAT_TOKEN", chatToken);

        discussionFragment.setArguments(args);
        discussionFragment.setChatListener(YtLiveActivity.this);

        transaction.replace(R.id.chat_frame, discussionFragment);
        transaction.commit();
    }

    /**
     * A Timer runs its tasks on its own background thread, so the task posts to the UI thread
     * before touching views.
     */
    private void initWatermarkTimer () {
        watermarkTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    showWatermarkAtRandomPosition();
                });
            }
        };
    }

    @Override
    public void onLiveChatToggled(boolean isLiveChatEnabled) {
        // Both flags get the same value, so the orientation checks, which require both, follow the
        // toggle.
        isChatEnabled = isLiveChatEnabled;
        isLiveChat = isLiveChatEnabled;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateChatVisibilityLandscape(isChatEnabled);
        } else {
            updateChatVisibilityPortrait();
        }
    }

    @Override
    public void onChatBlockedChanged(boolean isChatBlocked) {
        // A blocked user gets an INVISIBLE send button, which keeps its space in the row, and a
        // disabled input showing the localized blocked hint.
        if(isChatBlocked) {
            sendButton.setVisibility(View.INVISIBLE);

            messageInput.setHint(applicationLevel.getLocalizedString(R.string.chat_blocked_user_msg, "chat_blocked_user_msg"));
            messageInput.setEnabled(false);
        } else {
            sendButton.setVisibility(View.VISIBLE);

            messageInput.setHint(applicationLevel.getLocalizedString(R.string.enter_chat_hint, "enter_chat_hint"));
            messageInput.setEnabled(true);
        }

    }

    private void updateChatVisibilityPortrait() {
        // Portrait shows the real input row whenever chat is on, never the placeholder; the
        // divider follows the chat.
        chatContainer.setVisibility((isChatEnabled && isLiveChat) ? View.VISIBLE : View.GONE);
        addMessageContainer.setVisibility(((isChatEnabled && isLiveChat) ? View.VISIBLE : View.GONE));
        dummyChatContainer.setVisibility(View.GONE);
        findViewById(R.id.divider).setVisibility((isChatEnabled && isLiveChat) ? View.VISIBLE : View.GONE);
    }

    private void sendChatMessage(){
        String message = messageInput.getText().toString();
        // An empty input sends nothing and leaves the field as is.
        if (message.equals("")) {
            return;
        }

        // Line separators are removed, not replaced, so "hi" and "there" on two lines are sent as
        // "hithere"; the input is cleared before sending, so the text is lost if no chat fragment
        // is attached.
        message = message.replaceAll(System.getProperty("line.separator"), "");
        clearMessageInput();

        DiscussionFragment discussionFragment = (DiscussionFragment) getSupportFragmentManager().findFragmentById(R.id.chat_frame);

        if (discussionFragment != null) {
            discussionFragment.sendMessage(message);
        }
    }

    private void hideWatermark(){
        watermarkTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * The placeholder is hidden first in both orientations. Portrait uses the fixed player height
     * and shows the title; landscape fills the screen and hides the system bars. Each then shows
     * the chat as its own method does for the chat flags.
     */
    private void applyLayoutForOrientation() {
        // The placeholder is hidden in both branches; landscape's chat method may show it again.
        dummyChatContainer.setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait hides only the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            RelativeLayout.LayoutParams playerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    playerHeight
            );
            playerContainer.setLayoutParams(playerLayoutParams);
            titleContainer.setVisibility(View.VISIBLE);
            updateChatVisibilityPortrait();
        } else  {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            RelativeLayout.LayoutParams playerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            playerContainer.setLayoutParams(playerLayoutParams);
            titleContainer.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            // Passing the current isChatEnabled leaves that flag unchanged while reapplying the
            // landscape chat layout.
            updateChatVisibilityLandscape(isChatEnabled);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLayoutForOrientation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the whole time this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferenceHelper = PreferenceHelper.getInstance(this);
        applicationLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE blocks screenshots and screen recording of this window when the app-level
        // setting asks for it.
        if(applicationLevel.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_yt_live);

        getWindow().setStatusBarColor(getResources().getColor(R.color.black));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // A 16:9 player for the screen width, e.g. 1080 px wide gives 1080*9/16 = 607 px; a 320 px
        // width gives 180, raised to 200 below.
        playerHeight = (displayMetrics.widthPixels * 9) / 16;

        if (playerHeight < 200) {
            playerHeight = 200;
        }

        Intent intent = getIntent();

        // Missing boolean extras fall back to these defaults; missing string extras come back
        // null.
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        itemId = intent.getStringExtra("ITEM_ID");
        courseId = intent.getStringExtra("COURSE_ID");
        allowWatermark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        String videoId = intent.getStringExtra("VIDEO_ID");
        isLive = intent.getBooleanExtra("IS_LIVE", false);
        chatToken = intent.getStringExtra("CHAT_TOKEN");
        isLiveChat = intent.getBooleanExtra("IS_LIVE_CHAT", true);
        initialized = true;
        itemTitle = intent.getStringExtra("ITEM_TITLE");

        playerContainer = findViewById(R.id.player_container);
        watermarkTextView = findViewById(R.id.debug_text_view);
        webView = findViewById(R.id.secondary_webview);
        progressContainer = findViewById(R.id.progress_container);
        chatContainer = findViewById(R.id.chat_container);
        ImageView chatProfilePic = findViewById(R.id.chat_profile_pic);
        messageInput = findViewById(R.id.input_message);
        dummyChatContainer = findViewById(R.id.dummy_chat_container);
        titleContainer = findViewById(R.id.title_container);

        TextView titleView = findViewById(R.id.live_class_title);

        addMessageContainer = findViewById(R.id.add_message_container);
        sendButton = findViewById(R.id.send_chat);

        titleView.setText(itemTitle);

        sendButton.setOnClickListener(this);
        dummyChatContainer.setOnClickListener(this);

        // Restored flags override the intent's values; isChatEnabled has no extra and otherwise
        // starts true.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean("is_live");
            isChatEnabled = savedInstanceState.getBoolean("is_chat_enabled");
            isLiveChat = savedInstanceState.getBoolean("is_live_chat");
        } else {
            showChatFragment();
        }

        // Loads the user's profile thumbnail from the API base URL, circle-cropped, with the
        // avatar drawable shown until it arrives.
        Glide.with(this)
                .load(ApiClient.getBaseUrl() + "profile/" + applicationLevel.getUserId() + "/thumb")
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(chatProfilePic);

        // Watermark text shown over the player
        if (!isSample) {
            // With a phone number the watermark is two lines, phone above the watermark text, via
            // an HTML line break; without one it is the text alone. Sample items skip setting it.
            String phone = preferenceHelper.getUserValue("phone");
            if (phone.isEmpty()) {
                watermarkTextView.setText(preferenceHelper.getWatermarkText());
            } else {
                String watermarkHtml = "<p>" + phone + "<br>" + preferenceHelper.getWatermarkText() + "</p>";
                watermarkTextView.setText(Html.fromHtml(watermarkHtml));

            }
        }

        // Each entry is hidden and removed from the player page in onPageFinished.
        playerClassesToHide.add("ytp-chrome-top-buttons");
        playerClassesToHide.add("ytp-title");
        playerClassesToHide.add("ytp-youtube-button ytp-button yt-uix-sessionlink");
        playerClassesToHide.add("ytp-button ytp-endscreen-next");
        playerClassesToHide.add("ytp-button ytp-endscreen-previous");
        playerClassesToHide.add("ytp-show-cards-title");
        playerClassesToHide.add("ytp-endscreen-content");
        playerClassesToHide.add("ytp-chrome-top");
        playerClassesToHide.add("ytp-ce-covering-overlay");
        playerClassesToHide.add("ytp-share-button");
        playerClassesToHide.add("ytp-watch-later-button");
        playerClassesToHide.add("ytp-pause-overlay");
        playerClassesToHide.add("ytp-ce-element");
        playerClassesToHide.add("ytp-ce-channel");
        playerClassesToHide.add("ytp-ce-channel-this");
        playerClassesToHide.add("ytp-ce-bottom-right-quad");
        playerClassesToHide.add("ytp-ce-size-1280");

        WebSettings mWebSettings = webView.getSettings();

        mWebSettings.setDefaultTextEncodingName("UTF-8");
        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript is needed both for the injected player scripts and for the JsInterface
        // bridge.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAllowFileAccessFromFileURLs(true);
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);
        // Lets the embed's autoplay=1 start the video without a tap.
        mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Replaces the WebView's default user agent with this fixed string for every request.
        mWebSettings.setUserAgentString("Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:50.0) Gecko/20100101 Firefox/50.0");
        mWebSettings.setAllowContentAccess(false);

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        // Allows the embedded player to set cookies from its own domain inside this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O the renderer keeps the app's priority, and the final true lets that
            // priority drop while the WebView is not visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        JsBridge jsBridge = new JsBridge();
        // The name "JsInterface" must match the object the injected scripts call.
        webView.addJavascriptInterface(jsBridge, "JsInterface");

        webView.setWebViewClient(new PlayerWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // Sizes the player and chat for the current orientation before the page starts loading.
        applyLayoutForOrientation();

        // Autoplay makes the video start as soon as the embed loads.
        webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
    }

    @Override
    public void onDestroy() {
        synchronized(this){
            notifyAll();
        }
        // The WebView is nulled after destroy so the null checks in onPause and onResume skip it.
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
        webView = null;

        stopTimers();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webView!=null) {
            webView.onPause();
        }

        // The report must come before stopTimers, because reportWatchTimeAsync returns early once
        // timersRunning is false.
        reportWatchTimeAsync();
        stopTimers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Timers start on every resume, whether or not the video is playing.
        startTimers();

        if(webView!=null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    /**
     * Start of the interval not yet reported; reset when timers start and on each 60-second tick.
     */
    long lastTickTime = System.currentTimeMillis();

    /**
     * Runs off the main thread (Timer thread or AsyncTask), since ApiClient.post is called
     * directly. Offline reports are dropped, and exceptions are only printed, with no retry.
     */
    private void sendWatchTime(int seconds) {
        boolean connected = AppUtils.isNetworkAvailable(this);
        if(connected) {
            try {
                // The first report from an item not already completed also posts the completed
                // call, once per instance.
                if(!isCompleted && !completedSent) {
                    completedSent = true;
                    ApiClient.post("/courses/"+ courseId +"/videos/" + itemId + "/completed", new HashMap<>());
                }

                timeParams.put("itemId", itemId);
                timeParams.put("time", String.valueOf(seconds));
                timeParams.put("apiVersion", "2");
                ApiClient.post("/courses/"+ courseId +"/time/update", timeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void reportWatchTimeAsync() {
        // Stopped timers (a paused video) have no interval left to report.
        if(isSample || !timersRunning) return;
        // Seconds since the last tick, truncated: a tick at 100000 ms and a pause at 142500 ms
        // reports 42.
        AsyncTask<Void, Void, Void> watchTimeAsync = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long currentTime = System.currentTimeMillis();
                long diff = ((currentTime - lastTickTime)/1000);
                sendWatchTime((int) diff);
                return null;
            }
        };
        // Runs on the shared thread pool so the report does not wait behind other AsyncTasks; the
        // Void arguments are unused.
        watchTimeAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    public void initWatchTimer() {
        // Each tick reports a full 60 seconds, matching the 60000 ms period set in startTimers.
        watchTimerTask = new TimerTask() {
            @Override
            public void run() {
                if(isSample) return;
                if(initialized) {
                    // lastTickTime is written on the UI thread, so the next partial report counts
                    // from this tick.
                    runOnUiThread(() -> lastTickTime = System.currentTimeMillis());
                    sendWatchTime(60);
                }
            }
        };
    }

    public void updateChatVisibilityLandscape(boolean isLiveChatEnabled) {
        isChatEnabled = isLiveChatEnabled;
        chatContainer.setVisibility((isChatEnabled && isLiveChat) ? View.VISIBLE : View.GONE);

        // Landscape shows the one-line placeholder instead of the input; tapping it opens the
        // input through onClick.
        if (isChatEnabled && isLiveChat) {
            addMessageContainer.setVisibility(View.GONE);
            dummyChatContainer.setVisibility(View.VISIBLE);
        } else {
            addMessageContainer.setVisibility(View.GONE);
            dummyChatContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.thumbnail:
            case R.id.timer_view:
                if (isChatEnabled) {
                    dismissChatInput();
                }
                break;

            case R.id.dummy_chat_container:
                // Swaps the placeholder for the real input row and focuses it.
                dummyChatContainer.setVisibility(View.GONE);
                addMessageContainer.setVisibility(View.VISIBLE);
                messageInput.requestFocus();
                break;

            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.send_chat:
                sendChatMessage();
                break;
        }
    }

    /**
     * Picks a random top-left margin for the watermark, shows it and hides it 5 seconds later;
     * with the 15-second timer it is visible about a third of the time.
     */
    public void showWatermarkAtRandomPosition() {
        final Random rand = new Random();

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        int horizontalLowerBound = 0;
        int horizontalUpperBound = width / 2;
        int verticalLowerBoundPortrait = 0;
        int verticalUpperBoundPortrait = 160;
        int verticalLowerBoundLandscape = (height / 2) - 200;
        int verticalUpperBoundLandscape = 350;

        // Horizontal margin lies in [0, width/2); e.g. a 1080 px width gives 0 to 539.
        int horizontalMargin = rand.nextInt((horizontalUpperBound - horizontalLowerBound)) + horizontalLowerBound;
        int verticalMargin = 0;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            verticalMargin = rand.nextInt((verticalUpperBoundPortrait - verticalLowerBoundPortrait)) + verticalLowerBoundPortrait;
        } else {
            // Landscape range is [height/2 - 200, height/2 + 150); e.g. a 1080 px height gives 340
            // to 689.
            verticalMargin = rand.nextInt(verticalUpperBoundLandscape) + verticalLowerBoundLandscape;
        }

        // A negative margin, possible when height/2 is below 200, is pinned to 10.
        if(verticalMargin < 0) verticalMargin = 10;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(horizontalMargin, verticalMargin, 0, 0);

        watermarkTextView.setLayoutParams(lp);
        watermarkTextView.setVisibility(View.VISIBLE);

        // This runs on the UI thread via the watermark task, so the Handler is bound to the main
        // looper.
        new Handler().postDelayed(this::hideWatermark, 5000);
    }

    public void startTimers() {
        // Skipped for samples and when timers already run, so play events and onResume cannot
        // stack timers.
        if(timersRunning || isSample) return;
        timersRunning = true;
        watchTimer = new Timer();

        // The interval starts now; the first watch tick fires after 60 seconds.
        lastTickTime = System.currentTimeMillis();
        initWatchTimer();

        watchTimer.schedule(watchTimerTask, 60000, 60000);

        if (allowWatermark) {
            watermarkTimer = new Timer();
            initWatermarkTimer();
            // First watermark after 15 seconds, then every 15 seconds.
            watermarkTimer.schedule(watermarkTimerTask, 15000, 15000);
        }
    }

    public void stopTimers() {
        // Cleared before the sample check; sample items never create timers, so nothing needs
        // cancelling for them.
        timersRunning = false;
        if(isSample) return;
        if(watchTimer != null) {
            watchTimer.cancel();
            watchTimer = null;
        }
        if(watermarkTimer != null) {
            watermarkTimer.cancel();
            watermarkTimer = null;
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        if(initialized) {
            if(!isSample) {
                if(completedSent) {
                    // A static flag on the course list activity, set after a completed post so the
                    // list reloads.
                    CourseTocActivity2.shouldRefresh = true;
                }

                if(isDownloaded) {
                    // Downloaded items are also marked completed in local preferences.
                    preferenceHelper.markItemCompleted(courseId, itemId);
                }
            }
        }

        stopTimers();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match the ones read back in onCreate.
        outState.putBoolean("is_live", isLive);
        outState.putBoolean("is_live_chat", isLiveChat);
        outState.putBoolean("is_chat_enabled", isChatEnabled);
    }

    private class JsBridge {
        @JavascriptInterface
        public void onPause() {
            // Same order as the activity's onPause: report the open interval, then stop.
            reportWatchTimeAsync();
            stopTimers();
        }

        @JavascriptInterface
        public void onPlay() {
            startTimers();
        }

        @JavascriptInterface
        public void changeOrientation() {
            // Switches between sensor landscape and portrait; the resulting configuration change
            // rebuilds the layout.
            setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private class PlayerWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The WebView stays hidden while loading so the player chrome is not seen before the
            // scripts hide it.
            progressContainer.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);
        }

        // Hides the embedded player's branding and overlays, then hooks player events to the bridge
        @Override
        public void onPageFinished(WebView view, String url) {
            // A style rule in the head also covers matching elements the player adds later, while
            // keeping the settings button shown.
            view.loadUrl("javascript:(function() {" +
                    "document.head.insertAdjacentHTML('beforeend', '<style>.branding-img-container,.ytp-contextmenu,.ytp-generic-popup,.ytp-youtube-button, .ytp-endscreen-previous, .ytp-endscreen-next, .ytp-endscreen-content {display: none !important;} .ytp-settings-button {display: inline !important;}</style>')" +
                    "})()");
            try {
                for (String classToHide : playerClassesToHide) {
                    // Each class is first hidden at its first match, then every match is removed
                    // from the page.
                    view.loadUrl("javascript:(function() { " +
                            "document.getElementsByClassName('" + classToHide + "')[0].style.display='none'; " +
                            "})()");
                    view.loadUrl("javascript:(function() { " +
                            "var elements = document.getElementsByClassName('" + classToHide + "');" +
                            "while(elements.length > 0){" +
                            "elements[0].parentNode.removeChild(elements[0]);" +
                            "} " +
                            "})()");
                }
            } catch (Exception exception) {
                Log.e("error player", exception.toString());
            }

            // Forces the settings and fullscreen buttons visible again after the removals.
            view.loadUrl("javascript:(function() { " +
                    "document.getElementsByClassName('ytp-button ytp-settings-button')[0].style.display='inline'; " +
                    "})()");

            view.loadUrl("javascript:(function() { " +
                    "document.getElementsByClassName('ytp-fullscreen-button ytp-button')[0].style.display='inline'; " +
                    "})()");

            // The fullscreen button's click is redirected to rotate the activity instead.
            view.loadUrl("javascript:(function() { " +
                    "document.getElementsByClassName('ytp-fullscreen-button')[0].onclick = function(e){" +
                    "JsInterface.changeOrientation();" +
                    "}; " +
                    "})()");

            // Pause and play on the video element are sent to the bridge, which stops and starts
            // the timers.
            view.loadUrl("javascript:(function() { " +
                    "document.getElementsByClassName('html5-main-video')[0].addEventListener('pause', function(e){" +
                    "JsInterface.onPause();" +
                    "}); " +
                    "})()");

            view.loadUrl("javascript:(function() { " +
                    "document.getElementsByClassName('html5-main-video')[0].addEventListener('play', function(e){" +
                    "JsInterface.onPlay();" +
                    "}); " +
                    "})()");
            // Shown once all scripts are queued, replacing the progress view.
            view.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }
}
