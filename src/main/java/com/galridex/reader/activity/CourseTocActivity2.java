/*
 * Shows a course's sections and items and launches the chosen item. LoadTocTask reads the
 * contents, from the device copy or the server, together with the completion reports, into
 * task-local collections. Its onPostExecute then swaps them into rows, items, completedIds and
 * activityData all at once, so the adapter and openItem always see one consistent load. TocAdapter
 * draws rows, and a tap maps the row back to its index in items for openItem, which builds the
 * intent for that item's type. Item screens report back through the OPEN_COURSE_ITEM broadcast,
 * handled by onItemAction, and through the static shouldRefresh flag checked in onResume.
 */
package com.galridex.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * A course's table of contents: its sections and items, from the server or, for a course on the
 * device, from its course_toc.json; an item shows as completed when the course report says so.
 * A tap opens the item in the screen of its type. Item screens send the local broadcast
 * OPEN_COURSE_ITEM {CURRENT_ITEM_ID, ACTION "next" | "prev" | "refresh", ENABLE_NEXT_ITEM} when
 * they close; this screen then opens the neighbouring item or reloads.
 */
public class CourseTocActivity2 extends AppCompatActivity {

    /** Set by item screens that completed an item; the next onResume reloads the contents. */
    public static boolean shouldRefresh = false;

    /**
     * The same file name is used by hasLocalToc, writeSdCardToc and readLocalToc, both in the
     * internal download folder and in the SD-card folder.
     */
    private static final String TOC_FILE = "course_toc.json";

    private String courseId;
    private String courseTitle;
    private String courseType;
    private boolean isSample;
    /**
     * Comes from the IS_DOWNLOADED extra. When true, the device copy is read even if the device is
     * online.
     */
    private boolean isDownloaded;
    private boolean isItemDownloadable;
    /** True when the contents came from the copy on the device; items then open that copy too. */
    private boolean fromDevice;
    /**
     * Taken from the contents' course.controlledFlow and passed to assessments as
     * IS_CONTROLLED_FLOW.
     */
    private boolean controlledFlow;

    /** Section titles (String) and items (JSONObject) in display order. */
    private final ArrayList<Object> rows = new ArrayList<>();
    /** The items alone, in course order: "next" and "prev" move along this list. */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Ids of completed items, merged from the server and device reports. It drives the row's
     * status marker and the IS_COMPLETED extra, and it also grows when an item screen sends
     * ENABLE_NEXT_ITEM.
     */
    private final Set<String> completedIds = new HashSet<>();
    /** The user's saved form answers by item id, from the course report. */
    private final HashMap<String, String> activityData = new HashMap<>();

    private ApplicationLevel applicationLevel;
    private PreferenceHelper preferenceHelper;
    private ProgressBar progressBar;
    private TextView messageView;
    private TocAdapter adapter;
    /**
     * Holds the load in flight so that a new load, or onDestroy, can cancel it.
     */
    private LoadTocTask loadTask;

    /**
     * The receiver stays registered from onCreate to onDestroy, not only while the screen is
     * visible, so an action sent while an item screen closes is handled even though this screen is
     * still paused.
     */
    private final BroadcastReceiver itemActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onItemAction(intent.getStringExtra("CURRENT_ITEM_ID"), intent.getStringExtra("ACTION"),
                    intent.getBooleanExtra("ENABLE_NEXT_ITEM", false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_toc);
        applicationLevel = ApplicationLevel.getInstance();
        preferenceHelper = PreferenceHelper.getInstance(this);

        Intent intent = getIntent();
        courseId = intent.getStringExtra("COURSE_ID");
        courseTitle = intent.getStringExtra("TITLE");
        // A COURSE_TYPE of "sdcard", in any case, makes the device copy come from the picked
        // SD-card folder. Other values are only passed on to item screens.
        courseType = intent.getStringExtra("COURSE_TYPE");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(courseTitle);

        progressBar = findViewById(R.id.toc_progress_bar);
        messageView = findViewById(R.id.toc_message);
        RecyclerView list = findViewById(R.id.toc_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TocAdapter();
        list.setAdapter(adapter);

        // The receiver is registered before the first load, so actions are handled from the start.
        // Until a load succeeds, items is empty and next or prev finds nothing.
        LocalBroadcastManager.getInstance(this).registerReceiver(itemActionReceiver,
                new IntentFilter("OPEN_COURSE_ITEM"));
        loadToc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag is cleared before reloading, so one completion causes one reload.
        // Because the flag is shared, whichever instance resumes first consumes it.
        if (shouldRefresh) {
            shouldRefresh = false;
            loadToc();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first so no late action opens an item from a closing screen.
        // cancel(true) interrupts the load, and a cancelled AsyncTask skips onPostExecute, so the
        // destroyed views are never touched.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(itemActionReceiver);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadToc() {
        // Cancelling the running load means its results never reach onPostExecute, so an older
        // load cannot overwrite a newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadTocTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** "next" opens the item after the current one, "prev" the one before, "refresh" reloads. */
    private void onItemAction(String currentItemId, String action, boolean enableNext) {
        // This is a linear search that keeps the last item whose _id matches. It stays -1 when the
        // id is unknown or null, and then next and prev do nothing.
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).optString("_id").equals(currentItemId)) {
                index = i;
            }
        }
        // The sender has marked the item completed (or passed it) before closing.
        if (enableNext && currentItemId != null) {
            // The item is marked locally without waiting for a reload, so its row shows as done at
            // once.
            completedIds.add(currentItemId);
            adapter.notifyDataSetChanged();
        }
        // Example: with 5 items and the current one at index 4, index + 1 is 5, which is not below
        // 5, so "next" on the last item opens nothing. Likewise "prev" at index 0 fails index > 0.
        if ("next".equals(action) && index >= 0 && index + 1 < items.size()) {
            openItem(index + 1);
        } else if ("prev".equals(action) && index > 0) {
            openItem(index - 1);
        } else if ("refresh".equals(action)) {
            loadToc();
        }
    }

    /** Opens the item in the screen of its type with the extras that screen reads. */
    private void openItem(int index) {
        // The index is into items, not rows, so section headers never count toward positions.
        JSONObject item = items.get(index);
        String itemId = item.optString("_id");
        String itemTitle = item.optString("title");
        String type = item.optString("type");
        boolean completed = completedIds.contains(itemId);
        // Example: with 4 items, index 0 gives "first", 3 gives "last" and 2 gives "2". A course
        // with a single item gives "first", because that test comes first.
        String position = index == 0 ? "first" : index == items.size() - 1 ? "last" : String.valueOf(index);
        Intent intent;
        switch (type) {
            case "assignment":
                intent = new Intent(this, CourseAssignmentActivity.class);
                intent.putExtra("TITLE", itemTitle);
                break;
            case "assessment":
                intent = new Intent(this, AssessmentInstructionActivity.class);
                intent.putExtra("TITLE", itemTitle);
                intent.putExtra("COURSE_TYPE", courseType);
                // IS_DOWNLOADED is taken from fromDevice, the source of the last load, not from
                // the intent's flag, so an offline fallback to the device copy is passed on as
                // well.
                intent.putExtra("IS_DOWNLOADED", fromDevice);
                intent.putExtra("SOLUTION_MODE", false);
                intent.putExtra("IS_CONTROLLED_FLOW", controlledFlow);
                intent.putExtra("ASSESSMENT_INSTRUCTION", item.optString("instructions"));
                intent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", item.optBoolean("showDefaultInstructions", true));
                intent.putExtra("BOOKMARK_SUPPORT", preferenceHelper.isFeatureEnabled("bookmarkSupport"));
                break;
            case "liveclass":
                intent = new Intent(this, LiveClassActivity.class);
                intent.putExtra("ITEM_TITLE", itemTitle);
                intent.putExtra("TITLE", courseTitle);
                // The value is 0 when the item has no secondsTillLive.
                intent.putExtra("TIME_TO_LIVE", item.optLong("secondsTillLive", 0L));
                intent.putExtra("PRE_LIVE_MESSAGE", item.optString("preClassMessage"));
                intent.putExtra("POST_LIVE_MESSAGE", item.optString("postClassMessage"));
                intent.putExtra("START_DATE", item.optString("startDate"));
                intent.putExtra("IS_LIVE", item.optBoolean("isLive"));
                intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                intent.putExtra("IS_STREAM_ENDED", item.optBoolean("streamEnded"));
                intent.putExtra("SHOW_RECORDING2", item.optBoolean("hasRecording"));
                intent.putExtra("IS_RECORDING_IN_PROGRESS", item.optBoolean("recordingInProgress"));
                intent.putExtra("SHOW_RECORDING", item.optBoolean("showRecording"));
                intent.putExtra("URL", item.optString("url"));
                intent.putExtra("RECORDING_ID", item.optString("recordingId"));
                break;
            case "youtubelive":
                intent = new Intent(this, YtLiveActivity.class);
                intent.putExtra("IS_DOWNLOADED", fromDevice);
                intent.putExtra("ALLOW_WATER_MARK", item.optBoolean("allowWatermark", true));
                intent.putExtra("VIDEO_ID", item.optString("videoId"));
                intent.putExtra("IS_LIVE", item.optBoolean("isLive"));
                intent.putExtra("CHAT_TOKEN", item.optString("chatToken"));
                intent.putExtra("IS_LIVE_CHAT", item.optBoolean("liveChat", true));
                intent.putExtra("ITEM_TITLE", itemTitle);
                break;
            case "video":
                intent = new Intent(this, ExoPlayerActivity.class);
                // The stream URL is always built from the course and item ids through
                // ApiClient.getAuthUrl, and IS_ITEM_DOWNLOADED is false, even when the contents
                // came from the device.
                intent.setData(Uri.parse(ApiClient.getAuthUrl("courses/" + courseId + "/videos/" + itemId
                        + "/index.m3u8")));
                intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
                intent.putExtra("IS_ITEM_DOWNLOADED", false);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                intent.putExtra("IS_DOWNLOADED", fromDevice);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("SEEK_TO", 0L);
                intent.putExtra("ITEM_TITLE", itemTitle);
                intent.putExtra("ITEM_DESCRIPTION", item.optString("description"));
                intent.putExtra("ALLOW_DISCUSSION", item.optBoolean("allowDiscussion", true));
                intent.putExtra("ALLOW_WATER_MARK", item.optBoolean("allowWatermark", true));
                break;
            case "discussion":
                intent = new Intent(this, CourseItemDiscussionActivity.class);
                intent.putExtra("ITEM_TITLE", itemTitle);
                break;
            default:
                // article, link, scorm, activity, form, code and graphylive are web content.
                intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("ITEM_TYPE", type);
                intent.putExtra("URL", item.optString("url"));
                intent.putExtra("TITLE", itemTitle);
                intent.putExtra("IS_DOWNLOADED", fromDevice);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("ALLOW_DISCUSSION", item.optBoolean("allowDiscussion", true));
                // The value is an empty string when neither report held saved answers for this
                // item.
                intent.putExtra("ACTIVITY_DATA", activityData.containsKey(itemId) ? activityData.get(itemId) : "");
                break;
        }
        // These extras are added for every type, whichever branch built the intent.
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("IS_SAMPLE", isSample);
        intent.putExtra("IS_COMPLETED", completed);
        intent.putExtra("INDEX", position);
        startActivity(intent);
    }

    /**
     * The result a task gives for a failed answer: the auth mismatch (the caller then logs out)
     * or "false" for any other status but 200; null for a 200.
     */
    public static String failureOf(HttpResponse response) {
        // The body is checked before the status, so the auth mismatch is recognised by its text
        // whatever status code comes with it.
        if (response.getBody().equals("Auth token do not match")) {
            return "Auth token do not match";
        }
        // Example: status 200 with any other body gives null; status 401 with any other body gives
        // "false"; any answer whose body equals the mismatch text gives that text.
        return response.getStatusCode() == 200 ? null : "false";
    }

    /** The folder of a course downloaded to the device: {download path}/{userId}/{courseId}. */
    public static File getCourseDir(Context context, String courseId) {
        // The user id is part of the path, so one user's copy is not found under another user's
        // folder.
        return new File(PreferenceHelper.getInstance(context).getDownloadPath("normal") + File.separator
                + ApplicationLevel.getInstance().getUserId() + File.separator + courseId);
    }

    /** The course's folder in the SD-card folder the user picked; null when there is none. */
    public static DocumentFile getSdCardCourseDir(Context context, String courseId, boolean create) {
        String tree = PreferenceHelper.getInstance(context).getDownloadPath("sdcard");
        // An empty stored tree means no folder was picked. That case, and a null from fromTreeUri,
        // both return null.
        DocumentFile root = tree.isEmpty() ? null : DocumentFile.fromTreeUri(context, Uri.parse(tree));
        if (root == null) {
            return null;
        }
        DocumentFile dir = root.findFile(courseId);
        // With create false a missing course folder gives null; with create true the folder is
        // made under the picked tree.
        return dir == null && create ? root.createDirectory(courseId) : dir;
    }

    /** Whether the course's contents are on the device (downloaded, or imported from the SD card). */
    public static boolean hasLocalToc(Context context, String courseId, String courseType) {
        // SD-card courses are checked in the picked tree; every other type is checked in the
        // internal download folder.
        if ("sdcard".equalsIgnoreCase(courseType)) {
            DocumentFile dir = getSdCardCourseDir(context, courseId, false);
            return dir != null && dir.findFile(TOC_FILE) != null;
        }
        return new File(getCourseDir(context, courseId), TOC_FILE).exists();
    }

    /** Writes the contents of an SD-card course into its folder there. */
    public static void writeSdCardToc(Context context, String courseId, String toc) throws IOException {
        // create is true, so the first write also makes the course folder.
        DocumentFile dir = getSdCardCourseDir(context, courseId, true);
        DocumentFile file = dir == null ? null : dir.findFile(TOC_FILE);
        // A new file is created only when none exists. An existing file is written over through
        // the content resolver.
        if (file == null && dir != null) {
            file = dir.createFile("application/json", TOC_FILE);
        }
        if (file == null) {
            throw new IOException("cannot write to the SD-card folder");
        }
        // try-with-resources closes the stream even when the write throws.
        try (OutputStream out = context.getContentResolver().openOutputStream(file.getUri())) {
            out.write(toc.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String readLocalToc() throws IOException {
        InputStream in;
        // Chooses the source the same way hasLocalToc does. A missing SD-card copy throws, which
        // the load turns into "false".
        if ("sdcard".equalsIgnoreCase(courseType)) {
            DocumentFile dir = getSdCardCourseDir(this, courseId, false);
            DocumentFile file = dir == null ? null : dir.findFile(TOC_FILE);
            if (file == null) {
                throw new IOException("the course is not in the SD-card folder");
            }
            in = getContentResolver().openInputStream(file.getUri());
        } else {
            in = new FileInputStream(new File(getCourseDir(this, courseId), TOC_FILE));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Wrapping the stream in try closes whichever stream was opened, on either path.
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            int n;
            // Reads until -1, because one read may return fewer bytes than the file holds.
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        // All bytes are decoded once at the end, so a UTF-8 character split across two reads stays
        // whole.
        return out.toString("UTF-8");
    }

    /** Adds the completed items and saved form answers of a course report to the given sets. */
    private static void readReport(JSONObject report, Set<String> completed, HashMap<String, String> formData) {
        // A null report, or one without courseItems, adds nothing.
        JSONArray reportItems = report == null ? null : report.optJSONArray("courseItems");
        for (int i = 0; reportItems != null && i < reportItems.length(); i++) {
            JSONObject reportItem = reportItems.optJSONObject(i);
            if (reportItem == null) {
                continue;
            }
            // This only adds. An entry that is not completed never removes an id put there by the
            // other report, so completion from the two reports is a union.
            if (reportItem.optBoolean("completed")) {
                completed.add(reportItem.optString("itemId"));
            }
            if (reportItem.has("activityData")) {
                // For saved answers the later call wins. The device report is read second, so its
                // answers replace the server's for the same item.
                formData.put(reportItem.optString("itemId"), reportItem.optString("activityData"));
            }
        }
    }

    /**
     * Loads the contents: the device copy when the course is downloaded (or the device is
     * offline and has a copy), else the server's; then completion from the server's course
     * report (when online) and from the report kept on the device.
     */
    private class LoadTocTask extends AsyncTask<Void, Void, String> {

        /**
         * Results are built here on the background thread and copied into the activity's fields in
         * onPostExecute, so the adapter never sees a half-built list.
         */
        private final ArrayList<Object> newRows = new ArrayList<>();
        private final ArrayList<JSONObject> newItems = new ArrayList<>();
        private final Set<String> newCompleted = new HashSet<>();
        private final HashMap<String, String> newActivityData = new HashMap<>();
        private boolean newFromDevice;
        private boolean newControlledFlow;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            boolean online = AppUtils.isNetworkAvailable(CourseTocActivity2.this);
            // Example: a downloaded course reads the device copy even online. A course not
            // downloaded, offline, with a copy present, reads that copy. Offline with no copy
            // returns "no_internet". Online reads from the server.
            newFromDevice = isDownloaded || (!online && hasLocalToc(CourseTocActivity2.this, courseId, courseType));
            try {
                String body;
                JSONObject serverReport = null;
                if (newFromDevice) {
                    body = readLocalToc();
                } else if (!online) {
                    return "no_internet";
                } else {
                    HttpResponse response = ApiClient.get("courses/" + courseId + "/toc/get", new HashMap<>(), true);
                    String failure = failureOf(response);
                    if (failure != null) {
                        return failure;
                    }
                    body = response.getBody();
                }
                // The server report is fetched whenever the device is online, even for a device
                // copy. A non-200 answer is ignored, and then only the device report counts.
                if (online) {
                    HttpResponse reportResponse = ApiClient.get("courses/" + courseId + "/report/get",
                            new HashMap<>(), true);
                    if (reportResponse.getStatusCode() == 200) {
                        // A malformed report body throws JSONException and fails the whole load as
                        // "false".
                        serverReport = new JSONObject(reportResponse.getBody());
                    }
                }
                JSONObject toc = new JSONObject(body);
                // This is false when the contents have no course object.
                newControlledFlow = toc.optJSONObject("course") != null
                        && toc.optJSONObject("course").optBoolean("controlledFlow");
                JSONArray sections = toc.optJSONArray("sections");
                for (int i = 0; sections != null && i < sections.length(); i++) {
                    // getJSONObject throws on an entry that is not an object, failing the load as
                    // "false". readReport, by contrast, skips such entries.
                    JSONObject section = sections.getJSONObject(i);
                    // Each section adds its title row and then its item rows. The same item
                    // objects go into newItems in the same order, so rows and items agree.
                    newRows.add(section.optString("title"));
                    JSONArray sectionItems = section.optJSONArray("items");
                    for (int j = 0; sectionItems != null && j < sectionItems.length(); j++) {
                        newRows.add(sectionItems.getJSONObject(j));
                        newItems.add(sectionItems.getJSONObject(j));
                    }
                }
                readReport(serverReport, newCompleted, newActivityData);
                // The device report is read after the server's, so its answers take precedence
                // (see readReport).
                readReport(preferenceHelper.getCourseReport(courseId), newCompleted, newActivityData);
                return "true";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    // All collections are replaced together, and only on success. Any failure
                    // keeps the previous contents on screen.
                    fromDevice = newFromDevice;
                    controlledFlow = newControlledFlow;
                    rows.clear();
                    rows.addAll(newRows);
                    items.clear();
                    items.addAll(newItems);
                    completedIds.clear();
                    completedIds.addAll(newCompleted);
                    activityData.clear();
                    activityData.putAll(newActivityData);
                    adapter.notifyDataSetChanged();
                    // toc_empty appears when there are no items, even if sections exist.
                    if (items.isEmpty()) {
                        messageView.setText(applicationLevel.getLocalizedString(R.string.toc_empty, "toc_empty"));
                        messageView.setVisibility(View.VISIBLE);
                    }
                    break;
                case "Auth token do not match":
                    AppUtils.logout(CourseTocActivity2.this);
                    finish();
                    break;
                case "no_internet":
                    messageView.setText(applicationLevel.getLocalizedString(R.string.nointernet, "nointernet"));
                    messageView.setVisibility(View.VISIBLE);
                    break;
                default:
                    Toast.makeText(CourseTocActivity2.this, applicationLevel.getLocalizedString(
                            R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /** Section headers and item rows; an item row opens its item. */
    private class TocAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int SECTION = 0;
        private static final int ITEM = 1;

        @Override
        public int getItemViewType(int position) {
            // String rows are section titles; every other row is an item.
            return rows.get(position) instanceof String ? SECTION : ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == SECTION ? R.layout.item_toc_section : R.layout.item_toc_item;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            // An empty anonymous holder is enough, because binding looks up its views by id each
            // time.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (row instanceof String) {
                ((TextView) holder.itemView.findViewById(R.id.toc_section_title)).setText((String) row);
                return;
            }
            JSONObject item = (JSONObject) row;
            ((TextView) holder.itemView.findViewById(R.id.toc_item_title)).setText(item.optString("title"));
            ((TextView) holder.itemView.findViewById(R.id.toc_item_type)).setText(item.optString("type"));
            // The status marker shows only for ids in completedIds, so a refresh of the adapter
            // redraws it after a change.
            holder.itemView.findViewById(R.id.toc_item_status).setVisibility(
                    completedIds.contains(item.optString("_id")) ? View.VISIBLE : View.GONE);
            // JSONObject keeps Object's equals, so indexOf finds this very instance. That works
            // because rows and items hold the same objects from one load.
            holder.itemView.setOnClickListener(v -> openItem(items.indexOf(item)));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
