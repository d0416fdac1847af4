/*
 * Drives the profile forms end to end through Robolectric. One user lacks a required detail, so
 * opening home sends them to the details form; another seeded user opens the profile from the
 * drawer header. Tests add profile fields or change organisation features first, fill views found
 * by id or by field tag, answer image pickers with pickImage, and then check both the server's
 * user JSON and the stored preferences. Server replies arrive asynchronously, so each send is
 * followed by waitUntil on a toast, a started screen or changed data.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galridex.reader.activity.CompleteUserDetailsActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.swadcooking.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import discussions.StartDiscussionTest;
import fragments.TabsFragment;

/**
 * The profile forms: completing the details (CompleteUserDetailsActivity) of Meera, whose profile
 * lacks the city, and Asha's profile (ProfileActivity with EditProfileFragment) from the drawer.
 */
public class ProfileTest extends AccountTestBase {

    /** Meera logs in and opens My Courses; home sends her to the details form, where she types these. */
    private CompleteUserDetailsActivity openFromMyCourses(String password, String city) {
        // Home is opened on the LIBRARY tab and is expected to start the details form; started()
        // takes that intent so the form can be built from it.
        openHome("meera@example.com", "masala42", new Intent().putExtra("GO_TO_TAB", "LIBRARY"));
        CompleteUserDetailsActivity details = Robolectric.buildActivity(CompleteUserDetailsActivity.class,
                started(CompleteUserDetailsActivity.class)).setup().get();
        // The form opens with the stored name already filled in.
        assertEquals("Meera Iyer", text(details.findViewById(R.id.fname)));
        type(details, R.id.signup_password, password);
        ((TextView) field(details, "city")).setText(city);
        return details;
    }

    @Test
    public void myCoursesAsksForTheMissingDetailsAndOpensAfterThem() throws Exception {
        // These fields are flagged isPartOfMyCourses, so the details form shows them.
        addField("{key:'town', displayName:'Town', isPartOfMyCourses:true}");
        addField("{key:'fssai', displayName:'Food licence', type:'file', isPartOfMyCourses:true}");
        CompleteUserDetailsActivity details = openFromMyCourses("tamarind7", "Chennai");
        ((TextView) field(details, "town")).setText("Adyar");
        // The email is not editable here, so its field stays hidden.
        assertFalse(details.findViewById(R.id.signup_email).isShown());
        // Span 0 of the terms text opens the terms of use in the web view.
        TextView terms = details.findViewById(R.id.terms_of_use);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        assertEquals("https://swadcooking.example/termsofuse?mobile", started(WebviewActivity.class).getStringExtra("URL"));
        click(details, R.id.referral_checkbox);
        assertTrue(details.findViewById(R.id.referral_code).isShown());
        // The image permission is granted first, so the upload button goes straight to the
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(details, R.id.dynamic_upload_button);
        pickImage(details, "licence.png");
        waitUntil(() -> "licence.png".equals(text(field(details, "fssai"))));
        // After the upload, the file's preview view is shown.
        assertTrue(details.findViewById(R.id.img_file).isShown());
        click(details, R.id.signup_button);
        // peekNextStartedActivity leaves the intent queued, so started() below can still consume
        // it.
        waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);

        Intent home = started(HomeActivity.class);
        // The tab home was first asked for is passed back to home once the details are saved.
        assertEquals("LIBRARY", home.getStringExtra("GO_TO_TAB"));
        JSONObject meera = user("meera@example.com");
        assertEquals("Chennai", meera.getString("city"));
        assertEquals("fssai-1.png", meera.getString("fssai"));
        assertEquals("Adyar", meera.getString("town"));
        assertEquals("tamarind7", meera.getString("password"));
        // The new city is also written to the stored user preferences.
        assertEquals("Chennai", prefs().getUserValue("city"));
        // Home opened with that intent now shows the tabs rather than sending the user back to the
        // form.
        HomeActivity library = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        settle();
        assertTrue(library.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TabsFragment);
    }

    @Test
    public void theFormIsCheckedAndCannotBeLeft() throws Exception {
        addField("{key:'fssai', displayName:'Food licence', type:'file', isPartOfMyCourses:true}");
        // A three-letter password and an empty city set up the failing checks.
        CompleteUserDetailsActivity details = openFromMyCourses("tam", "");
        TextInputLayout password = details.findViewById(R.id.input_layout_signup_password);
        // The six-character rule is reported as soon as the password is typed.
        assertEquals("The password needs at least 6 characters", password.getError().toString());
        type(details, R.id.signup_password, "");
        click(details, R.id.signup_button);
        // An empty password is reported when the form is sent.
        assertEquals("Please enter password", password.getError().toString());
        type(details, R.id.signup_password, "tamarind7");
        click(details, R.id.signup_button);
        // With the password valid, the empty city is reported next, in an alert.
        assertEquals("Please enter City", alert());
        // Back is refused while the details are incomplete: a toast is shown and the screen stays
        // open.
        details.onBackPressed();
        assertEquals("Please complete your details to continue", toast());
        assertFalse(details.isFinishing());

        // Clearing the server's sessions makes the next save fail, so the form shows its generic
        // error.
        server.sessions.clear();
        ((TextView) field(details, "city")).setText("Chennai");
        click(details, R.id.signup_button);
        waitUntil(() -> "Something went wrong. Please try again.".equals(toast()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(details, R.id.dynamic_upload_button);
        pickImage(details, "licence.png");
        // The progress dialog is read right after the pick, while the upload is still running.
        assertEquals("Uploading…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A picker whose image has no file path.
        Robolectric.setupContentProvider(Pathless.class, "pathless.test");
        // The second pick is answered by a provider whose image has no file path.
        click(details, R.id.dynamic_upload_button);
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pathless.test/9")));
        // The form rejects an image without a path and shows this toast.
        assertEquals("This file cannot be used. Please pick an image.", toast());
    }

    /**
     * Overrides only query so the returned cursor has just an _id column and no rows, leaving the
     * form no file path to find.
     */
    public static class Pathless extends StartDiscussionTest.Gallery {
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] {"_id"}); }
    }

    @Test
    public void aPhoneIsCheckedWithACodeSentToIt() throws Exception {
        // A stored phone with a prefix shows in the form without it, as the next checks expect.
        user("meera@example.com").put("phone", "+15550100");
        addField("{key:'phone', displayName:'Mobile', isPartOfMyCourses:true}");
        setOrg("features", "userMobileVerify", true);
        CompleteUserDetailsActivity details = openFromMyCourses("tamarind7", "Chennai");
        assertEquals("5550100", text(details.findViewById(R.id.phone_number_edt)));
        // Changing the number means the code is sent to the new number, +15550111.
        type(details, R.id.phone_number_edt, "5550111");
        click(details, R.id.signup_button);
        waitUntil(() -> !otp("+15550111").isEmpty());
        // A non-numeric code is refused locally, without finishing the form.
        enterCode(details, "abc");
        assertEquals("That code is not correct", toast());
        enterCode(details, otp("+15550111"));
        // Success is seen as the next screen being started, which leaves the intent queued.
        waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals("+15550111", user("meera@example.com").getString("phone"));
        // Verifying through the code marks the newly saved phone as verified.
        assertTrue(user("meera@example.com").getBoolean("phoneVerified"));
    }


    /**
     * Logs the seeded user in, taps the name in the drawer header, and builds the profile screen
     * that tap started.
     */
    private ProfileActivity openProfile() {
        // Null extras open home with no tab request.
        openHome("asha@example.com", "curry123", null);
        header(R.id.profile_name).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started(ProfileActivity.class)).setup().get();
        settle();
        return profile;
    }

    private static void save(ProfileActivity profile) {
        click(profile, R.id.save_button);
        // Saving is asynchronous; this toast marks a completed save.
        waitUntil(() -> "Your profile has been updated".equals(toast()));
    }

    /** The image address Glide was last asked to load into the header's avatar. */
    private String avatar() {
        settle();
        // Reads the tag Glide stores on the avatar view for its request, and String.valueOf turns
        // its address into text.
        return String.valueOf(header(R.id.profile_pic).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }

    @Test
    public void theProfileShowsTheFieldsAndSavesThem() throws Exception {
        ProfileActivity profile = openProfile();
        // The form is filled from the stored profile.
        assertEquals("Asha Rao", text(profile.findViewById(R.id.first_name)));
        assertEquals("asha@example.com", text(profile.findViewById(R.id.edit_profile_email)));
        assertEquals("Pune", text(field(profile, "city")));
        type(profile, R.id.first_name, "Asha Kulkarni");
        ((TextView) field(profile, "city")).setText("Mumbai");
        ((Spinner) field(profile, "level")).setSelection(3);
        // The state spinner lives inside its own container, so it is looked up there.
        Spinner state = profile.findViewById(R.id.states_list_container).findViewById(R.id.state_spinner);
        assertTrue("the state of an INR account", state.isShown());
        // The entry is chosen by its index in the state list resource, so the test does not depend
        // on list order.
        state.setSelection(Arrays.asList(profile.getResources().getStringArray(R.array.state_list)).indexOf("Goa"));
        save(profile);

        JSONObject asha = user("asha@example.com");
        assertEquals("Asha Kulkarni", asha.getString("fname"));
        assertEquals("Mumbai", asha.getString("city"));
        // Spinner position 3 is saved as its text.
        assertEquals("Professional", asha.getString("level"));
        assertEquals("Goa", asha.getString("gstState"));
        assertEquals("Mumbai", prefs().getUserValue("city"));
        // Saving merges into the stored profile and does not replace it.
        assertEquals("the rest of the stored profile stays", "asha@example.com", prefs().getUserValue("email"));
        // The close icon finishes the profile screen.
        click(profile, R.id.img_close);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void theFieldsFollowTheSettingsAndAFileIsUploaded() throws Exception {
        // A stored value is set first, so the radio field opens with it checked.
        user("asha@example.com").put("diet", "Non-veg");
        addField("{key:'diet', displayName:'Diet', type:'radio', listValues:['Veg','Non-veg']}");
        addField("{key:'age', displayName:'Age', type:'number', isRequired:false}");
        addField("{key:'nick', displayName:'Nickname', type:'text', isRequired:true}");
        addField("{key:'fssai', displayName:'Food licence', type:'file', isRequired:false}");
        addField("{key:'gst', displayName:'GST card', type:'file'}");
        addField("{key:'cuisine', displayName:'Cuisine', type:'list', listValues:['Goan','Bengali']}");
        addField("{key:'phone', displayName:'Mobile', isEditable:false}");
        addField("{key:'town', displayName:'Town'}");
        // The SIM country is set to "in", so the phone is shown without its country prefix and
        // saved with +91.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("in");
        ProfileActivity profile = openProfile();
        RadioGroup diet = field(profile, "diet");
        assertEquals("Non-veg", text(diet.findViewById(diet.getCheckedRadioButtonId())));
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field(profile, "age")).getInputType());
        assertEquals("9800000001", text(profile.findViewById(R.id.edit_profile_phone)));
        // A stored number whose field is not editable cannot be changed.
        assertFalse("a stored number that is not editable is locked", profile.findViewById(R.id.edit_profile_phone).isEnabled());
        click(profile, R.id.save_button);
        // The required nickname is missing, so saving stops with an alert.
        assertEquals("Please enter Nickname", alert());

        ((TextView) field(profile, "nick")).setText("Ash");
        // findViewById returns the first upload button, which the checks below show belongs to
        // fssai.
        click(profile, R.id.dynamic_upload_button);
        pickImage(profile, "licence.png");
        waitUntil(() -> "licence.png".equals(text(field(profile, "fssai"))));
        assertTrue(profile.findViewById(R.id.img_file).isShown());
        // After its upload, the fssai field hides its own upload button, while the gst field still
        // shows its button.
        assertFalse(((View) field(profile, "fssai").getParent()).findViewById(R.id.dynamic_upload_button).isShown());
        assertTrue(((View) field(profile, "gst").getParent()).findViewById(R.id.dynamic_upload_button).isShown());
        ((TextView) field(profile, "town")).setText("Aundh");
        save(profile);
        assertEquals("fssai-1.png", user("asha@example.com").getString("fssai"));
        assertEquals("Aundh", user("asha@example.com").getString("town"));
        // A list never moved from its initial entry is not sent.
        assertFalse("an optional list left on its name", user("asha@example.com").has("cuisine"));
        assertEquals("+919800000001", user("asha@example.com").getString("phone"));
    }

    @Test
    public void aNewPictureIsUploadedAndTheHomeHeaderShowsIt() throws Exception {
        ProfileActivity profile = openProfile();
        // The header avatar address carries the picture version as v=1.
        assertTrue(avatar().contains("/profile/u-asha/thumb?&v=1"));
        // The picture icon starts the chooser that pickImage answers.
        click(profile, R.id.icon_image_view);
        pickImage(profile, "me.png");
        // The new version reaches the preferences only after the upload completes, so the test
        // waits for it.
        waitUntil(() -> "2".equals(prefs().getUserValue("profilePicVersion")));
        assertEquals(2, user("asha@example.com").getInt("profilePicVersion"));
        // Home is cycled through restart so it rereads the picture version and reloads the header
        // avatar.
        home.pause().stop().restart().start().resume();
        // The avatar address now carries v=2.
        assertTrue(avatar().contains("/profile/u-asha/thumb?&v=2"));
    }
}
