/*
 * Drives the library screens of the home activity under Robolectric. Each test logs in a test
 * account, edits the JSON that the test server answers from (server.data with its books and
 * grants), opens the home screen on a drawer item, and then acts through views, dialogs, menus and
 * the connectivity shadow. Helpers make a My eBooks tab fragment the current pager item, read the
 * titles in a RecyclerView's attached rows, and take the next started activity's intent. Tests
 * then feed that intent into a separately built reader, video or assessment activity. The home
 * controller and several static library flags are shared within a test and reset after it, so a
 * test must keep its home controller in the field for it to be closed.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.ExoPlayerActivity;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.discussion.BookLibraryFragment;
import app.discussion.LibraryFlags;
import eh.BookListAdapter;
import jh.BookCacheUtils;
import testsupport.ScreenTest;
import utils.PreferenceHelper;

/** The library (My eBooks, the readers, My Videos, My Assessments) against the stand-in server. */
public class LibraryTest extends ScreenTest {

    /**
     * The home activity built by openHomeOn, kept so resetLibrary can close it; it stays null if a
     * test fails before opening home, hence the null check there.
     */
    private ActivityController<HomeActivity> controller;

    /**
     * These static flags and the static activity reference outlive a single test in the same JVM,
     * so they are put back to false and null after every test; otherwise a value set by one test
     * would still be set when the next one starts.
     */
    @After
    public void resetLibrary() {
        LibraryFlags.refreshAll = false;
        LibraryFlags.refreshList = false;
        LibraryFlags.downloadsChanged = false;
        BookListAdapter.refreshPending = false;
        BookLibraryFragment.activity = null;
        if (controller != null) {
            controller.close();
        }
    }

    /**
     * Logging in comes first because openHomeOn builds and sets up the activity at once, so the
     * session must already exist when the home screen starts.
     */
    private HomeActivity openDrawerItem(String email, String password, int id) {
        login(email, password);
        return openHomeOn(id);
    }

    /** Starts the home screen as the manifest does and picks the drawer item. */
    private HomeActivity openHomeOn(int id) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // drawer's NavigationView and its menu exist before the item is picked.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        HomeActivity home = controller.get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // performIdentifierAction on the drawer menu triggers the item as a tap would, and the
        // settle call follows so the caller sees the screen that the item opened.
        settle();
        return home;
    }

    private HomeActivity openMyEbooks() {
        // The account that owns two books in the server data, "The Spice Box" and "Curry Every
        // Day"; several tests count on exactly those two.
        return openDrawerItem("asha@example.com", "curry123", R.id.nav_my_books);
    }

    /** The My eBooks page with the title; selecting it makes it the visible page. */
    private static View page(HomeActivity home, String title) {
        // Every child fragment of the library in content_frame must be a BookLibraryFragment,
        // since each is cast without a check. The pager index is the title's place in the fixed
        // order Recent, Downloaded, All eBooks, so "All eBooks" selects item 2. When no tab has
        // the title, an AssertionError is thrown.
        ViewPager pager = home.findViewById(R.id.organizationLibraryViewPager);
        Fragment library = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : library.getChildFragmentManager().getFragments()) {
            if (((BookLibraryFragment) page).tabTitle.equals(title)) {
                pager.setCurrentItem(Arrays.asList("Recent", "Downloaded", "All eBooks").indexOf(title));
                settle();
                return page.getView();
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** The texts of the view with the id in each row of the list. */
    private static List<String> texts(View root, int listId, int textId) {
        // Reads only the rows the RecyclerView has attached, not the adapter's whole data, so it
        // returns what is laid out on screen; tests that need the total use getItemCount instead.
        RecyclerView list = root.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static List<String> books(View page) {
        // The book titles shown in a tab's grid.
        return texts(page, R.id.org_book_gridview, R.id.book_title);
    }

    private static View cell(View root, int listId, int textId, String text) {
        // Returns the first attached row whose text view equals the text exactly; rows not laid
        // out are not searched, and a missing row fails with an AssertionError.
        RecyclerView list = root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View book(View page, String title) {
        return cell(page, R.id.org_book_gridview, R.id.book_title, title);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void search(HomeActivity home, String query) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.store_search, 0);
        // The toolbar's search item shows an AlertDialog and the latest dialog is taken to be it;
        // its edit text gets the query and the positive button confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(query);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Takes the device off the network; returns the network to put back. */
    private static NetworkInfo goOffline() {
        // Clearing the shadow ConnectivityManager's active network to null is what the app sees as
        // no connection; the previous NetworkInfo is returned so goOnline can put it back.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return online;
    }

    private static void goOnline(NetworkInfo online) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
    }

    private static File bookFile(String id) {
        // A downloaded book's file lies under the app's files directory, then books, the current
        // user's key and the book id, for example books/<key>/b-spice; the user must be logged in
        // for getUserKey to point at the right folder.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "books/" + ApplicationLevel.getInstance().getUserKey() + "/" + id);
    }

    private Intent nextStarted(android.app.Activity activity, Class<?> expected) {
        // getNextStartedActivity takes the intent off the shadow's queue, so two calls read two
        // successive starts; the check compares class names only, so the extras are left to the
        // caller.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Gives asha that many more books ("Extra 0", ...), copies of the third book. */
    private void grantExtraBooks(int count) throws Exception {
        // Each copy clones the third book through a JSON string round trip, so edits don't touch
        // the original. It then sets the id b-extra<i> in both _id and the resource id, sets the
        // title "Extra <i>", and adds a grant for the user u-asha. With the two books already
        // owned, count 12 gives 14 owned books and count 10 gives 12.
        JSONArray books = server.data.getJSONArray("books");
        for (int i = 0; i < count; i++) {
            JSONObject more = new JSONObject(books.getJSONObject(2).toString()).put("_id", "b-extra" + i);
            more.getJSONObject("galridex:resource").put("id", "b-extra" + i).put("galridex:title", "Extra " + i);
            books.put(more);
            server.data.getJSONArray("grants").put(new JSONObject().put("userId", "u-asha").put("itemId", "b-extra" + i));
        }
    }

    @Test
    public void allEbooksListsTheOwnedBooksBySubjectAndPage() throws Exception {
        grantExtraBooks(12);
        // With 14 owned books, the first page fills the grid with 12 rows, and the chips start
        // with All eBooks followed by one chip per subject.
        HomeActivity home = openMyEbooks();
        View all = page(home, "All eBooks");
        assertEquals(Arrays.asList("All eBooks", "Spices", "Curries"),
                texts(all, R.id.book_subject_category_list, R.id.store_category_tag_text));
        RecyclerView grid = all.findViewById(R.id.org_book_gridview);
        assertEquals(12, grid.getAdapter().getItemCount());
        assertEquals(Arrays.asList("The Spice Box", "Curry Every Day"), books(all).subList(0, 2));

        // Scrolling to row 11, the last of the 12, asks for the next page, which holds the
        // remaining 2 books, so the adapter grows to 14.
        grid.scrollToPosition(11);
        settle();
        waitUntil(() -> grid.getAdapter().getItemCount() == 14);

        tapChip(all, "Spices");
        waitUntil(() -> books(all).equals(Arrays.asList("The Spice Box")));
        // Going back to All eBooks after the Spices chip loads the first page again, so the count
        // drops from 14 to 12.
        tapChip(all, "All eBooks");
        waitUntil(() -> grid.getAdapter().getItemCount() == 12);
    }

    private static void tapChip(View page, String title) {
        // The click goes to the chip's text view inside the row that cell found, not to the row
        // itself.
        cell(page, R.id.book_subject_category_list, R.id.store_category_tag_text, title)
                .findViewById(R.id.store_category_tag_text).performClick();
    }

    @Test
    public void aPageAfterTheLastBookLeavesTheGridAsItIs() throws Exception {
        // 10 extra books plus the 2 owned make 12, exactly one page. The next page request finds
        // nothing, and the grid must keep its 12 rows, drop the footer spinner and show no empty
        // message, with the chips still visible.
        grantExtraBooks(10);
        HomeActivity home = openMyEbooks();
        View all = page(home, "All eBooks");
        RecyclerView grid = all.findViewById(R.id.org_book_gridview);
        grid.scrollToPosition(11);
        settle();
        waitUntil(() -> !isShown(all.findViewById(R.id.library_footer_progress_bar)));
        assertEquals(12, grid.getAdapter().getItemCount());
        assertFalse(isShown(all.findViewById(R.id.library_no_book_message)));
        assertTrue(isShown(all.findViewById(R.id.book_subject_category_list)));
    }

    @Test
    public void aSubjectChipShowsItsBooksEvenWhileAllEbooksIsLoading() throws Exception {
        // The chips come from the books' subjects, so giving the first book a new subject makes
        // "Indian Spices" a chip whose only book is The Spice Box.
        server.data.getJSONArray("books").getJSONObject(0).getJSONObject("galridex:resource")
                .put("galridex:subject", "Indian Spices");
        HomeActivity home = openMyEbooks();
        View all = page(home, "All eBooks");
        tapChip(all, "Indian Spices");
        waitUntil(() -> books(all).equals(Arrays.asList("The Spice Box")));

        // The All eBooks load answers after the Curries load that the next tap starts.
        List<Runnable> held = new ArrayList<>();
        // While overridden, every AsyncTask's work is put into held instead of running, so both
        // taps start loads that cannot answer yet. Passing null after the taps drops the override.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tapChip(all, "All eBooks");
        tapChip(all, "Curries");
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Running the held loads from last to first, each on its own thread that is joined before
        // the next starts, delivers the Curries result strictly before the All eBooks one; the
        // grid must still show only Curry Every Day.
        for (int i = held.size() - 1; i >= 0; i--) {
            Thread load = new Thread(held.get(i));
            load.start();
            load.join();
        }
        settle();
        assertEquals(Arrays.asList("Curry Every Day"), books(all));
    }

    @Test
    public void aBookRemovedOnAllEbooksLeavesTheDownloadedPage() {
        // The same button downloads and removes, its label going from Download to Remove. This
        // test removes the book from All eBooks and checks that the Downloaded tab, loaded before,
        // empties too.
        HomeActivity home = openMyEbooks();
        Button download = book(page(home, "All eBooks"), "The Spice Box").findViewById(R.id.book_download_button);
        download.performClick();
        waitUntil(() -> "Remove".equals(download.getText().toString()));
        View downloaded = page(home, "Downloaded");
        waitUntil(() -> books(downloaded).equals(Arrays.asList("The Spice Box")));

        ((Button) book(page(home, "All eBooks"), "The Spice Box").findViewById(R.id.book_download_button)).performClick();
        settle();
        // Makes Downloaded the current tab again, which is when its change is checked.
        page(home, "Downloaded");
        waitUntil(() -> isShown(downloaded.findViewById(R.id.library_no_book_message)));
        assertTrue(books(downloaded).isEmpty());
    }

    @Test
    public void theLibrarySearchShowsItsResultsAndGoesBack() {
        HomeActivity home = openMyEbooks();
        // Searching from the toolbar switches the pager to All eBooks (item 2), shows the result
        // label in place of the chips, and the clear button brings back both owned books and the
        // chips.
        search(home, "spice");
        View all = page(home, "All eBooks");
        assertEquals(2, ((ViewPager) home.findViewById(R.id.organizationLibraryViewPager)).getCurrentItem());
        assertEquals("showing results for \"spice\"", text(all, R.id.search_result_label));
        assertEquals(Arrays.asList("The Spice Box"), books(all));
        assertFalse(isShown(all.findViewById(R.id.book_subject_category_list)));

        all.findViewById(R.id.clear_search_button).performClick();
        waitUntil(() -> books(all).size() == 2 && isShown(all.findViewById(R.id.book_subject_category_list)));
        assertFalse(isShown(all.findViewById(R.id.search_result_label_container)));
    }

    @Test
    public void aSearchWithNoResultOffersTheWayBack() {
        HomeActivity home = openMyEbooks();
        // A query that matches no owned book shows the no-result message, and its button brings
        // back the full list of two.
        search(home, "pizza");
        View all = page(home, "All eBooks");
        assertEquals("No results found for \"pizza\"", text(all, R.id.library_no_book_message));
        assertTrue(books(all).isEmpty());

        all.findViewById(R.id.no_content_button).performClick();
        waitUntil(() -> books(all).size() == 2);
        assertFalse(isShown(all.findViewById(R.id.library_no_book_message)));
    }

    @Test
    public void downloadedBooksAreListedAndOpenInTheirReaders() throws Exception {
        // Also grants Breads of India, so two books of different formats can be compared: The
        // Spice Box opens in the PDF reader, Breads of India in the fixed-format reader with its
        // download flag set.
        server.data.getJSONArray("grants").put(new JSONObject().put("userId", "u-asha").put("itemId", "b-bread"));
        HomeActivity home = openMyEbooks();
        View all = page(home, "All eBooks");
        for (String title : new String[]{"The Spice Box", "Breads of India"}) {
            Button download = book(all, title).findViewById(R.id.book_download_button);
            assertEquals("Download", download.getText().toString());
            download.performClick();
            waitUntil(() -> "Remove".equals(download.getText().toString()));
        }
        // ISO-8859-1 maps each byte to exactly one char, so the first four bytes of the saved file
        // become the four characters of the PDF signature.
        byte[] pdf = Files.readAllBytes(bookFile("b-spice").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));

        View downloaded = page(home, "Downloaded");
        // The Downloaded tab lists the books in the order they were downloaded.
        waitUntil(() -> books(downloaded).equals(Arrays.asList("The Spice Box", "Breads of India")));
        book(downloaded, "The Spice Box").performClick();
        settle();
        Intent reader = nextStarted(home, MainPdfReaderActivity.class);
        assertEquals("b-spice", reader.getStringExtra("BOOK_ID_EXIST"));
        assertEquals("The Spice Box", reader.getStringExtra("BOOK_TITLE"));
        book(downloaded, "Breads of India").performClick();
        settle();
        reader = nextStarted(home, FixedFormatReaderActivity.class);
        assertEquals("b-bread", reader.getStringExtra("BOOK_ID_EXIST"));
        assertEquals("Breads of India", reader.getStringExtra("BOOK_TITLE"));
        assertTrue(reader.getBooleanExtra("BOOK_DOWNLOAD_FLAG", false));
        // Opening both books above is enough for the Recent tab to hold two.
        assertEquals(2, books(page(home, "Recent")).size());

        // Removing both from the Downloaded tab deletes the file, brings back the tab's empty
        // message, and turns the All eBooks button back to Download.
        View downloadedAgain = page(home, "Downloaded");
        for (String title : new String[]{"The Spice Box", "Breads of India"}) {
            ((Button) book(downloadedAgain, title).findViewById(R.id.book_download_button)).performClick();
            settle();
        }
        assertFalse(bookFile("b-spice").exists());
        assertEquals("You have not downloaded any eBooks yet.", text(downloadedAgain, R.id.library_no_book_message));
        assertTrue(isShown(downloadedAgain.findViewById(R.id.library_no_book_message)));
        View allAgain = page(home, "All eBooks");
        assertEquals("Download", ((Button) book(allAgain, "The Spice Box")
                .findViewById(R.id.book_download_button)).getText().toString());
    }

    @Test
    public void aReflowBookIsReadOnlineAndAppearsInRecent() {
        HomeActivity home = openMyEbooks();
        // Unlike the PDF book, Curry Every Day opens in the reflow reader without a download.
        book(page(home, "All eBooks"), "Curry Every Day").performClick();
        Intent intent = nextStarted(home, ReflowReaderActivity.class);
        assertEquals("b-curry", intent.getStringExtra("BOOK_ID_EXIST"));
        // The defaults passed here are true, so a missing extra would read as true and fail; the
        // asserts prove both extras were set to false.
        assertFalse(intent.getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
        assertFalse(intent.getBooleanExtra("IS_SAMPLE", true));

        // Robolectric records a started activity but does not launch it, so the intent is replayed
        // into a built ReflowReaderActivity. The WebView's last loadDataWithBaseURL carries the
        // chapter text.
        try (ActivityController<ReflowReaderActivity> reader = Robolectric.buildActivity(ReflowReaderActivity.class, intent).setup()) {
            WebView web = reader.get().findViewById(R.id.reader_web_view);
            waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The onion base"));
            assertEquals("Curry Every Day", ((Toolbar) reader.get().findViewById(R.id.toolbar)).getTitle().toString());
        }
        View recent = page(home, "Recent");
        // Reading the book online was enough to list it under Recent.
        assertEquals(Arrays.asList("Curry Every Day"), books(recent));

        Button download = book(recent, "Curry Every Day").findViewById(R.id.book_download_button);
        download.performClick();
        waitUntil(() -> "Remove".equals(download.getText().toString()));
        // Once the book is downloaded, opening it offline sets the download flag and the reader
        // still shows the text; this test leaves the network off.
        goOffline();
        book(recent, "Curry Every Day").performClick();
        intent = nextStarted(home, ReflowReaderActivity.class);
        assertTrue(intent.getBooleanExtra("BOOK_DOWNLOAD_FLAG", false));
        try (ActivityController<ReflowReaderActivity> reader = Robolectric.buildActivity(ReflowReaderActivity.class, intent).setup()) {
            WebView web = reader.get().findViewById(R.id.reader_web_view);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The onion base"));
        }
    }

    @Test
    public void aBookNotDownloadedIsNotOpenedOffline() throws Exception {
        HomeActivity home = openMyEbooks();
        View all = page(home, "All eBooks");
        book(all, "The Spice Box").performClick();
        settle();
        // Tapping a PDF book that isn't downloaded starts no activity at all.
        assertNull("a PDF book opens only once downloaded", shadowOf(home).getNextStartedActivity());

        NetworkInfo online = goOffline();
        // Offline, the reflow book that isn't downloaded shows an Error dialog instead of starting
        // the reader.
        book(all, "Curry Every Day").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("This book is not yet downloaded"));
        assertNull(shadowOf(home).getNextStartedActivity());
        goOnline(online);

        // Starts the fixed-format reader directly with the download flag set though no file
        // exists; during setup it must show the toast and finish.
        Intent fixed = new Intent(home, FixedFormatReaderActivity.class).putExtra("BOOK_ID_EXIST", "b-bread")
                .putExtra("BOOK_TITLE", "Breads of India").putExtra("BOOK_DOWNLOAD_FLAG", true);
        try (ActivityController<FixedFormatReaderActivity> reader = Robolectric.buildActivity(FixedFormatReaderActivity.class, fixed).setup()) {
            assertEquals("This book is not downloaded on this device.", ShadowToast.getTextOfLatestToast());
            assertTrue(reader.get().isFinishing());
        }

        JSONArray grants = server.data.getJSONArray("grants");
        // Dropping every grant for b-curry makes the download fail. Walking from the end keeps the
        // indexes not yet visited valid as entries are removed.
        for (int i = grants.length() - 1; i >= 0; i--) {
            if (grants.getJSONObject(i).getString("itemId").equals("b-curry")) {
                grants.remove(i);
            }
        }
        Button download = book(all, "Curry Every Day").findViewById(R.id.book_download_button);
        download.performClick();
        // After the failed download, the button stays on Download and no file is written.
        waitUntil(() -> "The book could not be downloaded. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download", download.getText().toString());
        assertFalse(bookFile("b-curry").exists());
    }

    @Test
    public void theDownloadedPageReadsTheOldSubjectCache() throws Exception {
        // Lays out the cache before home opens. The cache directory is filesDir/cache/<userKey>.
        // downloaded_books.json lists groups by subject, each subject has its own
        // subject_<name>.json with a data array, and the downloaded ids are kept in preferences.
        login("asha@example.com", "curry123");
        android.app.Application app = RuntimeEnvironment.getApplication();
        String key = ApplicationLevel.getInstance().getUserKey();
        File dir = new File(app.getFilesDir(), "cache/" + key);
        dir.mkdirs();
        Files.write(new File(dir, "downloaded_books.json").toPath(),
                "[{\"_id\":{\"subject\":\"Spices\"}}]".getBytes("UTF-8"));
        JSONObject spice = server.data.getJSONArray("books").getJSONObject(0);
        Files.write(new File(dir, "subject_Spices.json").toPath(),
                new JSONObject().put("data", new JSONArray().put(spice)).toString().getBytes("UTF-8"));
        PreferenceHelper.getInstance(app).setDownloadedIdsString("b-spice");

        // The login above already happened, so home is opened directly on My eBooks.
        HomeActivity home = openHomeOn(R.id.nav_my_books);
        View downloaded = page(home, "Downloaded");
        waitUntil(() -> books(downloaded).equals(Arrays.asList("The Spice Box")));
        // Besides the tab listing the book, readDownloadedCache must now return an object whose
        // data array starts with b-spice.
        assertEquals("b-spice", new JSONObject(BookCacheUtils.readDownloadedCache(key, home)).getJSONArray("data")
                .getJSONObject(0).getString("_id"));
    }

    @Test
    public void theEmptyPagesLeadToTheirNextStep() {
        // This account owns no books, so every tab shows its empty state and a button for the next
        // step.
        HomeActivity home = openDrawerItem("vikram@example.com", "tandoor9", R.id.nav_my_books);
        ViewPager pager = home.findViewById(R.id.organizationLibraryViewPager);
        View recent = page(home, "Recent");
        assertEquals("The eBooks you open will appear here.", text(recent, R.id.library_no_book_message));
        recent.findViewById(R.id.no_content_button).performClick();
        nextStarted(home, RedeemCouponActivity.class);

        View downloaded = page(home, "Downloaded");
        assertEquals("Download now", text(downloaded, R.id.no_content_button));
        downloaded.findViewById(R.id.no_content_button).performClick();
        // The Downloaded tab's button moves the pager to All eBooks, item 2.
        assertEquals(2, pager.getCurrentItem());

        View all = page(home, "All eBooks");
        waitUntil(() -> isShown(all.findViewById(R.id.no_content_button)));
        assertEquals("There are no eBooks in your library yet.", text(all, R.id.library_no_book_message));
        all.findViewById(R.id.no_content_button).performClick();
        // The All eBooks button starts HomeActivity again with GO_TO_TAB set to Store.
        assertEquals("Store", nextStarted(home, HomeActivity.class).getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void offlineAllEbooksOffersToTryAgain() throws Exception {
        login("asha@example.com", "curry123");
        // Going offline after login but before home opens makes the first All eBooks load fail,
        // giving the retry state; after the network is back, Try again loads both books.
        NetworkInfo online = goOffline();
        HomeActivity home = openHomeOn(R.id.nav_my_books);
        View all = page(home, "All eBooks");
        assertEquals("No internet connection", text(all, R.id.library_no_book_message));
        assertEquals("Try again", text(all, R.id.no_content_button));

        goOnline(online);
        all.findViewById(R.id.no_content_button).performClick();
        waitUntil(() -> books(all).size() == 2);
    }

    @Test
    public void aRejectedSessionLogsTheUserOut() {
        login("asha@example.com", "curry123");
        // Clearing the server's sessions leaves the login's session unknown to it, so the
        // library's request is refused, home finishes, and the stored login state reads logged
        // out.
        server.sessions.clear();
        HomeActivity home = openHomeOn(R.id.nav_my_books);
        page(home, "All eBooks");
        waitUntil(home::isFinishing);
        assertFalse(PreferenceHelper.getInstance(home).isLoggedIn());
    }

    @Test
    public void myVideosOpensACategoryAndPlaysAVideo() {
        // The My Videos drawer item starts LibraryVideoCategoryActivity instead of showing a
        // fragment, so each level is built from the started intent.
        HomeActivity home = openDrawerItem("asha@example.com", "curry123", R.id.nav_my_videos);
        Intent top = nextStarted(home, LibraryVideoCategoryActivity.class);
        try (ActivityController<LibraryVideoCategoryActivity> screen = Robolectric.buildActivity(LibraryVideoCategoryActivity.class, top).setup()) {
            View root = screen.get().findViewById(android.R.id.content);
            waitUntil(() -> texts(root, R.id.library_item_list, R.id.library_item_title).equals(Arrays.asList("Kitchen basics")));
            cell(root, R.id.library_item_list, R.id.library_item_title, "Kitchen basics").performClick();
            Intent next = nextStarted(screen.get(), LibraryVideoCategoryActivity.class);
            // A category tap starts the same activity one level down, ITEM_LEVEL 1, with My Videos
            // as its breadcrumb.
            assertEquals(1, next.getIntExtra("ITEM_LEVEL", 0));
            try (ActivityController<LibraryVideoCategoryActivity> level = Robolectric.buildActivity(LibraryVideoCategoryActivity.class, next).setup()) {
                View videos = level.get().findViewById(android.R.id.content);
                assertEquals("My Videos", text(videos, R.id.video_bread_crumb));
                waitUntil(() -> texts(videos, R.id.library_item_list, R.id.library_item_title)
                        .equals(Arrays.asList("Tempering spices (tadka)")));
                cell(videos, R.id.library_item_list, R.id.library_item_title, "Tempering spices (tadka)").performClick();
                Intent player = nextStarted(level.get(), ExoPlayerActivity.class);
                assertEquals("v-tempering", player.getStringExtra("ITEM_ID"));
                // The video tap starts the player on an HLS index under the API base URL, followed
                // by a query string.
                assertTrue(player.getData().toString().startsWith(network.ApiClient.getBaseUrl() + "videos/v-tempering/index.m3u8?"));
            }
        }
    }

    @Test
    public void myAssessmentsListsTheAssessmentsAndOpensOne() {
        HomeActivity home = openDrawerItem("asha@example.com", "curry123", R.id.nav_my_assessments);
        // My Assessments shows its list inside the home activity, in library_item_list_container.
        View root = home.findViewById(R.id.library_item_list_container);
        waitUntil(() -> texts(root, R.id.library_item_list, R.id.library_item_title).equals(Arrays.asList("Knife Skills Quiz")));
        cell(root, R.id.library_item_list, R.id.library_item_title, "Knife Skills Quiz").performClick();
        Intent detail = nextStarted(home, AssessmentDetailActivity.class);
        assertEquals("a-knife", detail.getStringExtra("ASSESSMENT_id"));
        try (ActivityController<AssessmentDetailActivity> screen = Robolectric.buildActivity(AssessmentDetailActivity.class, detail).setup()) {
            // Waiting until the instructions text is filled means the detail has loaded before the
            // start button is pressed.
            waitUntil(() -> text(screen.get().getWindow().getDecorView(), R.id.instructions_text).length() > 0);
            assertEquals("Knife Skills Quiz", screen.get().getSupportActionBar().getTitle().toString());
            screen.get().findViewById(R.id.start_button).performClick();
            // The player starts only after the start button's work completes;
            // peekNextStartedActivity leaves the intent queued, so nextStarted can still take it.
            waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            nextStarted(screen.get(), AssessmentPlayerActivity2.class);
        }
    }
}
