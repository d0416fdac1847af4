/*
 * Base for the course-item screen tests. It opens a course's contents screen, taps a row by title
 * and starts the activity from the intent that row started, so each item screen gets exactly the
 * extras the contents give it. Every started screen's controller is kept in one list: a test can
 * pause, resume or recreate a screen it holds, and the after-hook closes them all. Other helpers
 * read back views, web view loads, the server's JSON store and reports, camera permission answers
 * and HTTP status codes, and run the download service the app starts. openToc must run before
 * tapItem, openItem or opened, because they read the shared toc field.
 */
package content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.reciever.DownloadService;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import testsupport.ScreenTest;
import utils.CourseDownloadTask;

/** Course items opened as the course's contents (CourseTocActivity2) open them, against the stand-in. */
public abstract class ContentTest extends ScreenTest {

    /**
     * Controllers of every screen started through start(), in start order; controllerOf searches
     * it by identity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The contents screen from the latest openToc; opening another replaces it.
     */
    protected CourseTocActivity2 toc;

    @After
    public void closeScreens() {
        // Each screen is taken through the rest of its lifecycle, then the static refresh flag is
        // reset so it does not carry into the next test.
        controllers.forEach(ActivityController::close);
        CourseTocActivity2.shouldRefresh = false;
        settle();
    }

    /** Moves the main looper's clock on (delayed messages, menu frames, count-downs). */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Logs asha in and opens Masala Basics from My Courses. */
    protected void asha() {
        login("asha@example.com", "curry123");
        openToc("c-masala", false, false);
    }

    /** Opens a course's contents with the extras My Courses gives; waits until they show. */
    protected void openToc(String courseId, boolean sample, boolean downloaded) {
        // Leftover started activities are cleared so later reads see only what this contents
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        toc = start(CourseTocActivity2.class, new Intent().putExtra("COURSE_ID", courseId).putExtra("TITLE", "")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_SAMPLE", sample)
                .putExtra("IS_DOWNLOADED", downloaded).putExtra("IS_ITEM_DOWNLOADABLE", true));
        // The contents load in the background; waiting for at least one row gives tapItem rows to
        // search.
        waitUntil(() -> ((RecyclerView) toc.findViewById(R.id.toc_list)).getAdapter().getItemCount() > 0);
    }

    /** Taps the item with this title in the contents; the intent of the screen it starts. */
    protected Intent tapItem(String title) {
        RecyclerView list = toc.findViewById(R.id.toc_list);
        // Rows are bound one at a time: scrolling to the position and laying the list out at a
        // fixed size makes its holder exist. Rows with no title view are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView rowTitle = row.findViewById(R.id.toc_item_title);
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                row.performClick();
                return shadowOf(toc).getNextStartedActivity();
            }
        }
        // No row matched the title exactly.
        throw new AssertionError("no item " + title);
    }

    /** What the contents opened after an item screen moved on ("next" or "prev"). */
    protected Intent opened() {
        // Settling first lets pending main-looper work finish; the result is null when the
        // contents started nothing.
        settle();
        return shadowOf(toc).getNextStartedActivity();
    }

    protected <T extends Activity> T openItem(Class<T> type, String title) {
        return start(type, tapItem(title));
    }

    /** Starts a screen up to resumed and visible; it is closed after the test. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume so it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
        // Matches by identity; findFirst().get() throws NoSuchElementException for a screen not
        // started through start().
        return (ActivityController<T>) controllers.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** The last URL the screen's web view (R.id.webview) loaded. */
    protected static String url(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The entry of the array whose key holds the value; null when none. */
    protected static JSONObject find(JSONArray array, String key, String value) {
        // A null array is treated as empty, so the answer is null.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optJSONObject(i).optString(key))) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }

    /** An entry of the stand-in's store by id. */
    protected JSONObject stored(String array, String id) {
        return find(server.data.optJSONArray(array), "_id", id);
    }

    /** The item's entry in asha's report of Masala Basics on the server; null when none. */
    protected JSONObject reported(String itemId) {
        // The report sits under reports, then the user, then the course; with no reports at all
        // the answer is null.
        JSONObject reports = server.data.optJSONObject("reports");
        JSONObject report = reports == null ? null : reports.optJSONObject("u-asha").optJSONObject("c-masala");
        return find(report == null ? null : report.optJSONArray("courseItems"), "itemId", itemId);
    }

    /** What the web view's chrome client answers a page of this origin asking for the camera. */
    protected static String cameraAnswer(WebView view, String origin) {
        // A one-slot array lets the anonymous request record which callback ran; "none" stays if
        // the client neither grants nor denies during the call.
        String[] answer = {"none"};
        shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted"; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    /** The status the server answers a URL the app hands to a web view or player. */
    protected static int served(String url) throws IOException {
        // The URL is opened with no session or extra headers, so pages that need the session
        // answer with an error status.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    protected static void goOffline() {
        // Clearing the active network makes the app see the device as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Runs the service the app last started until its work is done. */
    protected static void runStartedService(Class<? extends Service> type, BooleanSupplier done) {
        // The app only asks for the service to be started, so the test waits for that start, takes
        // its intent, checks that it names the expected class and runs one start command itself.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        waitUntil(done);
    }

    /** Downloads the course to the device as My Courses' download does. */
    protected static void downloadCourse(String courseId) {
        // The task runs on the thread pool as the app runs it; the download service it starts is
        // then driven until the course's contents exist on the device.
        new CourseDownloadTask(RuntimeEnvironment.getApplication(), courseId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        runStartedService(DownloadService.class,
                () -> CourseTocActivity2.hasLocalToc(RuntimeEnvironment.getApplication(), courseId, "normal"));
    }
}
