/*
 * Drives HomeActivity through Robolectric. openHome builds and sets up the activity with an
 * optional intent, keeps its controller, and settles pending work. Each test first logs in, edits
 * server.data, preferences or static flags, and then opens the home screen. It then reads the
 * drawer and toolbar menus, the fragment in content_frame, the dialogs shown and the intents
 * started. closeHome resets the update flags and the two HomeScreenActivity statics the tests set,
 * because these are static and would otherwise carry into later tests.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.android.material.navigation.NavigationView;
import com.swadcooking.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.discussion.DiscussionFragment;
import fragments.TabsFragment;
import appupdate.UpdateManagerFactory;
import fragments.LibraryFragment;
import fragments.StoreFragment;
import fragments.TabContentFragment;
import testsupport.ScreenTest;

/**
 * The home screen as the manifest starts it (HomeActivity), against the stand-in server.
 */
public class HomeScreenTest extends ScreenTest {

    /**
     * Holds only the most recent home. Tests that open a second one close the first themselves
     * before openHome replaces this field.
     */
    private ActivityController<HomeActivity> controller;

    @After
    public void closeHome() {
        UpdateManagerFactory.setAvailableUpdate(false, false);
        HomeScreenActivity.returnToHome = false;
        HomeScreenActivity.goToLibraryOnResume = false;
        if (controller != null) {
            controller.close();
        }
    }

    private HomeActivity openHome(Intent intent) {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private static Fragment shownFragment(HomeActivity home) {
        // Tabs are swapped inside content_frame, so the fragment found there tells which tab is
        // showing.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Menu drawer(HomeActivity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    private static void openDrawerItem(HomeActivity home, int id) {
        drawer(home).performIdentifierAction(id, 0);
        settle();
    }

    @Test
    public void opensOnTheStoreWithItsDrawerAndOffers() {
        HomeActivity home = openHome(null);

        assertEquals("Store", home.currentTab);
        assertTrue(shownFragment(home) instanceof StoreFragment);
        assertEquals("Login", drawer(home).findItem(R.id.nav_login_logout).getTitle().toString());
        ViewPager offers = home.findViewById(R.id.store_offers_pager);
        // Two offers give two pager pages and one dot per page in viewPagerCountDots.
        assertEquals(2, offers.getAdapter().getCount());
        assertEquals(2, ((android.view.ViewGroup) home.findViewById(R.id.viewPagerCountDots)).getChildCount());

        // Tapping an offer opens WebviewActivity with the offer's address in the URL extra.
        offers.getChildAt(0).performClick();
        Intent offer = shadowOf(home).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("https://swadcooking.example/offers/diwali", offer.getStringExtra("URL"));
    }

    @Test
    public void featuresAndRoleDecideTheDrawerItems() {
        HomeActivity home = openHome(null);
        Menu menu = drawer(home);
        // Logged out, the drawer drops the affiliate, forum, nav_insta and news items but keeps
        // nav_fb and assessments, and the become-affiliate button stays gone.
        assertNull(menu.findItem(R.id.nav_affiliate));
        assertNull(menu.findItem(R.id.nav_discussion));
        assertNull(menu.findItem(R.id.nav_insta));
        assertNull(menu.findItem(R.id.nav_news));
        assertNotNull(menu.findItem(R.id.nav_fb));
        assertNotNull(menu.findItem(R.id.nav_my_assessments));
        assertEquals(View.GONE, home.findViewById(R.id.become_affiliate).getVisibility());
        // Closed before logging in, so the next openHome builds a fresh activity that reads the
        // logged-in state.
        controller.close();

        login("asha@example.com", "curry123");
        home = openHome(null);
        menu = drawer(home);
        assertNull("a student who is not yet an affiliate gets the button instead", menu.findItem(R.id.nav_affiliate));
        assertEquals(View.VISIBLE, home.findViewById(R.id.become_affiliate).getVisibility());
        // Logging in adds the forum item, turns the login item into Logout and puts the user's
        // name in the drawer header.
        assertNotNull(menu.findItem(R.id.nav_discussion));
        assertEquals("Logout", menu.findItem(R.id.nav_login_logout).getTitle().toString());
        assertEquals("Asha Rao", ((TextView) ((NavigationView) home.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void anAffiliateSeesTheAffiliateMenu() {
        login("vikram@example.com", "tandoor9");
        HomeActivity home = openHome(null);
        // For an affiliate it is the reverse of the student case: the menu item shows and the
        // button is gone.
        assertNotNull(drawer(home).findItem(R.id.nav_affiliate));
        assertEquals(View.GONE, home.findViewById(R.id.become_affiliate).getVisibility());
    }

    @Test
    public void homeTabNamesAndANullTabReachATab() {
        login("asha@example.com", "curry123");
        // GO_TO_TAB carries a tab key. LIBRARY opens the tab titled My Courses, which is shown in
        // a TabsFragment.
        HomeActivity home = openHome(new Intent().putExtra("GO_TO_TAB", "LIBRARY"));
        assertEquals("My Courses", home.currentTab);
        assertTrue(shownFragment(home) instanceof TabsFragment);
        controller.close();

        // A null extra falls back to the default Store tab.
        home = openHome(new Intent().putExtra("GO_TO_TAB", (String) null));
        assertEquals("Store", home.currentTab);
    }

    @Test
    public void drawerItemsReachTheirScreens() {
        login("asha@example.com", "curry123");
        HomeActivity home = openHome(null);

        // Items that swap fragments are checked through content_frame. Items that open another
        // screen are checked through the started intent.
        openDrawerItem(home, R.id.nav_my_books);
        assertTrue(shownFragment(home) instanceof LibraryFragment);
        openDrawerItem(home, R.id.nav_discussion);
        assertTrue(shownFragment(home) instanceof DiscussionFragment);
        openDrawerItem(home, R.id.nav_my_videos);
        assertEquals(LibraryVideoCategoryActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.profile_name).performClick();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLoginItemOpensLoginOverAClearedStack() {
        HomeActivity home = openHome(null);
        openDrawerItem(home, R.id.nav_login_logout);
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masks out just these two flags, so other flags on the intent do not matter, but both of
        // these must be set.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, login.getFlags() & flags);
    }

    @Test
    public void theOffersSlideOnAfterTheScreenComesBack() {
        HomeActivity home = openHome(null);
        // Pausing and resuming the home must restart the offers' sliding. Idling the main looper
        // for 9 seconds runs any delayed work posted within that time, after which the pager must
        // rest on the second page.
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.store_offers_pager)).getCurrentItem());
    }

    @Test
    public void aLoggedOutVisitToMyCoursesPromptsForLogin() {
        HomeActivity home = openHome(null);
        openDrawerItem(home, R.id.nav_my_courses);

        // Logged out, My Courses shows a login prompt instead of the tab. Its positive button
        // opens login with the tab to return to and IS_CART_READY as the string "false".
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log in to see your courses.", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("My Courses", login.getStringExtra("GO_TO_TAB"));
        assertEquals("false", login.getStringExtra("IS_CART_READY"));
    }

    @Test
    public void becomingAnAffiliateIsSentToTheServer() throws Exception {
        login("asha@example.com", "curry123");
        HomeActivity home = openHome(null);

        home.findViewById(R.id.become_affiliate).performClick();
        // Confirming the dialog sends the request. The first wait checks that the server's user
        // record sets isAffiliate. The second checks that a confirmation dialog shows afterwards.
        // String.valueOf keeps a missing message from throwing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> server.data.optJSONArray("users").optJSONObject(0).optBoolean("isAffiliate"));
        waitUntil(() -> "Your request to become an affiliate has been sent.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void theActionBarFollowsTheTab() {
        login("asha@example.com", "curry123");
        HomeActivity home = openHome(null);
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // On Store the cart item shows and the archive item is hidden. After go_to_library the two
        // swap.
        assertTrue(menu.findItem(R.id.store_cart_item).isVisible());
        assertFalse(menu.findItem(R.id.go_to_archive_courses).isVisible());

        menu.performIdentifierAction(R.id.go_to_library, 0);
        settle();
        assertEquals("My Courses", home.currentTab);
        // The menu is read again after the tab switch rather than reusing the earlier reference.
        menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.go_to_archive_courses).isVisible());
        assertFalse(menu.findItem(R.id.store_cart_item).isVisible());
    }

    @Test
    public void aForcedUpdateBlocksTheHomeScreen() {
        // Both flags set make the home treat the update as forced. closeHome turns them off again
        // so that later tests open without the dialog.
        UpdateManagerFactory.setAvailableUpdate(true, true);
        HomeActivity home = openHome(null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update the app", shadowOf(dialog).getTitle().toString());
        // The dialog is not cancelable, so the user can only choose. Its positive button opens the
        // app's store page through a market: URI.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=com.swadcooking.android",
                shadowOf(home).getNextStartedActivity().getData().toString());
    }

    @Test
    public void noUpdateMeansNoDialog() {
        openHome(null);
        // Robolectric clears the latest dialog between tests, so null here means this test showed
        // none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backMustBePressedTwiceToLeave() {
        HomeActivity home = openHome(null);
        // The first press only shows a toast and leaves the activity open. The second press
        // finishes it.
        home.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void offlineTheTabShowsTheNoInternetPageAndRetries() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the same network can be restored before the retry.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network reads as offline. The home then shows a TabContentFragment with
        // the no-internet message instead of the store.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HomeActivity home = openHome(null);
        assertTrue(shownFragment(home) instanceof TabContentFragment);
        assertEquals("No internet connection",
                ((TextView) home.findViewById(R.id.txt_error_message)).getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Retry checks the connection again and, now online, loads the StoreFragment.
        home.findViewById(R.id.retry_button).performClick();
        settle();
        assertTrue(shownFragment(home) instanceof StoreFragment);
    }

    @Test
    public void settingsBlockScreenshotsAndAWrongClockIsReported() throws Exception {
        JSONObject settings = server.data.getJSONArray("organizations").getJSONObject(0).getJSONObject("settings");
        settings.put("blockScreenshotsCompApp", true);
        // The org config is reloaded after the settings edit so that the home reads
        // blockScreenshotsCompApp when it is created.
        ApplicationLevel.getInstance().refreshOrgConfig();
        // Stores a last-online time one day (86400000 ms) ahead of now, so the device clock seems
        // to lag behind it and the home shows the "Time check" dialog.
        utils.PreferenceHelper.getInstance(RuntimeEnvironment.getApplication())
                .putString("last_online_time", String.valueOf(System.currentTimeMillis() + 86400000L));

        HomeActivity home = openHome(null);
        // FLAG_SECURE on the window is what keeps its content out of screenshots.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals("Time check",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void returnToHomeRestartsTheHomeOnTheLibrary() {
        login("asha@example.com", "curry123");
        HomeActivity home = openHome(null);
        // Both statics are set after create, so only the restart below sees them.
        HomeScreenActivity.returnToHome = true;
        HomeScreenActivity.goToLibraryOnResume = true;
        // restart() runs onRestart and onStart. With the flags set, the home finishes, starts a
        // new HomeActivity on My Courses and clears returnToHome.
        controller.pause().stop().restart();

        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("My Courses", next.getStringExtra("GO_TO_TAB"));
        assertFalse(HomeScreenActivity.returnToHome);
    }

    @Test
    public void searchFromMyBookmarksListsTheMatchingBookmarks() throws Exception {
        login("asha@example.com", "curry123");
        // Adds one bookmark tied to the logged-in user and a course, assessment and question, so
        // that the search below has a match.
        server.data.put("assessmentBookmarks", new org.json.JSONArray().put(new JSONObject().put("_id", "bm-1")
                .put("userId", "u-asha").put("courseId", "c-masala").put("assessmentId", "a-knife")
                .put("questionId", "q1").put("subQuestionId", "")));
        HomeActivity home = openHome(null);
        openDrawerItem(home, R.id.nav_my_bookmarks);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.store_search, 0);
        Intent search = shadowOf(home).getNextStartedActivity();
        // Search started from My Bookmarks carries that tab name in FROM_TAB, and SearchActivity
        // then lists bookmark results.
        assertEquals("My Bookmarks", search.getStringExtra("FROM_TAB"));

        // try-with-resources closes the search screen even when an assertion fails.
        try (ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, search).setup()) {
            TextView field = screen.get().findViewById(R.id.search_edit);
            field.setText("grip");
            // Fires the search the way the keyboard's search key does.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ListView results = screen.get().findViewById(R.id.bookmark_results);
            waitUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
            // A match shows as the quiz title and the question text joined by a colon.
            assertEquals("Knife Skills Quiz: Which grip gives the most control when chopping?",
                    results.getAdapter().getItem(0).toString());
        }
    }
}
