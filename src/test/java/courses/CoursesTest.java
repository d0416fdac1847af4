/*
 * Exercises the home screen's My Courses tab, the course contents screen, and the package, archive
 * and download flows against the test server's data, which each test edits before it opens
 * screens. Every activity goes through open(), which builds it to the visible state, records its
 * controller and settles the looper. closeScreens() then closes those controllers and resets the
 * static flags and the network that tests change, so one test does not leak into the next. Helpers
 * read the visible course cards and contents rows as text, find a card or row by that text, and
 * edit the server's courses, grants and reports.
 */
package courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galridex.reader.activity.ArchiveCoursesActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.reciever.DownloadService;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.DialogFragment;
import app.discussion.MyCoursesFragment;
import fragments.TabsFragment;
import testsupport.ScreenTest;
import utils.PreferenceHelper;

/** My Courses in the home screen, the table of contents and the course list screens, against the stand-in. */
@Config(qualifiers = "w480dp-h2400dp")
public class CoursesTest extends ScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The network present when the test is built is kept, so closeScreens can restore it after
     * offline() has cleared it.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    /**
     * Every controller that a test opens; all of them are closed after that test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void loginAsha() {
        // Every test starts signed in as the same learner.
        login("asha@example.com", "curry123");
    }

    @After
    public void closeScreens() {
        // These statics outlive any activity. Without this reset, a later test would inherit a
        // pending library jump or contents refresh.
        HomeScreenActivity.goToLibraryOnResume = false;
        CourseTocActivity2.shouldRefresh = false;
        shadowOf(connectivity).setActiveNetworkInfo(network);
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before the test touches it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    /** The home screen on My Courses, as the drawer opens it, once its list has loaded. */
    private HomeActivity myCourses(Intent intent, int courses) {
        // The wait on the card count keeps callers from reading the list while it is still
        // loading.
        HomeActivity home = open(HomeActivity.class, intent.putExtra("GO_TO_TAB", "My Courses"));
        waitUntil(() -> titles(home).size() == courses);
        return home;
    }

    private void offline() {
        // A null active network makes the app see no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(app);
    }

    private static List<String> titles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.course_items_list);
        List<String> titles = new ArrayList<>();
        // Only cards the RecyclerView has laid out are read, so this relies on the class's tall
        // screen qualifier to show every card. A missing list gives an empty result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.course_title));
        }
        return titles;
    }

    private static View card(Activity screen, String title) {
        // A title that is not shown gives index -1, and getChildAt returns null for it, so the
        // test fails at the first use of the card.
        return ((RecyclerView) screen.findViewById(R.id.course_items_list)).getChildAt(titles(screen).indexOf(title));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Intent nextStarted(Activity screen) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-slot array keeps the
        // intent from the poll that found it.
        waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private JSONObject course(String id) throws Exception {
        // Returns the course's resource object, which holds the flags tests edit. An unknown id
        // fails the test with the id as its message.
        JSONArray courses = server.data.getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).getString("_id").equals(id)) {
                return courses.getJSONObject(i).getJSONObject("galridex:resource");
            }
        }
        throw new AssertionError(id);
    }

    private void grant(String itemId) throws Exception {
        // Appending a grant gives the learner that course or package the next time the list is
        // fetched.
        server.data.getJSONArray("grants").put(new JSONObject().put("userId", "u-asha").put("itemId", itemId));
    }

    /** Nine more bread courses for asha: with her two, more than ten, so the title and filters show. */
    private void elevenCourses() throws Exception {
        for (int i = 1; i <= 9; i++) {
            // Reparsing the second course's JSON makes a deep copy, so the new id and the title
            // Bread 1 through Bread 9 leave the original course unchanged.
            JSONObject copy = new JSONObject(server.data.getJSONArray("courses").getJSONObject(1).toString());
            copy.put("_id", "c-bread" + i).getJSONObject("galridex:resource").put("galridex:title", "Bread " + i);
            server.data.getJSONArray("courses").put(copy);
            grant("c-bread" + i);
        }
    }

    @Test
    public void theListSendsOfflineReportsFirstRefreshesAndComesFromTheCacheOffline() throws Exception {
        // This completed item is queued locally and must be sent to the server before the list is
        // shown.
        prefs().markItemCompleted("c-masala", "i-masala-welcome");
        HomeActivity home = myCourses(new Intent(), 2);
        assertEquals(List.of("Masala Basics", "Baking Basics"), titles(home));
        assertEquals("Your courses (2)", text(home.getWindow().getDecorView(), R.id.txt_courses));
        JSONObject sent = server.data.getJSONObject("reports").getJSONObject("u-asha").getJSONObject("c-masala");
        assertEquals("i-masala-welcome", sent.getJSONArray("courseItems").getJSONObject(0).getString("itemId"));
        // After it is sent, the queued report remains, flagged as not updated.
        assertFalse(prefs().getOfflineReports().getJSONObject(0).getBoolean("IS_REPORT_UPDATED"));

        grant("c-sweets");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout);
        // The refresh listener is a private field; calling it directly has the same effect as a
        // swipe, without simulating the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> titles(home).size() == 3);

        offline();
        // With the device offline and all grants gone, the three titles can only come from the
        // cached list.
        server.data.put("grants", new JSONArray());
        HomeActivity again = myCourses(new Intent(), 3);
        assertEquals(List.of("Masala Basics", "Baking Basics", "Festive Sweets"), titles(again));
    }

    @Test
    public void searchFromTheDrawersMyCoursesNarrowsTheList() throws Exception {
        elevenCourses();
        HomeActivity home = open(HomeActivity.class, new Intent());
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_courses, 0);
        waitUntil(() -> titles(home).size() == 11);
        // Opened through the drawer, My Courses hides the title bar, and with more than ten
        // courses the filters show.
        assertFalse(isShown(home.findViewById(R.id.title_bar)));
        assertTrue(isShown(home.findViewById(R.id.txt_filters)));

        SearchView search = home.findViewById(R.id.course_search);
        assertTrue(isShown(search));
        // A submitted query narrows the list by title; a query with no match shows the empty-state
        // button, and clearing the query without submitting brings back all eleven.
        search.setQuery("masala", true);
        waitUntil(() -> titles(home).equals(List.of("Masala Basics")));
        search.setQuery("pizza", true);
        waitUntil(() -> isShown(home.findViewById(R.id.no_content_button2)));
        search.setQuery("", false);
        waitUntil(() -> titles(home).size() == 11);
    }

    @Test
    public void aCourseArchivedWhileASearchRunsStaysOutOfTheList() throws Exception {
        elevenCourses();
        HomeActivity home = myCourses(new Intent(), 11);
        // The archive answers after the search that the user started before it.
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are held in this list instead of running, so the search and the archive can
        // be completed in a chosen order.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((SearchView) home.findViewById(R.id.course_search)).setQuery("masala", true);
        card(home, "Bread 9").findViewById(R.id.course_archive_button).performClick();
        // The default executor is restored before replay, so any task started by the replayed work
        // runs normally instead of being held.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        // Each held task runs on its own thread and is joined before the looper settles, so the
        // search answers first and the archive second.
        for (Runnable task : held) {
            Thread thread = new Thread(task);
            thread.start();
            thread.join();
            settle();
        }
        // The search result still shows after the archive answers. Clearing the search must then
        // load ten courses without Bread 9, even though the archive came second.
        assertEquals(List.of("Masala Basics"), titles(home));

        ((SearchView) home.findViewById(R.id.course_search)).setQuery("", false);
        waitUntil(() -> titles(home).size() == 10);
        assertFalse(titles(home).contains("Bread 9"));
    }

    @Test
    public void anEmptyListOffersTheStore() throws Exception {
        server.data.put("grants", new JSONArray());
        HomeActivity home = open(HomeActivity.class, new Intent().putExtra("GO_TO_TAB", "My Courses"));
        waitUntil(() -> isShown(home.findViewById(R.id.no_content_button2)));
        assertEquals("You don't have any course yet.", text(home.getWindow().getDecorView(), R.id.no_data_text2));
        assertEquals("Go to store", text(home.getWindow().getDecorView(), R.id.no_content_button2));
        home.findViewById(R.id.no_content_button2).performClick();
        settle();
        // With no store URL in the organization settings, the empty-state button switches to the
        // Store tab.
        assertEquals("Store", home.currentTab);

        server.data.getJSONArray("organizations").getJSONObject(0).getJSONObject("settings")
                .put("defaultCourseURL", "https://swadcooking.example/courses");
        // Once the organization has a default course URL and its config is refreshed, the same
        // button opens that URL in the web viewer instead.
        com.galridex.applicationlevel.ApplicationLevel.getInstance().refreshOrgConfig();
        HomeActivity again = open(HomeActivity.class, new Intent().putExtra("GO_TO_TAB", "My Courses"));
        waitUntil(() -> isShown(again.findViewById(R.id.no_content_button2)));
        again.findViewById(R.id.no_content_button2).performClick();
        Intent web = nextStarted(again);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://swadcooking.example/courses", web.getStringExtra("COURSE_WEB_URL"));
    }

    @Test
    public void expiredAndNonAndroidCoursesDoNotOpen() throws Exception {
        // Each course gets a different blocking flag: not on Android, expired but still for sale,
        // and expired and off the market.
        course("c-masala").put("galridex:availableOnAndroid", false);
        course("c-baking").put("galridex:expired", true);
        course("c-sweets").put("galridex:expired", true).put("galridex:availableForMarket", false);
        grant("c-sweets");
        HomeActivity home = myCourses(new Intent(), 3);

        card(home, "Masala Basics").performClick();
        assertEquals("This course is not available on Android devices.", ShadowToast.getTextOfLatestToast());
        card(home, "Festive Sweets").performClick();
        // An expired course that is no longer for sale only gets a toast. An expired course still
        // on the market offers the store in a dialog.
        assertEquals("This course has expired.", ShadowToast.getTextOfLatestToast());
        card(home, "Baking Basics").performClick();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your access to this course has expired. You can buy it again in the store.",
                shadowOf(expired).getMessage().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting the dialog opens the course's relative web path in the viewer.
        assertEquals("courses/baking-basics", shadowOf(home).getNextStartedActivity().getStringExtra("COURSE_WEB_URL"));
    }

    /** The offline-days dialog, if it is the latest dialog. */
    private static AlertDialog timeCheck() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf copes with a dialog that has no title; any latest dialog other than the
        // time check counts as none.
        return dialog != null && "Time check".equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    }

    @Test
    public void longOfflineUseWarnsThenLocksTheCourses() {
        // One day in milliseconds, so the last online time below can be set back by whole days.
        long day = 86400000L;
        // Forty days is harmless while online, because loading the list online resets the count.
        prefs().putString("last_online_time", String.valueOf(System.currentTimeMillis() - 40 * day));
        myCourses(new Intent(), 2);
        assertNull("an online load resets the days", timeCheck());
        offline();

        // Twenty-seven days offline gets a warning that can be dismissed; thirty-one days below
        // gets a lock that cannot.
        prefs().putString("last_online_time", String.valueOf(System.currentTimeMillis() - 27 * day));
        myCourses(new Intent(), 2);
        AlertDialog warning = timeCheck();
        assertEquals("You have been offline for a long time. Please go online soon to keep using your courses.",
                shadowOf(warning).getMessage().toString());
        assertTrue(shadowOf(warning).isCancelable());

        prefs().putString("last_online_time", String.valueOf(System.currentTimeMillis() - 31 * day));
        HomeActivity home = myCourses(new Intent(), 2);
        AlertDialog lock = timeCheck();
        assertEquals("You have been offline too long. Please connect to the internet and open the app again.",
                shadowOf(lock).getMessage().toString());
        assertFalse(shadowOf(lock).isCancelable());
        // Confirming the lock finishes the screen and starts the launcher's home screen.
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(home.isFinishing());
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aCourseOpensItsContentsAPackageItsCourses() throws Exception {
        // Granting the package adds a third card, which opens the package's course list instead of
        // contents.
        grant("p-festive");
        HomeActivity home = myCourses(new Intent(), 3);
        card(home, "Masala Basics").performClick();
        Intent toc = nextStarted(home);
        assertEquals(CourseTocActivity2.class.getName(), toc.getComponent().getClassName());
        assertEquals("c-masala", toc.getStringExtra("COURSE_ID"));
        assertEquals("Masala Basics", toc.getStringExtra("TITLE"));
        // The contents intent carries the course type, validity and download flags from the course
        // data; this course is downloadable but not yet downloaded.
        assertEquals("normal", toc.getStringExtra("COURSE_TYPE"));
        assertEquals("lifetime", toc.getStringExtra("VALIDITY_TYPE"));
        assertTrue(toc.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false));
        assertFalse(toc.getBooleanExtra("IS_DOWNLOADED", true));

        card(home, "Festive Cooking Bundle").performClick();
        Intent pack = shadowOf(home).getNextStartedActivity();
        assertEquals(MyPackageCoursesActivity.class.getName(), pack.getComponent().getClassName());
        MyPackageCoursesActivity courses = open(MyPackageCoursesActivity.class, pack);
        ListView list = courses.findViewById(R.id.course_list);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Festive Cooking Bundle", ((Toolbar) courses.findViewById(R.id.toolbar)).getTitle());
        // Position 0 is the first course of the package, here the sweets course.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent sweets = shadowOf(courses).getNextStartedActivity();
        assertEquals("c-sweets", sweets.getStringExtra("COURSE_ID"));

        // The package's course is the learner's: its items open as well as its contents.
        CourseTocActivity2 contents = open(CourseTocActivity2.class, sweets);
        waitUntil(() -> !rows(contents).isEmpty());
        row(contents, "Milk Barfi").performClick();
        WebviewActivity article = open(WebviewActivity.class, nextStarted(contents));
        ShadowWebView web = shadowOf((WebView) article.findViewById(R.id.webview));
        // The article loads after the screen starts, so the test waits for the first data load
        // before reading it.
        waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h2>Milk barfi</h2>"));
    }

    @Test
    public void aRejectedTokenLogsOut() {
        // A token the server rejects must clear the login and lead to the login screen.
        prefs().putString("authToken", "stale");
        HomeActivity home = open(HomeActivity.class, new Intent().putExtra("GO_TO_TAB", "My Courses"));
        waitUntil(home::isFinishing);
        assertFalse(prefs().isLoggedIn());
        assertTrue(shadowOf(home).getNextStartedActivity().getComponent().getClassName().endsWith("LoginActivity"));
    }

    @Test
    public void aCourseNamedInTheHostIntentOpensByItself() {
        // A COURSE_ID extra on the home intent opens that course's contents once the list loads,
        // and the extra is then replaced by an empty string.
        HomeActivity home = myCourses(new Intent().putExtra("COURSE_ID", "c-baking"), 2);
        Intent toc = nextStarted(home);
        assertEquals("c-baking", toc.getStringExtra("COURSE_ID"));
        assertEquals("", home.getIntent().getStringExtra("COURSE_ID"));
    }

    /** The table of contents as My Courses opens it. */
    private CourseTocActivity2 contents(String title) {
        // Expects the default two-course list, so it suits only tests that grant no extra courses.
        HomeActivity home = myCourses(new Intent(), 2);
        card(home, title).performClick();
        CourseTocActivity2 toc = open(CourseTocActivity2.class, nextStarted(home));
        waitUntil(() -> !rows(toc).isEmpty());
        return toc;
    }

    private static List<String> rows(CourseTocActivity2 toc) {
        RecyclerView list = toc.findViewById(R.id.toc_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.toc_item_title);
            TextView section = row.findViewById(R.id.toc_section_title);
            // Section headers have no item title view and are recorded as "# " plus the section
            // title; item rows get " ✓" appended when their status mark is shown.
            rows.add(title == null ? "# " + section.getText()
                    : title.getText() + (isShown(row.findViewById(R.id.toc_item_status)) ? " ✓" : ""));
        }
        return rows;
    }

    private static View row(CourseTocActivity2 toc, String title) {
        List<String> rows = rows(toc);
        // A row is matched by its plain title, or else by the title with the check mark appended.
        int index = rows.contains(title) ? rows.indexOf(title) : rows.indexOf(title + " ✓");
        return ((RecyclerView) toc.findViewById(R.id.toc_list)).getChildAt(index);
    }

    private void reportCompleted(String courseId, String... itemIds) throws Exception {
        JSONArray items = new JSONArray();
        for (String itemId : itemIds) {
            items.put(new JSONObject().put("itemId", itemId).put("completed", true));
        }
        JSONObject reports = new JSONObject().put(courseId, new JSONObject().put("courseItems", items));
        // Replaces all of the learner's reports with just these completed items for one course.
        server.data.put("reports", new JSONObject().put("u-asha", reports));
    }

    @Test
    public void theContentsOpenEachItemInTheScreenOfItsType() throws Exception {
        reportCompleted("c-masala", "i-masala-welcome");
        CourseTocActivity2 toc = contents("Masala Basics");
        List<String> rows = rows(toc);
        // The 20 rows count section headers as well as items.
        assertEquals(20, rows.size());
        assertEquals(List.of("# Getting started", "Welcome to Masala Basics ✓", "Whole and Ground Spices"), rows.subList(0, 3));
        assertEquals("# Live with the chef", rows.get(12));

        // Each entry gives the row title, the expected activity, the INDEX extra, then one more
        // extra key and its value; INDEX is "first" or "last" for the items at the ends.
        String[][] expected = {
                {"Welcome to Masala Basics", "WebviewActivity", "first", "ITEM_TYPE", "article"},
                {"Spice Storage Guide", "WebviewActivity", "3", "ITEM_TYPE", "link"},
                {"Tempering (tadka) in action", "ExoPlayerActivity", "4", "ITEM_TITLE", "Tempering (tadka) in action"},
                {"Grinding drill", "WebviewActivity", "6", "URL", server.getUrl() + "/readerapi/courses/c-masala/scorm/s-grind/index.html"},
                {"Make Your Garam Masala", "CourseAssignmentActivity", "8", "TITLE", "Make Your Garam Masala"},
                {"Knife Skills Quiz", "AssessmentInstructionActivity", "9", "ITEM_ID", "a-knife"},
                {"Live: Chutney Podi", "LiveClassActivity", "12", "RECORDING_ID", "r-chutney-podi"},
                {"Sunday Spice Market (live)", "YtLiveActivity", "14", "CHAT_TOKEN", "chat-spice-market"},
                {"Ask the chef", "CourseItemDiscussionActivity", "last", "ITEM_TITLE", "Ask the chef"}};
        for (String[] item : expected) {
            row(toc, item[0]).performClick();
            Intent intent = shadowOf(toc).getNextStartedActivity();
            // The row title is the failure message, so a wrong screen names the row that opened
            // it.
            assertEquals(item[0], "com.galridex.reader.activity." + item[1], intent.getComponent().getClassName());
            assertEquals("c-masala", intent.getStringExtra("COURSE_ID"));
            assertEquals(item[2], intent.getStringExtra("INDEX"));
            assertEquals(item[4], intent.getStringExtra(item[3]));
        }
    }

    @Test
    public void itemScreensMoveOnOrRefreshTheContents() throws Exception {
        CourseTocActivity2 toc = contents("Masala Basics");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Item screens move through the contents by a local broadcast. A next request with
        // ENABLE_NEXT_ITEM also marks the current item completed in the list.
        broadcasts.sendBroadcast(new Intent("OPEN_COURSE_ITEM").putExtra("CURRENT_ITEM_ID", "i-masala-welcome")
                .putExtra("ACTION", "next").putExtra("ENABLE_NEXT_ITEM", true));
        assertEquals("i-masala-whole-spices", nextStarted(toc).getStringExtra("ITEM_ID"));
        assertTrue(rows(toc).contains("Welcome to Masala Basics ✓"));
        broadcasts.sendBroadcast(new Intent("OPEN_COURSE_ITEM").putExtra("CURRENT_ITEM_ID", "i-masala-whole-spices")
                .putExtra("ACTION", "prev"));
        assertEquals("i-masala-welcome", nextStarted(toc).getStringExtra("ITEM_ID"));

        reportCompleted("c-masala", "i-masala-whole-spices");
        // A refresh action fetches the reports again, so the completion just added on the server
        // shows as a check.
        broadcasts.sendBroadcast(new Intent("OPEN_COURSE_ITEM").putExtra("CURRENT_ITEM_ID", "i-masala-whole-spices")
                .putExtra("ACTION", "refresh"));
        waitUntil(() -> rows(toc).contains("Whole and Ground Spices ✓"));

        reportCompleted("c-masala", "cv-tadka");
        // The static flag plus a pause and resume of the contents screen, which is the last
        // controller opened, makes it reload on resume, and the flag is cleared afterwards.
        CourseTocActivity2.shouldRefresh = true;
        controllers.get(controllers.size() - 1).pause().resume();
        waitUntil(() -> rows(toc).contains("Tempering (tadka) in action ✓"));
        assertFalse(CourseTocActivity2.shouldRefresh);
    }

    @Test
    public void archivingShowsTheTooltipOnceAndTheArchiveUnarchives() throws Exception {
        HomeActivity home = myCourses(new Intent(), 2);
        // Archiving removes the card at once and stores the course id on the server.
        card(home, "Masala Basics").findViewById(R.id.course_archive_button).performClick();
        waitUntil(() -> titles(home).equals(List.of("Baking Basics")));
        assertEquals("Course archived.", ShadowToast.getTextOfLatestToast());
        assertEquals("c-masala", server.data.getJSONObject("archivedCourses").getJSONArray("u-asha").getString(0));
        // The first archive shows a tooltip pointing to where archived courses are found.
        android.widget.PopupWindow tooltip = shadowOf(app).getLatestPopupWindow();
        assertEquals("Find your archived courses here.", ((TextView) tooltip.getContentView()).getText().toString());

        card(home, "Baking Basics").findViewById(R.id.course_archive_button).performClick();
        waitUntil(() -> isShown(home.findViewById(R.id.no_content_button2)));
        // The latest popup is still the first one, so the second archive showed no tooltip.
        assertEquals("the tooltip shows once", tooltip, shadowOf(app).getLatestPopupWindow());

        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.go_to_archive_courses, 0);
        ArchiveCoursesActivity archive = open(ArchiveCoursesActivity.class, shadowOf(home).getNextStartedActivity());
        ListView list = archive.findViewById(R.id.course_list);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Masala Basics", text(list.getChildAt(0), R.id.archived_course_title));
        list.getChildAt(0).findViewById(R.id.unarchive_button).performClick();
        waitUntil(() -> list.getCount() == 1);
        assertEquals("The course is back in My Courses.", ShadowToast.getTextOfLatestToast());
        // Unarchiving removes the id from both the server's list and the ids stored on the device.
        assertEquals("[\"c-baking\"]", server.data.getJSONObject("archivedCourses").getJSONArray("u-asha").toString());
        assertEquals("c-baking", prefs().getArchivedCourseIds("u-asha"));
        // The first controller is the home screen; cycling it reloads My Courses with the
        // unarchived course back in the list.
        controllers.get(0).pause().resume();
        waitUntil(() -> titles(home).equals(List.of("Masala Basics")));
    }

    @Test
    public void filtersNarrowTheListAndAChipWidensIt() throws Exception {
        elevenCourses();
        HomeActivity home = myCourses(new Intent(), 11);
        home.findViewById(R.id.txt_filters).performClick();
        // The filter sheet is a dialog fragment two levels down: inside the tabs fragment in the
        // content frame, then inside My Courses.
        TabsFragment tabs = (TabsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        MyCoursesFragment courses = (MyCoursesFragment) tabs.getChildFragmentManager().findFragmentById(R.id.tabs_content);
        DialogFragment[] sheet = new DialogFragment[1];
        waitUntil(() -> (sheet[0] = (DialogFragment) courses.getChildFragmentManager()
                .findFragmentByTag("tag_sheet_transaction_fragment")) != null);
        settle();
        RecyclerView boxes = sheet[0].requireDialog().findViewById(R.id.rv_filters);
        // Three categories are offered, and Savoury matches only the masala course.
        assertEquals(3, boxes.getChildCount());
        CheckBox savoury = (CheckBox) boxes.getChildAt(0);
        assertEquals("Savoury", savoury.getText().toString());
        savoury.performClick();
        sheet[0].requireDialog().findViewById(R.id.btn_apply).performClick();
        waitUntil(() -> titles(home).equals(List.of("Masala Basics")));

        RecyclerView chips = home.findViewById(R.id.rv_selected_filters);
        assertTrue(isShown(chips));
        Chip chip = (Chip) chips.getChildAt(0);
        assertEquals("Savoury", chip.getText().toString());
        // Closing the chip removes its filter, which restores all eleven courses and hides the
        // chip row.
        chip.performCloseIconClick();
        waitUntil(() -> titles(home).size() == 11);
        assertFalse(isShown(chips));
    }

    @Test
    public void aDownloadedCourseOpensOffline() throws Exception {
        HomeActivity home = myCourses(new Intent(), 2);
        card(home, "Masala Basics").findViewById(R.id.course_download_button).performClick();
        waitUntil(() -> "Starting download".equals(ShadowToast.getTextOfLatestToast()));
        // The download click starts DownloadService. The test runs one start command itself,
        // because Robolectric does not run started services.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // A finished download leaves the course's contents JSON in the course folder.
        File toc = new File(CourseTocActivity2.getCourseDir(app, "c-masala"), "course_toc.json");
        waitUntil(toc::exists);

        offline();
        // Offline, the downloaded course shows its downloaded mark and its contents open, while
        // the course that was not downloaded only shows a toast.
        HomeActivity again = myCourses(new Intent(), 2);
        assertTrue(isShown(card(again, "Masala Basics").findViewById(R.id.course_downloaded)));
        card(again, "Masala Basics").performClick();
        CourseTocActivity2 contents = open(CourseTocActivity2.class, nextStarted(again));
        waitUntil(() -> rows(contents).contains("Welcome to Masala Basics"));
        card(again, "Baking Basics").performClick();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anSdCardCourseAsksForItsFolder() throws Exception {
        // A course of the sdcard type asks for a folder before it opens.
        course("c-baking").put("galridex:courseType", "sdcard");
        HomeActivity home = myCourses(new Intent(), 2);
        card(home, "Baking Basics").performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Baking Basics", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3ACourses");
        // The document-tree URI returned by the picker is saved as the sdcard download path, and
        // the app keeps a persisted permission for it.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
        settle();
        assertEquals(folder.toString(), prefs().getDownloadPath("sdcard"));
        assertEquals(folder, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }
}
