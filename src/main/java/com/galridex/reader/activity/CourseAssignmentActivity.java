/*
 * Shows one course assignment and lets the learner download its files and submit a file, a note,
 * or both. LoadAssignmentTask fetches and parses the assignment into assignmentEntity, and
 * renderAssignment builds the instruction page, template button and upload or history sections
 * from it. Submitting runs UploadFileTask, which streams the picked file as a multipart body and
 * then either chains SubmitNotesTask or reloads the assignment; SubmitNotesTask also reloads on
 * success. Downloads go through DownloadTemplateTask, which turns a stored file path into a URL
 * for the system DownloadManager. While the screen is resumed, a one-minute Timer and a report on
 * pause send time-spent updates, and next/previous navigation is announced by local broadcast.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AssignmentEntity;
import com.galridex.reader.entities.AssignmentHistoryEntity;
import com.swadcooking.android.R;

import adapter.AssignmentHistoryAdapter;

import utils.AppUtils;
import utils.PreferenceHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.HttpResponse;

/**
 * Implements the history adapter's download callback, so a past submission's file goes through the
 * same permission check and server lookup as the instruction template.
 */
public class CourseAssignmentActivity extends AppCompatActivity implements AssignmentHistoryAdapter.OnFileDownloadListener {

    private MaterialButton instructionDownloadButton, uploadButton;

    private MaterialButton submitButton;

    private TextView sizeWarningText;

    private EditText noteInput;

    private TextView uploadProgressText;

    private ApplicationLevel appLevel;

    private WebView webView;

    /**
     * itemId and courseId come from the launching intent and are built into every request path.
     * fileName is the picked upload file's display name; renderAssignment has a local variable
     * with the same name that refers to the template instead.
     */
    private String fileName, itemId = "", courseId = "";

    /**
     * fileSize is the picked file's byte count read from the content provider, or -1 after the
     * selection is cleared. uploadTotalSize is copied from it when an upload starts and is the
     * divisor for the progress percentage.
     */
    private long fileSize, uploadTotalSize;

    /**
     * Content URI of the picked file. Null means no file is chosen, which onSubmitClick uses to
     * choose between uploading and a note-only submission.
     */
    private Uri fileUri;

    private ProgressBar progressBar, uploadProgressBar;

    /**
     * Each task field keeps the most recently started task, so starting a new one can cancel the
     * previous one first.
     */
    private SubmitNotesTask notesTask;

    private UploadFileTask uploadTask;

    private DownloadTemplateTask templateTask;

    private LoadAssignmentTask loadTask;

    /**
     * Filled by parseAssignment on a worker thread and read afterwards by renderAssignment, the
     * navigation handler and the download handler. It stays null until the first successful load.
     */
    private AssignmentEntity assignmentEntity;

    private NestedScrollView mainScrollView;

    private CardView instructionCard, uploadCard, historyCard;

    private LinearLayout uploadInnerContainer;

    private RecyclerView historyRecyclerView;

    private TextView confirmationText;

    private TextView instructionLabel, uploadLabel, historyLabel;

    private TextView tagText;

    /**
     * uploadInProgress blocks clearSelectedFile while a file is streaming. submitAfterUpload
     * decides whether a successful upload is followed by a note save. completedMode comes from the
     * intent and stops onNextClick from marking the item completed again.
     */
    private boolean uploadInProgress = false, submitAfterUpload = false, completedMode = false;

    /**
     * Sample mode switches requests to the preview endpoints, disables the submit controls, hides
     * navigation and skips all time tracking.
     */
    private boolean sampleMode;

    /**
     * Fires once a minute while the screen is resumed. It is created in startTimer and discarded
     * in stopTimer.
     */
    Timer refreshTimer;

    TimerTask refreshTimerTask;

    /**
     * Time of the last reported minute, or of resuming. On pause, the seconds since this value are
     * sent, so a partial minute is still counted.
     */
    long lastActivityTime = System.currentTimeMillis();

    /**
     * One parameter map reused by every time update. sendTimeUpdate is synchronized because the
     * timer thread and the pause task both write into it.
     */
    Map<String, String> timeUpdateParams = new HashMap<>();

    /**
     * Ties the chooser result in onActivityResult back to launchFilePicker.
     */
    private static final int ASSIGNMENT_FILE_REQUEST_CODE = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appLevel = ApplicationLevel.getInstance();

        // The secure flag is applied before setContentView, so the window is already protected
        // when the layout first appears. It hides the content from screenshots and recent-app
        // previews.
        if (appLevel.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_course_assignment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        instructionLabel = findViewById(R.id.assignment_instruction_label);
        uploadLabel = findViewById(R.id.assignment_upload_label);
        historyLabel = findViewById(R.id.assignment_history_label);

        uploadProgressText = findViewById(R.id.assignment_upload_progress_text_view);

        instructionCard = findViewById(R.id.assignment_instruction_card);
        uploadCard = findViewById(R.id.assignment_upload_card);
        historyCard = findViewById(R.id.assignment_history_card);
        historyRecyclerView = findViewById(R.id.assignment_history_recycler_view);

        instructionDownloadButton = findViewById(R.id.instruction_download_button);
        uploadButton = findViewById(R.id.upload_button);
        submitButton = findViewById(R.id.submit_assignment_button);

        noteInput = findViewById(R.id.assignment_note);

        progressBar = findViewById(R.id.assignment_progress_bar);

        uploadProgressBar = findViewById(R.id.assignment_upload_progress);

        webView = findViewById(R.id.instructor_web_view);

        mainScrollView = findViewById(R.id.main_container);

        sizeWarningText = findViewById(R.id.size_warning_text);

        uploadInnerContainer = findViewById(R.id.upload_inner_container);

        ImageView tagIcon = findViewById(R.id.tag_icon);
        tagText = findViewById(R.id.tag_text);

        confirmationText = findViewById(R.id.confirmation_message);

        View seperator = findViewById(R.id.view_seperator);
        TextView nextItemLabel = findViewById(R.id.next_item_label);
        TextView prevItemLabel = findViewById(R.id.prev_item_label);

        // Every visible label comes from appLevel.getLocalizedString, which takes both the bundled
        // resource and a key name.
        noteInput.setHint(appLevel.getLocalizedString(R.string.write_note_hint, "write_note_hint"));
        uploadLabel.setText(appLevel.getLocalizedString(R.string.assignment_upload, "assignment_upload"));
        historyLabel.setText(appLevel.getLocalizedString(R.string.assignment_history, "assignment_history"));
        instructionLabel.setText(appLevel.getLocalizedString(R.string.assignment_instructions, "assignment_instructions"));
        uploadButton.setText(appLevel.getLocalizedString(R.string.select_file, "select_file"));
        submitButton.setText(appLevel.getLocalizedString(R.string.submit_assignment, "submit_assignment"));

        // The caller supplies TITLE, INDEX, ITEM_ID, COURSE_ID and the two mode flags. INDEX is
        // compared with "first" and "last" below.
        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");

        getSupportActionBar().setTitle(title);

        String index = intent.getStringExtra("INDEX");
        itemId = intent.getStringExtra("ITEM_ID");
        courseId = intent.getStringExtra("COURSE_ID");
        sampleMode = intent.getBooleanExtra("IS_SAMPLE", false);
        completedMode = intent.getBooleanExtra("IS_COMPLETED", false);

        prevItemLabel.setText(appLevel.getLocalizedString(R.string.prev_item, "prev_item"));
        nextItemLabel.setText(appLevel.getLocalizedString(R.string.next_item, "next_item"));

        // Sample items hide all navigation but keep its space (INVISIBLE). The first item drops
        // the previous link and the last item drops the next link; the separator collapses in
        // either case.
        if (sampleMode) {
            prevItemLabel.setVisibility(View.INVISIBLE);
            seperator.setVisibility(View.INVISIBLE);
            nextItemLabel.setVisibility(View.INVISIBLE);
        } else if (index.equals("first")) {
            prevItemLabel.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        } else if (index.equals("last")) {
            nextItemLabel.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }

        nextItemLabel.setOnClickListener(
                v -> onNextClick(v)
        );

        prevItemLabel.setOnClickListener(
                v -> onPrevClick(v)
        );

        tagIcon.setOnClickListener(
                v -> clearSelectedFile(v)
        );

        submitButton.setOnClickListener(
                v -> onSubmitClick(v)
        );

        // Loading starts before the download and select listeners are attached. The download
        // handler reads assignmentEntity, which is set only after this load finishes.
        loadAssignment();

        instructionDownloadButton.setOnClickListener(
                v -> onDownloadClick(v)
        );

        uploadButton.setOnClickListener(
                v -> onSelectFileClick(v)
        );
    }

    /**
     * The item is marked completed locally, and the receiver is told the next item may open, only
     * for a real assignment that is neither a preview nor already completed and whose report
     * status is reviewed. In every other case "next" is broadcast with enableNext false.
     */
    private void onNextClick(View v) {
        boolean enableNext = false;
        String currentId = itemId;
        if (!completedMode && !sampleMode && assignmentEntity != null && assignmentEntity.isReport() && assignmentEntity.getStatus().equalsIgnoreCase("reviewed")) {
            PreferenceHelper.getInstance(this).markItemCompleted(courseId, itemId);
            enableNext = true;
        }
        // The timer is stopped before finish so that no further minute ticks are posted for this
        // item.
        broadcastItemAction(currentId, "next", enableNext);
        stopTimer();
        finish();
    }

    /**
     * Going back never unlocks anything, so enableNext is always false here.
     */
    private void onPrevClick(View v) {
        broadcastItemAction(itemId, "prev", false);
        stopTimer();
        finish();
    }

    /**
     * Ignored during an upload because UploadFileTask is still reading fileUri. Otherwise the tag
     * is hidden, the select button returns, and the selection fields are reset, with fileSize set
     * to -1.
     */
    private void clearSelectedFile(View v) {
        if (uploadInProgress) {
            return;
        }
        tagText.setText("");
        findViewById(R.id.removable_tag).setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        fileUri = null;
        fileName = null;
        fileSize = -1;
    }

    /**
     * Chooses one of three paths. File only: upload with no note save. File plus note: upload,
     * then save the note with addToLast true. Note only: save the note with addToLast false and
     * skip the upload. With neither, a toast is shown and nothing is sent.
     */
    private void onSubmitClick(View v) {
        if (noteInput.getText().toString().isEmpty() && fileUri == null) {
            Toast.makeText(CourseAssignmentActivity.this, appLevel.getLocalizedString(R.string.submit_assignment_alert, "submit_assignment_alert"), Toast.LENGTH_LONG).show();
            return;
        } else {
            if (noteInput.getText().toString().isEmpty()) {
                submitAfterUpload = false;
            } else if (fileUri != null) {
                submitAfterUpload = true;
            } else {
                submitAfterUpload = true;
                submitNotes(false);
                return;
            }
            startUpload();
        }
    }

    /**
     * Sample items open the preview download address in an external app through ACTION_VIEW. Real
     * items go through downloadTemplate, which needs assignmentEntity to be loaded.
     */
    private void onDownloadClick(View v) {
        if (sampleMode) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(ApiClient.getBaseUrl() + "/preview/courses/" + courseId + "/assignments/" + itemId + "/template/download?orgId=" +
                    appLevel.getOrgId() + "&mobile=mobile"));
            startActivity(i);
        } else
            downloadTemplate(assignmentEntity.getFilePath(), assignmentEntity.getFileName());
    }

    private void onSelectFileClick(View v) {
        launchFilePicker();
    }

    /**
     * The chosen file comes back to onActivityResult under ASSIGNMENT_FILE_REQUEST_CODE.
     */
    private void launchFilePicker() {
        Intent intent = AppUtils.getFileChooserIntent();
        startActivityForResult(Intent.createChooser(intent, "Select a file"), ASSIGNMENT_FILE_REQUEST_CODE);
    }

    /**
     * Resets the upload section to accept a new submission: the hint, note box, select area and
     * submit button become visible and the confirmation is hidden. The progress views are set to
     * INVISIBLE so they keep their space. In sample mode the same controls show but are disabled
     * and dimmed to half opacity.
     */
    private void showUploadState() {
        sizeWarningText.setText(appLevel.getLocalizedString(R.string.assignment_upload_hint, "assignment_upload_hint"));
        sizeWarningText.setVisibility(View.VISIBLE);
        noteInput.setVisibility(View.VISIBLE);
        confirmationText.setVisibility(View.GONE);
        uploadCard.setVisibility(View.VISIBLE);
        uploadLabel.setVisibility(View.VISIBLE);
        uploadInnerContainer.setVisibility(View.VISIBLE);
        uploadProgressBar.setVisibility(View.INVISIBLE);
        uploadProgressText.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        if (sampleMode) {
            noteInput.setEnabled(false);
            uploadCard.setEnabled(false);
            submitButton.setEnabled(false);
            uploadButton.setEnabled(false);
            uploadButton.setAlpha(0.5f);
            submitButton.setAlpha(0.5f);
        }
    }

    /**
     * Positive-button handler of the permission dialog. It closes the dialog and asks the system
     * for the permissions, using request code 1.
     */
    private void requestStoragePermission(String[] permissions, int requestCode, DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Cancels any earlier load so only one LoadAssignmentTask delivers a result. It is also called
     * after a successful upload or note save to refresh the screen.
     */
    private void loadAssignment() {

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new LoadAssignmentTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    /**
     * Fetches the assignment and turns the outcome into a result string in doInBackground.
     * onPostExecute maps that string to the UI: "true" renders, "not_availabe" shows the
     * availability dialog, the auth-mismatch text logs out, and anything else shows a generic
     * error toast.
     */
    private class LoadAssignmentTask extends AsyncTask<String, Void, String> {

        /**
         * Formatted start and end of the availability window. They are set on the worker thread
         * only when the item is outside its time window, and read in onPostExecute for the dialog
         * text.
         */
        String availabilityStart;

        String availabilityEnd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Without a network the task returns false at once and sends no request.
            if (AppUtils.isNetworkAvailable(CourseAssignmentActivity.this)) {
                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                Map<String, String> params = new HashMap<>();
                String url = "";
                // Preview items use the preview path and pass false as the third ApiClient.get
                // argument. Real items add apiVersion 2 and pass true.
                try {
                    if (sampleMode) {
                        url = "preview/courses/" + courseId + "/assignments/" + itemId + "/get";
                        response = ApiClient.get(url, params, false);
                    } else {
                        params.put("apiVersion", "2");
                        url = "courses/" + courseId + "/assignments/" + itemId + "/get";
                        response = ApiClient.get(url, params, true);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The auth-mismatch text is checked before the status code and passed through
                // unchanged, so onPostExecute can log the user out.
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {

                    try {
                        JSONObject jObject = new JSONObject(response.getBody()).getJSONObject("galridex:resource");
                        // A real item is blocked only when its availability is timebased and
                        // galridex:isAvailable is explicitly false; a missing flag counts as
                        // available. The epoch start and end times are formatted as day/month/year
                        // with a 12-hour clock and AM/PM marker.
                        if (!sampleMode && jObject.has("galridex:availability") && jObject.getString("galridex:availability").equalsIgnoreCase("timebased")
                                && !jObject.optBoolean("galridex:isAvailable", true)) {
                            availabilityStart = AppUtils.formatDate(jObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                            availabilityEnd = AppUtils.formatDate(jObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                            return "not_availabe";
                        }
                        // Any JSON error, whether from the availability check or from
                        // parseAssignment, turns the result into false.
                        parseAssignment(response.getBody());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                renderAssignment();
            } else if (result.equals("not_availabe")) {
                progressBar.setVisibility(View.GONE);
                String messageContent = appLevel.getFormattedString(R.string.item_availability_alert, "item_availability_alert", availabilityStart, availabilityEnd);
                // The dialog's OK button finishes the activity, so an unavailable item is never
                // shown. Because the dialog is cancelable, back only closes the dialog and leaves
                // the empty screen open.
                new AlertDialog.Builder(CourseAssignmentActivity.this).setMessage(messageContent)
                        .setCancelable(true)
                        .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> finishOnDismiss(dialog, which))
                        .show();
            } else if (result.equals("Auth token do not match")) {
                // On auth mismatch the user is logged out through AppUtils and this screen closes.
                AppUtils.logout(CourseAssignmentActivity.this);
                CourseAssignmentActivity.this.finish();
            } else {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CourseAssignmentActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        private void finishOnDismiss(DialogInterface dialog, int which) {
            dialog.dismiss();
            CourseAssignmentActivity.this.finish();
        }

        /**
         * Builds a new AssignmentEntity from the galridex:resource object, using empty strings or
         * zero size for absent fields. A top-level report object marks the entity as reported and
         * supplies its status. The report's data array is required, and each entry must contain
         * date.time; if either is missing, the method throws and the load fails.
         */
        private void parseAssignment(String s) throws JSONException {
            JSONObject jObject = new JSONObject(s);

            JSONObject resourceObject = jObject.getJSONObject("galridex:resource");

            assignmentEntity = new AssignmentEntity();
            assignmentEntity.setTitle(resourceObject.optString("galridex:title", ""));
            assignmentEntity.setConfirmationHtml(resourceObject.optString("galridex:confirmation", ""));
            assignmentEntity.setFileName(resourceObject.optString("galridex:fileName", ""));
            assignmentEntity.setFilePath(resourceObject.optString("galridex:filePath", ""));
            // Sizes are converted to display strings here, so the entity keeps only formatted
            // text.
            assignmentEntity.setFileSize(AppUtils.formatFileSize(resourceObject.optLong("galridex:fileSize", 0)));
            assignmentEntity.setInstructionsHtml(resourceObject.optString("galridex:instructions", ""));

            if (jObject.has("report")) {
                JSONObject reportObject = jObject.getJSONObject("report");
                assignmentEntity.setReport(true);
                assignmentEntity.setStatus(reportObject.optString("status", ""));

                JSONArray reportDataArray = reportObject.getJSONArray("data");
                ArrayList<AssignmentHistoryEntity> historyEntities = new ArrayList<>();

                // History entries keep the order of the server's array.
                for (int i = 0; i < reportDataArray.length(); i++) {
                    JSONObject object = reportDataArray.getJSONObject(i);
                    AssignmentHistoryEntity historyEntity = new AssignmentHistoryEntity();
                    historyEntity.setDate(AppUtils.formatDate(object.getJSONObject("date").getLong("time"), "dd/MM/yyyy hh:mm aaa"));
                    historyEntity.setFileName(object.optString("fileName", ""));
                    historyEntity.setFilePath(object.optString("filePath", ""));
                    historyEntity.setFileSize(AppUtils.formatFileSize(object.optLong("fileSize", 0)));
                    historyEntity.setMessage(object.optString("message", ""));
                    historyEntity.setStatus(object.optString("status", ""));
                    historyEntity.setNotes(object.optString("notes", ""));
                    historyEntities.add(historyEntity);
                }
                assignmentEntity.setHistoryList(historyEntities);
            }
        }
    }

    /**
     * Builds the screen from assignmentEntity: instructions in the WebView, then the template
     * button, then the upload, confirmation and history sections chosen by report status. The
     * scroll container is made visible last, so nothing shows until the layout is decided.
     */
    private void renderAssignment() {
        if (assignmentEntity == null)
            return;

        String localUrl = appLevel.getDomain();

        String assignmentInstructionHtml = assignmentEntity.getInstructionsHtml();

        // The WebView is configured and loaded only when instructions exist. An https prefix is
        // added when the domain contains no http, because the domain becomes the base URL that
        // relative links and images in the instructions resolve against.
        if (!assignmentInstructionHtml.isEmpty()) {
            if (!localUrl.contains("http")) {
                localUrl = ("https://" + localUrl);
            }

            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultTextEncodingName("UTF-8");
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webSettings.setJavaScriptEnabled(true);

            webSettings.setAllowFileAccess(true);

            webSettings.setAllowFileAccessFromFileURLs(true);

            webSettings.setLoadsImagesAutomatically(true);

            webSettings.setDomStorageEnabled(true);

            // This replaces the LOAD_NO_CACHE mode set above; the last call is the one in effect.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // Size the content to fit the screen

            webSettings.setUseWideViewPort(true);

            webSettings.setLoadWithOverviewMode(true);

            webSettings.setDisplayZoomControls(false);

            webSettings.setMediaPlaybackRequiresUserGesture(false);

            webSettings.setLoadsImagesAutomatically(true);

            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            // Cookies, including third-party ones for this WebView, are accepted for content
            // loaded into the instructions page.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            // Mixed content is never allowed, so http resources inside an https page are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);


            //SET CSS ACCORDINGLY BY SELECTED THEME
            String bgHex = "#" + Integer
                    .toHexString(ContextCompat.getColor(this, R.color.colorPrimary99) & 0x00ffffff);

            // Like the background colour, the text colour is masked with 0x00ffffff to drop its
            // alpha byte before it becomes a CSS hex string.
            String textColor = "#" + Integer
                    .toHexString(ContextCompat.getColor(this, R.color.colorNeutral30) & 0x00ffffff);

            // Declares the bundled font as MyFont, which the body rule in the stylesheet below
            // uses.
            String fontName = "@font-face {\n"
                    + "    font-family: MyFont;\n"
                    + "    src: url(\"file:///android_asset/fonts/manrope_medium.ttf\")\n"
                    + "}\n";

            //SETUP THE CSS
            String myStyle = "";
            // The raw stylesheet is read in full, then followed by theme rules for background,
            // font, size, alignment and text colour. If reading fails, myStyle stays empty and the
            // page loads without this styling.
            try {
                InputStream is = getResources().openRawResource(R.raw.course_activity_css);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                String styleSheetString = new String(buffer);
                myStyle = "<style type=\"text/css\">\n"
                        + "\n"
                        + styleSheetString
                        + "html, body{\n"
                        + "background-color :" + "'" + bgHex + "'" + ";\n"
                        + "}\n"
                        + fontName
                        + "body {\n"
                        + "    font-family: MyFont;\n"
                        + "    font-size: 14px;" + "\n"
                        + "    text-align: justify;"
                        + "    "
                        + "color: '" + textColor + "';\n"
                        + "}"
                        + "\n\n"
                        + "</style>";

                // Replaces each backslash-escaped double quote with an &quot; entity.
                myStyle = myStyle.replaceAll("\\\\\"", "&quot;");

                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The instructions are wrapped in a complete document with the viewport fixed to the
            // device width and user scaling turned off, inside a div with id articleHtml.
            String myHTML = "<html> <head>\n\n"
                    + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">"
                    + "\n" + myStyle
                    + "\n\n</head><body><div id=\"articleHtml\">" +
                    assignmentInstructionHtml
                    + "</div></body></html>";

            webView.loadDataWithBaseURL(localUrl, myHTML, "text/html", "UTF-8", null);

        }

        // A non-empty template name puts text like name(size) on the button. With no template the
        // button becomes INVISIBLE but keeps its space. With neither template nor instructions,
        // the whole instruction card and its label are removed.
        String fileName = assignmentEntity.getFileName();
        if (!fileName.isEmpty())
            instructionDownloadButton.setText(fileName + "(" + assignmentEntity.getFileSize() + ")");
        else
            instructionDownloadButton.setVisibility(View.INVISIBLE);

        if (fileName.isEmpty() && assignmentInstructionHtml.isEmpty()) {
            instructionLabel.setVisibility(View.GONE);
            instructionCard.setVisibility(View.GONE);
        }

        // Report status drives the layout. "rejected" reopens the upload form; "reviewed" hides
        // upload and submit; "under review" shows the confirmation HTML and the history instead of
        // the form. Any other status leaves the views as the layout defines them. Without a
        // report, the upload form shows and the history section is hidden.
        if (assignmentEntity.isReport()) {
            String status = assignmentEntity.getStatus();
            switch (status) {
                case "rejected":
                    showUploadState();
                    break;
                case "reviewed":
                    uploadCard.setVisibility(View.GONE);
                    uploadLabel.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                    break;
                case "under review":
                    confirmationText.setText(Html.fromHtml(assignmentEntity.getConfirmationHtml()));
                    confirmationText.setVisibility(View.VISIBLE);
                    noteInput.setVisibility(View.GONE);
                    sizeWarningText.setVisibility(View.INVISIBLE);
                    uploadCard.setVisibility(View.VISIBLE);
                    uploadLabel.setVisibility(View.VISIBLE);
                    uploadInnerContainer.setVisibility(View.GONE);
                    historyCard.setVisibility(View.VISIBLE);
                    historyLabel.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.GONE);
                    break;
            }

            // History is filled whenever a report exists, with the column count from a shared
            // integer resource and this activity as the download listener.
            historyRecyclerView.setLayoutManager(new GridLayoutManager(CourseAssignmentActivity.this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
            historyRecyclerView.setAdapter(new AssignmentHistoryAdapter(CourseAssignmentActivity.this, assignmentEntity.getHistoryList(), this));
        } else {
            showUploadState();
            historyCard.setVisibility(View.GONE);
            historyLabel.setVisibility(View.GONE);
        }

        mainScrollView.setVisibility(View.VISIBLE);
    }


    /**
     * Called by the history adapter for a past submission's file. It shares the permission check
     * and server lookup with the instruction template.
     */
    @Override
    public void onFileDownload(String url, String name) {
        downloadTemplate(url, name);
    }

    /**
     * With the storage permission, any pending lookup is cancelled and a new one starts with the
     * file path and display name. Without it, a non-cancelable dialog offers to request the
     * permission or to dismiss.
     */
    private void downloadTemplate(String url, String name) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (AppUtils.hasPermissions(this, permissions)) {
            if (templateTask != null)
                templateTask.cancel(true);
            templateTask = new DownloadTemplateTask();
            templateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, name);
        } else
            new AlertDialog.Builder(this).setMessage(appLevel.getLocalizedString(R.string.permission_alert, "permission_alert"))
                    .setCancelable(false)
                    .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> requestStoragePermission(permissions, 1, dialog, which))
                    .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (dialog, which) -> dismissDialog(dialog, which))
                    .show();
    }

    /**
     * Asks the server for a downloadable URL for a stored file path, then hands that URL to
     * DownloadManager on the UI thread.
     */
    private class DownloadTemplateTask extends AsyncTask<String, Void, String> {

        String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> params = new HashMap<>();

            // strings[0] is the stored file path, sent as the url parameter. strings[1] is the
            // display name, kept for onPostExecute. The request path itself uses only itemId.
            fileName = strings[1];
            params.put("url", strings[0]);
            String url = "/assignments/" + itemId + "/template/get";

            try {
                response = ApiClient.get(url, params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A 200 response body is returned unchanged and treated as the download URL. Any
            // result other than the auth text or "false" goes to enqueueDownload.
            if (response.getBody().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else if (response.getStatusCode() == 200) {
                return response.getBody();
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);

            if (s.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.logout(CourseAssignmentActivity.this);
                CourseAssignmentActivity.this.finish();
            } else if (!s.equals("false")) {
                enqueueDownload(s, fileName);
            } else {
                Toast.makeText(CourseAssignmentActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Whitespace around the response body is trimmed so it does not become part of the URI. The
     * system DownloadManager then fetches the file over Wi-Fi or mobile data into the public
     * Downloads folder under the given name and shows a notification when done.
     */
    private void enqueueDownload(String urlString, String fileName) {

        Uri uri = Uri.parse(urlString.trim());

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("");
        request.setTitle(fileName);

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);

        Toast.makeText(CourseAssignmentActivity.this,
                appLevel.getLocalizedString(R.string.starting_download, "starting_download"), Toast.LENGTH_SHORT).show();
    }


    /**
     * Only a successful pick from the file chooser is handled. The display name and byte size are
     * read from the provider's OpenableColumns on the first row; the name goes into the removable
     * tag and the select button is hidden. Any failure, such as a null cursor or a missing column,
     * is caught, the cursor is closed and an error toast is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ASSIGNMENT_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Cursor cursor = null;
            try {
                fileUri = data.getData();
                cursor = getContentResolver().query(fileUri, null, null, null, null);
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                fileSize = cursor.getLong(sizeIndex);
                fileName = cursor.getString(nameIndex);
                tagText.setText(fileName);
                uploadButton.setVisibility(View.GONE);
                findViewById(R.id.removable_tag).setVisibility(View.VISIBLE);
                cursor.close();
            } catch (Exception e) {
                if (cursor != null)
                    cursor.close();
                Toast.makeText(CourseAssignmentActivity.this,
                        appLevel.getLocalizedString(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startUpload() {
        if (uploadTask != null)
            uploadTask.cancel(true);

        // Any earlier upload is cancelled first. The size check uses integer division: a
        // 210,000,000-byte file gives 205,078 KB and then 200 MB, so it still passes, and only
        // files of at least 201 MiB are refused. This cap keeps the content length well inside the
        // int range that setFixedLengthStreamingMode receives.
        long sizeInKb = fileSize / 1024;
        long sizeInMb = sizeInKb / 1024;
        Log.d("asdf", "filessiizz--" + sizeInKb);
        // Files larger than 200 MB are rejected before uploading
        if (sizeInMb > 200) {
            Toast.makeText(CourseAssignmentActivity.this, appLevel.getLocalizedString(R.string.file_size_error, "file_size_error"), Toast.LENGTH_SHORT).show();
            return;
        }

        uploadTask = new UploadFileTask();
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Streams the picked file as a multipart POST with a fixed content length and publishes a
     * percentage after each 1 KB chunk. On success it either saves the note or reloads the
     * assignment.
     */
    private class UploadFileTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the worker starts, so clearSelectedFile cannot reset
            // fileUri during the upload. uploadTotalSize is fixed here as the divisor for
            // progress.
            uploadInProgress = true;
            uploadProgressBar.setVisibility(View.VISIBLE);
            uploadProgressText.setVisibility(View.VISIBLE);
            uploadTotalSize = fileSize;
            Log.d("asdf", "filessiizz--" + uploadTotalSize);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String urlStr = "/courses/" + courseId + "/assignments/" + itemId + "/file/mobile/upload";

            // Org id, user id, auth token, a mobile flag and the app version are appended as query
            // parameters to the base URL.
            urlStr = ApiClient.getBaseUrl() + urlStr + "?orgId=" + appLevel.getOrgId() + "&userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getAuthToken() + "&mobile=mobile&version=" + appLevel.getAppVersion();

            HttpURLConnection uploadConnection = null;
            DataOutputStream dos = null;
            BufferedInputStream bf = null;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "---------------------------" + "boundary";
            byte[] buffer;
            // setFollowRedirects is static, so this turns off automatic redirects for every
            // HttpURLConnection in the process, not only this one.
            HttpsURLConnection.setFollowRedirects(false);

            try {

                URL url = new URL(urlStr);
                uploadConnection = (HttpURLConnection) url.openConnection();

                uploadConnection.setRequestMethod("POST");

                // The body is the metadata part header with an empty value, then the file part
                // header, the raw file bytes, and finally the closing delimiter built here.
                String closeDelimiter = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
                uploadConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                uploadConnection.setDoOutput(true);

                String metaDataHeader = twoHyphens + boundary + lineEnd;

                metaDataHeader += "Content-Disposition: form-data; name=\"metadata\"" + lineEnd;
                metaDataHeader += lineEnd;
                metaDataHeader += lineEnd;

                String binaryPartHeader = "--" + boundary + lineEnd;
                binaryPartHeader += "Content-Disposition: form-data; name=\"fileToUpload\"; filename="
                        +"\"" + fileName + "\"" +"\r\nContent-Type: application/octet-stream\r\n";
                binaryPartHeader += "Content-Transfer-Encoding: binary\r\n";


                // Fixed-length streaming needs the length before writing. For a 1,000-byte file
                // and a boundary of B characters, the closing delimiter is B + 8 characters, so
                // binaryLength is 1,008 + B. The total then adds the UTF-8 byte length of both
                // part headers.
                long binaryLength = fileSize + closeDelimiter.length();
                binaryPartHeader += "Content-length: "+ binaryLength +"\r\n";
                binaryPartHeader += lineEnd;

                String allHeaders = metaDataHeader + binaryPartHeader;

                long contentLength = binaryLength + allHeaders.getBytes(StandardCharsets.UTF_8).length;
                uploadConnection.setRequestProperty("Content-length", contentLength+"");
                // In fixed-length mode the body is streamed rather than buffered in memory. The
                // bytes written must match contentLength exactly, or the connection throws.
                uploadConnection.setFixedLengthStreamingMode((int)contentLength);

                // For HTTPS, hostname checks go through verifyHostname, which delegates to the
                // platform's default verifier.
                if (uploadConnection instanceof HttpsURLConnection)
                ((HttpsURLConnection) uploadConnection).setHostnameVerifier(
                        new HostnameVerifier(){
                            public boolean verify(String hostname, SSLSession sslSession) {
                                return verifyHostname(hostname,sslSession);
                            }
                        }
                );

                uploadConnection.connect();

                dos = new DataOutputStream(uploadConnection.getOutputStream());

                // Both part headers are written first as UTF-8, the same encoding used to count
                // their length.
                dos.write(allHeaders.getBytes(StandardCharsets.UTF_8));
                dos.flush();

                buffer = new byte[1024];
                int len;

                // COPY INPUT TO OUTPUT
                bf = new BufferedInputStream(
                        CourseAssignmentActivity.this.getContentResolver().openInputStream(
                                fileUri));
                // Each chunk is written and flushed, then progress is published as a whole
                // percentage of uploadTotalSize. For example, after 512 KB of a 2 MB file it
                // reports 25.
                int totalBytesRead = 0;
                while ((len = bf.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);
                    dos.flush();
                    totalBytesRead += len;
                    publishProgress((int) (totalBytesRead * 100L / uploadTotalSize));
                }

                // The closing delimiter ends the multipart body; its length is already counted in
                // contentLength.
                dos.writeBytes(closeDelimiter);
                dos.flush();
                dos.close();

                // Reading the response waits for the server to answer. HttpURLConnection throws
                // here for error status codes, which lands in the catch and returns false.
                // Successful response lines are read and discarded.
                BufferedReader rd = new BufferedReader(new InputStreamReader(uploadConnection.getInputStream()));

                while (rd.readLine() != null);

            } catch (Exception ex) {
                ex.printStackTrace();
                return "false";
            } finally {
                // The connection is disconnected and the file stream closed on both success and
                // failure.
                if (uploadConnection != null)
                    uploadConnection.disconnect();
                try {
                    if (bf != null)
                        bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "true";
        }

        /**
         * Hides all progress views and re-enables file clearing before acting on the result. A
         * successful upload either saves the note, which is attached to the new submission, or
         * hides the content and reloads.
         */
        @Override
        protected void onPostExecute(String s) {
            uploadProgressBar.setVisibility(View.GONE);
            uploadProgressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            uploadInProgress = false;
            if (s.equals("true")) {
                if (submitAfterUpload) {
                    submitNotes(true);
                } else {
                    mainScrollView.setVisibility(View.GONE);
                    loadAssignment();
                }
            } else {
                Toast.makeText(CourseAssignmentActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(s);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The first update switches the bar from indeterminate to a set value and mirrors that
            // value as text such as 25%.
            uploadProgressBar.setIndeterminate(false);
            uploadProgressBar.setVisibility(View.VISIBLE);
            uploadProgressBar.setProgress(values[0]);
            uploadProgressText.setText(values[0] + "%");
            uploadProgressText.setVisibility(View.VISIBLE);
        }

        private boolean verifyHostname(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Any pending note save is cancelled. The note is read from the input at call time and sent
     * with addToLast: true after an upload, false for a note-only submission.
     */
    private void submitNotes(boolean addToLast) {
        if (notesTask != null)
            notesTask.cancel(true);

        notesTask = new SubmitNotesTask(addToLast);
        notesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, noteInput.getText().toString());
    }

    /**
     * Posts the note and maps the result: "true" hides the content and reloads, "no_internet" and
     * other failures show a toast, and the auth-mismatch text logs out.
     */
    private class SubmitNotesTask extends AsyncTask<String, Void, String> {
        boolean addToLast;

        public SubmitNotesTask(boolean addToLast) {
            this.addToLast = addToLast;
        }

        @Override
        protected String doInBackground(String... params) {
            if (AppUtils.isNetworkAvailable(CourseAssignmentActivity.this)) {
                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                Map<String, String> noteParams = new HashMap<>();
                noteParams.put("notes", params[0]);
                if (addToLast)
                    noteParams.put("addToLast", "true");
                else
                    noteParams.put("addToLast", "false");
                try {
                    response = ApiClient.post("courses/" + courseId + "/assignments/" + itemId + "/notes/save", noteParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            if (s.equals("true")) {
                mainScrollView.setVisibility(View.GONE);
                loadAssignment();
            } else if (s.equals("no_internet")) {
                Toast.makeText(CourseAssignmentActivity.this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
            } else if (s.equals("Auth token do not match")) {
                AppUtils.logout(CourseAssignmentActivity.this);
                CourseAssignmentActivity.this.finish();
            } else {
                Toast.makeText(CourseAssignmentActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each tick posts touch to the UI thread to reset lastActivityTime, then reports a full 60
     * seconds from the timer thread.
     */
    public void createTimerTask() {
        refreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> touch());
                sendTimeUpdate(60);
            }

            private void touch() {
                lastActivityTime = System.currentTimeMillis();
            }
        };
    }

    /**
     * Synchronized so the timer thread and the pause task never fill the shared parameter map at
     * the same time. Nothing is sent while offline, and request errors are only logged, so a
     * missed minute is not sent again.
     */
    private synchronized void sendTimeUpdate(int duration) {
        if (AppUtils.isNetworkAvailable(CourseAssignmentActivity.this)) {
            timeUpdateParams.put("itemId", itemId);
            timeUpdateParams.put("time", String.valueOf(duration));
            timeUpdateParams.put("apiVersion", "2");
            try {
                ApiClient.post("/courses/" + courseId + "/time/update", timeUpdateParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Preview items are never timed. The first tick comes one minute after resuming, then one
     * every minute. lastActivityTime is reset so the pause report counts only time since resuming
     * or since the last tick.
     */
    public void startTimer() {
        if (!sampleMode) {
            refreshTimer = new Timer();
            lastActivityTime = System.currentTimeMillis();
            createTimerTask();
            refreshTimer.schedule(refreshTimerTask, 1 * 60000, 1 * 60000);
        }
    }

    /**
     * Reports the seconds since the last tick or resume; pausing 25,400 ms after a tick sends 25,
     * because integer division drops the remainder. It runs on a worker thread because
     * sendTimeUpdate makes a network call.
     */
    private void saveElapsedTime() {
        if (sampleMode)
            return;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long elapsedTime = System.currentTimeMillis() - lastActivityTime;
                long timeSpent = elapsedTime / 1000;
                sendTimeUpdate((int) timeSpent);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Cancelling the Timer also discards its scheduled task, so the next resume creates a fresh
     * Timer and task.
     */
    public void stopTimer() {
        if (sampleMode)
            return;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Broadcasts OPEN_COURSE_ITEM with the item being left, the direction and whether the next
     * item may open. Only receivers registered with LocalBroadcastManager in this app process
     * receive it.
     */
    private void broadcastItemAction(String itemId, String action, boolean enableNext) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNext);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The partial time is sent before the timer stops, so leaving mid-minute still reports the
        // seconds spent. onResume starts a new cycle.
        saveElapsedTime();
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else return super.onOptionsItemSelected(item);
    }
}
