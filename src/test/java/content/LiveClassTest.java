/*
 * Exercises the live class screen across its states: a class still to come, one that is live and
 * joined in the web view, an ended class whose recording is streamed, downloaded or deleted, and a
 * recording shown as a server page. Each test opens the item from the course contents through the
 * inherited helpers. It then changes the server's JSON store, the main looper's clock or the
 * screen's lifecycle to move the screen between states. Progress reports are checked by pausing or
 * finishing a screen and waiting until the item's report appears on the server. Download state is
 * read as the text of the preference helper's status JSON.
 */
package content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.ExoPlayerActivity;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.reciever.DownloadService;
import com.swadcooking.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import utils.DownloadUtils;
import utils.PreferenceHelper;

/** LiveClassActivity in each state the course's contents open it in, and the recording player. */
public class LiveClassTest extends ContentTest {

    private String downloads() {
        // Download status the app keeps as one JSON string; tests search it as text for DOWNLOADED
        // or the item's name.
        return PreferenceHelper.getInstance(toc).getDownloadStatusJson();
    }

    @Test
    public void aComingClassCountsDownWaitsAndGoesLive() throws Exception {
        asha();
        LiveClassActivity live = openItem(LiveClassActivity.class, "Live: Tadka Techniques");
        assertEquals("The class starts in", text(live, R.id.timer_label));
        assertEquals("Keep ghee, cumin and mustard seeds ready.", text(live, R.id.message_text));
        // One second on, the two-hour countdown reads 01h:59m:5Xs; the regex leaves the last digit
        // open so the exact tick does not matter.
        advance(1000);
        assertTrue(text(live, R.id.timer_text), text(live, R.id.timer_text).matches("01h:59m:5\\ds"));

        // Running the clock past the start time makes the screen flag the contents for refresh and
        // ask the server, which still reports the class as not started.
        advance(7200 * 1000);
        waitUntil(() -> CourseTocActivity2.shouldRefresh);
        waitUntil(() -> isShown(live.findViewById(R.id.timer_label)));
        assertEquals("the server says it has not started yet", "The class will start soon. Please wait.", text(live, R.id.timer_label));

        // With the stored start time moved one second into the past, the next check after five
        // seconds finds the class live, loads the room and hides the thumbnail.
        stored("courseItems", "i-masala-tadka-live").put("startTime", System.currentTimeMillis() - 1000);
        advance(5000);
        waitUntil(() -> "https://live.example/rooms/tadka-techniques".equals(url(live)));
        assertFalse(isShown(live.findViewById(R.id.thumbnail)));

        // A grant for another course lets the same learner open it; that class shows a start date
        // in the label and no timer.
        server.data.getJSONArray("grants").put(new JSONObject().put("userId", "u-asha").put("itemId", "c-sweets"));
        openToc("c-sweets", false, false);
        LiveClassActivity later = openItem(LiveClassActivity.class, "Live: Diwali sweets box");
        assertEquals("Live class starts on 01 Jan 2030, 08:00 UTC", text(later, R.id.timer_label));
        assertFalse(isShown(later.findViewById(R.id.timer_text)));
    }

    @Test
    public void aLiveClassJoinsReportsTimeAndAsksBeforeLeaving() {
        asha();
        LiveClassActivity live = openItem(LiveClassActivity.class, "Live: Biryani Masala");
        assertEquals("https://live.example/rooms/biryani-masala", url(live));
        // The chrome client grants the camera only to the room's origin and denies any other.
        assertEquals("granted", cameraAnswer(live.findViewById(R.id.webview), "https://live.example/"));
        assertEquals("denied", cameraAnswer(live.findViewById(R.id.webview), "https://ads.example/"));
        // Pausing swaps the room for a local loading page, and resuming loads the room again.
        controllerOf(live).pause();
        assertEquals("file:///android_asset/loading.html", url(live));
        controllerOf(live).resume();
        assertEquals("https://live.example/rooms/biryani-masala", url(live));
        // Recreating the screen keeps the same room loaded.
        live = controllerOf(live).recreate().get();
        assertEquals("the class stays joined", "https://live.example/rooms/biryani-masala", url(live));
        // Back does not leave at once: it shows a dialog whose neutral button is Leave, and only
        // that button finishes the screen.
        live.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(live.isFinishing());
        // The report is sent once the finished screen is paused and stopped, so the test waits
        // until the server has it.
        controllerOf(live).pause().stop();
        waitUntil(() -> reported("i-masala-biryani-live") != null);

    }

    @Test
    public void recordingsAndVideosStreamInThePlayerThatReportsThem() throws Exception {
        asha();
        LiveClassActivity ended = openItem(LiveClassActivity.class, "Live: Chutney Podi");
        assertEquals("The class is over.", text(ended, R.id.timer_label));
        assertTrue(isShown(ended.findViewById(R.id.download_icon_container)));
        ended.findViewById(R.id.view_recording_button).performClick();
        // The player may start only after background work, so the test waits until the next
        // started activity carries the live class extra.
        waitUntil(() -> shadowOf(ended).peekNextStartedActivity() != null
                && shadowOf(ended).peekNextStartedActivity().hasExtra("LIVE_CLASS_ITEM_ID"));
        Intent play = shadowOf(ended).getNextStartedActivity();
        assertEquals("r-chutney-podi", play.getStringExtra("ITEM_ID"));
        // The stream URL answers 200 without any session.
        assertEquals(200, served(play.getDataString()));

        ExoPlayerActivity player = start(ExoPlayerActivity.class, play);
        assertEquals("Live: Chutney Podi", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Recording of the Chutney Podi class.", text(player, R.id.video_description));
        // Pausing the player sends a report for the live class item.
        controllerOf(player).pause();
        waitUntil(() -> reported("i-masala-chutney-live") != null);
        controllerOf(player).resume();
        // Completion is fired by hand on the video view's listener; it marks the item completed in
        // the report and flags the contents for refresh.
        shadowOf((android.widget.VideoView) player.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        waitUntil(() -> CourseTocActivity2.shouldRefresh);
        assertTrue(reported("i-masala-chutney-live").optBoolean("completed"));

        ExoPlayerActivity video = openItem(ExoPlayerActivity.class, "Tempering (tadka) in action");
        assertEquals(200, served(video.getIntent().getDataString()));
        // A plain video item opens the same player, which shows the learner's email as a
        // watermark.
        assertEquals("asha@example.com", text(video, R.id.watermark_text));

        // A recording still processing shows a message and no view button. Clearing underProcess
        // in the store and recreating the screen makes it ask again and show the button.
        LiveClassActivity processing = openItem(LiveClassActivity.class, "Live: Quick Pickles");
        assertEquals("The recording is being prepared.", text(processing, R.id.message_text));
        assertFalse(isShown(processing.findViewById(R.id.view_recording_container)));
        stored("recordings", "r-quick-pickles").put("underProcess", false);
        LiveClassActivity ready = controllerOf(processing).recreate().get();
        waitUntil(() -> isShown(ready.findViewById(R.id.view_recording_container)));
    }

    @Test
    public void aRecordingPageLoadsInTheWebViewWithTheSession() throws Exception {
        login("asha@example.com", "curry123");
        server.data.getJSONArray("grants").put(new JSONObject().put("userId", "u-asha").put("itemId", "c-sweets"));
        openToc("c-sweets", false, false);
        LiveClassActivity ended = openItem(LiveClassActivity.class, "Live: Ladoo workshop");
        // The recording page lives on the test server under the course's live class route.
        String page = server.getUrl() + "/readerapi/courses/c-sweets/liveclasses/l-ladoo/recording";
        assertEquals(page, url(ended));
        assertFalse(isShown(ended.findViewById(R.id.timer_label)));
        assertFalse(isShown(ended.findViewById(R.id.view_recording_container)));
        // The page itself refuses a request with no session, so its content has to come through
        // the web view client's interception.
        assertEquals("the page needs the session", 401, served(page));

        String html = new String(intercept(ended, page).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<h3>Live: Ladoo workshop</h3>"));
        // Requests to another host get null, which leaves the web view to load them itself.
        assertNull("another host's logo loads without the session", intercept(ended, "https://cdn.example/brand/logo.png"));
        assertNull("and its script as the page asks", intercept(ended, "https://cdn.example/player.js"));
    }

    /** What the recording's web view is given for a request of the page. */
    private WebResourceResponse intercept(LiveClassActivity screen, String url) {
        WebView web = screen.findViewById(R.id.webview);
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }

    @Test
    public void aRecordingDownloadsPlaysFromTheDeviceAndIsDeleted() throws Exception {
        asha();
        LiveClassActivity ended = openItem(LiveClassActivity.class, "Live: Chutney Podi");
        // Download starts the download service; it runs until the status JSON holds DOWNLOADED,
        // after which the progress layout is hidden.
        ended.findViewById(R.id.download_recording).performClick();
        runStartedService(DownloadService.class, () -> downloads().contains("DOWNLOADED"));
        settle();
        assertFalse(isShown(ended.findViewById(R.id.download_status_layout)));

        ended.findViewById(R.id.view_recording_button).performClick();
        // Playing now uses the file on the device: the intent is flagged as downloaded, and its
        // path points at bytes the test can read.
        Intent play = shadowOf(ended).getNextStartedActivity();
        assertTrue(play.getBooleanExtra("IS_ITEM_DOWNLOADED", false));
        byte[] decrypted = Files.readAllBytes(new File(play.getData().getPath()).toPath());
        // The file is checked by its length and by leading text naming the recording.
        assertEquals(262144, decrypted.length);
        assertTrue(new String(decrypted, 0, 24).startsWith("recording r-chutney-podi"));

        // Tapping download on a recording already downloaded asks first; the neutral button
        // deletes it, removing both the status entry and the file.
        ended.findViewById(R.id.download_recording).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertFalse(downloads().contains("chutney"));
        assertFalse(new File(DownloadUtils.getDownloadRootPath(ended), "u-asha/c-masala/videos/r-chutney-podi.mp4").exists());
    }

    @Test
    public void aFailedRecordingDownloadCanBeStartedAgainOnReopening() throws Exception {
        asha();
        LiveClassActivity ended = openItem(LiveClassActivity.class, "Live: Chutney Podi");
        ended.findViewById(R.id.download_recording).performClick();
        // The grant is removed after the service has been started but before it runs, so the
        // download fails with the generic toast and leaves no status entry.
        waitUntil(() -> shadowOf(ended.getApplication()).peekNextStartedService() != null);
        Object grant = server.data.getJSONArray("grants").remove(0);
        runStartedService(DownloadService.class,
                () -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(downloads().contains("chutney"));

        // With the grant restored, reopening the item lets the download start again.
        server.data.getJSONArray("grants").put(grant);
        LiveClassActivity again = openItem(LiveClassActivity.class, "Live: Chutney Podi");
        again.findViewById(R.id.download_recording).performClick();
        waitUntil(() -> shadowOf(again.getApplication()).peekNextStartedService() != null);
    }

}
