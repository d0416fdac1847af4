/*
 * Checks the live class screen, which plays an embedded stream in one WebView beside a chat list;
 * the chat stored on the test server for the item is the state the tests and the screen share. The
 * first test sends a message, then flips the chat's enabled and blocked fields and moves the clock
 * on so the screen picks up each change. The second test follows the watch-time reports across
 * pause, resume and the page's pause bridge, then rotation, and then a class without chat.
 */
package content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.YtLiveActivity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** YtLiveActivity opened from the course's contents: the embed, its live chat and its reports. */
public class YtLiveTest extends ContentTest {

    private JSONObject chat() {
        // Reads the chat object stored on the server for this item; editing it changes what the
        // screen sees the next time it reads the chat.
        return stored("courseItems", "i-masala-yt-live").optJSONObject("chat");
    }

    private static int messages(YtLiveActivity screen) {
        // Counts the rows in the chat adapter; the screen starts with the two stored messages.
        return ((RecyclerView) screen.findViewById(R.id.chat_list)).getAdapter().getItemCount();
    }

    @Test
    public void theEmbedPlaysBesideTheLiveChat() throws Exception {
        asha();
        YtLiveActivity screen = openItem(YtLiveActivity.class, "Sunday Spice Market (live)");
        assertEquals("https://www.youtube.com/embed/spiceMarket01?autoplay=1",
                shadowOf((WebView) screen.findViewById(R.id.secondary_webview)).getLastLoadedUrl());
        assertEquals("Sunday Spice Market (live)", text(screen, R.id.live_class_title));
        // The debug text shows the learner's phone number and email on separate lines.
        assertTrue(text(screen, R.id.debug_text_view).contains("+919800000001\nasha@example.com"));
        waitUntil(() -> messages(screen) == 2);

        ((EditText) screen.findViewById(R.id.input_message)).setText("Fresh turmeric stains, wear gloves!");
        screen.findViewById(R.id.send_chat).performClick();
        waitUntil(() -> messages(screen) == 3);
        // The sent message lands at index 2, after the two stored ones, with the sender's first
        // name and user id.
        JSONObject sent = chat().getJSONArray("messages").getJSONObject(2);
        assertEquals("Asha Rao", sent.getString("fname"));
        assertEquals("u-asha", sent.getString("userId"));
        // The input field is cleared once the message has been sent.
        assertEquals("", text(screen, R.id.input_message));

        chat().put("enabled", false);
        // Five seconds of clock lets the screen read the changed chat settings before the wait
        // checks the view.
        advance(5000);
        waitUntil(() -> !isShown(screen.findViewById(R.id.chat_container)));
        // Chat is enabled again with this learner blocked: the chat stays visible, but the input
        // is disabled with a hint and the send button is hidden.
        chat().put("enabled", true).put("blockedUserIds", new JSONArray().put("u-asha"));
        advance(5000);
        waitUntil(() -> !screen.findViewById(R.id.input_message).isEnabled());
        assertTrue(isShown(screen.findViewById(R.id.chat_container)));
        assertEquals("You can no longer send messages in this chat",
                ((EditText) screen.findViewById(R.id.input_message)).getHint().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.send_chat).getVisibility());
    }

    @Test
    public void watchingReportsCompletionAndTurningGoesFullScreen() throws Exception {
        asha();
        YtLiveActivity screen = openItem(YtLiveActivity.class, "Sunday Spice Market (live)");
        controllerOf(screen).pause();
        // Pausing is the step after which a report marking the live item completed is expected.
        waitUntil(() -> reported("i-masala-yt-live") != null && reported("i-masala-yt-live").optBoolean("completed"));
        controllerOf(screen).resume();
        settle();
        long watched = reported("i-masala-yt-live").getLong("timeSpent");
        // Sleeping past one second ensures the next report's timeSpent is greater than the value
        // just read.
        Thread.sleep(1100);
        // The viewer pauses the video: the page's pause listener calls the bridge.
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.secondary_webview)).getJavascriptInterface("JsInterface");
        java.lang.reflect.Method pause = bridge.getClass().getDeclaredMethod("onPause");
        pause.setAccessible(true);
        pause.invoke(bridge);
        waitUntil(() -> reported("i-masala-yt-live").optLong("timeSpent") > watched);
        long played = reported("i-masala-yt-live").getLong("timeSpent");
        Thread.sleep(1100);
        controllerOf(screen).pause();
        settle();
        // The video was paused before the screen was, so backgrounding adds no time: watch time
        // counts only while the video plays.
        assertEquals("the paused span is not watch time", played, reported("i-masala-yt-live").getLong("timeSpent"));
        controllerOf(screen).resume();
        screen.findViewById(R.id.back_button).performClick();
        assertTrue(screen.isFinishing());
        assertTrue("the contents reload with the item completed", CourseTocActivity2.shouldRefresh);

        RuntimeEnvironment.setQualifiers("+land");
        // Adding the land qualifier and then recreating the activity simulates turning the device.
        YtLiveActivity turned = controllerOf(openItem(YtLiveActivity.class, "Sunday Spice Market (live)")).recreate().get();
        assertTrue("the chat stays on", isShown(turned.findViewById(R.id.chat_container)));
        assertFalse(isShown(turned.findViewById(R.id.title_container)));
        assertEquals("the chat is kept, not added twice", 1, turned.getSupportFragmentManager().getFragments().size());
        assertTrue(isShown(turned.findViewById(R.id.dummy_chat_container)));
        // In landscape the message bar is hidden behind a placeholder; tapping the placeholder
        // shows it.
        turned.findViewById(R.id.dummy_chat_container).performClick();
        assertEquals(View.VISIBLE, turned.findViewById(R.id.add_message_container).getVisibility());

        RuntimeEnvironment.setQualifiers("+port");
        // Back in portrait, the item in the contents' third section gets liveChat false, and the
        // contents are reopened so the screen reads the new flag.
        find(server.data.getJSONObject("courseTocs").getJSONObject("c-masala").getJSONArray("sections")
                .getJSONObject(2).getJSONArray("items"), "_id", "i-masala-yt-live").put("liveChat", false);
        openToc("c-masala", false, false);
        YtLiveActivity noChat = openItem(YtLiveActivity.class, "Sunday Spice Market (live)");
        assertFalse("a class without live chat shows none", isShown(noChat.findViewById(R.id.chat_container)));
    }
}
