/*
 * Base for the forum tests. start builds and sets up an activity through Robolectric and records
 * its controller, so that closeScreens can close every screen after each test. closeScreens also
 * resets the static fields that the forum screens write to. openForum logs in, starts the home
 * screen, keeps its controller in home and fires the drawer's discussion item. feed waits for the
 * list to load. card and cards scroll rows into view and read them as text.
 */
package discussions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.home.activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.swadcooking.android.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import adapters.DiscussionAdapter;
import app.discussion.DiscussionFragment;
import testsupport.ScreenTest;
import utils.AppUtils;

/** The forum screens as the program opens them, and reading the feed's cards as a user scrolls. */
abstract class ForumTest extends ScreenTest {

    /**
     * Holds every controller start built, in order. closeScreens closes all of them, and
     * controller searches this list for a screen.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    ActivityController<HomeActivity> home;

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
        // These fields are static and outlive any activity, so they are put back to their starting
        // values here; otherwise a flag left set by one test would change what the next test's
        // screens do.
        AppUtils.loginRequested = false;
        CourseTocActivity2.shouldRefresh = false;
        DiscussionAdapter.isLoading = false;
        DiscussionFragment.allFeedsStale = false;
        DiscussionFragment.otherFeedsStale = false;
        DiscussionFragment.pendingFeedId = "";
        DiscussionFragment.pendingComments = null;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() moves the activity through create, start and resume with the given intent, which
        // may be null as openForum passes, so callers always receive a resumed screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        settle();
        return controller.get();
    }

    ActivityController<?> controller(Activity screen) {
        // Matches by identity against each controller's activity. The Optional's get() throws if
        // the screen was not opened through start.
        return opened.stream().filter(c -> c.get() == screen).findFirst().get();
    }

    /** Logs in and opens the drawer's Public Forum on the home screen; returns its feed. */
    RecyclerView openForum(String email, String password) {
        login(email, password);
        HomeActivity screen = start(HomeActivity.class, null);
        // The cast is unchecked, but it holds because controller returns the controller that start
        // built for HomeActivity. Tests later pause and resume home around the screens it opens.
        home = (ActivityController<HomeActivity>) controller(screen);
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_discussion, 0);
        return feed(screen);
    }

    static RecyclerView feed(Activity screen) {
        // The feed counts as loaded once its list has an adapter with at least one row, or once
        // the no-data view shows, so an empty forum does not hold up the wait.
        waitUntil(() -> {
            RecyclerView list = screen.findViewById(R.id.discussion_vertical_list);
            return list != null && list.getAdapter() != null && (list.getAdapter().getItemCount() > 0
                    || isShown(screen.findViewById(R.id.no_data_view)));
        });
        return screen.findViewById(R.id.discussion_vertical_list);
    }

    /** The card at a position, scrolled into view (the last one asks for the next page). */
    static View card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Also waits for DiscussionAdapter.isLoading to clear, because scrolling to the last row
        // can ask for the next page and add rows before this one is read.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null && !DiscussionAdapter.isLoading);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row scrolled through: "author: text" for a post, the label for the header button. */
    static List<String> cards(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // The item count is read again on every pass, so rows added by a page load that card
        // triggered are walked too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = card(list, i);
            // The header row is a bare TextView and reads as its label. Any other row reads as
            // author and text joined, for example "A: hello".
            rows.add(card instanceof TextView ? text(card) : text(card, R.id.feed_author) + ": " + text(card, R.id.feed_text));
        }
        return rows;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    static Intent next(Activity screen) {
        // Robolectric hands back the oldest started intent not yet read and drops it from its
        // queue, so repeated calls walk through the started screens in order.
        return shadowOf(screen).getNextStartedActivity();
    }
}
