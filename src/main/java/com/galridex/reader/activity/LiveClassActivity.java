/*
 * Drives one live-class screen through three states: a countdown or waiting message before the
 * class, the class page embedded in a WebView while it runs, and a post-class panel that can
 * stream, download, play back or delete the recording. onCreate reads the launch extras, lets any
 * saved state override them, and picks the first matching state. Background tasks query the server
 * and switch the views on the main thread, asking again every 5 seconds while the class has not
 * started. While the activity is started, a Timer reports watch time every 60 seconds and onStop
 * reports the partial interval since the last report. Download progress arrives as local
 * broadcasts and is mapped onto the icon and status text through the shared downloadState string.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.CourseDecryptManager;
import com.swadcooking.android.R;

import utils.AppUtils;
import utils.DownloadUtils;
import utils.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import network.ApiClient;
import network.HttpResponse;

/**
 * Most fields are written by onCreate from the launch intent and later rewritten by
 * fetchLiveClassStatus on a worker thread, so the view methods always read whatever the latest
 * poll left there.
 */
public class LiveClassActivity extends AppCompatActivity {

    /**
     * Built by fetchRecordingAndPlay on its worker thread and read in its onPostExecute; it
     * carries the session's auth values in its query string.
     */
    Uri playbackUri;
    String recordingId;
    String itemDescription;
    /**
     * Recreated on every onStart and cancelled in onStop and onDestroy. A cancelled
     * java.util.Timer cannot schedule again, which is why startPolling never reuses it.
     */
    Timer pollTimer;
    TimerTask pollTask;
    /**
     * One map is reused by every sendWatchTime call, so its keys are overwritten each time.
     * Callers come from the Timer thread and the AsyncTask pool, which is why sendWatchTime is
     * synchronized.
     */
    Map<String, String> requestParams = new HashMap<>();
    private WebView webView;
    private String url;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Saved when the web page enters fullscreen and restored when it leaves, together with
     * originalSystemUiVisibility.
     */
    private int originalOrientation;
    private int originalSystemUiVisibility;
    private PreferenceHelper dataManager;
    private LinearLayout timerView;
    private TextView timerText;
    private TextView timerLabel;
    private TextView messageText;
    private TextView downloadStatus;
    private ImageView thumbnail;
    private Button viewRecordingButton;
    private LinearLayout viewRecordingContainer;
    private LinearLayout downloadStatusLayout;
    private ImageView downloadIcon;
    private FrameLayout downloadIconContainer;
    /**
     * onCreate replaces these with the intent extras. The receiver and getDownloadStatus compare
     * against courseId and itemId with equals and string concatenation, so the launch intent is
     * expected to supply them.
     */
    private String itemId = "";
    private String itemTitle = "";
    private String courseId = "";
    private String preClassMessage;
    private String postClassMessage;
    private String startDate;
    /**
     * Last known download status of this item: either the value stored in preferences (empty when
     * none) or the STATUS extra of a progress broadcast. setupRecordingView, onDownloadIconClick
     * and updateDownloadState all switch on it, so it must be set before any of them runs.
     */
    private String downloadState;
    private ApplicationLevel appLevel;
    private CountDownTimer countDownTimer;
    /**
     * Seconds until the class starts. The countdown decrements it once per tick so
     * onSaveInstanceState stores the remaining time, and each status poll replaces it with the
     * server's secondsTillLive.
     */
    private long timeToLive = 0L;
    boolean isLive = false;
    boolean isStreamEnded = false;
    /**
     * When true, the WebView shows a recorded session, and shouldInterceptRequest routes its
     * non-shell requests through buildAuthenticatedResponse.
     */
    boolean showRecording = false;
    /**
     * When true, the screen shows the post-class recording panel instead of a web page, and
     * onPause and onResume leave the WebView alone.
     */
    boolean hasRecording = false;
    private boolean isItemDownloadable;
    /**
     * Defaults to true when the launch extra is missing, which makes onCreate start a status
     * refresh. While it is true, showPostLiveState keeps the recording controls hidden.
     */
    boolean isRecordingInProgress = false;
    private boolean isCompleted;
    /**
     * Start of the watch time not yet reported. It is reset on each 60-second tick and in
     * startPolling, and read by sendWatchTimeOnStop to report the remainder.
     */
    long lastActiveTime = System.currentTimeMillis();
    /**
     * Registered in onCreate for the PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS action and unregistered
     * only in onDestroy, so progress reaches the views for the whole life of the activity, even
     * while it is stopped.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedCourseId = intent.getStringExtra("COURSE_ID");
            String receivedItemId = intent.getStringExtra("ITEM_ID");
            // All download broadcasts share one action, so only those naming this course and item
            // update the screen. A missing PROGRESS extra counts as 0.
            if (courseId.equals(receivedCourseId) && itemId.equals(receivedItemId)) {
                int progress = intent.getIntExtra("PROGRESS", 0);
                downloadState = intent.getStringExtra("STATUS");
                updateDownloadState(progress);
            }
        }
    };

    /**
     * Sets the recording panel's idle look from downloadState: the download icon when nothing is
     * stored, the complete icon when downloaded, and an hourglass for any other status. It also
     * hides the progress row and re-enables the icon that showDownloadProgress disables.
     */
    private void setupRecordingView() {
        if (downloadState.isEmpty()) {
            downloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        } else if (downloadState.equals("DOWNLOADED")) {
            downloadIcon.setBackgroundResource(R.drawable.ic_stat_download_complete);
        } else {
            downloadIcon.setBackgroundResource(R.drawable.ic_timer_sand_white);
        }

        downloadStatusLayout.setVisibility(View.GONE);
        downloadIcon.setEnabled(true);
        viewRecordingButton.setEnabled(true);
        viewRecordingButton.setText(appLevel.getLocalizedString(R.string.view_recording, "view_recording"));

        // Each call sets new listeners that replace the previous ones, so calling this repeatedly
        // from updateDownloadState does not stack handlers.
        viewRecordingButton.setOnClickListener(v -> onRecordingButtonClick(v));
        downloadIcon.setOnClickListener(v -> onDownloadIconClick(v));
    }

    /**
     * A downloaded recording plays from local storage with the watermark flag set. Any other
     * state, including a download still running, streams the recording through
     * fetchRecordingAndPlay instead.
     */
    private void onRecordingButtonClick(View view) {
        if (downloadState.equals("DOWNLOADED")) {
            // A stored download path takes precedence over the default root. In both cases userId
            // and courseId are appended, giving root/userId/courseId as the folder handed to
            // CourseDecryptManager.
            String downloadLocation = dataManager.getDownloadPath("");

            if (downloadLocation.isEmpty()) {
                downloadLocation = DownloadUtils.getDownloadRootPath(this) + "/" + appLevel.getUserId() + "/" + courseId;
            } else {
                downloadLocation = downloadLocation + "/" + appLevel.getUserId() + "/" + courseId;
            }

            // The manager resolves the recording's playable URI from that folder. A null result
            // reaches playVideo, which shows an error toast instead of launching the player.
            CourseDecryptManager manager = CourseDecryptManager.fromPath(courseId, downloadLocation);
            Uri uri = manager.getVideoUri(recordingId);
            playVideo(uri, true);
        } else {
            fetchRecordingAndPlay();
        }
    }

    /**
     * Only two states act on a tap. A stored download offers deletion. No status at all first
     * re-checks the recording on the server and starts the download only if it is ready. Taps in
     * any other state, such as queued or processing, do nothing.
     */
    private void onDownloadIconClick(View view) {
        switch (downloadState) {
            case "DOWNLOADED":
                confirmDeleteRecording();
                break;

            case "":
                new LiveClassStatusTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Asks the server whether the recording is finished and maps the answer to a result code. In
     * refresh mode it only reveals the recording panel once the recording is ready. Otherwise each
     * code becomes a toast, and "true" starts the download.
     */
    private class LiveClassStatusTask extends AsyncTask<String, Void, String> {
        boolean refreshOnly;

        LiveClassStatusTask(boolean refreshOnly) {
            this.refreshOnly = refreshOnly;
        }

        @Override
        protected String doInBackground(String... strings) {
            if (AppUtils.isNetworkAvailable(LiveClassActivity.this)) {
                // If the call below throws, this initial response with an empty body is what the
                // checks see, so the result then rests on AppUtils.DEFAULT_STATUS.
                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                HashMap<String, String> params = new HashMap<String, String>();

                try {
                    String resource = "courses/" + courseId + "/liveclasses/" + itemId + "/videos/" + recordingId + "/get";
                    response = ApiClient.get(resource, params, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The server signals a session mismatch with this exact body text, which is
                // checked before the status code.
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    if (response.getStatusCode() == 200) {
                        JSONObject data = null;
                        try {
                            data = new JSONObject(response.getBody());
                            JSONObject resourceObject = data.getJSONObject("galridex:resource");
                            boolean underProcess = resourceObject.optBoolean("galridex:underProcess", false);

                            if (underProcess) {
                                return "underProcess";
                            }

                            // underProcess is tested first, and a missing completed flag counts as
                            // finished, so a resource with neither key yields "true".
                            boolean completed = resourceObject.optBoolean("galridex:completed", true);

                            if (!completed) {
                                return "not_completed";
                            }

                            return "true";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    } else {
                        return "false";
                    }
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Refresh mode ignores every result except "true". A "true" result means the recording
            // is ready, so clearing the flag lets showPostLiveState show the recording controls.
            if (refreshOnly) {
                if (s.equalsIgnoreCase("true")) {
                    isRecordingInProgress = false;
                    showPostLiveState();
                }
            } else {
                switch (s) {
                    case "Auth token do not match":
                        // onPostExecute runs after the work has finished, so cancelling here only
                        // marks the task; the toast below still shows.
                        this.cancel(true);
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                        break;

                    case "underProcess":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.video_in_process_error, "video_in_process_error"), Toast.LENGTH_LONG).show();
                        break;

                    case "not_completed":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.video_processing_failed_error, "video_processing_failed_error"), Toast.LENGTH_LONG).show();
                        break;

                    case "false":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                        break;

                    case "no_internet":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                        break;

                    case "true":
                        startDownload();
                        break;
                }
            }
        }
    }
    /**
     * Calls the superclass back handling directly, so the confirmation in onBackPressed is not
     * shown a second time and the activity actually leaves.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        super.onBackPressed();
    }

    private static void onStayClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Removes the recording entry, the item's files and its stored status, then resets the icon
     * and button text. downloadState is re-read from preferences last, so the next icon tap
     * follows the path for whatever status remains.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        dataManager.removeRecording(recordingId);
        DownloadUtils.deleteItemFiles(courseId, itemId, this);
        DownloadUtils.removeItemStatus(dataManager, courseId, itemId);
        downloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        viewRecordingButton.setText(appLevel.getLocalizedString(R.string.view_recording, "view_recording"));
        downloadState = getDownloadStatus(courseId, itemId);
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Only a running class asks before leaving. The toolbar home arrow also comes through
        // here.
        if (isLive) {
            // Show the leave dialog, then drop all caps on its buttons
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(appLevel.getLocalizedString(R.string.leave_class_title, "leave_class_title"))
                    .setMessage(appLevel.getLocalizedString(R.string.leave_class_alert, "leave_class_alert"))
                    .setCancelable(true)
                    .setNeutralButton(appLevel.getLocalizedString(R.string.leave_class_button_label, "leave_class_button_label"), this::onLeaveConfirmed)
                    .setNegativeButton(appLevel.getLocalizedString(R.string.no, "no"), LiveClassActivity::onStayClicked)
                    .create();

            // The dialog builds its buttons only during show(), so getButton would return null if
            // called any earlier.
            dialog.show();

            // Configure the buttons after the dialog is shown
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);

        // Kept on only while the screen is in front: onPause clears the flag and onResume sets it
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dataManager = PreferenceHelper.getInstance(this);
        appLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE blocks screenshots and screen recording of this window when the app-level
        // setting asks for it.
        if (appLevel.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(getResources().getColor(R.color.live_class_bg_color));

        webView = findViewById(R.id.webview);

        Intent intent = getIntent();
        itemId = intent.getStringExtra("ITEM_ID");
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        courseId = intent.getStringExtra("COURSE_ID");
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        String title = intent.getStringExtra("TITLE");
        timeToLive = intent.getLongExtra("TIME_TO_LIVE", 0L);
        preClassMessage = intent.getStringExtra("PRE_LIVE_MESSAGE");
        postClassMessage = intent.getStringExtra("POST_LIVE_MESSAGE");
        startDate = intent.getStringExtra("START_DATE");
        isLive = intent.getBooleanExtra("IS_LIVE", false);

        isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        isStreamEnded = intent.getBooleanExtra("IS_STREAM_ENDED", false);
        // The SHOW_RECORDING2 extra fills hasRecording, while SHOW_RECORDING fills showRecording.
        // The same key names are used in saved state and in the DownloadService intent.
        hasRecording = intent.getBooleanExtra("SHOW_RECORDING2", false);
        isRecordingInProgress = intent.getBooleanExtra("IS_RECORDING_IN_PROGRESS", true);
        showRecording = intent.getBooleanExtra("SHOW_RECORDING", false);
        url = intent.getStringExtra("URL");

        // recordingId stays null unless a recording exists, and every recording request and delete
        // builds its path or key from it.
        if (hasRecording) {
            recordingId = intent.getStringExtra("RECORDING_ID");
        }

        timerText = findViewById(R.id.timer_text);
        messageText = findViewById(R.id.message_text);
        downloadStatus = findViewById(R.id.download_status);
        timerLabel = findViewById(R.id.timer_label);
        timerView = findViewById(R.id.timer_view);
        thumbnail = findViewById(R.id.thumbnail);
        viewRecordingButton = findViewById(R.id.view_recording_button);
        viewRecordingContainer = findViewById(R.id.view_recording_container);
        downloadStatusLayout = findViewById(R.id.download_status_layout);
        downloadIcon = findViewById(R.id.download_recording);
        downloadIconContainer = findViewById(R.id.download_icon_container);

        // Register the download progress receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadProgressReceiver, new IntentFilter("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS"));

        // Saved values override the intent extras read above, so a recreated screen resumes with
        // the remaining countdown and the latest live and ended flags.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean("is_live");
            isStreamEnded = savedInstanceState.getBoolean("is_stream_ended");
            hasRecording = savedInstanceState.getBoolean("SHOW_RECORDING2");
            showRecording = savedInstanceState.getBoolean("SHOW_RECORDING");
            timeToLive = savedInstanceState.getLong("time_to_live");
        }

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
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Handles fullscreen video from the page by laying the page's view over the whole decor
        // view, then restoring the previous system UI flags and orientation on exit. It also
        // decides the page's requests for camera and microphone.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second show request while a fullscreen view is already up is treated as a
                // request to leave fullscreen.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = getRequestedOrientation();
                customViewCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Fullscreen hides the status bar while the layout stays stable underneath it.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

            @Override
            public void onHideCustomView() {
                ((FrameLayout) getWindow().getDecorView()).removeView(customView);
                // Cleared so that the next onShowCustomView is treated as a fresh fullscreen
                // request.
                customView = null;
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.live_class_bg_color));
                getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
                setRequestedOrientation(originalOrientation);
                // The page is told its view is gone so it can return to inline playback. The
                // callback is dropped afterwards so a stale one is never called.
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the class's own page gets the camera and microphone
                String origin = request.getOrigin().getScheme() + "://" + request.getOrigin().getAuthority() + "/";
                if (!(url + "/").startsWith(origin)) {
                    request.deny();
                    return;
                }
                // Whatever the page asked for is granted at once. For audio capture, the app's own
                // RECORD_AUDIO permission is also requested if it is not held yet.
                request.grant(request.getResources());
                String[] resources = request.getResources();
                for (String resource : resources) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        requestPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 101);
                    }
                }
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this off the main thread, so view changes are posted with
                // runOnUiThread.
                final String url = request.getUrl().toString();
                // Live pages, and the shell files of a recording page (inline data, index.html and
                // anything under resources/), load normally. Any URL containing meetingEnded also
                // switches the screen to the post-class state.
                if (!showRecording || url.contains("data:text/html") || url.contains("index.html") || url.contains("resources/")) {
                    if (url.contains("meetingEnded")) {
                        runOnUiThread(() -> onMeetingEnded());
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                // Every other request from a recording page is refetched through
                // buildAuthenticatedResponse, which adds the session credentials for the reader
                // server.
                return buildAuthenticatedResponse(url);
            }

            private void onMeetingEnded() {
                showPostLiveState();
            }
        });

        //let's set the thumbnail
        String thumbnailUrl = ApiClient.getBaseUrl() + "videos/" + itemId + "/cover";

        // Glide loads the cover asynchronously with a cross-fade and shows the course-cover
        // drawable until it arrives.
        Glide.with(this).load(thumbnailUrl).placeholder(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);

        // States are tested in priority order: recording panel, recorded session, countdown, live
        // class, then ended or waiting. The first two branches return early and so skip the camera
        // and microphone request at the end.
        if (hasRecording) {
            showPostLiveState();

            // A recording still marked in progress is checked once more; if it has finished, the
            // task reveals the recording controls.
            if (isRecordingInProgress) {
                new LiveClassStatusTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return;

        } else if (showRecording) {
            // A recorded session fills the screen with the WebView, so every pre-class and
            // post-class view is hidden.
            timerView.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            viewRecordingContainer.setVisibility(View.GONE);
            webView.loadUrl(url);
            return;
        } else if (timeToLive > 0L) {
            thumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            viewRecordingContainer.setVisibility(View.GONE);

            // timeToLive is in seconds, so the threshold is 24 × 60 × 60 = 86,400 s. With 90,000 s
            // left the start date is shown; with 3,600 s left a live countdown runs.
            if (timeToLive > (24 * 60 * 60)) {
                // show message
                timerLabel.setText(appLevel.getFormattedString(R.string.live_class_timer_label, "live_class_timer_label", startDate));
                timerText.setVisibility(View.GONE);
            } else {
                // show countdown timer
                timerLabel.setText(appLevel.getLocalizedString(R.string.time_to_go_live, "time_to_go_live"));
                timerText.setVisibility(View.VISIBLE);
                startCountdown();
            }

            messageText.setText(preClassMessage);
        } else if (isLive) {
            timerView.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            viewRecordingContainer.setVisibility(View.GONE);
            webView.loadUrl(url);

            if (appLevel.isAnalyticsEnabled()) {
                // track if user has attended LIVE class
                Analytics.with(LiveClassActivity.this).track("live_class_attended", new Properties()
                        .putValue("courseId", courseId)
                        .putValue("courseName", title)
                        .putValue("liveClassId", itemId)
                        .putValue("liveClassName", itemTitle));
            }
        } else {
            // An ended class shows the post-class message or recording panel. Otherwise the class
            // has no start time yet, so the screen shows a waiting message and polls the server.
            if (isStreamEnded) {
                showPostLiveState();
            } else {
                // show default waiting message

                thumbnail.setVisibility(View.VISIBLE);
                timerView.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.GONE);
                viewRecordingContainer.setVisibility(View.GONE);
                timerLabel.setText(appLevel.getLocalizedString(R.string.pre_live_class_message, "pre_live_class_message"));
                timerLabel.setVisibility(View.VISIBLE);
                messageText.setText(preClassMessage);

                // The first status check waits 5 seconds; fetchLiveClassStatus then reschedules
                // itself while the class stays pending.
                new Handler().postDelayed(() -> fetchLiveClassStatus(), 5000);
            }
        }

        // Camera and microphone are requested up front for the class page. From Android 13
        // (TIRAMISU), notification permission is added. Nothing is requested if all are already
        // granted.
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        }

        if (!AppUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView's history from the same bundle that onSaveInstanceState filled.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        webView.saveState(savedInstanceState);
        // These key names must match the ones onCreate reads back. Note that SHOW_RECORDING2 holds
        // hasRecording.
        savedInstanceState.putLong("time_to_live", timeToLive);
        savedInstanceState.putBoolean("is_live", isLive);
        savedInstanceState.putBoolean("SHOW_RECORDING", showRecording);
        savedInstanceState.putBoolean("SHOW_RECORDING2", hasRecording);
        savedInstanceState.putBoolean("is_stream_ended", isStreamEnded);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the watch-time timer and the countdown so neither touches the views of a destroyed
        // activity, then unregisters the receiver added in onCreate.
        stopPolling();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadProgressReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow shares the back logic, including the leave confirmation while
        // the class is live.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (hasRecording) {
            return;
        }

        // Swapping in a local loading page stops the session's audio and video while the screen is
        // hidden. onResume loads the class URL again.
        if (isLive || showRecording) {
            webView.loadUrl("file:///android_asset/loading.html");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (hasRecording) {
            return;
        }

        // Reloads the class URL that onPause replaced. The recording panel returned above has no
        // page to restore.
        if (isLive || showRecording) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling runs only between onStart and onStop, so watch time is counted only while the
        // screen is visible.
        startPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The partial interval is reported before the timer is cancelled. It is measured from
        // lastActiveTime, which each tick resets.
        sendWatchTimeOnStop();
        stopPolling();
    }

    /**
     * A TimerTask cannot be scheduled twice, so startPolling builds a new one every time. Each run
     * posts a reset of lastActiveTime to the main thread and reports a full 60 seconds from the
     * Timer's own thread.
     */
    public void createPollTask() {
        pollTask = new TimerTask() {
            private void resetSessionTime() {
                lastActiveTime = System.currentTimeMillis();
            }

            @Override
            public void run() {
                runOnUiThread(() -> resetSessionTime());
                sendWatchTime(60);
            }
        };
    }

    public void startPolling() {
        // The first report comes 60 s after start, then every 60 s. Resetting lastActiveTime here
        // means a stop after 25 s reports 25 s.
        pollTimer = new Timer();
        lastActiveTime = System.currentTimeMillis();
        createPollTask();
        pollTimer.schedule(pollTask, 60000L, 60000L);
    }

    public void stopPolling() {
        // The null check makes a second call, from onDestroy after onStop, do nothing.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    private void startCountdown() {
        // CountDownTimer works in milliseconds, so timeToLive's seconds are multiplied by 1000,
        // and the display ticks once per second.
        countDownTimer = new LiveClassCountdownTimer(1000L * timeToLive, 1000L);
        countDownTimer.start();
    }

    private void startDownload() {
        // The item is stored with status NONE and progress -1 before the service starts, so
        // preferences already hold a pending entry when getDownloadStatus next reads them.
        // updateDownloadState shows NONE as a starting download.
        DownloadUtils.updateItemStatus(dataManager,
                courseId,
                itemId,
                "NONE",
                -1);

        // Files go to download root/userId/courseId/itemId.
        String coursePath = DownloadUtils.getDownloadRootPath(this) + "/" + appLevel.getUserId() + "/" + courseId + "/" + itemId;
        // The download address carries the device id, org, user and auth token in its query, plus
        // mobile=mobile and apiVersion=2.
        String downloadUrl = ApiClient.getBaseUrl() + "courses" + File.separator + courseId + File.separator + "videos" + File.separator + itemId + "/download/v1?" + "deviceId=" + AppUtils.getDeviceId(this) + "&" + "orgId=" + appLevel.getOrgId() + "&" + "userId=" + appLevel.getUserId() + "&" + "authToken=" + appLevel.getAuthToken() + "&" + "mobile=mobile" + "&" + "apiVersion=2";

        // The whole screen state is passed along with the download details, under the same extra
        // names onCreate reads.
        Intent startIntent = new Intent(this, DownloadService.class);
        startIntent.putExtra("COURSE_ID", courseId);
        startIntent.putExtra("ITEM_ID", itemId);
        startIntent.putExtra("COURSE_PATH", coursePath);
        startIntent.putExtra("DOWNLOAD_URL", downloadUrl);
        startIntent.putExtra("URL", url);
        startIntent.putExtra("COURSE_TYPE", "normal");
        startIntent.putExtra("ITEM_TITLE", itemTitle);
        startIntent.putExtra("TIME_TO_LIVE", timeToLive);
        startIntent.putExtra("IS_LIVE", isLive);
        startIntent.putExtra("SHOW_RECORDING", showRecording);
        startIntent.putExtra("SHOW_RECORDING2", hasRecording);
        startIntent.putExtra("RECORDING_ID", recordingId);
        startIntent.putExtra("IS_STREAM_ENDED", isStreamEnded);
        startIntent.putExtra("PRE_LIVE_MESSAGE", preClassMessage);
        startIntent.putExtra("POST_LIVE_MESSAGE", postClassMessage);
        startIntent.putExtra("START_DATE", startDate);
        startIntent.putExtra("ITEM_TYPE", "liveclass");
        startService(startIntent);
    }

    /**
     * Requests the permission only when it is neither granted nor due a rationale. In the
     * rationale case a toast is shown instead and no request is made.
     */
    public void requestPermission(String origin, String manifestPermission, int requestCode) {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), manifestPermission) == PackageManager.PERMISSION_GRANTED) {
            // access to get audio record is allowed
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, manifestPermission)) {
            Toast.makeText(this, "shouldShowRequestPermissionRationale", Toast.LENGTH_LONG).show();
        } else
            ActivityCompat.requestPermissions(this, new String[]{manifestPermission}, requestCode);

    }

    /**
     * A session mismatch ends the login through AppUtils.logout and then closes the screen.
     */
    private void exitLiveClass() {
        AppUtils.logout(LiveClassActivity.this);
        LiveClassActivity.this.finish();
    }

    /**
     * Shows the ended-class panel. The recording controls appear only when a recording exists and
     * is no longer in progress; otherwise the post-class message is shown. The download icon is
     * shown only for downloadable items.
     */
    private void showPostLiveState() {
        thumbnail.setVisibility(View.VISIBLE);
        timerView.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.GONE);
        timerLabel.setText(appLevel.getLocalizedString(R.string.post_live_class_message, "post_live_class_message"));
        timerLabel.setVisibility(View.VISIBLE);

        if (hasRecording && !isRecordingInProgress) {
            viewRecordingContainer.setVisibility(View.VISIBLE);

            if (isItemDownloadable)
                downloadIconContainer.setVisibility(View.VISIBLE);
            else
                downloadIconContainer.setVisibility(View.GONE);

            messageText.setVisibility(View.GONE);
            // downloadState must be read before updateDownloadState and setupRecordingView, which
            // both switch on it. A progress of -1 marks that no figure is known yet.
            downloadState = getDownloadStatus(courseId, itemId);
            updateDownloadState(-1);
            setupRecordingView();
        } else {
            messageText.setText(postClassMessage);
            viewRecordingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Requests to the reader API, or to the site root beside it, are refetched with authToken,
     * userId, orgId and mobile=mobile appended. The parameters are joined with & when the URL
     * already has a query and with ? otherwise.
     */
    private WebResourceResponse buildAuthenticatedResponse(final String url) {
        // requests to the reader server get the session's auth parameters appended
        String newurl = null;
        InputStream inputStream = null;

        String readerApiUrl = ApiClient.getBaseUrl();
        // The site root is the API base URL with its /readerapi segment removed, so resources
        // served next to the API also get credentials.
        String baseUrl = readerApiUrl.replace("/readerapi", "");

        if (url.startsWith(readerApiUrl)
                || url.startsWith(baseUrl)) {
            if (url.contains("?")) {
                newurl = url + "&" + "authToken" + "=" + appLevel.getAuthToken() + "&" + "userId" + "=" + appLevel.getUserId() + "&" + "orgId" + "=" + appLevel.getOrgId() + "&" + "mobile=mobile";
            } else {
                newurl = url + "?" + "authToken" + "=" + appLevel.getAuthToken() + "&" + "userId" + "=" + appLevel.getUserId() + "&" + "orgId" + "=" + appLevel.getOrgId() + "&" + "mobile=mobile";
            }
        } else {
            // other hosts' resources load as the page asks, without the session
            return null;
        }

        try {
            // If opening fails, the stream stays null and the response below is built with no
            // data.
            inputStream = ApiClient.openStream(new URL(newurl));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The MIME type is worked out from the rewritten URL.
        return new WebResourceResponse(AppUtils.getMimeType(newurl), "UTF-8", inputStream);
    }

    /**
     * Asks the server for the class's current state, writes it into the shared fields and redraws.
     * While the class is neither live nor ended, it schedules itself again after 5 seconds. Any
     * error, or the activity finishing, ends the loop.
     */
    private void fetchLiveClassStatus() {
        new AsyncTask<Void, Void, String>() {
            // Holds the server's "error" text for onPostExecute. When that key is missing, the
            // localized waiting message is used instead.
            String fetchedMessage;

            private void restartStatusFetch() {
                fetchLiveClassStatus();
            }

            @Override
            protected String doInBackground(Void... voids) {
                if (AppUtils.isNetworkAvailable(LiveClassActivity.this)) {
                    HttpResponse response;
                    HashMap<String, String> params = new HashMap<String, String>();

                    try {
                        String resource = "v1/courses/" + courseId + "/liveclasses/" + itemId + "/get";
                        response = ApiClient.get(resource, params, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (response.getBody().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {
                        if (response.getStatusCode() == 200) {
                            JSONObject data = null;
                            try {
                                data = new JSONObject(response.getBody());
                                JSONObject resourceObject = data.getJSONObject("galridex:resource");
                                // These fields are written on a worker thread and read in
                                // onPostExecute on the main thread. secondsTillLive and url sit at
                                // the top level of the reply; the rest sit inside the resource
                                // object.
                                timeToLive = data.optLong("secondsTillLive", 0L);
                                url = data.optString("url", "");
                                preClassMessage = resourceObject.optString("galridex:preClassMessage", "");
                                postClassMessage = resourceObject.optString("galridex:postClassMessage", "");
                                isLive = resourceObject.optBoolean("galridex:isLive", false);
                                fetchedMessage = resourceObject.optString("error", appLevel.getLocalizedString(R.string.pre_live_class_message, "pre_live_class_message"));
                                isStreamEnded = resourceObject.optBoolean("galridex:streamEnded", false);
                                return "true";
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        return "false";
                    }
                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Stops the 5-second loop and all view updates once the activity is closing.
                if (LiveClassActivity.this.isFinishing()) {
                    return;
                }

                // The combined test passes only when s is "true".
                if (!s.equals("Auth token do not match") && !s.equals("false") && !s.equals("no_internet") && s.equals("true")) {
                    if (isLive) {
                        // Raises the static shouldRefresh flag of CourseTocActivity2 once the
                        // class has gone live, just as the ended branch and the countdown's
                        // onFinish do.
                        CourseTocActivity2.shouldRefresh = true;
                        timerView.setVisibility(View.GONE);
                        timerLabel.setVisibility(View.GONE);
                        timerText.setVisibility(View.GONE);
                        messageText.setVisibility(View.GONE);
                        thumbnail.setVisibility(View.GONE);

                        webView.loadUrl(url);
                    } else if (isStreamEnded) {
                        CourseTocActivity2.shouldRefresh = true;
                        thumbnail.setVisibility(View.VISIBLE);
                        timerView.setVisibility(View.VISIBLE);
                        timerText.setVisibility(View.GONE);
                        timerLabel.setText(appLevel.getLocalizedString(R.string.post_live_class_message, "post_live_class_message"));
                        timerLabel.setVisibility(View.VISIBLE);
                        messageText.setText(postClassMessage);
                    } else {
                        thumbnail.setVisibility(View.VISIBLE);
                        timerView.setVisibility(View.VISIBLE);
                        timerText.setVisibility(View.GONE);

                        // An empty error text from the server falls back to the localized waiting
                        // message.
                        if (fetchedMessage == null || fetchedMessage.isEmpty()) {
                            timerLabel.setText(appLevel.getLocalizedString(R.string.pre_live_class_message, "pre_live_class_message"));
                        } else {
                            timerLabel.setText(fetchedMessage);
                        }

                        timerLabel.setVisibility(View.VISIBLE);
                        messageText.setText(preClassMessage);

                        // fetch any status update after 5 sec
                        new Handler().postDelayed(() -> restartStatusFetch(), 5000);
                    }
                } else if (s.equals("Auth token do not match")) {
                    // A session mismatch logs the user out and closes the screen. No new poll is
                    // scheduled on this or any other error path.
                    this.cancel(true);
                    exitLiveClass();
                } else if (s.equals("false")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                } else if (s.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Opens the player for a downloaded recording. The extras mark the item as downloaded with
     * discussion allowed and INDEX set to disable, and the watermark follows isWaterMark. A null
     * URI gives an error toast instead.
     */
    private void playVideo(Uri uri, boolean isWaterMark) {
        if (uri == null) {
            Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(LiveClassActivity.this, ExoPlayerActivity.class);
        intent.setData(uri);
        intent.putExtra("IS_ITEM_DOWNLOADED", true);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
        intent.putExtra("IS_DOWNLOADED", false);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("SEEK_TO", 0L);
        intent.putExtra("ITEM_TITLE", itemTitle);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("ALLOW_DISCUSSION", true);
        intent.putExtra("ITEM_DESCRIPTION", itemDescription);
        intent.putExtra("ALLOW_WATER_MARK", isWaterMark);
        intent.putExtra("INDEX", "disable");
        intent.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
        startActivity(intent);
    }

    /**
     * Posts the given number of seconds for this item to the course's time-update endpoint. Errors
     * are only logged. A session mismatch logs the user out on the main thread, because every
     * caller runs on a background thread.
     */
    private synchronized void sendWatchTime(int timeInSeconds) {
        requestParams.put("itemId", itemId);
        requestParams.put("time", String.valueOf(timeInSeconds));
        requestParams.put("apiVersion", "2");

        HttpResponse response = null;

        try {
            String resource = "/courses/" + courseId + "/time/update";
            response = ApiClient.post(resource, requestParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && response.getBody().equals("Auth token do not match")) {
            runOnUiThread(() -> exitLiveClass());
        }
    }

    private void sendWatchTimeOnStop() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Integer division drops the partial second: for example, 45,800 ms since the last
                // tick reports 45 s.
                long timeSpent = System.currentTimeMillis() - lastActiveTime;
                long diffSeconds = timeSpent / 1000;
                sendWatchTime((int) diffSeconds);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Checks the recording on the server, as LiveClassStatusTask does. When it is ready, it builds
     * the HLS playlist URL with the session's credentials and opens the player for streaming.
     */
    private void fetchRecordingAndPlay() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                if (AppUtils.isNetworkAvailable(LiveClassActivity.this)) {
                    HttpResponse response = null;
                    HashMap<String, String> params = new HashMap<String, String>();

                    try {
                        String resource = "courses/" + courseId + "/liveclasses/" + itemId + "/videos/" + recordingId + "/get";
                        response = ApiClient.get(resource, params, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (response.getBody().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }

                    if (response.getStatusCode() == 200) {
                        try {

                            JSONObject data = new JSONObject(response.getBody());
                            JSONObject resourceObject = data.getJSONObject("galridex:resource");
                            boolean underProcess = resourceObject.optBoolean("galridex:underProcess", false);

                            if (underProcess) {
                                return "underProcess";
                            }

                            boolean completed = resourceObject.optBoolean("galridex:completed", true);

                            if (!completed) {
                                return "not_completed";
                            }

                            // hasRecording and itemDescription are set on the worker thread; the
                            // description is then passed to the player.
                            hasRecording = true;
                            itemDescription = resourceObject.optString("galridex:description", "");

                            playbackUri = Uri.parse(ApiClient.getBaseUrl() + "courses/" + courseId + "/liveclasses/" + itemId + "/videos/" + recordingId + "/index.m3u8" + "?" + "authToken" + "=" + appLevel.getAuthToken() + "&" + "userId" + "=" + appLevel.getUserId() + "&" + "orgId" + "=" + appLevel.getOrgId() + "&" + "mobile=mobile");

                            return "true";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    } else {
                        return "false";
                    }
                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                if (LiveClassActivity.this.isFinishing()) {
                    return;
                }

                if (s.equals("Auth token do not match")) {
                    this.cancel(true);
                    exitLiveClass();
                } else if (s.equals("false")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                } else if (s.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                } else if (s.equals("true")) {
                    Intent intent = new Intent(LiveClassActivity.this, ExoPlayerActivity.class);
                    intent.setData(playbackUri);
                    intent.putExtra("IS_ITEM_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent.putExtra("IS_DOWNLOADED", false);
                    intent.putExtra("IS_COMPLETED", isCompleted);
                    intent.putExtra("COURSE_ID", courseId);
                    intent.putExtra("COURSE_TYPE", "normal");
                    intent.putExtra("SEEK_TO", 0L);
                    intent.putExtra("ITEM_TITLE", itemTitle);
                    intent.putExtra("IS_SAMPLE", false);
                    intent.putExtra("ALLOW_DISCUSSION", false);
                    intent.putExtra("ITEM_DESCRIPTION", itemDescription);
                    intent.putExtra("INDEX", "");
                    // Here ITEM_ID carries the recording id, and the class's own id goes in
                    // LIVE_CLASS_ITEM_ID.
                    intent.putExtra("LIVE_CLASS_ITEM_ID", itemId);
                    intent.putExtra("ITEM_ID", recordingId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                    startActivity(intent);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * OK deletes the stored recording through onDeleteConfirmed; cancel only dismisses the dialog.
     */
    private void confirmDeleteRecording() {
        new AlertDialog.Builder(this)
                .setTitle(appLevel.getLocalizedString(R.string.delete_item_label, "delete_item_label"))
                .setMessage(appLevel.getLocalizedString(R.string.delete_course_item_alert, "delete_course_item_alert"))
                .setCancelable(true)
                .setNeutralButton(appLevel.getLocalizedString(R.string.ok, "ok"), this::onDeleteConfirmed)
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), LiveClassActivity::onDeleteCancelled)
                .show();
    }

    /**
     * Maps downloadState onto the panel: progress while downloading, a starting message while
     * queued or NONE, and the idle panel when done or absent. Failed, removed or cancelled
     * downloads give a toast, and processing shows a running animation. Unknown states leave the
     * views as they are.
     */
    private void updateDownloadState(int progress) {
        switch (downloadState) {
            case "DOWNLOADING":
                downloadStatusLayout.setVisibility(View.VISIBLE);
                showDownloadProgress(progress);
                break;

            case "QUEUED":
            case "NONE":
                downloadStatusLayout.setVisibility(View.VISIBLE);
                downloadStatus.setText(appLevel.getLocalizedString(R.string.starting_download, "starting_download"));
                downloadIcon.setBackgroundResource(R.drawable.ic_timer_sand_white);
                break;

            case "DOWNLOADED":
            case "":
                setupRecordingView();
                break;

            case "FAILED":
                showDownloadError(appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                break;

            case "DELETED":
            case "ERROR":
            case "REMOVED":
                showDownloadError(appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                break;

            case "CANCELLED":
                showDownloadError(appLevel.getLocalizedString(R.string.download_cancelled, "download_cancelled"));
                break;

            case "PAUSED":
                downloadIcon.setBackgroundResource(R.drawable.ic_play);
                downloadStatus.setText(appLevel.getLocalizedString(R.string.download_paused, "download_paused"));
                break;

            case "PROCESSING":
                downloadStatusLayout.setVisibility(View.VISIBLE);
                downloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
                // The platform's stat_sys_download drawable is an animation list, so the cast
                // works only after setBackgroundResource has installed it.
                AnimationDrawable processAnim = (AnimationDrawable) downloadIcon.getBackground();
                processAnim.start();
                downloadStatus.setText(appLevel.getLocalizedString(R.string.processing, "processing"));
                break;

            default:
                break;
        }
    }

    private void showDownloadError(String message) {
        downloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        viewRecordingButton.setText(appLevel.getLocalizedString(R.string.view_recording, "view_recording"));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The icon stays disabled until setupRecordingView re-enables it, so taps during a download do
     * nothing.
     */
    private void showDownloadProgress(int progress) {
        downloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
        AnimationDrawable downloadAnim = (AnimationDrawable) downloadIcon.getBackground();
        downloadAnim.start();
        downloadStatusLayout.setVisibility(View.VISIBLE);
        downloadStatus.setText("Downloading... " + progress + "%");
        downloadIcon.setEnabled(false);
    }

    /**
     * Stored statuses are one JSON object keyed by courseId-itemId, each entry holding a status
     * string. For example, course c1 and item i9 give the key "c1-i9". No stored JSON, no matching
     * entry, or a parse error all return "".
     */
    private String getDownloadStatus(String courseId, String itemId) {
        String downloadStatusJson = dataManager.getDownloadStatusJson();
        String status = "";
        if (!downloadStatusJson.isEmpty()) {
            try {
                JSONObject downloadStatus = new JSONObject(downloadStatusJson);
                if (downloadStatus.has(courseId + "-" + itemId)) {
                    JSONObject currentItemDownload = downloadStatus.getJSONObject(courseId + "-" + itemId);
                    status = currentItemDownload.getString("status");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }
    /**
     * Counts down to the class start once per second. At zero it asks the server for the real
     * state instead of assuming the class is live.
     */
    private class LiveClassCountdownTimer extends CountDownTimer {

        private LiveClassCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            CourseTocActivity2.shouldRefresh = true;
            thumbnail.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            fetchLiveClassStatus();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 3,725,000 ms left gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and
            // hours 1, shown as 01h:02m:05s.
            int seconds = (int) (millisUntilFinished / 1000) % 60;
            String secondsStr = seconds + "";
            int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
            String minutesStr = minutes + "";
            int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
            String hoursStr = hours + "";

            if (seconds < 10) {
                secondsStr = "0" + seconds;
            }

            if (minutes < 10) {
                minutesStr = "0" + minutes;
            }

            // Hours below ten get a leading zero, and zero hours shows as 00.
            if (hours == 0) {
                hoursStr = "00";
            } else if (hours < 10) {
                hoursStr = "0" + hours;
            }

            // Keeps timeToLive in step with the display, so saved state restarts the countdown
            // from the remaining seconds.
            timeToLive--;

            String timeLeft = hoursStr + "h:" + minutesStr + "m:" + secondsStr + "s";

            timerText.setText(timeLeft);
        }
    }
}
