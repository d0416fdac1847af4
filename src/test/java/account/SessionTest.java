/*
 * Drives the home screen through the ways a signed-in session ends: the drawer's logout item, the
 * organisation's message pages around login and logout, switching organisation, and the server
 * forgetting the session. Screens that home starts are built from the intent it started, then the
 * tests check the preferences and whether home is finishing.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.galridex.reader.activity.LoginLogoutWebViewActivity;
import com.galridex.reader.activity.SwitchOrgActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Leaving a session: logout and its message pages, switching organisation, an expired session. */
public class SessionTest extends AccountTestBase {

    @Test
    public void logoutFromTheDrawerEndsTheSession() {
        openHome("asha@example.com", "curry123", null);
        drawerItem(R.id.nav_login_logout);
        assertFalse(prefs().isLoggedIn());
        assertEquals("", prefs().getUserValue("fname"));
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void theOrganisationsMessagePagesFollowLoginAndPrecedeLogout() throws Exception {
        setOrg("features", "showMsgAfterLogin", true);
        setOrg("settings", "msgAfterLogin", "https://swadcooking.example/welcome");
        setOrg("features", "showMsgBeforeLogout", true);
        setOrg("settings", "msgBeforeLogout", "https://swadcooking.example/see-you");
        openHome("asha@example.com", "curry123", null);
        // Advances the main looper by 1.5 seconds, so work that home posts with a delay up to that
        // long has run before the welcome page is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        LoginLogoutWebViewActivity message = openMessage("https://swadcooking.example/welcome");
        click(message, R.id.continue_button);
        assertTrue(message.isFinishing());
        // Pausing and resuming home lets it act on the closed page; the session must still be open
        // after the welcome page.
        home.pause().resume();
        assertTrue(prefs().isLoggedIn());

        drawerItem(R.id.nav_login_logout);
        // With a page before logout configured, the drawer item alone does not end the session;
        // only Continue on that page, followed by home's resume, does.
        assertTrue(prefs().isLoggedIn());
        click(openMessage("https://swadcooking.example/see-you"), R.id.continue_button);
        home.pause().resume();
        assertFalse(prefs().isLoggedIn());
        assertTrue(home.get().isFinishing());
    }

    /** The message page just started, opened; it shows that address. */
    private static LoginLogoutWebViewActivity openMessage(String url) {
        // Builds the screen from the intent home last started and runs it through setup, then
        // checks that its web view loaded exactly the given address.
        LoginLogoutWebViewActivity message = Robolectric.buildActivity(LoginLogoutWebViewActivity.class,
                started(LoginLogoutWebViewActivity.class)).setup().get();
        assertEquals(url, shadowOf((WebView) message.findViewById(R.id.message_webview)).getLastLoadedUrl());
        return message;
    }

    @Test
    public void switchingOrganisationSendsReportsAndLoadsTheChosenOne() throws Exception {
        openHome("asha@example.com", "curry123", null);
        prefs().markItemCompleted("c-masala", "i-masala-1");
        // The drawer shows this button only in the multi-organisation build (R.bool.is_galridex_app).
        click(home.get(), R.id.switch_org);
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The switch first sends the progress marked above, so the course is under the learner's
        // reports on the server before the session ends.
        assertTrue(server.data.getJSONObject("reports").getJSONObject("u-asha").has("c-masala"));
        assertFalse(prefs().isLoggedIn());
        assertTrue(home.get().isFinishing());

        SwitchOrgActivity picker = Robolectric.buildActivity(SwitchOrgActivity.class, started(SwitchOrgActivity.class)).setup().get();
        ListView list = picker.findViewById(R.id.org_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Spice Trail Academy", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        waitUntil(picker::isFinishing);
        assertEquals("spicetrail", prefs().getStoredString("orgId"));
        assertFalse(prefs().isFeatureEnabled("discussion"));
        // The home intent clears the task, so no screen of the previous organisation stays behind
        // it.
        assertTrue((started(HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anExpiredSessionLogsOut() {
        openHome("asha@example.com", "curry123", null);
        // Emptying the server's sessions makes the next request fail as expired; opening My
        // Courses sends one.
        server.sessions.clear();
        drawerItem(R.id.nav_my_courses);
        waitUntil(() -> !prefs().isLoggedIn());
        started(LoginActivity.class);
    }
}
