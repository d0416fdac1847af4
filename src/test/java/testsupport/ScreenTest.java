/*
 * Before each test the notification permission is granted, a new StubServer starts, and only then
 * is the organisation config refreshed; after the test that same server stops. waitUntil and
 * settle idle the main looper between 20 ms sleeps, so that work posted from other threads runs on
 * the test thread. login drives LoginActivity with these helpers and then discards the activity it
 * started.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the screen tests: a fresh stand-in server for each test, the organisation loaded from
 * it as the app does at start, and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The user has allowed notifications, so My Courses asks for nothing on top of a screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = StubServer.start();
        // This runs only after the server has started, because the organisation is loaded from it.
        ApplicationLevel.getInstance().refreshOrgConfig();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is checked only after each idle and condition test, so the condition always
        // gets one chance even if that first pass takes over 10 s; on timeout, assertTrue fails
        // the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending background work and main-looper messages finish. */
    public static void settle() {
        // Ten rounds of idle and 20 ms sleep give worker threads about 200 ms in all; the last
        // idle delivers anything they posted during the final sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen, as a user does; the screen it opens is dropped. */
    protected void login(String email, String password) {
        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            Activity activity = controller.get();
            ((EditText) activity.findViewById(R.id.login_email)).setText(email);
            ((EditText) activity.findViewById(R.id.login_password)).setText(password);
            activity.findViewById(R.id.login_button).performClick();
            // The login screen closes once the profile is stored (a previous user's may still be there).
            waitUntil(activity::isFinishing);
        }
        // The screen the login opened is the login's; the tests open their own.
        settle();
        // This drops what the login started from the queue, so a later getNextStartedActivity in a
        // test sees only what that test starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The view is shown (visible itself and in every parent). */
    public static boolean isShown(View view) {
        // The null check means an id missing from the layout counts as not shown instead of
        // throwing.
        return view != null && view.isShown();
    }
}
