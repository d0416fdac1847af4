/*
 * Drives the login and sign-up screens through Robolectric with a fixed account, and checks where
 * each screen goes next and what it stored. Each test opens a screen with chosen extras, types
 * into views by id or by profile-field tag, clicks, and waits for asynchronous server replies with
 * waitUntil. After each flow, started() consumes the next started intent, so the checks must
 * follow the order in which screens were started. Organisation settings and extra profile fields
 * are set through setOrg and addField before a screen is built, so that the screen sees them.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.SSOActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.swadcooking.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Logging in (LoginActivity, SSOActivity) and signing up (UserSignUpActivity), as the user opens them. */
public class LoginSignUpTest extends AccountTestBase {

    /** Logs Asha in on a login screen opened with the extras. */
    private static void loginWith(Intent extras) {
        // Fixed credentials of an account in the server data; each call leaves exactly one started
        // screen, or none, for the caller to inspect.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, extras).setup().get();
        type(login, R.id.login_email, "asha@example.com");
        type(login, R.id.login_password, "curry123");
        click(login, R.id.login_button);
        // Login finishes asynchronously, so the test waits for the screen to close rather than
        // checking right after the click.
        waitUntil(login::isFinishing);
    }

    @Test
    public void theLoginOpensWhatItWasFor() {
        // With no extras, login opens home on the Store tab and stores the user's name under
        // "fname".
        loginWith(new Intent());
        assertEquals("Store", started(HomeActivity.class).getStringExtra("GO_TO_TAB"));
        assertEquals("Asha Rao", prefs().getUserValue("fname"));
        // Each loginWith pairs with one started() call, so every check reads the screen that this
        // login opened.
        loginWith(new Intent().putExtra("GO_TO_TAB", "My Courses"));
        assertEquals("My Courses", started(HomeActivity.class).getStringExtra("GO_TO_TAB"));
        // A course address extra sends the user to the web view with the same address instead of
        // home.
        loginWith(new Intent().putExtra("COURSE_WEB_URL", "courses/c-masala"));
        assertEquals("courses/c-masala", started(WebviewActivity.class).getStringExtra("COURSE_WEB_URL"));
        // IS_CART_READY is passed as the string "true", not a boolean; it leads to the billing
        // screen.
        loginWith(new Intent().putExtra("IS_CART_READY", "true"));
        started(BillingDetailsActivity.class);
        // With BOOK_ENTITY_FLAG, login only finishes, so no screen is started and the queue is
        // empty.
        loginWith(new Intent().putExtra("BOOK_ENTITY_FLAG", true));
        assertNull("back to the book", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedAndSignUpIsOffered() {
        // The cart extra is set here so the sign-up check at the end can see it passed on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("IS_CART_READY", "true")).setup().get();
        // Email is checked first: with both fields empty, only the email message appears.
        click(login, R.id.login_button);
        assertEquals("Please enter a valid email address", toast());
        type(login, R.id.login_email, "asha@example.com");
        click(login, R.id.login_button);
        assertEquals("Please enter password", toast());
        // A wrong password passes the local checks, so the refusal comes from the server and
        // arrives later, hence waitUntil.
        type(login, R.id.login_password, "curry124");
        click(login, R.id.login_button);
        waitUntil(() -> "Incorrect email or password".equals(toast()));
        assertFalse(prefs().isLoggedIn());

        click(login, R.id.sign_up);
        // Sign-up receives the login screen's IS_CART_READY extra unchanged.
        assertEquals("true", started(UserSignUpActivity.class).getStringExtra("IS_CART_READY"));
    }

    @Test
    public void singleSignOnTakesLoginAndSignUpToTheOrganisationsPage() throws Exception {
        // The SSO page is served by the test server, so the web view can load it.
        String page = server.getUrl() + "/readerapi/sso/login";
        setOrg("settings", "ssoLoginUrl", page);
        setOrg("settings", "ssoSignupUrl", page + "?signup");
        setOrg("settings", "ssoEnabled", true);
        // With SSO enabled, opening sign-up starts SSOActivity with the signup address instead of
        // showing the form.
        Robolectric.buildActivity(UserSignUpActivity.class).setup();
        assertEquals(page + "?signup", started(SSOActivity.class).getStringExtra("URL"));
        // Login opened with a tab also starts SSOActivity; started() on the next line consumes
        // this second intent, so the activity is built for login.
        Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("GO_TO_TAB", "My Courses")).setup();

        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, started(SSOActivity.class)).setup().get();
        WebView web = sso.findViewById(R.id.sso_webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The page signs Vikram in and goes on to its callback.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.getUrl() + "/readerapi/sso/callback?authToken="
                + server.newSession("u-vikram") + "&userId=u-vikram&email=vikram%40example.com", null);
        // Login through the callback completes asynchronously, so the test waits for the SSO
        // screen to finish.
        waitUntil(sso::isFinishing);
        // The tab requested when login was opened survives the trip through SSO.
        assertEquals("My Courses", started(HomeActivity.class).getStringExtra("GO_TO_TAB"));
        assertEquals("Vikram Shah", prefs().getUserValue("fname"));
    }

    /** Opens sign-up and fills name, email, password and city, with the terms ticked. */
    private static UserSignUpActivity fill(Intent extras, String email) {
        // Built with setup(), so the form and its profile fields exist before values are typed.
        UserSignUpActivity signUp = Robolectric.buildActivity(UserSignUpActivity.class, extras).setup().get();
        type(signUp, R.id.fname, "Priya Nair");
        type(signUp, R.id.signup_email, email);
        type(signUp, R.id.signup_password, "saffron12");
        ((EditText) field(signUp, "city")).setText("Pune");
        ((CheckBox) signUp.findViewById(R.id.terms_of_use)).setChecked(true);
        return signUp;
    }

    private static String error(UserSignUpActivity signUp, int layout) {
        // String.valueOf turns a missing error into the text "null", so a mismatch fails with a
        // readable message.
        return String.valueOf(((TextInputLayout) signUp.findViewById(layout)).getError());
    }

    @Test
    public void anEmailSignUpWithAFileCreatesTheAccountAndOpensHome() throws Exception {
        // Both fields are flagged isPartOfSignup, so the sign-up form adds views for them.
        addField("{key:'town', displayName:'Town', isPartOfSignup:true}");
        addField("{key:'photoId', displayName:'Photo ID', type:'file', isPartOfSignup:true}");
        UserSignUpActivity signUp = fill(new Intent(), "priya@example.com");
        ((EditText) field(signUp, "town")).setText("Kothrud");
        ((Spinner) field(signUp, "level")).setSelection(2);
        // The upload button starts the image chooser that pickImage then answers.
        click(signUp, R.id.dynamic_upload_button);
        pickImage(signUp, "id-card.png");
        // The field shows the picked file's name only after the upload completes, so the test
        // waits for it.
        waitUntil(() -> "id-card.png".equals(text(field(signUp, "photoId"))));
        click(signUp, R.id.signup_button);
        waitUntil(signUp::isFinishing);

        // Home is told that it was opened right after registration.
        assertTrue(started(HomeActivity.class).getBooleanExtra("IS_FROM_LOGIN_REGISTER", false));
        JSONObject priya = user("priya@example.com");
        assertEquals("Pune", priya.getString("city"));
        // The spinner's third entry is saved as its text, not as its position.
        assertEquals("Home cook", priya.getString("level"));
        // The uploaded file is stored under a server-assigned name built from the field key, not
        // the picked name.
        assertEquals("photoId-1.png", priya.getString("photoId"));
        assertEquals("Kothrud", priya.getString("town"));
        assertEquals("saffron12", priya.getString("password"));
        assertEquals("priya@example.com", prefs().getUserEmail());
        // The first analytics event logged for the context is the sign-up event.
        assertEquals(FirebaseAnalytics.Event.SIGN_UP, FirebaseAnalytics.getInstance(signUp).getLoggedEvents().get(0).first);
    }

    @Test
    public void theFormIsCheckedAsTheUserTypesAndSends() {
        // An empty email is flagged as the form is filled, before any send.
        UserSignUpActivity signUp = fill(new Intent(), "");
        assertEquals("Please enter a valid email address", error(signUp, R.id.input_layout_signup_email));
        // "saffron" has seven letters and no digit, so the password rule error appears as it is
        // typed.
        type(signUp, R.id.signup_password, "saffron");
        assertEquals("Use at least 8 characters, with letters and digits", error(signUp, R.id.input_layout_signup_password));
        type(signUp, R.id.fname, "");
        // The name is checked when the form is sent, after the other fields were filled.
        click(signUp, R.id.signup_button);
        assertEquals("Please enter your name", error(signUp, R.id.input_layout_fname));

        // A second form uses an email the server already has, to reach the duplicate-account
        // reply.
        UserSignUpActivity again = fill(new Intent(), "asha@example.com");
        ((EditText) field(again, "city")).setText("");
        click(again, R.id.signup_button);
        // A missing profile field is reported in an alert dialog, not as a field error.
        assertEquals("Please enter City", alert());
        ((EditText) field(again, "city")).setText("Pune");
        ((CheckBox) again.findViewById(R.id.terms_of_use)).setChecked(false);
        click(again, R.id.signup_button);
        // The terms box is checked after the fields, so it is the last local check.
        assertEquals("Please accept the Terms of use and Privacy Policy", toast());
        ((CheckBox) again.findViewById(R.id.terms_of_use)).setChecked(true);
        click(again, R.id.signup_button);
        // All local checks pass, so the refusal comes asynchronously from the server.
        waitUntil(() -> "An account with this email already exists".equals(toast()));
    }

    @Test
    public void theFormShowsTheOrganisationsFieldsLinksAndReferral() throws Exception {
        addField("{key:'diet', displayName:'Diet', type:'radio', isPartOfSignup:true, listValues:['Veg','Non-veg']}");
        addField("{key:'age', displayName:'Age', type:'number', isPartOfSignup:true}");
        addField("{key:'dob', displayName:'Birthday', type:'date', isPartOfSignup:true}");
        UserSignUpActivity signUp = fill(new Intent().putExtra("GO_TO_TAB", "My Courses"), "");
        // A radio field gets one child button per listValues entry, so two values give two
        // children.
        assertEquals(2, ((RadioGroup) field(signUp, "diet")).getChildCount());
        // A number field gets a numeric keyboard through its input type.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field(signUp, "age")).getInputType());
        // The picked date appears in the field as year-month-day with zero-padded parts.
        assertEquals("1994-03-07", pickDate(signUp, "dob", 1994, 3, 7));
        // Ticking the referral box reveals the referral code field.
        click(signUp, R.id.referral_checkbox);
        assertTrue(signUp.findViewById(R.id.referral_code).isShown());

        // The terms text holds clickable spans; index 1 opens the privacy policy in the web view.
        TextView terms = signUp.findViewById(R.id.terms_of_use);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[1].onClick(terms);
        assertEquals("https://swadcooking.example/privacypolicy?mobile", started(WebviewActivity.class).getStringExtra("URL"));
        // The tab extra the form was opened with is passed on to the login screen.
        click(signUp, R.id.already_user_button);
        assertEquals("My Courses", started(LoginActivity.class).getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void aPhoneNumberIsCheckedWithACodeSentToIt() throws Exception {
        // The phone is required and mobile verification is on, so sending asks for a code.
        addField("{key:'phone', displayName:'Mobile', isPartOfSignup:true, isRequired:true}");
        setOrg("features", "userMobileVerify", true);
        UserSignUpActivity signUp = fill(new Intent(), "priya@example.com");
        // The local number is typed without a prefix; codes are then keyed under +15550142.
        type(signUp, R.id.phone_number_edt, "5550142");
        click(signUp, R.id.signup_button);
        // The code is recorded in the server data once sent, so waiting for it ensures the
        // dialog's request went out.
        waitUntil(() -> !otp("+15550142").isEmpty());
        assertEquals("An OTP has been sent to +15550142", text(otpView(signUp, R.id.otp_message)));
        String first = otp("+15550142");
        // Enters a code certain to differ from the one sent: if the sent code is 123456, 654321 is
        // used instead.
        enterCode(signUp, "123456".equals(first) ? "654321" : "123456");
        assertEquals("That code is not correct", toast());
        // Resend must produce a new code, so the test waits until the stored code changes.
        otpView(signUp, R.id.otp_resend).performClick();
        waitUntil(() -> !first.equals(otp("+15550142")));
        // The correct current code completes sign-up, and the screen then finishes.
        enterCode(signUp, otp("+15550142"));
        waitUntil(signUp::isFinishing);
        assertEquals("+15550142", user("priya@example.com").getString("phone"));
        // Verifying through the code marks the saved phone as verified.
        assertTrue(user("priya@example.com").getBoolean("phoneVerified"));
    }
}
