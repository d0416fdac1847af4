/*
 * Checks the affiliate and account features reached from the home screen: link and code lists with
 * copy and share, sales totals by period or by a picked date range, the notification badge and
 * list, and the terms-of-use gate. Tests edit the JSON in server.data to set up or observe state,
 * then open home and work its drawer, action bar items and dialogs. The helpers log in as the
 * affiliate on one drawer tab, type a range into the Material date picker and reach the
 * notification action view.
 */
package affiliate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import fragments.TermsOfUseDialog;
import store.StoreScreens;
import utils.PreferenceHelper;

/**
 * The affiliate's links, codes and sales, notifications and the terms of use, from
 * the home screen, against the stand-in server.
 */
public class AffiliateTest extends StoreScreens {

    /**
     * One day in milliseconds (86,400,000). Being long keeps products such as 400 * DAY
     * (34,560,000,000) from overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The home screen of the affiliate, on a tab of the drawer's affiliate menu. */
    private HomeActivity affiliateTab(int tab) {
        login("vikram@example.com", "tandoor9");
        HomeActivity home = openHome(null);
        openDrawerItem(home, tab);
        return home;
    }

    @Test
    public void linksAndCodesCanBeCopiedAndShared() {
        HomeActivity home = affiliateTab(R.id.nav_affiliate_links);
        View links = home.findViewById(R.id.affiliate_list);
        String sweets = "https://swadcooking.example/store/c-sweets?ref=VIKRAM";
        // Each link row gives four texts in order: the title, the link with its commission on a
        // second line, then the Copy and Share buttons.
        assertEquals(List.of("Festive Sweets", sweets + "\nCommission: 10%", "Copy", "Share", "Festive Cooking Bundle",
                "https://swadcooking.example/store/p-festive?ref=VIKRAM\nCommission: 12%", "Copy", "Share"), texts(links));

        // The copied and shared text is the first row's link, which the checks below compare
        // against.
        withText(links, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(sweets, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        withText(links, "Share").performClick();
        // Share goes through a chooser; the link is in the wrapped intent's EXTRA_TEXT, not on the
        // chooser itself.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(sweets, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        openDrawerItem(home, R.id.nav_affiliate_codes);
        assertEquals(List.of("VIKRAM10", "10% off, used 3 times", "Copy", "Share"), texts(home.findViewById(R.id.affiliate_list)));
    }

    @Test
    public void salesFollowTheActionBarPeriodAndADateRange() {
        HomeActivity home = affiliateTab(R.id.nav_affiliate_sales);
        View content = home.findViewById(R.id.content_frame);
        // Index 0 is the period label and indexes 1 and 2 are the totals; the tab opens on the
        // spinner's first period.
        assertEquals(List.of("Last 7 days", "Total sales: INR 2498", "Number of sales: 2"), texts(content).subList(0, 3));
        Spinner period = (Spinner) actionBar(home).findItem(R.id.transaction_date_spinner).getActionView();
        // Position 1 is the 30-day period; its extra sale accounts for 3497 − 2498 = 999.
        period.setSelection(1);
        settle();
        assertEquals(List.of("Last 30 days", "Total sales: INR 3497", "Number of sales: 3"),
                texts(home.findViewById(R.id.content_frame)).subList(0, 3));

        // Position 2 opens the date-range picker that pickRange fills.
        period.setSelection(2);
        settle();
        long now = System.currentTimeMillis();
        pickRange(home, now - 10 * DAY, now - 3 * DAY);
        List<String> shown = texts(home.findViewById(R.id.content_frame));
        assertEquals(List.of("Total sales: INR 1499", "Number of sales: 1", "Festive Cooking Bundle"), shown.subList(1, 4));

        // A Spinner does not report a selection of its current position, so the test moves to
        // position 1 and back to 2 to open the picker again.
        period.setSelection(1);
        settle();
        period.setSelection(2);
        settle();
        // A range 300 to 400 days back holds no sales, giving zero totals and the empty-list
        // message.
        pickRange(home, now - 400 * DAY, now - 300 * DAY);
        assertEquals(List.of("Total sales: INR 0", "Number of sales: 0", "No sales in this period."),
                texts(home.findViewById(R.id.content_frame)).subList(1, 4));
    }

    /** Types the dates (UTC days) in the sales tab's range picker and saves them. */
    private static void pickRange(HomeActivity home, long from, long to) {
        // The picker is a child of the sales fragment in content_frame, under the tag date_range.
        Fragment sales = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        DialogFragment picker = (DialogFragment) sales.getChildFragmentManager().findFragmentByTag("date_range");
        View root = picker.requireDialog().getWindow().getDecorView();
        // The header toggle switches the Material picker from the calendar to text fields, which
        // take typed dates.
        root.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        settle();
        // Formatting in UTC makes each timestamp give the same calendar day whatever the machine's
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((TextInputLayout) root.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start))
                .getEditText().setText(format.format(new Date(from)));
        ((TextInputLayout) root.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end))
                .getEditText().setText(format.format(new Date(to)));
        root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // Waits for the totals line at index 1 to be filled before the caller reads the new
        // figures.
        waitUntil(() -> !texts(home.findViewById(R.id.content_frame)).get(1).isEmpty());
        settle();
    }

    private static View notificationItem(HomeActivity home) {
        return actionBar(home).findItem(R.id.app_notification).getActionView();
    }

    @Test
    public void openingTheNotificationsMarksThemReadAndClearsTheBadge() throws Exception {
        HomeActivity visitor = openHome(null);
        // Without a login, the notification item shows a dialog asking the user to log in instead
        // of opening the list.
        notificationItem(visitor).performClick();
        assertEquals("Log in to see your notifications.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        JSONArray notifications = server.data.getJSONArray("notifications");
        // An extra unread notification for the learner, five days old, goes into the count that
        // the badge shows next.
        notifications.put(new JSONObject().put("_id", "n-5").put("userId", "u-asha").put("daysAgo", 5)
                .put("title", "Bake along tonight").put("message", "Baking Basics, live at 7 pm.").put("read", false));
        HomeActivity home = openAsAsha();
        assertEquals("3", ((TextView) notificationItem(home).findViewById(R.id.txtCount)).getText().toString());
        notificationItem(home).performClick();
        NotificationActivity screen = open(NotificationActivity.class, next(home, NotificationActivity.class));
        List<String> shown = texts(screen.findViewById(R.id.notification_list));
        assertEquals(List.of("New course: Festive Sweets", "Learn ladoos, barfis and more before the festival."), shown.subList(0, 2));
        assertTrue(shown.contains("Welcome to Swad Cooking"));
        // Opening the list marks the learner's notifications read; the wait ends when the stored
        // unread count reaches zero, and the server's entry at index 1 is then read.
        waitUntil(() -> PreferenceHelper.getInstance(screen).getUnreadNotificationCount() == 0);
        assertTrue(notifications.getJSONObject(1).getBoolean("read"));

        // The badge is checked after home's own controller, found in controllers, is paused and
        // resumed.
        controllers.stream().filter(controller -> controller.get() == home).findFirst().get().pause().resume();
        settle();
        assertEquals(View.GONE, notificationItem(home).findViewById(R.id.txtCount).getVisibility());

        // A new unread notification after the list was read makes a fresh home show a count of 1.
        notifications.put(new JSONObject().put("_id", "n-6").put("userId", "u-asha").put("daysAgo", 0)
                .put("title", "New eBook").put("message", "Spice Atlas is in the store.").put("read", false));
        assertEquals("1", ((TextView) notificationItem(openAsAsha()).findViewById(R.id.txtCount)).getText().toString());
    }

    /** The home screen after asha logs in. */
    private HomeActivity openAsAsha() {
        login("asha@example.com", "curry123");
        // The controller goes into controllers, so a test can find it later to pause and resume
        // this screen.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    /** Raises the organisation's terms version to the given one. */
    private void requireTermsVersion(int version) throws Exception {
        server.data.getJSONArray("organizations").getJSONObject(0).getJSONObject("appSettings").put("termsOfUseVersion", version);
        // refreshOrgConfig makes the app load the changed setting, so the next home sees the
        // higher version.
        ApplicationLevel.getInstance().refreshOrgConfig();
    }

    private static TermsOfUseDialog termsDialog(HomeActivity home) {
        return (TermsOfUseDialog) home.getSupportFragmentManager().findFragmentByTag("");
    }

    @Test
    public void newerTermsMustBeAcceptedOnceOrTheUserIsLoggedOut() throws Exception {
        requireTermsVersion(2);
        login("asha@example.com", "curry123");
        HomeActivity home = openHome(null);
        TermsOfUseDialog terms = termsDialog(home);
        // The dialog cannot be cancelled: the user must accept or decline.
        assertFalse(terms.isCancelable());
        View view = terms.requireView();
        assertEquals("Our terms of use have changed", ((TextView) view.findViewById(R.id.terms_title)).getText().toString());
        assertEquals("https://swadcooking.example/termsofuse?mobile", shadowOf((android.webkit.WebView) view.findViewById(R.id.terms_webview)).getLastLoadedUrl());
        view.findViewById(R.id.accept_button).performClick();
        waitUntil(() -> termsDialog(home) == null);
        JSONObject asha = server.data.getJSONArray("users").getJSONObject(0);
        // Accepting stores the version in the user's settings on the server, and a new home then
        // shows no dialog.
        assertEquals(2, asha.getJSONObject("settings").getInt("termsOfUseVersion"));
        assertNull("accepted terms are not asked again", termsDialog(openHome(null)));

        // A still higher version asks again, even though version 2 was accepted.
        requireTermsVersion(3);
        HomeActivity again = openHome(null);
        termsDialog(again).requireView().findViewById(R.id.decline_button).performClick();
        settle();
        // Declining ends the session, and home then starts the login screen.
        assertFalse(PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn());
        next(again, LoginActivity.class);
    }
}
