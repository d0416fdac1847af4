/*
 * Exercises the forum feed screens under Robolectric by starting them through ForumTest helpers,
 * driving their views with clicks, editor actions or reflection, and checking both the rendered
 * cards and the JSON kept in server.data. Reading that shared store directly lets likes, comments
 * and new posts be checked against what was actually stored rather than what the screen shows.
 * Most tests follow one order: log in or open the forum, start a screen, take its launched intents
 * with next, then let asynchronous work finish with waitUntil or settle before reading views.
 */
package discussions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galridex.reader.activity.CourseItemDiscussionActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.discussion.DiscussionFragment;
import utils.AppUtils;
import utils.PreferenceHelper;

/** The forum feed (DiscussionFragment), its cards, and the course item feed. */
public class FeedTest extends ForumTest {

    /**
     * Card texts in the "author: text" form that cards returns, shared by several tests.
     */
    private static final String WELCOME = "Meera Iyer: Welcome to the Swad forum! Share your favourite #tempering tips here.";
    private static final String TADKA = "Vikram Shah: Why does my tadka turn bitter? Meera Iyer any tips?";

    /**
     * Read afresh on every call, so posts appended by a test or by the server are seen at once.
     */
    private JSONArray posts() throws Exception {
        return server.data.getJSONArray("forumPosts");
    }

    /**
     * Linear search by _id that returns null when nothing matches, so a chained getJSONObject on a
     * missing id throws NullPointerException.
     */
    private JSONObject post(String id) throws Exception {
        for (int i = 0; i < posts().length(); i++) {
            if (id.equals(posts().getJSONObject(i).getString("_id"))) {
                return posts().getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void theForumFromTheDrawerHidesPostsOfBlockedUsers() throws Exception {
        RecyclerView feed = openForum("asha@example.com", "curry123");

        // Confirms the fixture still gives d-spices this author; the list below omits that post,
        // and this check keeps the omission meaningful.
        assertEquals("u-ravi", post("d-spices").getJSONObject("actor").getString("_id"));
        assertEquals(Arrays.asList("Start a discussion", TADKA,
                "Asha Rao: How long do you rest naan dough? Mine tears when I roll it.", WELCOME), cards(feed));
    }

    @Test
    public void aUserWhoBlocksNobodySeesEveryAuthorButWithOneGroupCannotStart() {
        RecyclerView feed = openForum("vikram@example.com", "tandoor9");
        assertTrue(cards(feed).contains("Ravi Kumar: Cheap spice packs for sale, message me for prices!"));

        // Takes every intent queued while the home screen started, so the next call after the
        // click sees only what the click launched and assertNull proves it launched nothing.
        while (next(home.get()) != null) {
            // the home screen's own starts
        }
        card(feed, 0).performClick();
        assertEquals("You are not part of any discussion group yet.", ShadowToast.getTextOfLatestToast());
        assertNull(next(home.get()));
    }

    @Test
    public void pullToRefreshShowsNewPostsTwelveAtATime() throws Exception {
        RecyclerView feed = openForum("asha@example.com", "curry123");
        // Fourteen posts with createdDate seconds 10 to 23, so p13 carries the latest date of the
        // batch.
        for (int i = 0; i < 14; i++) {
            posts().put(new JSONObject().put("_id", "p" + i).put("orgId", "swadcooking").put("postHtml", "Tip " + i)
                    .put("actor", new JSONObject().put("_id", "u-vikram").put("fname", "Vikram Shah"))
                    .put("createdDate", "2025-01-01T00:00:" + (10 + i) + ".000Z")
                    .put("likedBy", new JSONArray()).put("comments", new JSONArray()));
        }
        SwipeRefreshLayout swipe = home.get().findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called directly; this ties the test to that
        // field name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // 13 is the start card plus a first page of twelve posts.
        waitUntil(() -> feed.getAdapter().getItemCount() == 13);
        // Position 1, right after the start card, holds Tip 13, the post with the latest date.
        assertEquals("Vikram Shah: Tip 13", text(card(feed, 1), R.id.feed_author) + ": " + text(card(feed, 1), R.id.feed_text));

        // Scrolling to the end of the first page loads the second: the rest but the blocked author's.
        java.util.List<String> all = cards(feed);
        // 18 is the start card, the 14 new tips and the three fixture posts the first test shows.
        assertEquals(18, all.size());
        // The welcome post ends the list, below every newer post.
        assertEquals(WELCOME, all.get(17));
    }

    @Test
    public void aCardsLikeAndCommentAreStored() throws Exception {
        RecyclerView feed = openForum("asha@example.com", "curry123");
        // Position 3 is the welcome post, following the order start card, tadka, naan, welcome.
        View welcome = card(feed, 3);
        // "Liked" means the current user already likes the post, so the click below unlikes it:
        // the count drops from 2 to 1 and likedBy keeps one id.
        assertEquals("Liked (2)", text(welcome, R.id.feed_like));
        welcome.findViewById(R.id.feed_like).performClick();
        // The card is looked up again inside the lambda instead of reusing welcome, so the check
        // reads whatever view is bound at position 3 after the update.
        waitUntil(() -> "Like (1)".equals(text(card(feed, 3), R.id.feed_like)));
        assertEquals("[\"u-vikram\"]", post("d-welcome").getJSONArray("likedBy").toString());

        card(feed, 3).findViewById(R.id.feed_comments).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView comments = dialog.findViewById(R.id.comments_list);
        assertEquals("Vikram Shah: Mustard seeds first, then curry leaves.", comments.getAdapter().getItem(0).toString());
        ((EditText) dialog.findViewById(R.id.comment_input)).setText("Thank you, no more burnt seeds!");
        dialog.findViewById(R.id.comment_send).performClick();
        // One existing comment plus the one just sent gives 2.
        waitUntil(() -> comments.getAdapter().getCount() == 2);
        assertEquals("Asha Rao: Thank you, no more burnt seeds!", comments.getAdapter().getItem(1).toString());
        // The sent comment is stored second on the post, with the logged-in user's id as actor.
        JSONObject stored = post("d-welcome").getJSONArray("comments").getJSONObject(1);
        assertEquals("u-asha", stored.getJSONObject("actor").getString("_id"));
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dismissal run before isShowing is checked; the card's count then changes to 2.
        settle();
        assertFalse(dialog.isShowing());
        waitUntil(() -> "Comments (2)".equals(text(card(feed, 3), R.id.feed_comments)));
    }

    @Test
    public void commentsEditedElsewhereAreAppliedOnReturn() {
        RecyclerView feed = openForum("asha@example.com", "curry123");
        // Pausing and resuming stands in for leaving and coming back; the static pendingFeedId and
        // pendingComments are set while paused.
        home.pause();
        DiscussionFragment.pendingFeedId = "d-naan";
        DiscussionFragment.pendingComments = new ArrayList<>(Arrays.asList(new CommentsEntity("Meera Iyer", "An hour."),
                new CommentsEntity("Vikram Shah", "Use warm water."), new CommentsEntity("Asha Rao", "Thanks!")));
        home.resume();
        // Three comments set for d-naan show on its card at position 2.
        assertEquals("Comments (3)", text(card(feed, 2), R.id.feed_comments));
        // The emptied id shows the hand-off was taken on resume.
        assertEquals("", DiscussionFragment.pendingFeedId);
    }

    @Test
    public void theSearchScreenFiltersTheFeedAndAnEmptyResultOffersToStart() {
        openForum("asha@example.com", "curry123");
        ((Toolbar) home.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.store_search, 0);
        // The search menu action only queues an intent; the test starts SearchActivity from it
        // itself.
        SearchActivity search = start(SearchActivity.class, next(home.get()));
        EditText query = search.findViewById(R.id.search_edit);
        query.setText("naan");
        // The search runs on the IME search action, not on the text change.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the naan post matches, and the start card stays first.
        assertEquals(Arrays.asList("Start a discussion",
                "Asha Rao: How long do you rest naan dough? Mine tears when I roll it."), cards(feed(search)));

        query.setText("biryani");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // Called only for its effect; the returned list is not used.
        feed(search);
        assertEquals("No data found", text(search, R.id.no_data_message));
        // On an empty result the button opens StartDiscussionActivity with IS_COURSE true and a
        // profile_url built from the user's id.
        search.findViewById(R.id.no_content_button).performClick();
        Intent compose = next(search);
        assertEquals(StartDiscussionActivity.class.getName(), compose.getComponent().getClassName());
        assertTrue(compose.getBooleanExtra("IS_COURSE", false));
        assertTrue(compose.getStringExtra("profile_url").endsWith("/readerapi/profile/u-asha/thumb"));
    }

    /** The intent WebviewActivity builds from an article's discussion badge. */
    private static Intent itemFeed(String itemId, String title) {
        // The course id is fixed to c-masala for every item feed these tests open.
        return new Intent(RuntimeEnvironment.getApplication(), CourseItemDiscussionActivity.class)
                .putExtra("ITEM_ID", itemId).putExtra("ITEM_TITLE", title)
                .putExtra("COURSE_ID", "c-masala").putExtra("IS_SAMPLE", false);
    }

    @Test
    public void aCourseItemsFeedShowsItsPostsAndAQuestionIsAskedAboutIt() throws Exception {
        login("asha@example.com", "curry123");
        CourseItemDiscussionActivity item = start(CourseItemDiscussionActivity.class, itemFeed("i-masala-welcome", "Welcome to Masala Basics"));
        // The toolbar title comes from ITEM_TITLE.
        assertEquals("Welcome to Masala Basics", ((Toolbar) item.findViewById(R.id.toolbar)).getTitle().toString());
        // In an item feed the first card reads "Ask your doubts", and only the tadka post belongs
        // to this item.
        assertEquals(Arrays.asList("Ask your doubts", TADKA), cards(feed(item)));

        // d-ask-chef has no posts, so the empty view appears with a button that has the same
        // label.
        CourseItemDiscussionActivity empty = start(CourseItemDiscussionActivity.class, itemFeed("d-ask-chef", "Ask the chef"));
        feed(empty);
        assertEquals("No data found", text(empty, R.id.no_data_message));
        assertEquals("Ask your doubts", text(empty, R.id.no_content_button));
        empty.findViewById(R.id.no_content_button).performClick();
        Intent ask = next(empty);
        // The compose intent carries the item id, so the new post is linked to it.
        assertEquals("d-ask-chef", ask.getStringExtra("ITEM_ID"));

        StartDiscussionActivity compose = start(StartDiscussionActivity.class, ask);
        assertEquals("Ask your doubts", ((Toolbar) compose.findViewById(R.id.toolbar)).getTitle().toString());
        // The privacy level text stays hidden when asking about an item.
        assertFalse(isShown(compose.findViewById(R.id.privacy_level_txt)));
        ((EditText) compose.findViewById(R.id.add_post_edit_text)).setText("Which chilli gives colour but little heat?");
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send_post, 0);
        // The compose screen finishes once the post is sent.
        waitUntil(compose::isFinishing);
        // The new post is the last one in the array; its courseId and courseItemId come from the
        // COURSE_ID and ITEM_ID extras.
        JSONObject asked = posts().getJSONObject(posts().length() - 1);
        assertEquals("c-masala", asked.getString("courseId"));
        assertEquals("d-ask-chef", asked.getString("courseItemId"));
        // The static flag tells the course's contents screen to reload.
        assertTrue("the course's contents reload", CourseTocActivity2.shouldRefresh);
    }

    @Test
    public void loggedOutTheCourseItemFeedAsksToLogIn() {
        // No login happens first, so the feed opens logged out.
        CourseItemDiscussionActivity item = start(CourseItemDiscussionActivity.class, itemFeed("i-masala-welcome", "Welcome"));
        assertEquals("Log in to join the discussions.", text(item, R.id.no_data_message));
        item.findViewById(R.id.no_content_button).performClick();
        Intent login = next(item);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // IS_CART_READY is passed as the string "false", not as a boolean.
        assertEquals("false", login.getStringExtra("IS_CART_READY"));
        // The flags must equal exactly these two; any other flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertTrue(AppUtils.loginRequested);
    }

    @Test
    public void offlineTheFeedSaysSoAndARejectedSessionLogsOut() {
        login("asha@example.com", "curry123");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored for the second half.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With a null active network the app reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity offline = start(CourseItemDiscussionActivity.class, itemFeed("i-masala-welcome", "Welcome"));
        waitUntil(() -> isShown(offline.findViewById(R.id.no_data_view)));
        assertEquals("No internet connection", text(offline, R.id.no_data_message));
        // Restored so the second start reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // Storing an "expired" token makes the next load hit a rejected session.
        PreferenceHelper.getInstance(offline).setAuthToken("expired");
        Activity item = start(CourseItemDiscussionActivity.class, itemFeed("i-masala-welcome", "Welcome"));
        // A rejected session finishes the screen, logs the user out and opens LoginActivity.
        waitUntil(item::isFinishing);
        assertFalse(PreferenceHelper.getInstance(item).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), next(item).getComponent().getClassName());
    }
}
