/*
 * Collects the remaining profile details a signed-in user must supply (name, password, an optional
 * phone number, a referral code and any profile fields configured in app settings) and posts them
 * to the server before opening the home screen. onCreate reads the userProfileFields array and
 * inflates one input per field, tagging each input with the field key. submitDetails later finds
 * those inputs by tag, validates them and fills the shared userData object. When mobile
 * verification is enabled, submitDetails first runs SendOtpTask and shows OtpDialogFragment, and a
 * matching code calls submitDetails again with phoneVerified true, which then fetches IP info and
 * runs SignUpTask. File fields go through openImagePicker, onActivityResult and uploadFile, which
 * records the server's file name for the later submission.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.swadcooking.android.R;

import utils.AppUtils;
import utils.IpInfoProvider;
import utils.PreferenceHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.discussion.OtpDialogFragment;


import models.ErrorResponse;

import navigation.HomeTab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.HttpResponse;

/**
 * Implements OtpDialogListener so the OTP dialog can report an entered code or a resend request
 * back to this activity, which then re-enters submitDetails.
 */
public class CompleteUserDetailsActivity extends AppCompatActivity implements OtpDialogFragment.OtpDialogListener {
    ApplicationLevel appLevel;
    private PreferenceHelper session;
    private EditText passwordEdit, nameEdit, phoneEdit, referralEdit;
    private LinearLayout innerContainer;
    private TextInputLayout nameLayout, passwordLayout;

    /**
     * Created lazily by showProgress and shared by the signup and upload tasks. uploadFile sets it
     * back to null after dismissing it, so the next showProgress call builds a fresh dialog.
     */
    public ProgressDialog progressDialog;
    private CountryCodePicker countryPicker;

    /**
     * Filled only by a successful IpInfoProvider callback. It stays null when the lookup fails,
     * and SignUpTask then leaves ipInfo out of userData.
     */
    private JSONObject ipInfo = null;
    /**
     * Both flags are set only by the profile-field loop in onCreate. submitDetails reads them to
     * decide whether to walk the dynamic fields and whether phone checks and the OTP flow apply.
     */
    private boolean hasProfileFields = false;
    private boolean hasPhoneField = false;

    String privacyUrl = "";
    String termsUrl = "";
    String phoneLabel = "";
    /**
     * Lives for the whole activity, so it carries over between submit attempts. Each attempt
     * overwrites the keys it puts, and any key it does not put again keeps the value from the
     * earlier attempt.
     */
    private JSONObject userData = new JSONObject();
    /**
     * When true, the phone input is capped at ten characters in onCreate, and submitDetails
     * rejects any length other than ten.
     */
    private boolean limitPhoneToTenDigits = false;
    private RequestManager imageLoader;

    /**
     * Set by openImagePicker before the picker opens. onActivityResult uses the key to start
     * uploadFile, and uploadFile shows the preview in the stored view.
     */
    private String pendingUploadKey;
    private ImageView pendingImageView;

    private SendOtpTask otpTask;
    private OtpDialogFragment otpDialog;
    /**
     * Written by SendOtpTask on its background thread from the server response. onOtpEntered
     * compares the user's entry against it.
     */
    private String otp;
    private int pickerYear, pickerMonth, pickerDay;
    /**
     * Maps a profile field key to the file name the server returned from uploadFile. submitDetails
     * sends this name, not the text shown in the field.
     */
    private HashMap<String, String> uploadedFileNames = new HashMap<>();

    /**
     * Set by onOtpResendRequested so that the next SendOtpTask result also calls onResendComplete
     * on the dialog.
     */
    boolean resendPending = false;

    /**
     * Keeps a single dialog that cannot be cancelled by back or outside touches while a task runs.
     * Repeated calls only change the message, because show is skipped when the dialog is already
     * visible.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Text made only of whitespace counts as empty after trim. Disabling the error on success
     * removes the error slot from the layout.
     */
    private boolean validateName() {
        if (nameEdit.getText().toString().trim().isEmpty()) {
            nameLayout.setError(appLevel.getLocalizedString(R.string.valid_name_alert, "valid_name_alert"));
            focusView(nameEdit);
            return false;
        }
        nameLayout.setError(null);
        nameLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: empty, then the character
     * rule (only when the session enables it), then length. For example, "abc" with acceptable
     * characters fails on the length rule, since 3 is less than 6. The text is trimmed for these
     * checks, but submitDetails sends the untrimmed text.
     */
    private boolean validatePassword() {
        String pwd = passwordEdit.getText().toString().trim();
        if (pwd.isEmpty()) {
            passwordLayout.setError(appLevel.getLocalizedString(R.string.please_enter_password, "please_enter_password"));
        } else if (session.isPasswordStrengthCheckEnabled() && !AppUtils.isValidPasswordCharacters(pwd)) {
            passwordLayout.setError(appLevel.getLocalizedString(R.string.error_password_character, "error_password_character"));
        } else if (pwd.length() < 6) {
            passwordLayout.setError(appLevel.getLocalizedString(R.string.error_password_length, "error_password_length"));
        } else {
            passwordLayout.setError(null);
            passwordLayout.setErrorEnabled(false);
            return true;
        }
        focusView(passwordEdit);
        return false;
    }

    /**
     * Cancelling the previous task means its result goes to onCancelled and never to
     * onPostExecute, so only the newest request updates the dialog. A dialog that is already added
     * is dismissed before show is called again, because a fragment cannot be shown twice while it
     * is attached.
     */
    private void startOtpFlow(String phone, String email) {
        if (otpTask != null) otpTask.cancel(true);
        otpTask = new SendOtpTask();
        otpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, email);

        if (otpDialog == null) {
            otpDialog = new OtpDialogFragment();
        } else if (otpDialog.isAdded()) {
            otpDialog.dismiss();
        }
        otpDialog.setListener(this);
        otpDialog.setCancelable(false);
        otpDialog.show(getSupportFragmentManager(), otpDialog.getTag());
    }

    /**
     * sendOtp is true on the first tap and chooses the OTP path when verification is enabled.
     * onOtpEntered calls this again with sendOtp false and phoneVerified true, so the second pass
     * goes straight to signup and records the phone as verified.
     */
    private void submitDetails(boolean sendOtp, boolean phoneVerified) {
        if (!validateName()) return;
        if (!validatePassword()) return;

        // Uses the untrimmed text, so a phone made only of spaces passes this check.
        if (hasPhoneField && phoneEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (limitPhoneToTenDigits && hasPhoneField && phoneEdit.getText().length() != 10) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert"), Toast.LENGTH_SHORT).show();
            return;
        }

        // The email comes from the session, because onCreate hides the email input.
        final String email = session.getUserEmail();
        final String password = passwordEdit.getText().toString();
        final String name = nameEdit.getText().toString();

        // Walks the same userProfileFields entries, with the same signup/my-courses filter, that
        // onCreate used to build views, so each key normally has a view tagged with it.
        if (hasProfileFields) {
            // Copy the dynamic signup fields into userData and collect the required ones left empty
            try {
                JSONObject appSettings = session.getAppSettings();
                JSONArray profileArray = appSettings.getJSONArray("userProfileFields");
                String missing = "";

                for (int i = 0; i < profileArray.length(); i++) {
                    JSONObject field = profileArray.getJSONObject(i);
                    if (!field.optBoolean("isPartOfSignup", false) && !field.optBoolean("isPartOfMyCourses", false)) continue;

                    String key = field.getString("key");
                    boolean isRequired = field.optBoolean("isRequired", false);

                    // Name is taken from nameEdit and added as fname by SignUpTask, so the dynamic
                    // entry is skipped here.
                    if (key.equalsIgnoreCase("fname")) continue;

                    // A non-empty phone is stored with the picker's code in front and all spaces
                    // removed, so "+1" with "555 0100" becomes "+15550100". phoneVerified is added
                    // only in this case. An empty phone is stored as an empty string.
                    if (key.equalsIgnoreCase("phone")) {
                        if (!phoneEdit.getText().toString().isEmpty()) {
                            String phone = countryPicker.getSelectedCountryCodeWithPlus() + phoneEdit.getText();
                            userData.put(key, phone.replaceAll(" ", ""));
                            userData.put("phoneVerified", phoneVerified);
                        } else {
                            userData.put("phone", "");
                        }
                        continue;
                    }

                    // If no view carries this tag, none of the instanceof branches match and the
                    // field is skipped without being counted as missing.
                    View tagView = innerContainer.findViewWithTag(key);

                    // For file fields the EditText holds the local file name that uploadFile wrote
                    // into it, while the value sent is the server name from uploadedFileNames.
                    if (tagView instanceof EditText && field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
                        EditText editText = (EditText) tagView;
                        if (editText.getText().length() <= 0) {
                            if (isRequired) missing = missing + ", " + field.getString("displayName");
                        } else {
                            userData.put(key, uploadedFileNames.get(key));
                        }
                    } else if (tagView instanceof EditText) {
                        EditText editText = (EditText) tagView;
                        if (editText.getText().length() <= 0) {
                            if (isRequired) missing = missing + ", " + field.getString("displayName");
                        } else {
                            userData.put(key, editText.getText());
                        }
                    } else if (tagView instanceof Spinner) {
                        Spinner spinner = (Spinner) tagView;
                        // A selected item whose text equals the field's displayName is treated as
                        // no choice: it counts as missing when the field is required and is
                        // otherwise left out of userData.
                        if (isRequired && spinner.getSelectedItem().toString().equalsIgnoreCase(field.getString("displayName"))) {
                            missing = missing + ", " + field.getString("displayName");
                        } else if (!spinner.getSelectedItem().toString().equalsIgnoreCase(field.getString("displayName"))) {
                            userData.put(key, spinner.getSelectedItem().toString());
                        }
                    } else if (tagView instanceof RadioGroup) {
                        RadioGroup radioGroup = (RadioGroup) tagView;
                        // When no button is checked, getCheckedRadioButtonId returns View.NO_ID
                        // and findViewById returns null, which leads to the required check.
                        RadioButton selected = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                        if (selected != null) {
                            userData.put(key, selected.getText().toString());
                        } else if (isRequired) {
                            missing = missing + ", " + field.getString("displayName");
                        }
                    }
                }

                // Each missing name is added with a leading ", ", so "Age" and "City" build ",
                // Age, City", and substring(1) passes " Age, City" into the formatted alert.
                if (missing.length() != 0) {
                    String alert = appLevel.getFormattedString(R.string.please_enter_s, "please_enter_s", missing.substring(1));
                    AppUtils.showAlertDialog(this, appLevel.getLocalizedString(R.string.error, "error"), alert);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The OTP path runs only on the first pass and only when there is a phone field and the
        // userMobileVerify feature is on. It sends the number with the country code but without
        // removing spaces; SendOtpTask strips them.
        if (sendOtp && hasPhoneField && session.isFeatureEnabled("userMobileVerify")) {
            String phone = phoneEdit.getText().toString();
            if (phone.isEmpty()) {
                AppUtils.showAlertDialog(this, appLevel.getLocalizedString(R.string.error, "error"), appLevel.getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
            } else {
                String fullPhone = countryPicker.getSelectedCountryCodeWithPlus() + phone;
                startOtpFlow(fullPhone, email);
            }
        } else {
            // Both callbacks start SignUpTask, so a failed IP lookup never blocks signup; it only
            // leaves ipInfo null.
            showProgress(appLevel.getLocalizedString(R.string.update_user_details, "update_user_details"));
            IpInfoProvider.INSTANCE.fetchIpInfo(new IpInfoProvider.IpInfoCallback() {
                @Override
                public void onFailure(ErrorResponse e) {
                    new SignUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, name);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    ipInfo = json;
                    new SignUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, name);
                }
            });
        }
    }

    /**
     * Shows the referral input only while the box is checked. SignUpTask still reads the field's
     * text whatever its visibility.
     */
    private void onReferralCheckChanged(View v) {
        if (((CheckBox) v).isChecked()) {
            referralEdit.setVisibility(View.VISIBLE);
        } else {
            referralEdit.setVisibility(View.GONE);
        }
    }

    /**
     * The clicked view is not used; only the field key and its preview image are passed on.
     */
    private void onUploadClicked(String fieldKey, ImageView imageView, View v) {
        openImagePicker(fieldKey, imageView);
    }

    /**
     * The month from the picker is zero-based, so one is added, and month and day are padded to
     * two digits. Month 0 and day 5 give the suffix "-01-05", producing year-MM-DD text. The
     * DatePicker argument is not used.
     */
    private static void setDateText(EditText editText, DatePicker view, int year, int month, int day) {
        String monthStr = month + 1 < 10 ? "0" + (month + 1) : (month + 1) + "";
        String dayStr = day < 10 ? "0" + day : day + "";
        editText.setText(year + "-" + monthStr + "-" + dayStr);
    }

    /**
     * The dialog always opens on today's date. The picker fields hold the date of the last opening
     * and are not read anywhere else.
     */
    private void showDatePicker(EditText editText, View view) {
        final Calendar calendar = Calendar.getInstance();
        pickerYear = calendar.get(Calendar.YEAR);
        pickerMonth = calendar.get(Calendar.MONTH);
        pickerDay = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateListener = (view1, year, monthOfYear, dayOfMonth) ->
                setDateText(editText, view1, year, monthOfYear, dayOfMonth);

        new DatePickerDialog(this, dateListener, pickerYear, pickerMonth, pickerDay).show();
    }

    /**
     * The first pass requests an OTP, so a verified phone number is only recorded later through
     * onOtpEntered.
     */
    private void onSubmitClicked(View v) {
        submitDetails(true, false);
    }

    /**
     * The keyboard mode is changed only when the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * It is attached to both the name and password inputs, but only the password input reacts.
     */
    private class FieldTextWatcher implements TextWatcher {
        private View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // Each edit re-runs password validation, so its error updates live and focusView keeps
            // focus on the password input.
            if (view.getId() == R.id.signup_password) {
                validatePassword();
            }
        }
    }

    /**
     * The key and preview view are stored before the permission check, so they are already set
     * when the picker result arrives.
     */
    private void openImagePicker(String fieldKey, ImageView imageView) {
        pendingUploadKey = fieldKey;
        pendingImageView = imageView;

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // From Android 13 the image-read permission replaces the storage-write permission that
            // older versions check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
            // When permission is missing, it is requested with code 1 and the method returns
            // without opening the picker.
            if (!AppUtils.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, 1);
                return;
            } else {
                intent = new Intent();
            }
        } else {
            intent = new Intent();
        }

        // Opens the pick action for any image type inside a chooser with request code 0.
        // onActivityResult does not check this code and handles any OK result.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, appLevel.getLocalizedString(R.string.select_image, "select_image")), 0);
    }

    /**
     * otp stays null until a send succeeds, so any code entered before then is rejected. The
     * comparison is exact and case-sensitive.
     */
    @Override
    public void onOtpEntered(String otpEntered) {
        if (otp != null && otp.equals(otpEntered)) {
            submitDetails(false, true);
        } else {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.invalid_otp, "invalid_otp"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The result is "true" when an OTP was received, "false" on a network or parse failure or a
     * non-200 status, or otherwise the server's own message when it answers response false.
     */
    private class SendOtpTask extends AsyncTask<String, Void, String> {
        String phone;

        @Override
        protected String doInBackground(String... params) {
            // Initialised here so res is never null when the post throws and the status check
            // still runs.
            HttpResponse res = new HttpResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> map = new HashMap<>();
            phone = params[0];
            // The phone number keeps its spaces for the "sent to" message, but spaces are stripped
            // for the request.
            map.put("phone", params[0].replaceAll(" ", ""));
            map.put("token", "YOUR_API_TOKEN");
            try {
                res = ApiClient.post("signup/mobile/sendotp", map);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (res.getStatusCode() == 200) {
                try {
                    JSONObject response = new JSONObject(res.getBody());
                    // A server refusal returns its message, which onPostExecute shows as a toast
                    // after closing the dialog.
                    if (!response.getBoolean("response")) return response.getString("message");
                    otp = response.getString("otp");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // After a resend, the dialog created by the new startOtpFlow is told that the resend
            // has finished, before the status message is set.
            if (resendPending) {
                resendPending = false;
                otpDialog.onResendComplete();
            }
            // On success, the dialog stays open and shows where the code was sent. On either
            // failure branch, the dialog is closed and cleared so the next startOtpFlow builds a
            // new one.
            if (result.equals("true")) {
                otpDialog.setStatusMessage(appLevel.getFormattedString(R.string.otp_sent_on, "otp_sent_on", phone));
            } else if (result.equals("false")) {
                if (otpDialog != null && otpDialog.getDialog() != null) {
                    otpDialog.getDialog().dismiss();
                    otpDialog = null;
                }
                Toast.makeText(CompleteUserDetailsActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                if (otpDialog != null && otpDialog.getDialog() != null) {
                    otpDialog.getDialog().dismiss();
                    otpDialog = null;
                }
                Toast.makeText(CompleteUserDetailsActivity.this, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The referral code is read when the task object is constructed, before doInBackground runs on
     * the worker thread.
     */
    private class SignUpTask extends AsyncTask<String, Void, String> {
        String referralCode = referralEdit.getText().toString();

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> requestParams = new HashMap<>();
            try {
                session.loadUserSession();
                String emailPrefix = session.getEmailPrefix() + "-";
                userData.put("password", params[1]);
                userData.put("email", emailPrefix + params[0]);
                userData.put("type", "external");
                userData.put("role", "student");
                userData.put("fname", params[2]);
                userData.put("signUp", "true");
                // These keys are added on top of the dynamic fields already in userData, so a
                // profile field keyed the same as one of them is overwritten.
                try {
                    if (ipInfo != null) {
                        userData.put("ipInfo", ipInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The referral code is sent only when referral is enabled for the session and the
                // input is not empty.
                if (session.isReferralEnabled() && !referralCode.isEmpty()) {
                    userData.put("referralCode", referralCode);
                }
                if (!session.getUtmSource().isEmpty()) {
                    userData.put("utmSource", session.getUtmSource());
                }
                // The whole userData object travels as one JSON string in the "userData" form
                // parameter.
                requestParams.put("userData", userData.toString());
                HttpResponse res = ApiClient.post("/users/" + appLevel.getUserId() + "/profile", requestParams);
                // Success needs two 200 responses in order: the profile post, then a fetch of the
                // updated user. Any other status or exception gives "false".
                if (res.getStatusCode() == 200) {
                    requestParams.clear();
                    HttpResponse profileResponse = ApiClient.get("/user/getById", requestParams);
                    if (profileResponse.getStatusCode() == 200) {
                        // The fetched profile and the password are saved to the session only after
                        // both requests have succeeded.
                        session.setUserProfile(profileResponse.getBody());
                        session.savePassword(params[1]);
                        return "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed but kept, so a later showProgress reuses the same instance.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            if (!result.equals("true")) {
                Toast.makeText(CompleteUserDetailsActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                return;
            }
            // Hides the keyboard from whichever view has focus before this screen is replaced.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            Intent startActivityHomeIntent = new Intent(CompleteUserDetailsActivity.this, HomeActivity.class);
            startActivityHomeIntent.putExtra("GO_TO_TAB", HomeTab.LIBRARY.name());
            // Clearing the task removes this activity and the rest of the back stack, so back from
            // home cannot return here. The extra asks home to open the library tab.
            startActivityHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The static flag is set before startActivity, so it is already in place when the home
            // screen starts.
            HomeScreenActivity.profileCompletePending = true;
            startActivity(startActivityHomeIntent);
        }

        /**
         * submitDetails has already shown the dialog, so this call only resets its message.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(appLevel.getLocalizedString(R.string.update_user_details, "update_user_details"));
        }
    }

    /**
     * Replaces every existing input filter on the phone input with a single ten-character limit.
     */
    public void limitPhoneLength() {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(10);
        phoneEdit.setFilters(filters);
    }

    /**
     * Runs on AsyncTask's default serial executor. The field key selects the upload endpoint and
     * later the input and map entry to update.
     */
    public void uploadFile(String profileFieldKey, final String filename, String mimeType, byte[] bytes) {
        new AsyncTask<Void, Void, String>() {
            String uploadedFileName;

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    String urlPath = "/users/" + profileFieldKey + "/uploadField";
                    Map<String, String> params = new HashMap<>();
                    HttpResponse response = ApiClient.doFileUploadRequest(urlPath, params, bytes, filename, mimeType);
                    if (response.getStatusCode() == 200) {
                        JSONObject json = new JSONObject(response.getBody());
                        uploadedFileName = json.getString("fileName");
                        return "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "false";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is set back to null here, unlike in SignUpTask, so the next
                // showProgress creates a new instance.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!s.equalsIgnoreCase("true")) {
                    Toast.makeText(CompleteUserDetailsActivity.this,
                            appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The server name is stored for submission, and the local file name is shown
                    // in the tagged EditText so the required-field check sees non-empty text.
                    uploadedFileNames.put(profileFieldKey, uploadedFileName);
                    ((EditText) innerContainer.findViewWithTag(profileFieldKey)).setText(filename);

                    // Without a pending preview view, the upload is recorded but no image is
                    // loaded.
                    if (pendingImageView == null) return;

                    // Query parameters are appended after any existing "?v=" query. "a.png"
                    // becomes "a.png?authToken=…&userId=…&orgId=…&mobile=mobile", while
                    // "a.png?v=2" continues with "&authToken=". The stored map entry keeps the
                    // plain name, because it was saved before these changes.
                    if (uploadedFileName.contains("?v=")) uploadedFileName += "&authToken=";
                    else uploadedFileName += "?authToken=";

                    uploadedFileName += appLevel.getAuthToken();
                    uploadedFileName += "&userId=" + appLevel.getUserId();
                    uploadedFileName += "&orgId=" + appLevel.getOrgId();
                    uploadedFileName += "&mobile=mobile";

                    String imagePath = ApiClient.getBaseUrl() + "profile/images/" + uploadedFileName;

                    // Integer.MIN_VALUE is Glide's original-size marker, so the preview loads
                    // without downscaling and fades in.
                    imageLoader.load(imagePath).transition(DrawableTransitionOptions.withCrossFade()).override(Integer.MIN_VALUE)
                            .into(pendingImageView);
                    pendingImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress(appLevel.getLocalizedString(R.string.updating, "updating"));
            }
        }.execute(null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Bitmap bm = null;
            String filename = "";
            String path = null;

            // Only results that carry a content URI are handled. Without one, bm stays null and
            // the unsupported-file toast is shown.
            if (data.getData() != null) {
                String[] projection = {MediaStore.Images.Media.DATA};

                Uri selectedImageUri = data.getData();
                // Reads the file path from the MediaStore DATA column. When the column is absent
                // or the cursor is empty, path stays null and nothing is decoded.
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst() && columnIndex >= 0) path = cursor.getString(columnIndex);
                    cursor.close();

                    if (path != null && path.length() > 0) {
                        // The file name is the text after the last slash of the path.
                        filename = path.substring(path.lastIndexOf("/") + 1);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the image bounds, which the sample-size
                        // calculation needs.
                        options.inJustDecodeBounds = true;
                        AppUtils.decodeImage(this, selectedImageUri, options);

                        // The sample size is computed for a 120 by 120 target and capped at 8, so
                        // the bitmap is reduced to at most one eighth per side.
                        options.inSampleSize = AppUtils.calculateInSampleSize(options, 120,
                                120);
                        if (options.inSampleSize > 8) options.inSampleSize = 8;
                        options.inJustDecodeBounds = false;

                        bm = AppUtils.decodeImage(this, selectedImageUri, options);
                    }
                }

                // The MIME type comes from the content resolver for the picked URI and is passed
                // unchanged to the upload.
                String mimeType = getContentResolver().getType(data.getData());
                if (bm != null && !filename.isEmpty()) {
                    // An upload starts only when a field key was stored by openImagePicker. The
                    // bitmap is re-encoded at quality 100 rather than sending the original file
                    // bytes.
                    if (pendingUploadKey != null && pendingUploadKey.length() > 0) {
                        byte[] bytes = AppUtils.bitmapToByteArray(bm, 100);
                        uploadFile(pendingUploadKey, filename, mimeType, bytes);
                    }
                }
            }
            // Shown whenever no bitmap was produced, whether from a missing URI, a missing path or
            // a failed decode.
            if (bm == null)
                Toast.makeText(this,
                        appLevel.getLocalizedString(R.string.unsupported_file_alert, "unsupported_file_alert"),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * super is never called, so back never leaves this screen; the user sees a reminder to
     * complete the profile instead.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this,
                appLevel.getLocalizedString(R.string.complete_profile_alert2, "complete_profile_alert2"),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses the signup layout and hides its login-only parts, then builds the dynamic profile
     * fields before wiring the phone and submit inputs that depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sign_up);
        appLevel = ApplicationLevel.getInstance();
        session = PreferenceHelper.getInstance(getApplicationContext());
        // Glide is bound to this activity's lifecycle, so preview loads stop when it is destroyed.
        imageLoader = Glide.with(this);

        LinearLayout phoneNumberContainer;
        TextView completeProfileLabel;
        TextView termsOfUseLabel;
        Button signupBtn;
        LinearLayout referralCodeContainer;
        CheckBox referralCheckBox;

        passwordEdit = findViewById(R.id.signup_password);
        nameEdit = findViewById(R.id.fname);
        innerContainer = findViewById(R.id.inner_container);
        phoneNumberContainer = findViewById(R.id.phone_number_container);
        phoneEdit = findViewById(R.id.phone_number_edt);
        countryPicker = findViewById(R.id.ccp);
        termsOfUseLabel = findViewById(R.id.terms_of_use);
        signupBtn = findViewById(R.id.signup_button);
        completeProfileLabel = findViewById(R.id.header);
        signupBtn.setText(appLevel.getLocalizedString(R.string.submit, "submit"));
        passwordEdit.setHint(appLevel.getLocalizedString(R.string.choose_password, "choose_password"));
        findViewById(R.id.already_user_button).setVisibility(View.GONE);
        findViewById(R.id.divider).setVisibility(View.GONE);
        findViewById(R.id.input_layout_signup_email).setVisibility(View.GONE);
        completeProfileLabel.setText(appLevel.getLocalizedString(R.string.signup_complete_details, "signup_complete_details"));

        referralCodeContainer = findViewById(R.id.referral_code_layout);
        referralCheckBox = findViewById(R.id.referral_checkbox);
        referralEdit = findViewById(R.id.referral_code);
        nameLayout = findViewById(R.id.input_layout_fname);
        passwordLayout = findViewById(R.id.input_layout_signup_password);

        passwordEdit.addTextChangedListener(new FieldTextWatcher(passwordEdit));
        nameEdit.addTextChangedListener(new FieldTextWatcher(nameEdit));

        // The name is prefilled from the stored user profile.
        String defaultName = session.getUserValue("fname");
        nameEdit.setText(defaultName);

        // The ten-digit phone limit depends only on whether the packageName string resource
        // contains a fixed marker.
        if (getResources().getString(R.string.packageName).contains("northfieldacademy")) {
            limitPhoneToTenDigits = true;
        }

        // When the org setting is "url", the configured terms and privacy links are used.
        // Otherwise both links are built from the app domain.
        if (session.getOrgSetting("termsofuse").equalsIgnoreCase("url")) {
            termsUrl = session.getOrgSetting("termsofuseURL");
            privacyUrl = session.getOrgSetting("privacypolicyURL");
        } else {
            termsUrl = "https://" + appLevel.getDomain() + "/termsofuse?mobile";
            privacyUrl = "https://" + appLevel.getDomain() + "/privacypolicy?mobile";
        }

        // The span offsets are tied to this exact text: 49 to 63 covers "Privacy Policy" up to the
        // end of the 63-character string, and 32 to 45 starts at "Terms". Changing the wording
        // means recomputing every offset.
        SpannableString ss = new SpannableString("By clicking Sign Up, I agree to Terms of use and Privacy Policy");
        ClickableSpan termsOfUseSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(CompleteUserDetailsActivity.this, WebviewActivity.class);
                intent.putExtra("TITLE", getString(R.string.termsofuse));
                intent.putExtra("URL", termsUrl);
                startActivity(intent);
            }
        };
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(CompleteUserDetailsActivity.this, WebviewActivity.class);
                intent.putExtra("TITLE", getString(R.string.privacypolicy));
                intent.putExtra("URL", privacyUrl);
                startActivity(intent);
            }
        };

        ss.setSpan(termsOfUseSpan, 32, 45, 0);
        ss.setSpan(privacyPolicySpan, 49, 63, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 32, 45, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 49, 63, 0);
        ss.setSpan(new UnderlineSpan(), 32, 45, 0);
        ss.setSpan(new UnderlineSpan(), 49, 63, 0);

        if (termsOfUseLabel != null) {
            termsOfUseLabel.setMovementMethod(LinkMovementMethod.getInstance());
            termsOfUseLabel.setText(ss, TextView.BufferType.SPANNABLE);
            termsOfUseLabel.setSelected(true);
        }

        // The checkbox listener is registered only when referral is enabled; otherwise the
        // container stays hidden.
        if (session.isReferralEnabled()) {
            referralCodeContainer.setVisibility(View.VISIBLE);
            referralCheckBox.setOnClickListener(this::onReferralCheckChanged);
        } else {
            referralCodeContainer.setVisibility(View.GONE);
        }

        // Build an input view for every profile field that belongs to signup
        try {
            JSONObject appSettings = session.getAppSettings();
            if (appSettings.has("userProfileFields")) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userProfileFields = appSettings.getJSONArray("userProfileFields");
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), AppUtils.dpToPx(this, 40));
                // setMargins works in pixels, not dp. This single LayoutParams object is shared by
                // every list field's container.
                layoutParams.setMargins(0, 25, 0, 0);

                for (int i = 0; i < userProfileFields.length(); i++) {
                    JSONObject field = userProfileFields.getJSONObject(i);
                    // The filter matches the one in submitDetails, so the two loops agree on which
                    // keys get views.
                    if (!field.optBoolean("isPartOfSignup", false) && !field.optBoolean("isPartOfMyCourses", false)) continue;

                    // Set for any matching field, including phone and fname, which get no dynamic
                    // view.
                    hasProfileFields = true;
                    String key = field.getString("key");

                    // Phone uses the fixed phone container instead of a dynamic view; its
                    // displayName becomes the hint when no phone is stored.
                    if (key.equalsIgnoreCase("phone")) {
                        hasPhoneField = true;
                        phoneLabel = field.getString("displayName");
                        continue;
                    }
                    if (key.equalsIgnoreCase("fname")) continue;

                    if (field.has("type") && field.getString("type").equalsIgnoreCase("list")) {
                        LinearLayout fieldContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
                        fieldContainer.setLayoutParams(layoutParams);
                        Spinner spinner = fieldContainer.findViewById(R.id.list_spinner);
                        // The key tag is how submitDetails finds this input again.
                        spinner.setTag(key);

                        // The option list is built from displayName and listValues, which is why
                        // submitDetails treats a selection equal to displayName as no choice.
                        List<String> listValues = AppUtils.buildListWithHint(
                                field.getString("displayName"), field.getJSONArray("listValues"));

                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                                this, android.R.layout.simple_spinner_item, listValues);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(spinnerArrayAdapter);
                        innerContainer.addView(fieldContainer);

                    } else if (field.has("type") && field.getString("type").equalsIgnoreCase("radio")) {
                        LinearLayout fieldContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
                        LinearLayout.LayoutParams radioLayout = new LinearLayout.LayoutParams(
                                AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        radioLayout.setMargins(10, 25, 0, 0);
                        fieldContainer.setLayoutParams(radioLayout);

                        TextView radioLabel = fieldContainer.findViewById(R.id.radio_button_label);
                        radioLabel.setText(field.getString("displayName"));
                        RadioGroup radioGroup = fieldContainer.findViewById(R.id.radio_group);
                        radioGroup.setTag(key);

                        JSONArray radioValues = field.getJSONArray("listValues");
                        for (int rbValue = 0; rbValue < radioValues.length(); rbValue++) {
                            RadioButton rb = new RadioButton(this);
                            // Each button gets a generated id so the group can report the checked
                            // one through getCheckedRadioButtonId.
                            rb.setId(View.generateViewId());
                            rb.setText(radioValues.getString(rbValue));
                            radioGroup.addView(rb);
                        }
                        innerContainer.addView(fieldContainer);

                    } else if (field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
                        LinearLayout fieldContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_file_upload_container, null);
                        LinearLayout.LayoutParams uploadLayout = new LinearLayout.LayoutParams(
                                AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        uploadLayout.setMargins(0, 25, 0, 20);
                        fieldContainer.setLayoutParams(uploadLayout);

                        ImageView imageView = fieldContainer.findViewById(R.id.img_file);
                        EditText editText = fieldContainer.findViewById(R.id.upload_button_label);
                        Button uploadBtn = fieldContainer.findViewById(R.id.dynamic_upload_button);
                        editText.setHint(field.getString("displayName"));
                        editText.setTag(key);
                        // The lambda captures this field's key and preview image, so each upload
                        // button targets its own field.
                        uploadBtn.setOnClickListener((View v) -> onUploadClicked(key, imageView, v));
                        innerContainer.addView(fieldContainer);

                    } else {
                        View fieldContainer = inflater.inflate(R.layout.dynamic_edit_text, null);
                        EditText editText = fieldContainer.findViewById(R.id.edit_text_view);
                        editText.setHint(field.getString("displayName"));
                        editText.setLayoutParams(new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        editText.setTag(key);

                        // Only "number" switches to the numeric keyboard. Every other type,
                        // including date, uses plain text input.
                        if (field.optString("type").equalsIgnoreCase("number")) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                        if (field.optString("type").equalsIgnoreCase("date")) {
                            // Making the field non-focusable stops typing, so a date can only be
                            // set through the picker, which writes year-MM-DD text.
                            editText.setFocusable(false);
                            editText.setOnClickListener(v -> showDatePicker(editText, v));
                        }
                        innerContainer.addView(fieldContainer);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The country is chosen from AppUtils.getCountryCode before the stored phone is split, so
        // the prefix check uses that country's code.
        if (hasPhoneField) {
            countryPicker.registerPhoneNumberTextView(phoneEdit);
            countryPicker.setDefaultCountryUsingNameCodeAndApply(AppUtils.getCountryCode(CompleteUserDetailsActivity.this));

            String phone = session.getUserValue("phone");
            if (!phone.isEmpty()) {
                String code = countryPicker.getSelectedCountryCodeWithPlus();
                // A stored number that starts with the selected code is shown without it: code
                // "+44" and stored "+447700" show "7700". Any other number is shown as stored.
                if (phone.startsWith(code)) {
                    phoneEdit.setText(phone.replace(code, ""));
                } else {
                    phoneEdit.setText(phone);
                }
            } else {
                phoneEdit.setHint(phoneLabel);
            }
            phoneNumberContainer.setVisibility(View.VISIBLE);
            if (limitPhoneToTenDigits) limitPhoneLength();
        } else {
            phoneNumberContainer.setVisibility(View.GONE);
        }

        // The submit listener is attached last, after every dynamic input has been added.
        signupBtn.setOnClickListener(this::onSubmitClicked);
    }

    /**
     * The current dialog is closed and cleared before submitDetails runs again, so startOtpFlow
     * builds a new dialog. resendPending makes the next SendOtpTask result call onResendComplete
     * on that new dialog.
     */
    @Override
    public void onOtpResendRequested() {
        if (otpDialog != null) {
            otpDialog.getDialog().dismiss();
            otpDialog = null;
        }
        resendPending = true;
        submitDetails(true, false);
    }
}
