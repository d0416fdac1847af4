/*
 * Tests the compose screen reached through the forum's header row. compose clicks row 0, pauses
 * home and starts the compose screen from the intent home launched. post presses the toolbar's
 * send item. choose clicks a labelled entry in the popup window on top, finding its ListView by a
 * depth-first search. posts reads what was stored from server.data. The tests cover a post with a
 * group, a mention and an image; the refusals for empty, unnamed and short posts; how a link is
 * written into the stored HTML; and closing the send's progress dialog when the screen is
 * destroyed.
 */
package discussions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Composing a discussion (StartDiscussionActivity), opened from the forum's header row. */
public class StartDiscussionTest extends ForumTest {

    /** The picked image's type, as a gallery's provider answers it. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every URI with a PNG type. The image bytes come from the input stream the test
         * registers on the shadow resolver, not from this provider, which is why query returns
         * null.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private StartDiscussionActivity compose(RecyclerView feed) {
        card(feed, 0).performClick();
        // Home is paused before the compose screen starts, as when one activity covers another.
        // The first test resumes home later so that the feed reloads.
        home.pause();
        return start(StartDiscussionActivity.class, next(home.get()));
    }

    private static void post(Activity compose) {
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send_post, 0);
        // settle lets the send's work run before the test reads toasts or stored data.
        settle();
    }

    /** Clicks an entry of the popup list shown on top. */
    private static void choose(String entry) {
        // The views come back in the order their windows were attached, so the last one is taken
        // as the newest window, the popup just opened.
        java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = find(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares each item's toString with the entry. Every match is clicked, not only the
            // first one, and no match leaves the selection as it was.
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        settle();
    }

    private static ListView find(View view) {
        // Returns the view itself if it is a ListView. Otherwise it returns the first ListView
        // found among the children in order, or null if there is none. The loop condition ends at
        // once for views that are not groups.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private JSONArray posts() throws Exception {
        // The send's writes land in server.data, so the tests read the stored posts from it; the
        // newest post is the last element.
        return server.data.getJSONArray("forumPosts");
    }

    @Test
    public void aPostToAGroupWithAMentionAndAnImageIsStoredAndShownInTheFeed() throws Exception {
        RecyclerView feed = openForum("asha@example.com", "curry123");
        StartDiscussionActivity compose = compose(feed);
        assertEquals("Start a discussion", ((Toolbar) compose.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Asha Rao", text(compose, R.id.profile_name));
        assertEquals("the group marked active", "Baking club", text(compose, R.id.privacy_level_txt));
        compose.findViewById(R.id.privacy_level_txt).performClick();
        // Picks the group by its label from the popup that a click on privacy_level_txt opens. The
        // header then shows the chosen label.
        choose("Masala Basics learners");
        assertEquals("Masala Basics learners", text(compose, R.id.privacy_level_txt));

        MultiAutoCompleteTextView edit = compose.findViewById(R.id.add_post_edit_text);
        edit.requestFocus();
        edit.append("Thanks @Me");
        // Typing the @-prefixed text brings up the mention suggestions. The wait holds until
        // exactly one suggestion is listed and the popup is showing, so index 0 below is that
        // suggestion.
        waitUntil(() -> edit.getAdapter().getCount() == 1 && edit.isPopupShowing());
        edit.setListSelection(0);
        // Completion replaces the typed "@Me" with the full name followed by a space, which is why
        // the appended text needs no leading space.
        edit.performCompletion();
        edit.append("for the roasting tip");
        assertEquals("Thanks @Meera Iyer for the roasting tip", edit.getText().toString());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a real 40 by 30 PNG, so the picked stream decodes into a drawable that
        // feed_image can show.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://gallery.test/7");
        // Registers Gallery under the picked URI's authority, so type lookups on that URI resolve
        // to image/png.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(compose.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        compose.findViewById(R.id.add_image_button).performClick();
        // The add-image button must start a pick for a result. The test answers it with RESULT_OK
        // and the picked URI as the data.
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(() -> ((ImageView) compose.findViewById(R.id.feed_image)).getDrawable() != null);

        post(compose);
        // The screen finishes once the send completes, so isFinishing marks the point at which the
        // post is stored.
        waitUntil(compose::isFinishing);
        JSONObject stored = posts().getJSONObject(posts().length() - 1);
        // The chosen group's id goes into taggedCircles and the mentioned user's id into
        // taggedUsers. The HTML shows the mentioned name in bold.
        assertEquals("[\"g-masala\"]", stored.getJSONArray("taggedCircles").toString());
        assertEquals("[\"u-meera\"]", stored.getJSONArray("taggedUsers").toString());
        assertTrue(stored.getString("postHtml").contains("<b>Meera Iyer"));
        assertTrue(stored.has("imageData"));

        home.resume();
        // Resuming home reloads the feed. The new post then shows at position 1, directly below
        // the header row at 0.
        waitUntil(() -> feed.getAdapter().getItemCount() == 5);
        View mine = card(feed, 1);
        assertEquals("Thanks @Meera Iyer for the roasting tip", text(mine, R.id.feed_text));
        assertTrue(isShown(mine.findViewById(R.id.feed_post_image)));
    }

    @Test
    public void emptyUnnamedAndShortPostsAreRefusedAndTheNameIsSetOnTheProfile() throws Exception {
        // Blanks the first name of the user at index 0, whom the name check below also reads, so
        // that the compose screen starts without a display name.
        server.data.getJSONArray("users").getJSONObject(0).put("fname", "");
        StartDiscussionActivity compose = compose(openForum("asha@example.com", "curry123"));
        EditText edit = compose.findViewById(R.id.add_post_edit_text);
        // Refusals come in order: empty text, then a missing name, then the length. Each one shows
        // a toast and leaves the screen open.
        post(compose);
        assertEquals("Please write something", ShadowToast.getTextOfLatestToast());
        edit.setText("Hi there");
        post(compose);
        assertEquals("Set your display name before you post.", ShadowToast.getTextOfLatestToast());

        // Without a name the header shows a prompt and is clickable. The click opens
        // ProfileActivity with IS_ZOOM set.
        assertEquals("Enter your name", text(compose, R.id.profile_name));
        compose.findViewById(R.id.profile_name).performClick();
        // Paused as when the profile screen covers it. After the resume below, the header shows
        // the saved name.
        controller(compose).pause();
        Intent profileIntent = next(compose);
        assertTrue(profileIntent.getBooleanExtra("IS_ZOOM", false));
        Activity profile = start(ProfileActivity.class, profileIntent);
        ((EditText) profile.findViewById(R.id.first_name)).setText("Asha");
        profile.findViewById(R.id.save_button).performClick();
        // Saving writes to the server, so the test waits until the stored first name changes
        // before resuming compose.
        waitUntil(() -> "Asha".equals(server.data.optJSONArray("users").optJSONObject(0).optString("fname")));
        settle();
        controller(compose).resume();
        assertEquals("Asha", text(compose, R.id.profile_name));
        assertFalse(compose.findViewById(R.id.profile_name).isClickable());

        post(compose);
        // "Hi there" is 8 characters, under the 10 the message asks for. Nothing is sent, and the
        // stored post count stays at 4.
        assertEquals("Your post needs at least 10 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(4, posts().length());

        // The toolbar's home-as-up item finishes the screen.
        compose.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(compose.isFinishing());
    }

    @Test
    public void aLinkIsStoredAroundItsAddressOnly() throws Exception {
        StartDiscussionActivity compose = compose(openForum("asha@example.com", "curry123"));
        // The address contains an apostrophe and a dollar sign. In the stored HTML the apostrophe
        // is escaped as &#39; inside the single-quoted href but stays raw in the link text, and
        // the dollar sign must come through unchanged.
        String link = "https://swad.example/menu/chef's-picks?sort=$asc";
        ((EditText) compose.findViewById(R.id.add_post_edit_text)).setText("Menu at " + link + " for Diwali");
        post(compose);
        waitUntil(compose::isFinishing);
        // Only the address is wrapped in the anchor: " for Diwali" follows the closing tag as
        // plain text.
        assertTrue(posts().getJSONObject(posts().length() - 1).getString("postHtml").contains(
                "<a href='" + link.replace("'", "&#39;") + "'>" + link + "</a> for Diwali"));
    }

    @Test
    public void leavingWhileAPostIsSentClosesItsProgress() {
        StartDiscussionActivity compose = compose(openForum("asha@example.com", "curry123"));
        ((EditText) compose.findViewById(R.id.add_post_edit_text)).setText("Which pan for dosa?");
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send_post, 0);
        // No settle after the send, so the request is still under way and its progress dialog is
        // the latest dialog.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Destroying the screen must dismiss the dialog; a dialog left showing on a destroyed
        // activity would leak its window.
        controller(compose).pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
