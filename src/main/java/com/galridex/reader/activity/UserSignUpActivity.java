/*
 * Drives the sign-up screen. onCreate either hands off to SSO or builds the fixed fields, plus
 * extra fields described by the "userProfileFields" app setting. A tap on sign up runs
 * attemptSignUp, which checks the input and puts profile values into the shared userJson. It then
 * either sends an OTP through SendOtpTask and OtpDialogFragment or starts SignUpTask. SignUpTask
 * creates the user, logs in, loads the profile and then picks the next screen. File fields go from
 * pickImage to onActivityResult to uploadFile, which stores server file names in uploadedFiles for
 * attemptSignUp to read later.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import utils.AppUtils;
import utils.PreferenceHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.discussion.OtpDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import browser.CustomTabOpener;
import network.ApiClient;
import network.HttpResponse;
import navigation.HomeTab;

public class UserSignUpActivity extends AppCompatActivity implements OtpDialogFragment.OtpDialogListener {

    private ApplicationLevel app;
    public ProgressDialog progressDialog;
    private PreferenceHelper prefs;
    /**
     * True when the launching intent has any non-null "group" extra. It hides the password, locks
     * name and email, and makes SignUpTask send the social credentials from the intent instead of
     * a password.
     */
    private Boolean isSocialSignup = false;
    private SignUpTask signUpTask;
    private TextInputLayout emailLayout, passwordLayout, nameLayout;
    private EditText passwordInput, emailInput, nameInput;
    private EditText phoneInput;
    private CountryCodePicker countryPicker;
    private LinearLayout innerContainer;
    /**
     * Set in onCreate when at least one userProfileFields entry has isPartOfSignup. attemptSignUp
     * walks those fields again only when this is true.
     */
    private boolean hasProfileFields = false;
    /**
     * Set only when a signup profile field has the key "phone" (any case). The phone container,
     * phone checks and OTP flow all depend on it.
     */
    private boolean hasPhoneField = false;
    /**
     * showDatePicker writes today's year, month and day here only to open the picker on today's
     * date. The chosen date goes straight into the field instead.
     */
    private int dobYear, dobMonth, dobDay;
    private CheckBox termsCheckBox, marketingCheckBox;
    private EditText referralInput;
    String privacyPolicyUrl = "";
    String termsOfUseUrl = "";
    /**
     * Routing values taken from the intent. They go to SSOActivity or LoginActivity, and
     * SignUpTask.onPostExecute uses them to choose the screen after sign-up.
     */
    private String cartReady, goToTab, courseWebUrl;
    private boolean bookEntityFlag;
    String phoneLabel = "";
    /**
     * Shared request body. attemptSignUp adds profile values and SignUpTask adds identity fields
     * before sending it. Nothing in this class clears it, so keys put during an earlier attempt
     * are still there on later attempts.
     */
    JSONObject userJson = new JSONObject();
    /**
     * Set when the packageName string resource contains a fixed substring. It adds a 10-character
     * length filter to the phone input and requires exactly 10 characters before sign-up.
     */
    private boolean isTenDigitPhoneBuild = false;
    /**
     * Comes from the phone field's isRequired flag and defaults to false. It decides whether an
     * empty phone stops sign-up or just skips OTP.
     */
    private boolean phoneRequired = false;

    // Uploaded file fields
    private final HashMap<String, String> uploadedFiles = new HashMap<String, String>();
    /**
     * Key of the file field the image picker was last opened for. onActivityResult uses it to know
     * which field the chosen image belongs to.
     */
    private String pendingFileField;

    // OTP fields
    private SendOtpTask otpTask;
    /**
     * Reused across OTP sends. It is set to null after a failed send or a resend request, so
     * showOtpDialog then builds a new one.
     */
    private OtpDialogFragment otpDialog;
    /**
     * Filled from the "otp" value of a successful send response. It stays null until a send
     * succeeds, and onOtpEntered compares the typed code with it.
     */
    private String expectedOtp;
    /**
     * Set by onOtpResendRequested and cleared by the next SendOtpTask.onPostExecute, which then
     * tells the dialog the resend has finished.
     */
    boolean resendPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        prefs = PreferenceHelper.getInstance(getApplicationContext());
        app = ApplicationLevel.getInstance();

        // FLAG_SECURE stops screenshots and screen recording of this window when the app setting
        // asks for it.
        if (app.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        Intent mIntent = getIntent();
        // Any non-null "group" extra, even an empty string, switches the screen into social
        // sign-up.
        isSocialSignup = mIntent.getStringExtra("group") != null;
        cartReady = mIntent.getStringExtra("IS_CART_READY");

        // Without the extra, bookEntityFlag keeps its default of false, which later lets success
        // go to HomeActivity.
        if (mIntent.hasExtra("BOOK_ENTITY_FLAG")) {
            bookEntityFlag = getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }
        if (mIntent.hasExtra("COURSE_WEB_URL")) {
            courseWebUrl = mIntent.getStringExtra("COURSE_WEB_URL");
        }
        if (mIntent.hasExtra("GO_TO_TAB")) {
            goToTab = mIntent.getStringExtra("GO_TO_TAB");
        }

        // When SSO is on, the routing extras are passed on and the activity finishes before
        // setContentView. The return is required because none of the view fields below are set, so
        // the rest of onCreate would fail.
        if (prefs.getSettingBoolean("ssoEnabled", false)) {
            Intent ssoIntent = new Intent(UserSignUpActivity.this, SSOActivity.class);
            ssoIntent.putExtra("IS_CART_READY", cartReady);
            ssoIntent.putExtra("GO_TO_TAB", goToTab);
            ssoIntent.putExtra("URL", prefs.getOrgSetting("ssoSignupUrl"));
            if (bookEntityFlag) {
                if (mIntent.hasExtra("COURSE_WEB_URL")) {
                    ssoIntent.putExtra("COURSE_WEB_URL", mIntent.getStringExtra("COURSE_WEB_URL"));
                }
            }
            startActivity(ssoIntent);
            finish();
            return;
        }

        setContentView(R.layout.activity_user_sign_up);
        // Storage permission is asked for up front. pickImage checks again and asks again if it is
        // still missing, using the same request code 1.
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!AppUtils.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }


        passwordInput = findViewById(R.id.signup_password);
        emailInput = findViewById(R.id.signup_email);
        nameInput = findViewById(R.id.fname);
        innerContainer = findViewById(R.id.inner_container);
        LinearLayout phoneNumberContainer = findViewById(R.id.phone_number_container);
        phoneInput = findViewById(R.id.phone_number_edt);
        countryPicker = findViewById(R.id.ccp);
        termsCheckBox = findViewById(R.id.terms_of_use);
        marketingCheckBox = findViewById(R.id.marketing_consent);

        Button signUpButton = findViewById(R.id.signup_button);
        Button alreadyUserButton = findViewById(R.id.already_user_button);
        LinearLayout referralCodeContainer = findViewById(R.id.referral_code_layout);
        CheckBox referralCheckBox = findViewById(R.id.referral_checkbox);
        referralInput = findViewById(R.id.referral_code);
        emailLayout = findViewById(R.id.input_layout_signup_email);
        nameLayout = findViewById(R.id.input_layout_fname);
        passwordLayout = findViewById(R.id.input_layout_signup_password);
        TextView referralLabel = findViewById(R.id.referral_label);
        TextView headerText = findViewById(R.id.header);


        // Each label comes from getLocalizedString with a resource id and a key name, so
        // translated overrides can replace the bundled strings.
        emailInput.setHint(app.getLocalizedString(R.string.email, "email"));
        passwordInput.setHint(app.getLocalizedString(R.string.createpassword, "createpassword"));
        nameInput.setHint(app.getLocalizedString(R.string.name, "name"));
        phoneInput.setHint(app.getLocalizedString(R.string.phone, "phone"));
        referralInput.setHint(app.getLocalizedString(R.string.signup_ref_code, "signup_ref_code"));
        signUpButton.setText(app.getLocalizedString(R.string.sign_up, "sign_up"));
        alreadyUserButton.setText(app.getLocalizedString(R.string.alreadyuser, "alreadyuser"));
        referralLabel.setText(app.getLocalizedString(R.string.signup_have_code, "signup_have_code"));
        headerText.setText(app.getLocalizedString(R.string.signup, "signup"));

        // All three watchers run afterTextChanged, but only the email and password ids match a
        // case. The name watcher falls into the default branch and does nothing.
        passwordInput.addTextChangedListener(new FieldValidationWatcher(passwordInput));
        emailInput.addTextChangedListener(new FieldValidationWatcher(emailInput));
        nameInput.addTextChangedListener(new FieldValidationWatcher(nameInput));

      if (getResources().getString(R.string.packageName).contains("exampleinstitute")) {
            isTenDigitPhoneBuild = true;
        }

        // Social sign-up pre-fills name and email from the FNAME and EMAIL_ID extras and locks
        // them. The password is hidden, which is consistent with attemptSignUp skipping the name,
        // email and password checks.
        if (isSocialSignup) {
            nameInput.setText(mIntent.getStringExtra("FNAME"));
            emailInput.setText(mIntent.getStringExtra("EMAIL_ID"));
            emailInput.setEnabled(false);
            nameInput.setEnabled(false);
            passwordLayout.setVisibility(View.GONE);
            headerText.setText("Complete your profile");
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.already_user_button).setVisibility(View.GONE);
            signUpButton.setText("Continue");
        }

        String domain = prefs.getDomain();
        if (!domain.startsWith("http")) {
            domain = "https://" + prefs.getDomain();
        }

        termsOfUseUrl = domain + "/termsofuse?mobile";
        privacyPolicyUrl = domain + "/privacypolicy?mobile";

        SpannableString spannableTermsAndPrivacy = new SpannableString(
                getString(R.string.terms_and_condition_lable));
        // Both link spans open their URL in a custom tab when AppUtils gives one. Otherwise they
        // start WebviewActivity with a title and the URL.
        ClickableSpan termsOfUseClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                CustomTabOpener tabOpener = AppUtils.getCustomTabOpener(UserSignUpActivity.this);
                if (tabOpener != null) {
                    tabOpener.open(UserSignUpActivity.this,
                            Uri.parse(termsOfUseUrl));
                } else {
                    Intent mIntent = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                    mIntent.putExtra("TITLE", getString(R.string.termsofuse));
                    mIntent.putExtra("URL", termsOfUseUrl);
                    startActivity(mIntent);
                }
            }
        };
        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                CustomTabOpener tabOpener = AppUtils.getCustomTabOpener(UserSignUpActivity.this);
                if (tabOpener != null) {
                    tabOpener.open(UserSignUpActivity.this,
                            Uri.parse(privacyPolicyUrl));
                } else {
                    Intent mIntent = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                    mIntent.putExtra("TITLE", getString(R.string.privacypolicy));
                    mIntent.putExtra("URL", privacyPolicyUrl);
                    startActivity(mIntent);
                }
            }
        };
        // Ranges 15 to 27 and 32 to 46 are fixed character offsets into the terms label string.
        // Each gets a click span, a colour span and an underline. The localized text must be at
        // least 46 characters long, or setSpan throws IndexOutOfBoundsException.
        spannableTermsAndPrivacy.setSpan(termsOfUseClickableSpan, 15, 27,
                0);
        spannableTermsAndPrivacy.setSpan(privacyPolicyClickableSpan, 32, 46,
                0);

        spannableTermsAndPrivacy.setSpan(new ForegroundColorSpan(getResources().getColor(
                R.color.galridex_blue)), 15, 27, 0);
        spannableTermsAndPrivacy.setSpan(new ForegroundColorSpan(getResources().getColor(
                R.color.galridex_blue)), 32, 46, 0);


        spannableTermsAndPrivacy.setSpan(new UnderlineSpan(), 15, 27,
                0);
        spannableTermsAndPrivacy.setSpan(new UnderlineSpan(), 32, 46,
                0);

        // LinkMovementMethod is what lets taps on the ClickableSpans open the links instead of
        // only toggling the checkbox.
        if (termsCheckBox != null) {
            termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            termsCheckBox.setText(spannableTermsAndPrivacy, TextView.BufferType.SPANNABLE);
            termsCheckBox.setSelected(true);
        }

        // When referral is on, a stored code is filled in, its checkbox is ticked and the input is
        // shown. Otherwise the input keeps its layout visibility until toggleReferralCode changes
        // it.
        if (prefs.isReferralEnabled()) {
            referralCodeContainer.setVisibility(View.VISIBLE);
            referralCheckBox
                    .setOnClickListener(UserSignUpActivity.this::toggleReferralCode);

            if (!prefs.getReferralCode().isEmpty()) {
                String referralCode = prefs.getReferralCode();
                referralInput.setText(referralCode);
                referralCheckBox.setChecked(true);
                referralInput.setVisibility(View.VISIBLE);
            }
        } else {
            referralCodeContainer.setVisibility(View.GONE);
        }



        // Each userProfileFields entry marked isPartOfSignup becomes a view whose tag is the
        // entry's "key". attemptSignUp later finds the view with findViewWithTag, so keys must be
        // unique. Phone and fname use the fixed views instead.
        try {
            JSONObject appSettings = prefs.getAppSettings();
            if (appSettings.has("userProfileFields")) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray udfJson = appSettings.getJSONArray("userProfileFields");
                // Layout params for the dynamic signup fields
                LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(
                        AppUtils.dpToPx(UserSignUpActivity.this, getResources().getInteger(R.integer.login_screen_editbox_width)),
                        AppUtils.dpToPx(UserSignUpActivity.this, 40));
                // setMargins takes pixels, so the top gap is 25 px, unlike the width and height,
                // which are converted from dp.
                fieldLayoutParams.setMargins(0, 25, 0, 0);
                for (int k = 0; k < udfJson.length(); k++) {
                    JSONObject udfField = udfJson.getJSONObject(k);
                    if (udfField.optBoolean("isPartOfSignup", false)) {
                        hasProfileFields = true;
                        String key = udfField.getString("key");
                        // Phone only records its flags and label here. The fixed phone input and
                        // country picker are set up after the loop.
                        if (key.equalsIgnoreCase("phone")) {
                            hasPhoneField = true;
                            phoneRequired = udfField.optBoolean("isRequired", false);
                            phoneLabel = udfField.getString("displayName");
                        } else if (key.equalsIgnoreCase("fname")) {
                            continue;
                        } else if (udfField.has("type")
                                && udfField.getString("type").equalsIgnoreCase("list")) {
                            // A "list" field becomes a spinner tagged with the key, built from
                            // displayName plus listValues. attemptSignUp treats a selected item
                            // whose text equals displayName as no choice made.
                            LinearLayout dynamicSpinnerContainer = (LinearLayout) layoutInflater.inflate(R.layout.dynamic_spinner, null);
                            dynamicSpinnerContainer.setLayoutParams(fieldLayoutParams);
                            Spinner dynamicListSpinner = dynamicSpinnerContainer.findViewById(R.id.list_spinner);
                            dynamicListSpinner.setTag(key);
                            List<String> spinnerArray = AppUtils.buildListWithHint(
                                    udfField.getString("displayName"),
                                    udfField.getJSONArray("listValues"));
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                                    UserSignUpActivity.this, android.R.layout.simple_spinner_item,
                                    spinnerArray);
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            dynamicListSpinner.setAdapter(spinnerArrayAdapter);
                            innerContainer.addView(dynamicSpinnerContainer);
                        } else if (udfField.has("type")
                                && udfField.getString("type").equalsIgnoreCase("radio")) {
                            // A "radio" field becomes a labelled RadioGroup tagged with the key.
                            // Each option gets a generated id because the group tracks the checked
                            // button by id.
                            LinearLayout dynamicRadioContainer = (LinearLayout) layoutInflater
                                    .inflate(R.layout.dynamic_radio_button_container, null);
                            LinearLayout.LayoutParams radioLayoutParams = new LinearLayout.LayoutParams(
                                    AppUtils.dpToPx(UserSignUpActivity.this,
                                            getResources().getInteger(R.integer.login_screen_editbox_width)),
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            radioLayoutParams.setMargins(10, 25, 0, 0);
                            dynamicRadioContainer.setLayoutParams(radioLayoutParams);
                            TextView radioLabel = dynamicRadioContainer.findViewById(R.id.radio_button_label);
                            String displayName = udfField.getString("displayName");
                            radioLabel.setText(displayName);
                            RadioGroup dynamicRadioGroup = dynamicRadioContainer
                                    .findViewById(R.id.radio_group);
                            dynamicRadioGroup.setTag(key);
                            JSONArray radioOptions = udfField.getJSONArray("listValues");
                            for (int l = 0; l < radioOptions.length(); l++) {
                                RadioButton radioOption = new RadioButton(UserSignUpActivity.this);
                                radioOption.setId(View.generateViewId());
                                radioOption.setText(radioOptions.getString(l));
                                dynamicRadioGroup.addView(radioOption);
                            }
                            innerContainer.addView(dynamicRadioContainer);
                        } else if (udfField.has("type")
                                && udfField.getString("type").equalsIgnoreCase("file")) {
                            // A "file" field is an EditText tagged with the key plus an upload
                            // button. uploadFile writes the picked file name into the EditText,
                            // and a non-empty text is what marks the field as filled.
                            LinearLayout uploadContainer = (LinearLayout) layoutInflater
                                    .inflate(R.layout.dynamic_file_upload_container, null);
                            uploadContainer.setLayoutParams(fieldLayoutParams);
                            EditText uploadLabel = uploadContainer.findViewById(R.id.upload_button_label);
                            Button uploadButton = uploadContainer.findViewById(R.id.dynamic_upload_button);
                            uploadLabel.setHint(udfField.getString("displayName"));
                            uploadLabel.setTag(key);
                            uploadButton.setOnClickListener(v -> onFileUploadClick(key, v));
                            innerContainer.addView(uploadContainer);
                        } else {
                            // Any other type becomes a plain text input. The tag sits on the inner
                            // EditText, not on the inflated container. "number" gets a numeric
                            // keyboard and every other type gets text.
                            View edittextContainer = layoutInflater.inflate(
                                    R.layout.dynamic_edit_text, null);
                            EditText dynamicUdfEditText = edittextContainer
                                    .findViewById(R.id.edit_text_view);
                            dynamicUdfEditText.setHint(udfField.getString("displayName"));
                            dynamicUdfEditText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            dynamicUdfEditText.setTag(key);
                            dynamicUdfEditText.setInputType(udfField.optString("type").equalsIgnoreCase("number") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                            // Date fields cannot take focus, so the keyboard never opens. A tap
                            // opens the picker, and the text comes only from formatDate.
                            if (udfField.optString("type").equalsIgnoreCase("date")) {
                                dynamicUdfEditText.setFocusable(false);
                                dynamicUdfEditText
                                        .setOnClickListener(v -> UserSignUpActivity.this.showDatePicker(dynamicUdfEditText, v));
                            }
                            innerContainer.addView(edittextContainer);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The country picker is tied to the phone input so the code it shows goes with the number.
        // The default country comes from AppUtils.getCountryCode.
        if (hasPhoneField) {
            countryPicker.registerPhoneNumberTextView(phoneInput);
            countryPicker.setDefaultCountryUsingNameCodeAndApply(AppUtils.getCountryCode(this));
            phoneInput.setHint(phoneLabel);
            phoneNumberContainer.setVisibility(View.VISIBLE);
            if (isTenDigitPhoneBuild) {
                setPhoneMaxLength();
            }
        } else {
            phoneNumberContainer.setVisibility(View.GONE);
        }

        signUpButton.setOnClickListener(UserSignUpActivity.this::onSignUpClick);
        alreadyUserButton.setOnClickListener(UserSignUpActivity.this::openLogin);
        // The marketing consent box shows only when the marketingConsentRequired feature is on.
        // SignUpTask sends its state under the same condition.
        marketingCheckBox.setVisibility(prefs.isFeatureEnabled("marketingConsentRequired") ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks email and password as the user types by choosing a validator from the watched view's
     * id. A failed check also moves focus and forces the keyboard open.
     */
    private class FieldValidationWatcher implements TextWatcher {
        private View view;

        private FieldValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.signup_email:
                    UserSignUpActivity.this.validateEmail();
                    break;
                case R.id.signup_password:
                    UserSignUpActivity.this.validatePassword();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only checks that the trimmed email is not empty. attemptSignUp checks the format with
     * AppUtils.isValidEmail. On success the error is cleared and the error space is removed.
     */
    private boolean validateEmail() {
        String email = emailInput.getText().toString().trim();
        if (email.isEmpty()) {
            emailLayout.setError(app.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            focusView(emailInput);
            return false;
        } else {
            emailLayout.setError(null);
            emailLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Called only from attemptSignUp for manual sign-up. It fails on an empty trimmed name, shows
     * the localized alert and focuses the field.
     */
    private boolean validateName() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameLayout.setError(app.getLocalizedString(R.string.valid_name_alert, "valid_name_alert"));
            focusView(nameInput);
            return false;
        } else {
            nameLayout.setError(null);
            nameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Fails when the trimmed password is empty or when AppUtils.isValidPasswordCharacters rejects
     * it. Each failure sets its own message and focuses the field. Success clears any earlier
     * error.
     */
    private boolean validatePassword() {
        String password = passwordInput.getText().toString().trim();
        if (password.isEmpty()) {
            passwordLayout.setError(app.getLocalizedString(R.string.please_enter_password, "please_enter_password"));
            focusView(passwordInput);
            return false;
        } else {
            if (AppUtils.isValidPasswordCharacters(password)) {
                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);
            } else {
                passwordLayout.setError(
                        app.getLocalizedString(R.string.error_password_character,
                                "error_password_character"));
                focusView(passwordInput);
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels any OTP send still running, so only the newest task's onPostExecute reaches the
     * dialog. A cancelled AsyncTask does not run onPostExecute.
     */
    private void showOtpDialog(String phone, String email) {
        // show dialog with progress
        if (otpTask != null) {
            otpTask.cancel(true);
        }
        otpTask = new SendOtpTask();
        otpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, email);
        // A dialog still attached from an earlier send is dismissed before show, so the same
        // fragment is not added twice. The dialog cannot be cancelled, so the user leaves it only
        // through the listener callbacks.
        if (otpDialog == null) {
            otpDialog = new OtpDialogFragment();
        } else {
            if (otpDialog.isAdded()) {
                otpDialog.dismiss();
            }
        }
        otpDialog.setListener(this);
        otpDialog.setCancelable(false);
        otpDialog.show(getSupportFragmentManager(), otpDialog.getTag());
    }

    /**
     * sendOtp is true for the button and for a resend, and false after a correct OTP so the OTP
     * step is skipped. phoneVerified goes into userJson. Each check shows its message and returns
     * in this order: manual fields, required phone, ten-digit phone, email format, profile fields,
     * terms.
     */
    private void attemptSignUp(boolean sendOtp, boolean phoneVerified) {
        if (!isSocialSignup) {
            if (!validateName()) {
                return;
            }
            if (!validateEmail()) {
                return;
            }
            if (!validatePassword()) {
                return;
            }
        }
        // Required phone must be non-empty. The raw text is checked, so spaces alone count as
        // filled.
        if (hasPhoneField && phoneRequired) {
            if (phoneInput.getText().toString().isEmpty()) {
                Toast.makeText(this,
                        app.getLocalizedString(R.string.valid_phone_number_alert,
                                "valid_phone_number_alert"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // On the ten-digit build the raw text must be exactly 10 characters whenever a phone field
        // exists, even if the phone is optional, so an empty phone also fails here.
        if (isTenDigitPhoneBuild && hasPhoneField) {
            if (phoneInput.getText().length() != 10) {
                Toast.makeText(this,
                        app.getLocalizedString(R.string.valid_10_digit_phone_number_alert,
                                "valid_10_digit_phone_number_alert"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The email is trimmed but the password and name are sent as typed. For social sign-up
        // these values are passed on, but SignUpTask reads the intent extras instead.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String name = nameInput.getText().toString();
        StringBuilder emptyUdfFields = new StringBuilder("");

        // Validates the email format for a manual signup
        if (!isSocialSignup) {
            if (!AppUtils.isValidEmail(email)) {
                emailLayout.setError(app.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
                focusView(emailInput);
                return;
            }
        }

        // Collect the values of the dynamic profile fields, if defined
        if (hasProfileFields) {
            try {
                JSONObject appSettings = prefs.getAppSettings();
                JSONArray udfFields = appSettings.getJSONArray("userProfileFields");
                for (int i = 0; i < udfFields.length(); i++) {
                    JSONObject udfField = udfFields.getJSONObject(i);
                    if (udfField.optBoolean("isPartOfSignup", false)) {
                        String fieldKey = udfField.getString("key");
                        boolean isFieldRequired = udfField.optBoolean("isRequired", false);
                        if (fieldKey.equalsIgnoreCase("fname")) {
                            continue;
                        } else if (fieldKey.equalsIgnoreCase("phone")) {
                            // The country code and number are joined, then spaces are removed. For
                            // example, "+44" and "7700 900123" become "+447700900123".
                            // phoneVerified is false on the first pass and true after a correct
                            // OTP.
                            if (!phoneInput.getText().toString().isEmpty()) {
                                String phone = (countryPicker.getSelectedCountryCodeWithPlus()
                                        + phoneInput.getText());
                                userJson.put(fieldKey, phone.replaceAll(" ", ""));
                                userJson.put("phoneVerified", phoneVerified);
                            } else {
                                userJson.put("phone", "");
                            }
                        } else {
                            View elementView = innerContainer.findViewWithTag(fieldKey);

                            // The file case must come before the plain EditText case, because the
                            // file label is also an EditText. It sends the server name stored in
                            // uploadedFiles, not the shown text.
                            if (elementView instanceof EditText
                                    && udfField.has("type")
                                    && udfField.getString("type")
                                    .equalsIgnoreCase("file")) {
                                EditText fileUpload = (EditText) elementView;
                                if (fileUpload.getText().length() > 0) {
                                    userJson.put(fieldKey, uploadedFiles.get(fieldKey));
                                } else {
                                    if (isFieldRequired) {
                                        emptyUdfFields.append(", ");
                                        emptyUdfFields.append(udfField.getString("displayName"));
                                    }
                                }
                            } else if (elementView instanceof EditText) {
                                if (((EditText) elementView).getText().length() > 0) {
                                    userJson.put(fieldKey, ((EditText) elementView).getText());
                                } else {
                                    if (isFieldRequired) {
                                        emptyUdfFields.append(", ");
                                        emptyUdfFields.append(udfField.getString("displayName"));
                                    }
                                }
                            } else if (elementView instanceof Spinner) {
                                // A selection equal to displayName counts as empty. If the field
                                // is required it is listed as missing, otherwise it is left out.
                                // With displayName "City" and the hint still selected, nothing is
                                // sent for that key.
                                Spinner dynamicSpinnerUdf = (Spinner) elementView;
                                if (isFieldRequired
                                        && dynamicSpinnerUdf.getSelectedItem().toString()
                                        .equalsIgnoreCase(udfField.getString("displayName"))) {
                                    emptyUdfFields.append(", ");
                                    emptyUdfFields.append(udfField.getString("displayName"));
                                } else if (!dynamicSpinnerUdf.getSelectedItem().toString()
                                        .equalsIgnoreCase(udfField.getString("displayName"))) {
                                    userJson.put(fieldKey,
                                            dynamicSpinnerUdf.getSelectedItem().toString());
                                }
                            } else if (elementView instanceof RadioGroup) {
                                // getCheckedRadioButtonId returns -1 when nothing is checked, and
                                // findViewById(-1) returns null, which leads to the missing-field
                                // branch.
                                RadioGroup radioGroup = ((RadioGroup) elementView);
                                RadioButton radioButton = elementView
                                        .findViewById(radioGroup
                                                .getCheckedRadioButtonId());
                                if (radioButton != null) {
                                    userJson.put(
                                            fieldKey, radioButton.getText().toString());
                                } else {
                                    if (isFieldRequired) {
                                        emptyUdfFields.append(", ");
                                        emptyUdfFields.append(udfField.getString("displayName"));
                                    }
                                }
                            }
                        }
                    }
                }
                // Every missing name adds ", name", and substring(1) drops only the first comma.
                // Missing "City" and "Grade" gives ", City, Grade", which becomes " City, Grade"
                // in the alert.
                if (emptyUdfFields.length() != 0) {
                    String alertMsg = app.getFormattedString(R.string.please_enter_s, "please_enter_s", emptyUdfFields.substring(1));
                    AppUtils.showAlertDialog(this, app.getLocalizedString(R.string.error, "error"), alertMsg);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Nothing is sent until the terms box is ticked. Otherwise a toast asks the user to
        // accept.
        if (termsCheckBox.isChecked()) {

            boolean isSkipVallidation = false;
            // OTP is used only when sendOtp is set, a phone field exists and the userMobileVerify
            // feature is on. An empty optional phone goes straight to sign-up. A number opens the
            // OTP dialog, and sign-up waits for onOtpEntered.
            if (sendOtp && hasPhoneField && prefs.isFeatureEnabled("userMobileVerify")) {
                String phone = phoneInput.getText().toString();
                if (phone.isEmpty()) {
                    if (!phoneRequired) {
                        isSkipVallidation = true;
                    } else {
                        AppUtils.showAlertDialog(this,
                                app.getLocalizedString(R.string.error, "error"),
                                app.getLocalizedString(R.string.valid_phone_number_alert,
                                        "valid_phone_number_alert"));
                    }
                } else {
                    showOtpDialog(countryPicker.getSelectedCountryCodeWithPlus() + phone, email);
                }
            } else {
                isSkipVallidation = true;
            }

            // SignUpTask takes email, password and name as params[0], params[1] and params[2].
            if (isSkipVallidation) {
                signUpTask = new SignUpTask();
                signUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, name);
            }

        } else {
            Toast.makeText(UserSignUpActivity.this,
                    app.getLocalizedString(R.string.accept_terms_and_privacy, "accept_terms_and_privacy"),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Runs three calls in turn: POST users, POST login, then GET /user/getById. It returns "200"
     * when all three succeed and "202" when login worked but the profile fetch did not. It returns
     * "400" when creation was rejected and "failure" for anything else. Only "200" leaves this
     * screen.
     */
    private class SignUpTask extends AsyncTask<String, Void, String> {
        /**
         * Body of a 400 create response. onPostExecute shows it as it is when it is non-empty.
         */
        String errorMessage = "";
        /**
         * Filled in onPreExecute on the UI thread, so doInBackground does not read the referral
         * view.
         */
        String referralCode = "";

        @Override
        protected String doInBackground(String... params) {

            int retVal = 0;
            JSONObject jsonObj;
            String emailPrefix = "";
            String authToken = "";
            HttpResponse httpResponse = new HttpResponse("", AppUtils.DEFAULT_STATUS);

            Map<String, String> httpParams = new HashMap<String, String>();
            try {
                // The stored session id is loaded and set on app just before the create call, so
                // that request carries the current session.
                prefs.loadUserSession();
                authToken = prefs.getSessionId();
                emailPrefix = prefs.getEmailPrefix() + "-";
                if (prefs.isFeatureEnabled("marketingConsentRequired")) {
                    userJson.put("provideMarketingConsent", marketingCheckBox.isChecked());
                }
                if (!isSocialSignup) {
                    userJson.put("password", params[1]);
                    userJson.put("email", emailPrefix + params[0]);
                    userJson.put("fname", params[2]);
                    userJson.put("type", "external");
                } else {
                    userJson.put("type", getIntent().getStringExtra("group"));
                    userJson.put("email", emailPrefix + getIntent().getStringExtra("EMAIL_ID"));
                    userJson.put("fname", getIntent().getStringExtra("FNAME"));
                    userJson.put("group", getIntent().getStringExtra("group"));
                    if (getIntent().getStringExtra("group").equals("fb")) {
                        userJson.put("accessToken", getIntent().getStringExtra("accessToken"));
                        userJson.put("userID", getIntent().getStringExtra("userID"));
                    } else {
                        userJson.put("id_token", getIntent().getStringExtra("id_token"));
                    }
                }
                // Every account made here gets the student role. The referral code and UTM source
                // are added only when present.
                userJson.put("role", "student");
                if (prefs.isReferralEnabled() && !referralCode.isEmpty()) {
                    userJson.put("referralCode", referralCode);
                }
                if (!prefs.getUtmSource().isEmpty()) {
                    userJson.put("utmSource", prefs.getUtmSource());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The whole user object goes as one "user" form parameter holding its JSON text.
            httpParams.put("user", userJson.toString());
            httpParams.put("SendEmail", "true");
            httpParams.put("deviceId", AppUtils.getDeviceId(UserSignUpActivity.this));
            app.setSessionId(authToken);
            try {
                httpResponse = ApiClient.post("users", httpParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Only a 200 create goes on to login. Any status other than 200 or 400, or an IO
            // failure that keeps the default status, ends as "failure".
            if (httpResponse.getStatusCode() == 200) {

                if (prefs.isReferralEnabled() && !referralCode.isEmpty()) {
                    // The stored referral code is cleared once it has been used in a successful
                    // create, so it is not offered again.
                    prefs.setReferralCode("");
                }

                // The email is stored without the org prefix. The login call and the saved login
                // details use the prefixed form.
                prefs.setEmail(params[0]);

                // The map is cleared first so the create fields, including the user JSON, do not
                // travel with the login request.
                httpParams.clear();
                if (!isSocialSignup) {
                    httpParams.put("email", emailPrefix + params[0]);
                    httpParams.put("password", params[1]);
                } else {
                    httpParams.put("email", emailPrefix + getIntent().getStringExtra("EMAIL_ID"));
                    httpParams.put("fname", getIntent().getStringExtra("FNAME"));
                    httpParams.put("group", getIntent().getStringExtra("group"));

                    if (getIntent().getStringExtra("group").equals("fb")) {
                        httpParams.put("accessToken",
                                getIntent().getStringExtra("accessToken"));
                        httpParams.put("userID", getIntent().getStringExtra("userID"));
                    } else {
                        httpParams.put("id_token", getIntent().getStringExtra("id_token"));
                    }
                }

                httpParams.put("app", "android");
                httpParams.put("deviceId", AppUtils.getDeviceId(UserSignUpActivity.this));
                httpParams.put("model", app.getDeviceModel());
                httpParams.put("osversion", app.getOsVersion());
                if (prefs.getPubId().length() > 0) {
                    httpParams.put("pubId", prefs.getPubId());
                }

                try {
                    httpResponse = ApiClient.post("login", httpParams);
                    if (httpResponse.getStatusCode() == 200) {

                        // _id, userId and authToken are required, and a missing one throws and
                        // ends as "failure". The microservice and community tokens are optional
                        // and become an empty string when missing.
                        JSONObject jsonResp = new JSONObject(httpResponse.getBody());
                        String userEmail = "";
                        if (jsonResp.has("userEmail")) {
                            userEmail = jsonResp.getString("userEmail");
                        } else {
                            userEmail = emailPrefix + params[0];
                        }
                        app.setSessionId(jsonResp.getString("_id"));
                        app.setUserId(jsonResp.getString("userId"));
                        app.setAuthToken(jsonResp.getString("authToken"));
                        app.setMicroserviceAuthToken(jsonResp.optString("microserviceAuthToken"));
                        app.setCommunityToken(jsonResp.optString("communityToken"));

                        // Downloaded books win when both lists are present. Courses are read only
                        // when the books key is missing.
                        if (jsonResp.has("downloadedBooks")) {
                            JSONArray alreadyDownloaded = jsonResp
                                    .getJSONArray("downloadedBooks");
                            prefs.setDownloadedBooks(alreadyDownloaded.toString());
                            prefs.syncDownloadedBooks(
                                    UserSignUpActivity.this, jsonResp.getString("userId"));
                        } else if (jsonResp.has("downloadedCourses")) {
                            JSONArray alreadyDownloaded = jsonResp
                                    .getJSONArray("downloadedCourses");
                            prefs.setDownloadedCourses(alreadyDownloaded.toString());
                        }

                        prefs.saveLoginDetails(userEmail, params[1], jsonResp.optString("phone", ""),
                                "", jsonResp.getString("userId"),
                                jsonResp.getString("authToken"));
                        prefs.setLoginGroup(getIntent().getStringExtra("group"));
                        AppUtils.setUserAccess(prefs.getUserAccess());
                        httpParams.clear();
                        // The response is reset to the default status so a failed profile GET is
                        // not read as the login's 200.
                        httpResponse = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                        try {
                            httpResponse = ApiClient.get("/user/getById", httpParams);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                        }
                        if (httpResponse.getStatusCode() == 200) {
                            // Parse the user profile
                            jsonObj = new JSONObject(httpResponse.getBody());
                            // The loginToken is stored only when the profile includes it. The
                            // whole profile JSON is saved for the prefs.getUserValue calls in
                            // onPostExecute.
                            if (jsonObj.has("loginToken")) {
                                prefs.setLoginToken(jsonObj.getString("loginToken"));
                            }
                            prefs.setUserProfile(jsonObj.toString());
                            retVal = 200;
                        } else {
                            retVal = 202;
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if (httpResponse.getStatusCode() == 400) {
                errorMessage = httpResponse.getBody();
                return "400";
            }

            switch (retVal) {
                case 200:
                    return "200";
                case 202:
                    return "202";
                default:
                    return "failure";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The analytics values come from prefs written in doInBackground. The Firebase SIGN_UP
            // event is always logged, while the Segment identify and track calls need
            // isAnalyticsEnabled. createdAt uses a 12-hour clock with AM/PM.
            if (result.equals("200")) {
                // Send the details of the signup user to analytics for the purposes of tracking
                String name = prefs.getUserValue("fname");
                String email = prefs.getUserEmail();
                String phone = prefs.getUserValue("phone");
                String createdAt = AppUtils.formatDate(System.currentTimeMillis(),
                        "dd/MM/yyyy hh:mm aaa");
                String trackingSource = prefs.getUtmSource();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(UserSignUpActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "User Sign");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, email);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                if (app.isAnalyticsEnabled()) {
                    Analytics.with(UserSignUpActivity.this).identify(app.getUserId(),
                            new Traits().putName(name).putEmail(email).putPhone(phone)
                                    .putCreatedAt(createdAt), null);

                    Analytics.with(UserSignUpActivity.this)
                            .track(
                                    "user_sign_up",
                                    new Properties()
                                            .putValue("name", name)
                                            .putValue("phone", phone)
                                            .putValue("email", email)
                                            .putValue("createdAt", createdAt)
                                            .putValue("deviceCategory",
                                                    prefs.getStoredString("device_category"))
                                            .putValue("utmSource", trackingSource)
                                            .putValue("deviceType", "Android"));
                }

                // The keyboard is hidden before leaving so it does not stay open over the next
                // screen.
                View view = UserSignUpActivity.this.getCurrentFocus();
                if (view != null) {
                    ((InputMethodManager) UserSignUpActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Routing order: a course URL opens the web view and this screen stays open. A
                // "true" cart opens billing. Otherwise HomeActivity opens unless bookEntityFlag is
                // set, in which case this screen simply finishes.
                if (courseWebUrl != null) {
                    Intent mIntent = AppUtils.getWebViewIntent(UserSignUpActivity.this);
                    mIntent.putExtra("COURSE_WEB_URL", courseWebUrl);
                    startActivity(mIntent);
                } else {
                    if (cartReady != null && cartReady.equals("true")) {
                        Intent mIntent = new Intent(UserSignUpActivity.this,
                                BillingDetailsActivity.class);
                        startActivity(mIntent);
                    } else {
                        if (!bookEntityFlag) {
                            Intent mIntent = new Intent(UserSignUpActivity.this, HomeActivity.class);
                            String tabToGo;
                            // The home tab is chosen in this order: the passed GO_TO_TAB, then a
                            // custom home tab, then STORE when the store is home, then the default
                            // tab.
                            if (goToTab != null) {
                                tabToGo = goToTab;
                            } else if (prefs.hasCustomHomeTab()) {
                                tabToGo = AppUtils.getCustomHomeTab(UserSignUpActivity.this);
                            } else {
                                if (prefs.isStoreHome()) {
                                    tabToGo = HomeTab.STORE.name();
                                } else {
                                    tabToGo = AppUtils.getDefaultHomeTab(UserSignUpActivity.this);
                                }
                            }
                            mIntent.putExtra("GO_TO_TAB", tabToGo);
                            mIntent.putExtra("IS_FROM_LOGIN_REGISTER", true);
                            startActivity(mIntent);
                        }
                    }
                    finish();
                }
            } else if (result.equalsIgnoreCase("400") && !errorMessage.isEmpty()) {
                Toast.makeText(UserSignUpActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UserSignUpActivity.this,
                        app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The referral text is read whatever the input's visibility, so a code typed and then
            // hidden by the checkbox is still sent.
            referralCode = referralInput.getText().toString();
            // progressDialog is shared with uploadFile. The sign-up message is set only when the
            // dialog is created here.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(UserSignUpActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.signing_up_message, "signing_up_message"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * params[0] is the phone with country code and params[1] is the email. It returns "true",
     * "false", or the server's message when the response flag is false. onPostExecute handles each
     * of these differently.
     */
    private class SendOtpTask extends AsyncTask<String, Void, String> {
        String phoneNumber;

        @Override
        protected String doInBackground(String... params) {
            HttpResponse httpResponse = new HttpResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> httpParams = new HashMap<String, String>();
            phoneNumber = params[0];
            httpParams.put("email", params[1]);
            // Spaces are removed only for the request. phoneNumber keeps the text as passed, for
            // the "sent on" status message.
            httpParams.put("phone", params[0].replaceAll(" ", ""));
            httpParams.put("token", "YOUR_OTP_API_TOKEN");
            try {
                httpResponse = ApiClient.post("signup/mobile/sendotp", httpParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (httpResponse.getStatusCode() == 200) {
                // inflate json and check if response = true
                // extract message
                try {
                    JSONObject jsonObject = new JSONObject(httpResponse.getBody());
                    // A false response flag returns the server message, which onPostExecute shows
                    // after closing the dialog. On success the OTP is kept in expectedOtp for
                    // onOtpEntered.
                    if (!jsonObject.getBoolean("response")) {
                        return jsonObject.getString("message");
                    } else {
                        expectedOtp = jsonObject.getString("otp");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unreadable 200 body counts as a failed send, the same as a non-200
                    // status.
                    return "false";
                }
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {

            // A resend tells the dialog it has finished before the new status message is set.
            if (resendPending) {
                resendPending = false;
                otpDialog.onResendComplete();
            }

            if (result.equals("true")) {
                otpDialog.setStatusMessage(
                        app.getFormattedString(R.string.otp_sent_on, "otp_sent_on", phoneNumber));
            } else if (result.equals("false")) {
                // On failure the dialog is dismissed and its field set to null, so the next send
                // builds a new dialog.
                if (otpDialog != null && otpDialog.getDialog() != null) {
                    otpDialog.getDialog().dismiss();
                    otpDialog = null;
                }
                Toast.makeText(UserSignUpActivity.this,
                        app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (otpDialog != null && otpDialog.getDialog() != null) {
                    otpDialog.getDialog().dismiss();
                    otpDialog = null;
                }
                Toast.makeText(UserSignUpActivity.this, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only the sign-up task is cancelled, so its onPostExecute cannot start another screen
        // after destroy.
        if (signUpTask != null) {
            signUpTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Only shows or hides the input and keeps its text. SignUpTask reads the text either way.
     */
    private void toggleReferralCode(View view) {
        if (((CheckBox) view).isChecked()) {
            referralInput.setVisibility(View.VISIBLE);
        } else {
            referralInput.setVisibility(View.GONE);
        }
    }

    private void onFileUploadClick(String key, View view) {
        pickImage(key);
    }

    /**
     * DatePicker months start at 0, so 1 is added, and month and day get a leading zero below 10.
     * A year Y with month index 2 and day 7 becomes "Y-03-07".
     */
    private static void formatDate(EditText dobEditText, DatePicker view, int year, int month,
                                   int day) {
        month += 1;
        String monthFormatted = "", dayFormatted = "";
        if (month < 10) {
            monthFormatted = "0";
        }
        monthFormatted += month + "";
        if (day < 10) {
            dayFormatted = "0";
        }

        dayFormatted += day + "";
        dobEditText.setText(year + "-" + monthFormatted + "-" + dayFormatted);
    }

    /**
     * Always opens on today's date, even when the field already holds a date.
     */
    private void showDatePicker(EditText dobEditText, View view) {
        final Calendar calendar = Calendar.getInstance();
        dobYear = calendar.get(Calendar.YEAR);
        dobMonth = calendar.get(Calendar.MONTH);
        dobDay = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dob = new DatePickerDialog(this,
                (view1, year, month, dayOfMonth) -> formatDate(dobEditText, view1, year, month, dayOfMonth), dobYear, dobMonth, dobDay);
        dob.show();
    }

    private void onSignUpClick(View view) {
        attemptSignUp(true, false);
    }


    /**
     * Passes the routing extras on so the login screen can finish the same flow.
     * overridePendingTransition comes after startActivity and finish so the custom animation
     * applies to this change.
     */
    private void openLogin(View view) {
        Intent loginIntent = new Intent(UserSignUpActivity.this, LoginActivity.class);
        loginIntent.putExtra("IS_CART_READY", cartReady);
        loginIntent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        if (goToTab != null) {
            loginIntent.putExtra("GO_TO_TAB", goToTab);
        }
        if (courseWebUrl != null) {
            loginIntent.putExtra("COURSE_WEB_URL", courseWebUrl);
        }
        startActivity(loginIntent);
        finish();
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    /**
     * Moves focus to the view passed as argument
     *
     * @param view
     */
    private void focusView(View view) {
        // The keyboard is forced open only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * pendingFileField is set before the permission check. When permission is missing, the request
     * is made and nothing is picked, so the user has to tap upload again. The chooser's result
     * comes back with request code 0.
     */
    private void pickImage(String fieldName) {
        pendingFileField = fieldName;
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent = new Intent();
        } else {
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!AppUtils.hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                return;
            } else {
                intent = new Intent();
            }
        }
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent,
                app.getLocalizedString(R.string.select_image, "select_image")), 0);
    }

    @Override
    public void onOtpEntered(String otp) {
        // A null expectedOtp means no send has succeeded, so every code is rejected. A match runs
        // attemptSignUp again with all checks, but skips OTP and marks the phone as verified.
        if (expectedOtp != null && expectedOtp.equals(otp)) {
            attemptSignUp(false, true);
        } else {
            Toast.makeText(this, app.getLocalizedString(R.string.invalid_otp, "invalid_otp"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the phone input's whole filter array with a single 10-character limit.
     */
    public void setPhoneMaxLength() {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(10);
        phoneInput.setFilters(fArray);
    }

    @Override
    public void onOtpResendRequested() {
        // The current dialog is dismissed and cleared so showOtpDialog builds a new one. The
        // resend runs attemptSignUp again with sendOtp true, which starts a new SendOtpTask.
        if (otpDialog != null) {
            otpDialog.getDialog().dismiss();
            otpDialog = null;
        }
        resendPending = true;
        attemptSignUp(true, false);
    }

    /**
     * Sends the image bytes to "/myprofile/upload/" plus the field key. On a 200 it reads
     * "fileName" from the response. onPostExecute stores that name in uploadedFiles and shows the
     * local name in the field, which is what makes the field count as filled.
     */
    public void uploadFile(final String fieldName, final String name, final String mimeType, final byte[] fileBytes) {
        new AsyncTask<Void, Void, String>() {
            String fileName = "";

            @Override
            protected String doInBackground(Void... params) {
                // Stays "false" for any status other than 200. An exception, including a response
                // without fileName, also gives "false".
                String response = "false";
                // Map to store the params
                Map<String, String> paramsMap = new HashMap<String, String>();

                try {
                    HttpResponse httpResponse = ApiClient.doFileUploadRequest("/myprofile/upload/" + fieldName, paramsMap, fileBytes, name, mimeType);
                    // Fetch the response code and respond back accordingly
                    if (httpResponse.getStatusCode() == 200) {
                        JSONObject resp = new JSONObject(httpResponse.getBody());
                        fileName = resp.getString("fileName");
                        response = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // The shared dialog is set to null after dismiss, so the next task builds a new
                // one with its own message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (result.equalsIgnoreCase("true")) {
                    uploadedFiles.put(fieldName, fileName);
                    EditText editText = innerContainer.findViewWithTag(fieldName);
                    editText.setText(name);
                } else {
                    Toast.makeText(UserSignUpActivity.this,
                            app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(UserSignUpActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                // The message is set every time, because the dialog may have been built by
                // SignUpTask with the sign-up text.
                progressDialog.setMessage(
                        app.getLocalizedString(R.string.updating, "updating"));

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Handles the image picker result. requestCode is not checked, and any RESULT_OK with data is
     * treated as an image for pendingFileField.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String fileName = "";
            Uri selectedImageUri;
            Bitmap bitmap = null;
            if (data.getData() != null) {
                selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // No row, or no DATA column, gives a null path. Then no bitmap is decoded and
                    // the unsupported-file toast appears.
                    String selectedImagePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    if (selectedImagePath != null && selectedImagePath.length() > 0) {
                        fileName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);
                        // The first decode reads only the bounds. Then the sample size for a 120
                        // by 120 target is capped at 8 before the real decode. A computed size of
                        // 16 is used as 8.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        AppUtils.decodeImage(this, selectedImageUri, options);
                        int sampleSize = AppUtils.calculateInSampleSize(options, 120, 120);
                        options.inSampleSize = (sampleSize > 8) ? 8 : sampleSize;
                        options.inJustDecodeBounds = false;
                        bitmap = AppUtils.decodeImage(this, selectedImageUri, options);
                    }
                }
                ContentResolver cR = getContentResolver();
                String mimeType = cR.getType(data.getData());
                if (bitmap != null && !fileName.isEmpty() && pendingFileField != null
                        && pendingFileField.length() > 0) {

                    // The bitmap is compressed at quality 100 and uploaded only when a bitmap, a
                    // file name and a pending field key are all present.
                    byte[] bytes = AppUtils.bitmapToByteArray(bitmap, 100);
                    uploadFile(pendingFileField, fileName,
                            mimeType, bytes);
                }
            }
            // A missing data URI or a failed decode leaves bitmap null, so the user sees the
            // unsupported-file message.
            if (bitmap == null) {
                Toast.makeText(this,
                        app.getLocalizedString(R.string.unsupported_file_alert,
                                "unsupported_file_alert"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
