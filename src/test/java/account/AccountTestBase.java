/*
 * Provides the shared base for the account screen tests, built on the server data and the settle
 * and waitUntil helpers inherited from ScreenTest. Tests change the organisation and user JSON
 * held in server.data and then call refreshOrgConfig. They drive screens by view id, or by a
 * profile field's tag, and read back toasts, alerts, started intents and the phone-code dialog.
 * openHome must run before header or drawerItem, because both read the home controller it stores.
 * closeHome resets the home screen's static flags after every test so that one test's state cannot
 * reach the next.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import app.discussion.OtpDialogFragment;
import testsupport.ScreenTest;
import utils.PreferenceHelper;

/** Account screen tests: the stand-in's organisation and users, and what the screens show. */
abstract class AccountTestBase extends ScreenTest {

    /**
     * Holds the controller of the home screen opened by openHome. It is null until openHome runs
     * and is closed after each test.
     */
    ActivityController<HomeActivity> home;

    /** The home screen's static flags survive between tests: they are reset. */
    @After
    public void closeHome() {
        HomeScreenActivity.profileCompletePending = false;
        HomeScreenActivity.refreshProfilePic = false;
        HomeScreenActivity.logoutPending = false;
        // loginMessageShown is set through reflection rather than by direct assignment, and is
        // reset to false along with the public flags.
        ReflectionHelpers.setStaticField(HomeScreenActivity.class, "loginMessageShown", false);
        // A test that never calls openHome leaves home null, so there is nothing to close.
        if (home != null) {
            home.close();
        }
    }

    /** The user logs in through the login screen, which opens home; home is opened with the extras. */
    void openHome(String email, String password, Intent extras) {
        login(email, password);
        // setup() creates, starts and resumes the activity; settle then lets the work it scheduled
        // run before the test looks at it.
        home = Robolectric.buildActivity(HomeActivity.class, extras).setup();
        settle();
    }

    /** A view of the home drawer's header. */
    View header(int id) {
        // The drawer header is header view 0 of the NavigationView, so ids are searched inside
        // that header and not in the activity's content.
        return ((NavigationView) home.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    /** Taps an item of the home drawer. */
    void drawerItem(int id) {
        ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // settle runs whatever the tapped item scheduled before the test inspects the result.
        settle();
    }

    /** Sets features[key] or settings[key] of the organisation; the app reloads it. */
    void setOrg(String group, String key, Object value) throws JSONException {
        // group must already exist in the first organisation, for example "settings" or
        // "features"; otherwise getJSONObject throws JSONException and the test fails.
        org().getJSONObject(group).put(key, value);
        ApplicationLevel.getInstance().refreshOrgConfig();
    }

    /** Adds a profile field (JSON text) to the organisation's settings; the app reloads it. */
    void addField(String field) throws JSONException {
        // org.json parses field leniently, so the tests' unquoted keys and single-quoted strings
        // are accepted. The object is appended to the end of appSettings.userProfileFields.
        org().getJSONObject("appSettings").getJSONArray("userProfileFields").put(new JSONObject(field));
        ApplicationLevel.getInstance().refreshOrgConfig();
    }

    private JSONObject org() throws JSONException {
        // Only the first organisation in server.data is ever read or changed.
        return server.data.getJSONArray("organizations").getJSONObject(0);
    }

    JSONObject user(String email) throws JSONException {
        JSONArray users = server.data.getJSONArray("users");
        // The loop has no bound: an email no user has runs past the end, getJSONObject throws
        // JSONException, and the test fails.
        for (int i = 0; ; i++) {
            if (email.equals(users.getJSONObject(i).getString("email"))) {
                return users.getJSONObject(i);
            }
        }
    }

    String otp(String phone) {
        // optString gives an empty string when the otps object holds no code for that phone, which
        // is why callers wait on isEmpty().
        return server.data.optJSONObject("otps").optString(phone);
    }

    static PreferenceHelper prefs() {
        // Returns the preferences helper for the application context, which tests read to see what
        // the app stored after login or save.
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        // performClick runs the view's click listener synchronously; any network work it starts
        // still needs settle or waitUntil.
        screen.findViewById(id).performClick();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The view of a profile field, by its key. */
    static <T extends View> T field(Activity screen, String key) {
        // Profile fields are found by tag, the field's key, inside inner_container, so a key with
        // no view gives null. The generic return type lets callers assign the result straight to
        // EditText, Spinner or RadioGroup through an unchecked cast.
        return screen.findViewById(R.id.inner_container).findViewWithTag(key);
    }

    static String toast() {
        // Returns the text of the most recent toast, so a stale toast from an earlier step still
        // matches until a new one is shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static String alert() {
        // Reads the message of the most recently shown alert dialog; with none shown, shadowOf
        // receives null and the call fails.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The next screen started, which must be of that class. */
    static Intent started(Class<?> screen) {
        // getNextStartedActivity consumes the intent, so each call moves on to the next started
        // screen. The class-name check fails the test if a different screen was started first.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a date field, picks the date (months from 1) and gives the field's text. */
    static String pickDate(Activity screen, String key, int year, int month, int day) {
        field(screen, key).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so month 3 becomes 2 here; day and year pass
        // through unchanged.
        picker.updateDate(year, month - 1, day);
        // Confirming through the positive button fires the date-set listener; settle then lets the
        // field's text update before it is read.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        return text(field(screen, key));
    }

    /** The phone-code dialog's view of that id. */
    static View otpView(FragmentActivity screen, int id) {
        // settle lets a pending fragment transaction finish, so a just-shown code dialog is
        // already among the fragments.
        settle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Only an OtpDialogFragment whose dialog exists counts; other fragments, and one whose
            // dialog has not been created, are skipped.
            Dialog dialog = fragment instanceof OtpDialogFragment ? ((OtpDialogFragment) fragment).getDialog() : null;
            if (dialog != null) {
                return dialog.findViewById(id);
            }
        }
        throw new AssertionError("no code dialog");
    }

    /** Types the code into the phone-code dialog and taps Verify. */
    static void enterCode(FragmentActivity screen, String code) {
        ((TextView) otpView(screen, R.id.otp_code)).setText(code);
        // otpView settles again before it looks up Verify, so the typed code and the dialog stay
        // current.
        otpView(screen, R.id.otp_verify).performClick();
    }

    /** Answers the screen's image pick (a chooser) with the gallery's image "name": its path and PNG bytes. */
    static void pickImage(Activity screen, String name) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40x30 RGB image is encoded as PNG into memory; these bytes are what the uri
        // below serves.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://gallery.example/images/" + name);
        // The cursor answers every column name with index 0, and getString returns a fixed DCIM
        // path ending in name, so a screen that queries the uri for a file path gets that path.
        shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return "/storage/emulated/0/DCIM/" + name;
            }

            @Override
            public void close() {
            }
        });
        // Each open of the uri gets a fresh stream over the same PNG bytes, so the screen may read
        // it more than once.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // Delivers RESULT_OK with the image uri as the chooser's result, as if the user had picked
        // it.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
