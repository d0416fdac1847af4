/*
 * Drives WebviewActivity under Robolectric for each kind of course item it can show, and checks
 * the page, toolbar, bottom navigation and reports each kind produces. Each test signs in, opens
 * an item from the course contents, then works through the activity's views, the shadow of its
 * WebView, and the JavaScript bridges registered on that WebView. The small helpers read the
 * WebView, its last loaded HTML and the toolbar menu. callBridge plays the page script's part: it
 * invokes a bridge method by reflection, then lets the main looper settle before the test asserts.
 */
package content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.CourseItemDiscussionActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.swadcooking.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import utils.PreferenceHelper;

/** WebviewActivity: articles, links, forms, code, SCORM and live pages, and the plain viewer. */
public class WebviewTest extends ContentTest {

    /**
     * All item screens here use the same R.id.webview, and its shadow holds the load history, the
     * clients and the JavaScript interfaces that the tests inspect.
     */
    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String page(Activity activity) {
        // Returns only the HTML of the last loadDataWithBaseURL call. If the view never loaded
        // data that way, the shadow returns null and the .data access throws, which is why one
        // test waits for a non-null load before reading.
        return shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
    }

    private static Menu menu(Activity activity) {
        // The print, settings and discussion actions live in this Toolbar menu, so tests trigger
        // them with performIdentifierAction rather than view clicks.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String next() {
        // Reads ITEM_ID from the intent that opened() returns: the item that a next or previous
        // click asked for.
        return opened().getStringExtra("ITEM_ID");
    }

    /** Calls a method of a JavaScript bridge as the page's script does. */
    private static void callBridge(Activity activity, String name, String method) throws Exception {
        // Returns the object registered under this name with addJavascriptInterface; a name that
        // was never registered gives null, and the next line then throws NullPointerException.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface(name);
        // getDeclaredMethod with no parameter types finds only no-argument methods declared on the
        // bridge's own class, such as onSubmit or onBackPressed.
        java.lang.reflect.Method call = bridge.getClass().getDeclaredMethod(method);
        // Lets the call go through even when the bridge class or its method is not public.
        call.setAccessible(true);
        call.invoke(bridge);
        // Work that the bridge posts to the main thread runs here, before the caller asserts on
        // toasts, reports or finishing.
        settle();
    }

    @Test
    public void anArticleShowsWithItsBadgeAndOpensItsDiscussion() {
        asha();
        WebviewActivity article = openItem(WebviewActivity.class, "Welcome to Masala Basics");
        assertEquals("Welcome to Masala Basics", ((Toolbar) article.findViewById(R.id.toolbar)).getTitle());
        assertTrue(page(article).contains("<h2>Welcome to Masala Basics</h2>"));
        // Reads the raw window flags: FLAG_SECURE must be set so the article cannot be captured in
        // screenshots.
        assertTrue((article.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // On the first item the label offers completion, and the previous label is gone because
        // nothing comes before it.
        assertEquals("Complete and continue", text(article, R.id.next_item_label));
        assertEquals(View.GONE, article.findViewById(R.id.prev_item_label).getVisibility());
        assertTrue(menu(article).findItem(R.id.print_article).isVisible());
        // performIdentifierAction returns true only if something consumed the print action.
        assertTrue(menu(article).performIdentifierAction(R.id.print_article, 0));
        // The report is awaited only after the pause, so leaving the screen is what this test
        // relies on to send the item's report.
        controllerOf(article).pause();
        waitUntil(() -> reported("i-masala-welcome") != null);

        // Moves the scheduler clock on before reading the discussion badge, so delayed work that
        // fills the badge count has run.
        advance(100);
        View badge = menu(article).findItem(R.id.discussion_action_button).getActionView();
        assertEquals("1", ((TextView) badge.findViewById(R.id.discussion_count)).getText().toString());
        badge.performClick();
        // The discussion feed is started from the intent that the badge click queued, so it opens
        // on the same item and title.
        CourseItemDiscussionActivity feed = start(CourseItemDiscussionActivity.class, shadowOf(article).getNextStartedActivity());
        assertEquals("Welcome to Masala Basics", ((Toolbar) feed.findViewById(R.id.toolbar)).getTitle());
        RecyclerView posts = feed.findViewById(R.id.discussion_vertical_list);
        waitUntil(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() > 0);
        assertEquals("the header and the item's one post", 2, posts.getAdapter().getItemCount());
    }

    @Test
    public void completeAndContinueReportsTheItemAndOpensTheNextWhenItsWindowIsOpen() throws Exception {
        asha();
        WebviewActivity article = openItem(WebviewActivity.class, "Whole and Ground Spices");
        // Sleeping just over one second ensures at least one whole second has passed, which the
        // timeSpent >= 1 check below needs.
        Thread.sleep(1100);
        // On this item the click finishes the screen, records the completion and time spent, and
        // queues the following item.
        article.findViewById(R.id.next_item_label).performClick();
        waitUntil(article::isFinishing);
        assertTrue(reported("i-masala-whole-spices").optBoolean("completed"));
        assertTrue("with the time spent", reported("i-masala-whole-spices").getInt("timeSpent") >= 1);
        // The queued next item is started for real. Because its availability window has not begun,
        // it shows a dialog instead of its page.
        WebviewActivity closed = start(WebviewActivity.class, opened());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This item is available from "));
        // Accepting the dialog closes that screen without showing the item.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue("the festival article's window is not open yet", closed.isFinishing());

        // Opened again after its report was sent, the item's label reads Next item, and Previous
        // asks for the first article.
        article = openItem(WebviewActivity.class, "Whole and Ground Spices");
        assertEquals("Next item", text(article, R.id.next_item_label));
        article.findViewById(R.id.prev_item_label).performClick();
        assertEquals("i-masala-welcome", next());
    }

    @Test
    public void aLinkIsMarkedCompletedAndOpensInTheViewer() {
        asha();
        WebviewActivity link = openItem(WebviewActivity.class, "Spice Storage Guide");
        // A link item shows no page here: the screen marks it completed, finishes, and starts a
        // second, plain viewer for the link's URL.
        waitUntil(link::isFinishing);
        assertTrue(reported("i-masala-storage-link").optBoolean("completed"));
        WebviewActivity plain = start(WebviewActivity.class, shadowOf(link).getNextStartedActivity());
        assertEquals("Spice Storage Guide", ((Toolbar) plain.findViewById(R.id.toolbar)).getTitle());
        // The plain viewer hides the bottom navigation and loads the link by URL, not as article
        // HTML.
        assertEquals(View.GONE, plain.findViewById(R.id.bottom_container).getVisibility());
        assertEquals("https://www.example.org/spice-storage-guide", url(plain));

    }

    @Test
    public void aDownloadedCourseOpensFromTheDeviceAndKeepsProgressOffline() throws Exception {
        login("asha@example.com", "curry123");
        downloadCourse("c-masala");
        // After the download, the contents are reopened, and the article text below is expected
        // from the copy kept on the device.
        openToc("c-masala", false, true);
        WebviewActivity article = openItem(WebviewActivity.class, "Whole and Ground Spices");
        assertTrue(page(article).contains("<h2>Whole and ground spices</h2>"));
        WebView view = web(article);
        String image = server.getUrl() + "/articles/i-masala-whole-spices/images/spices.png";
        // Calling the WebViewClient directly mimics the WebView asking for the page's image. The
        // response must carry the image's type and bytes, so the client serves the image itself.
        WebResourceResponse picture = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, image);
        assertEquals("image/png", picture.getMimeType());
        // ISO-8859-1 maps each byte to exactly one char, so the first four bytes compare exactly
        // with the start of the PNG signature: 0x89 followed by P, N, G.
        assertEquals("\u0089PNG", new String(picture.getData().readNBytes(4), StandardCharsets.ISO_8859_1));

        // With no network, the completion click must still finish the screen and move on, and the
        // item must appear in the course report kept in preferences.
        goOffline();
        article.findViewById(R.id.next_item_label).performClick();
        assertTrue(article.isFinishing());
        assertEquals("i-masala-festival", next());
        assertTrue(PreferenceHelper.getInstance(article).getCourseReport("c-masala").toString().contains("i-masala-whole-spices"));
    }

    @Test
    public void aFormAnswerIsKeptWhenMyCoursesSendsTheReports() throws Exception {
        asha();
        WebviewActivity form = openItem(WebviewActivity.class, "Your spice pantry");
        // The page posts the answer, then tells the app.
        HttpURLConnection submit = (HttpURLConnection) new URL(url(form).replace("/get?", "/submit?")).openConnection();
        // setDoOutput makes the connection send this body as a POST; the activityData field is
        // what the report later carries to the server.
        submit.setDoOutput(true);
        submit.getOutputStream().write("activityData=cumin+and+mustard".getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request. A 200 means the answer was taken before the
        // bridge tells the app.
        assertEquals(200, submit.getResponseCode());
        callBridge(form, "FormJsInterface", "onSubmit");
        form.findViewById(R.id.next_item_label).performClick();
        PreferenceHelper prefs = PreferenceHelper.getInstance(form);
        // The queued offline report carries IS_REPORT_UPDATED true until it is sent; the wait
        // below polls for that flag to clear.
        assertTrue(prefs.getOfflineReports().toString().contains("\"IS_REPORT_UPDATED\":true"));

        // Opening My Courses is the step expected to send the queued reports, along with the form
        // answer stored on the server.
        start(HomeActivity.class, new Intent().putExtra("GO_TO_TAB", "My Courses"));
        waitUntil(() -> !prefs.getOfflineReports().toString().contains("\"IS_REPORT_UPDATED\":true"));
        assertEquals("cumin and mustard", reported("f-pantry").getString("activityData"));
        assertTrue(reported("f-pantry").getBoolean("completed"));
    }

    @Test
    public void formCodeScormAndLivePagesLoadWithTheirBridges() throws Exception {
        asha();
        WebviewActivity form = openItem(WebviewActivity.class, "Your spice pantry");
        // The form is loaded by URL from the item's activities endpoint, with the API version and
        // the auth token in the query.
        assertTrue(url(form).contains("/courses/mobile/c-masala/activities/f-pantry/get?apiVersion=2&authToken="));
        assertEquals(200, served(url(form)));
        assertEquals("Next item", text(form, R.id.next_item_label));
        callBridge(form, "FormJsInterface", "onSubmit");
        // The bridge call alone produces this confirmation toast.
        assertEquals("Data saved successfully", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.next_item_label).performClick();
        // Moving on from the form asks for the SCORM item next, and the form is recorded in the
        // course report.
        assertEquals("s-grind", next());
        assertTrue(PreferenceHelper.getInstance(form).getCourseReport("c-masala").toString().contains("f-pantry"));

        WebviewActivity scorm = openItem(WebviewActivity.class, "Grinding drill");
        assertEquals(200, served(url(scorm)));
        // The SCORM page must find the auth token in the cookie store for its own URL.
        assertTrue(CookieManager.getInstance().getCookie(url(scorm)).contains("authToken="));

        WebviewActivity code = openItem(WebviewActivity.class, "Spice ratio calculator");
        // The code item forces landscape and hides the bottom bar, so leaving goes through the
        // page's own back call.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, code.getRequestedOrientation());
        assertEquals(View.GONE, code.findViewById(R.id.bottom_container).getVisibility());
        assertEquals(200, served(url(code)));
        callBridge(code, "GraphyCompilerJsInterface", "onBackPressed");
        assertTrue(code.isFinishing());

        WebviewActivity live = openItem(WebviewActivity.class, "Live: Kitchen Tour");
        assertEquals("https://live.example/rooms/kitchen-tour", url(live));
        // Only the live room's own origin is granted the camera; a request made from any other
        // origin inside the page is denied.
        assertEquals("granted", cameraAnswer(web(live), "https://live.example/"));
        assertEquals("another site inside the room is refused", "denied", cameraAnswer(web(live), "https://ads.example/"));
        callBridge(live, "ClxAndroidJsInterface", "onBackPressed");
        assertTrue(live.isFinishing());
    }

    @Test
    public void readerSettingsLinksVideoAndBackInsideAnArticle() {
        asha();
        WebviewActivity article = openItem(WebviewActivity.class, "Whole and Ground Spices");
        // The settings action toggles the reader panel: this call opens it, and the second call
        // below closes it.
        menu(article).performIdentifierAction(R.id.settings, 0);
        // The panel's label holds the current font size. For example, if the label reads 16, the
        // increase button must call updateFontSize('17').
        int size = Integer.parseInt(text(article, R.id.text_size_label));
        int[] buttons = {R.id.increase_font_btn, R.id.black_background, R.id.line_height_large, R.id.justify_center};
        String[] calls = {"updateFontSize('" + (size + 1) + "')", "changeTheme('night')",
                "changeLineHeight('line-height-large')", "changeTextAlignment('justify-center')"};
        // Each button must make the view load a javascript: URL that calls one styling function of
        // the page, in the same order as calls.
        for (int i = 0; i < buttons.length; i++) {
            article.findViewById(buttons[i]).performClick();
            assertEquals("javascript: " + calls[i] + ";", url(article));
        }
        menu(article).performIdentifierAction(R.id.settings, 0);
        assertFalse(isShown(article.findViewById(R.id.increase_font_btn)));

        WebView view = web(article);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "www.example.org/masala"));
        assertEquals("http://www.example.org/masala", shadowOf(article).getNextStartedActivity().getStringExtra("URL"));
        String image = server.getUrl() + "/articles/i-masala-whole-spices/images/spices.png";
        // The article HTML keeps the image path relative, yet the interceptor must still answer
        // the absolute server URL with data.
        assertTrue(page(article).contains("src=\"/articles/i-masala-whole-spices/images/spices.png\""));
        assertNotNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, image).getData());

        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // The chrome client must supply a default poster image for video elements.
        assertNotNull(chrome.getDefaultVideoPoster());
        View video = new View(article);
        // Full-screen video attaches the given view to the window's decor view; hiding it detaches
        // the view again.
        chrome.onShowCustomView(video, () -> { });
        assertEquals(article.getWindow().getDecorView(), video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());

        // As the task root, back does more than close the screen: it starts Home on the My Courses
        // tab.
        shadowOf(article).setIsTaskRoot(true);
        article.onBackPressed();
        Intent home = shadowOf(article).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void aSampleShowsPreviewsOnly() {
        login("asha@example.com", "curry123");
        // The contents are opened as a sample, so only items marked as previews open.
        openToc("c-masala", true, false);
        WebviewActivity article = openItem(WebviewActivity.class, "Welcome to Masala Basics");
        assertTrue(page(article).contains("<h2>Welcome to Masala Basics</h2>"));
        // INVISIBLE, unlike GONE, keeps the label's space while hiding navigation in a sample.
        assertEquals(View.INVISIBLE, article.findViewById(R.id.next_item_label).getVisibility());
        // This article is not a preview, so trying to open it only shows the error toast.
        openItem(WebviewActivity.class, "Whole and Ground Spices");
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        WebviewActivity link = openItem(WebviewActivity.class, "Spice Storage Guide");
        waitUntil(link::isFinishing);
        // The link still opens in the viewer, but nothing is reported for it.
        assertEquals("https://www.example.org/spice-storage-guide", shadowOf(link).getNextStartedActivity().getStringExtra("URL"));
        assertNull("a preview is not reported", reported("i-masala-storage-link"));
    }
}
