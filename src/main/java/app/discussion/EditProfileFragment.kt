/*
 * Shows and edits the signed-in user's profile: onCreateView binds the views and loads the avatar,
 * then onViewCreated runs populateProfileFields, which adds one row per entry of the
 * userProfileFields setting, and bindFields, which fills the fixed name, email and phone fields
 * and wires the save button. A save click goes through submitProfile, which collects the generated
 * rows by their key tags and checks required ones, to uploadProfileData, which posts the result on
 * a background task. Picking a profile picture or a field file goes through launchImagePicker and
 * onActivityResult to uploadPhoto or uploadField. The flags set while building rows, the
 * fileValues map, the pending file target and one shared progress dialog carry state between these
 * steps.
 */
package app.discussion

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.HomeScreenActivity
import com.swadcooking.android.R

import utils.AppUtils
import utils.PreferenceHelper

import views.ViewUtils

import network.ApiClient
import network.HttpResponse

import java.io.IOException
import java.util.Calendar
import java.util.Date

import androidx.fragment.app.Fragment

import org.json.JSONException
import org.json.JSONObject

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * Most views are lateinit and bound in onCreateView, so every method that touches them must run
 * after it; the Glide request manager is nullable but is also set there, and the upload callbacks
 * use it with a non-null assertion.
 */
class EditProfileFragment : Fragment() {
    /**
     * Application-wide object read throughout for the user id, org id, auth token and localized
     * strings with a fallback key.
     */
    private lateinit var mApp: ApplicationLevel

    private var frameZoomOut: FrameLayout? = null
    private var frameZoomIn: FrameLayout? = null
    private var containerLayout: LinearLayout? = null
    private lateinit var mCameraIcon: ImageView
    private lateinit var zoomOutImage: ImageView
    private lateinit var zoomInImage: ImageView
    private var shortAnimTime = 0
    /**
     * True when the packageName string resource contains "sampleclient"; it caps the phone field
     * at 10 characters through limitPhoneLength and makes the save click demand exactly 10.
     */
    private var tenDigitPhoneBuild = false

    private lateinit var mInnerContainer: LinearLayout
    /**
     * Created from the host activity in onCreateView and used for every image load, including
     * those run later in upload callbacks.
     */
    private var mGlideRequests: RequestManager? = null
    /**
     * Maps a file field's key to its server-side file name: seeded from the cached profile when a
     * file row is built, replaced after each successful uploadField, then read by submitProfile,
     * where a key that is absent or maps to null or empty counts as no file.
     */
    private val fileValues = HashMap<String, String?>()
    /**
     * Which file field the current picker request is for; selectFileTarget sets this and
     * pendingImageView before the picker opens, and onActivityResult and uploadField read them
     * afterwards, so a later pick overwrites the target of an earlier one.
     */
    private var pendingFileKey: String? = null
    private var pendingImageView: ImageView? = null
    /**
     * One dialog shared by the save, profile-picture and field-upload tasks; whichever task finds
     * it null creates it with its own message, and an existing instance is reused as it is.
     */
    var progressDialog: ProgressDialog? = null
    private lateinit var session: PreferenceHelper

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        val rootView = inflater.inflate(R.layout.edit_profile_fragment, container, false)
        frameZoomOut = rootView.findViewById(R.id.frame_zoom_out)
        frameZoomIn = rootView.findViewById(R.id.frame_zoom_in)
        containerLayout = rootView.findViewById(R.id.container_1)
        mCameraIcon = rootView.findViewById(R.id.icon_image_view)
        zoomOutImage = rootView.findViewById(R.id.zoom_out_image)
        zoomInImage = rootView.findViewById(R.id.zoom_in_image)
        mCloseButton = rootView.findViewById(R.id.img_close)
        ccp = rootView.findViewById(R.id.ccp)
        mPhoneContainer = rootView.findViewById(R.id.phone_number_container)
        mStateLayout = rootView.findViewById(R.id.states_list_container)
        mStatesSpinner = rootView.findViewById(R.id.state_spinner)
        tvProfileEmail = rootView.findViewById(R.id.tv_profile_email)
        tvProfilePhone = rootView.findViewById(R.id.tv_profile_phone)
        tvState = rootView.findViewById(R.id.tv_state)

        // The rows built later read the user id, org id and auth token from this object when
        // building image URLs.
        mApp = ApplicationLevel.getInstance()
        shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        // A packageName resource containing "sampleclient" switches on the 10-digit phone rules
        // used in bindFields and the save click.
        val packageName = resources.getString(R.string.packageName)
        if (packageName.contains("sampleclient")) {
            tenDigitPhoneBuild = true
        }

        // The session supplies the app settings, the cached user profile JSON, single user values
        // and the currency read during population and saving.
        session = PreferenceHelper.getInstance(activity)
        mGlideRequests = Glide.with(activity!!)
        // With base URL B, user id 42 and version 3 this gives B + "profile/42/thumb?&v=3"; the
        // version comes from the session, so a new version yields a new URL and so a new cache key
        // for Glide.
        val profilePic =
                StringBuilder()
                        .append(ApiClient.getBaseUrl() + "profile/")
                        .append(mApp.getUserId())
                        .append("/thumb?&v=")
                        .append(session.getUserValue("profilePicVersion"))
                        .toString()
        // Both avatar views get the same circle-cropped thumbnail, with the avatar drawable shown
        // until the load finishes or if it fails.
        mGlideRequests!!
                .asBitmap()
                .load(profilePic)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.avatar)
                .into(zoomOutImage)
        mGlideRequests!!
                .asBitmap()
                .load(profilePic)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.avatar)
                .into(zoomInImage)

        // Tapping the camera icon picks a new profile picture; the result comes back to
        // onActivityResult under IMAGE_REQUEST_CODE, which previews it and then uploads it.
        mCameraIcon.setOnClickListener { launchImagePicker(IMAGE_REQUEST_CODE) }
        mInnerContainer = rootView.findViewById(R.id.inner_container)
        mFirstName = rootView.findViewById(R.id.first_name)
        tvFirstName = rootView.findViewById(R.id.tv_first_name)
        mEmailId = rootView.findViewById(R.id.edit_profile_email)
        mSaveButton = rootView.findViewById(R.id.save_button)
        mPhone = rootView.findViewById(R.id.edit_profile_phone)
        mDummyView = rootView.findViewById(R.id.dummy_view)

        mFirstName.hint = mApp.getLocalizedString(R.string.name, "name")
        mEmailId.hint = mApp.getLocalizedString(R.string.email, "email")
        mPhone.hint = mApp.getLocalizedString(R.string.phone, "phone")
        mSaveButton.text = mApp.getLocalizedString(R.string.save, "save")
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // populateProfileFields must run before bindFields: it sets hasPhoneField,
        // hasFirstNameField, phoneDisplayName and phoneEditable, which bindFields reads to decide
        // what to show and lock.
        setupCloseButton()
        populateProfileFields()
        bindFields()
    }

    /**
     * The two request codes route picker results in onActivityResult: 0 for the profile picture, 1
     * for a file field's image.
     */
    private val IMAGE_REQUEST_CODE: Int = 0
    private val FILE_PICKING_REQUEST_CODE: Int = 1
    /**
     * Computed in bindFields; when false, the save click skips phone checks and submitProfile
     * leaves phone out of the payload.
     */
    private var phoneFieldEnabled: Boolean = true
    private lateinit var mPhone: EditText
    private var phoneValue: String = ""
    private var phoneDisplayName: String = ""
    /**
     * Set while populateProfileFields walks the userProfileFields array; submitProfile validates
     * generated rows only when this is true.
     */
    private var hasDynamicFields: Boolean = false
    /**
     * Set when the settings contain an entry with key "phone"; without it the fixed phone
     * container stays hidden and no phone is sent.
     */
    private var hasPhoneField: Boolean = false
    private var phoneEditable: Boolean = false
    private lateinit var mStatesSpinner: Spinner
    private lateinit var mStateLayout: LinearLayout
    private lateinit var mPhoneContainer: LinearLayout
    private var firstNameValue: String = ""
    /**
     * Turned on by any entry in userProfileFields; it makes bindFields fill the name field and the
     * save click send fname.
     */
    private var hasFirstNameField: Boolean = false
    private lateinit var mFirstName: EditText
    private lateinit var mEmailId: EditText
    private lateinit var mDummyView: EditText
    private var mCloseButton: ImageView? = null
    private lateinit var tvFirstName: TextView
    private var tvProfileEmail: TextView? = null
    private var tvProfilePhone: TextView? = null
    private var tvState: TextView? = null
    private lateinit var ccp: CountryCodePicker
    private lateinit var mSaveButton: Button
    private var mUploadButton: ImageView? = null

    /**
     * Case-insensitive lookup in the state_list array; a name not found gives 0, so the spinner
     * falls back to its first entry.
     */
    private fun findStateIndex(stateName: String): Int {
        val states = resources.getStringArray(R.array.state_list)
        for (i in states.indices) {
            if (states[i].equals(stateName, ignoreCase = true)) return i
        }
        return 0
    }

    /**
     * Appends an asterisk to a field label when the field is required, so "City" becomes "City*".
     */
    private fun requiredMarker(required: Boolean): String {
        return if (required) "*" else ""
    }

    /**
     * Builds the profile form from the app settings and the cached user JSON, adding each
     * generated row to mInnerContainer in settings order and tagging its input with the field key
     * for submitProfile to find. Any JSONException, such as an entry without key or displayName,
     * ends the whole build and leaves only the rows added so far.
     */
    private fun populateProfileFields() {
        try {
            val profileSetup = session.getAppSettings()
            val userObj = JSONObject(session.getUserProfile())
            val currencyCode: String? = session.getCurrency()
            // Only the INR currency shows the state picker, preselecting the stored gstState;
            // other currencies hide it.
            if (currencyCode == "INR") {
                mStateLayout.visibility = View.VISIBLE
                if (userObj.has("gstState")) {
                    mStatesSpinner.setSelection(findStateIndex(userObj.getString("gstState")))
                }
            } else {
                mStateLayout.visibility = View.GONE
            }

            // Without a userProfileFields array no row is built and every flag stays false, so the
            // phone container is hidden and the name field is not filled.
            if (profileSetup.has("userProfileFields")) {
                val inflater =
                        activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as
                                LayoutInflater

                val dynamicFields = profileSetup.getJSONArray("userProfileFields")
                val editTextWidth =
                        AppUtils.dpToPx(
                                activity,
                                resources.getInteger(R.integer.login_screen_editbox_width)
                        )
                val editTextHeight = AppUtils.dpToPx(activity, 40)
                val editTextParams = LinearLayout.LayoutParams(editTextWidth, editTextHeight)
                editTextParams.setMargins(0, AppUtils.dpToPx(requireContext(), 10), 0, AppUtils.dpToPx(requireContext(), 10))
                // Any non-empty array turns the first-name field on and marks dynamic fields
                // present; with an empty array both flags stay false.
                for (i in 0 until dynamicFields.length()) {
                    hasDynamicFields = true
                    hasFirstNameField = true
                    mFirstName.visibility = View.VISIBLE
                    tvFirstName.visibility = View.VISIBLE
                    val fieldObj = dynamicFields.getJSONObject(i)
                    val key = fieldObj.getString("key")
                    // Both flags default to true when absent here, while the required check in
                    // submitProfile defaults isRequired to false.
                    val isEditable = fieldObj.optBoolean("isEditable", true)
                    val isRequired = fieldObj.optBoolean("isRequired", true)

                    // The phone entry creates no row: it only labels the fixed phone container and
                    // records whether the number may be edited, which bindFields then applies.
                    if (key.equals("phone", ignoreCase = true)) {
                        hasPhoneField = true
                        phoneDisplayName = fieldObj.getString("displayName")
                        tvProfilePhone?.text =
                                (fieldObj.getString("displayName") + requiredMarker(isRequired))
                        phoneEditable = isEditable
                    } else if (fieldObj.has("type") &&
                                    fieldObj.getString("type").equals(
                                            "list",
                                            ignoreCase = true
                                    )
                    ) {
                        // A list field becomes a spinner row; the spinner's tag is the field key
                        // so submitProfile can find it with findViewWithTag.
                        val spinnerView =
                                inflater.inflate(R.layout.new_dynamic_spinner, null) as
                                        LinearLayout
                        val spinnerInput = spinnerView.findViewById<Spinner>(R.id.state_spinner)
                        spinnerView.findViewById<TextView>(R.id.tv_state).text =
                                (fieldObj.getString("displayName") + requiredMarker(isRequired))
                        spinnerInput.tag = key
                        // The display name is passed along with listValues; a selection equal to
                        // the display name is what submitProfile treats as nothing chosen.
                        val spinnerItems =
                                AppUtils.buildListWithHint(
                                        fieldObj.getString("displayName"),
                                        fieldObj.getJSONArray("listValues")
                                )
                        val spinnerAdapter =
                                ArrayAdapter(
                                        activity!!,
                                        android.R.layout.simple_spinner_item,
                                        spinnerItems
                                )
                        spinnerAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item
                        )
                        spinnerInput.adapter = spinnerAdapter
                        // The saved value is preselected and editing is locked only when the
                        // profile already has a value, so a non-editable field left empty stays
                        // open to a first entry; radio, file and text rows follow the same rule.
                        if (userObj.has(key)) {
                            spinnerInput.setSelection(
                                    AppUtils.getSpinnerIndex(userObj.getString(key), spinnerItems)
                            )
                            spinnerInput.isEnabled = isEditable
                        }
                        mInnerContainer.addView(spinnerView)
                    } else if (fieldObj.has("type") &&
                                    fieldObj.getString("type").equals(
                                            "radio",
                                            ignoreCase = true
                                    )
                    ) {
                        // A radio field becomes a labelled RadioGroup with one button per entry of
                        // listValues, tagged with the key like the other rows.
                        val radioGroupView =
                                inflater.inflate(
                                        R.layout.new_dynamic_radio_button_container,
                                        null
                                ) as
                                        LinearLayout
                        val radioGroupViewParams =
                                LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                        radioGroupViewParams.setMargins(5, 0, 0, 0)
                        radioGroupView.layoutParams = radioGroupViewParams
                        radioGroupView.findViewById<TextView>(R.id.radio_button_label).text =
                                (fieldObj.getString("displayName") + requiredMarker(isRequired))
                        val radioInputGroup = radioGroupView.findViewById<RadioGroup>(R.id.radio_group)
                        radioInputGroup.tag = key
                        val hasValue = userObj.has(key)
                        val listValues = fieldObj.getJSONArray("listValues")
                        for (j in 0 until listValues.length()) {
                            val radioBtn =
                                    RadioButton(activity).apply {
                                        typeface =
                                                androidx.core.content.res.ResourcesCompat
                                                        .getFont(
                                                                requireContext(),
                                                                R.font
                                                                        .inter_regular_400
                                                        )
                                        setTextColor(
                                                ContextCompat.getColor(
                                                        requireContext(),
                                                        R.color.colorNeutral30
                                                )
                                        )
                                        // Each button needs its own id for the RadioGroup to track
                                        // the checked one; submitProfile reads
                                        // checkedRadioButtonId and finds the button by it.
                                        id = View.generateViewId()
                                        text = listValues.getString(j)
                                        // The stored value is matched ignoring case, so a stored
                                        // "yes" checks a button labelled "Yes".
                                        if (hasValue &&
                                                        listValues.getString(j).equals(
                                                                userObj.getString(key),
                                                                ignoreCase = true
                                                        )
                                        ) {
                                            isChecked = true
                                        }
                                        if (hasValue) {
                                            isEnabled = isEditable
                                        }
                                    }
                            radioInputGroup.addView(radioBtn)
                        }
                        if (hasValue) {
                            // Both the buttons and the group are disabled when the field is
                            // locked; with no stored value they stay enabled.
                            radioInputGroup.isEnabled = isEditable
                        }
                        mInnerContainer.addView(radioGroupView)
                    } else {
                        if (fieldObj.has("type") &&
                                        fieldObj.getString("type").equals(
                                                "file",
                                                ignoreCase = true
                                        )
                        ) {
                            // A file field becomes an image preview with an upload button; the
                            // label's tag is the key, which uploadField later uses to show the
                            // chosen file name.
                            val hasValue = userObj.has(key)
                            val fileView =
                                    inflater.inflate(
                                            R.layout.new_dynamic_file_upload_container,
                                            null
                                    ) as LinearLayout
                            val fileImage = fileView.findViewById<ImageView>(R.id.img_file)
                            val tvFile = fileView.findViewById<TextView>(R.id.tv_profile_label)
                            // mUploadButton is reassigned for every file field, so after the loop
                            // it refers to the last file row's button. The click listeners below
                            // capture this iteration's key and fileImage instead.
                            mUploadButton = fileView.findViewById(R.id.dynamic_upload_button)
                            tvFile.text = (fieldObj.getString("displayName") + requiredMarker(isRequired))
                            tvFile.tag = key
                            if (hasValue) {
                                mUploadButton?.visibility = View.GONE
                                val imgName = userObj.getString(key)
                                println("imagName $imgName")
                                // Seeding fileValues means an unchanged file is sent again on
                                // save, so a required file already stored on the server does not
                                // count as missing.
                                fileValues[key] = imgName
                                // Server file names may already carry a "?v=" query, and then the
                                // auth query is appended with "&" instead of "?": "doc.png?v=2"
                                // becomes
                                // "doc.png?v=2&authToken=…&userId=…&orgId=…&mobile=mobile", while
                                // "doc.png" becomes "doc.png?authToken=…".
                                val fileUrl =
                                        if (imgName.contains("?v=")) {
                                            val urlBuilder = StringBuilder()
                                            urlBuilder.append(imgName).append("&authToken=")
                                            urlBuilder.append(mApp.getAuthToken()).append("&userId=")
                                            urlBuilder.append(mApp.getUserId()).append("&orgId=")
                                            urlBuilder
                                                    .append(mApp.getOrgId())
                                                    .append("&mobile=mobile")
                                                    .toString()
                                        } else {
                                            val urlBuilder = StringBuilder()
                                            urlBuilder.append(imgName).append("?authToken=")
                                            urlBuilder.append(mApp.getAuthToken()).append("&userId=")
                                            urlBuilder.append(mApp.getUserId()).append("&orgId=")
                                            urlBuilder
                                                    .append(mApp.getOrgId())
                                                    .append("&mobile=mobile")
                                                    .toString()
                                        }
                                // The decorated name is appended to the base URL under
                                // "profile/images/", the same path uploadField uses for new
                                // uploads.
                                val fullFileUrl =
                                        ApiClient.getBaseUrl() + "profile/images/$fileUrl"
                                if (fileUrl.isNotEmpty()) {
                                    mUploadButton?.visibility = View.GONE
                                }
                                fileImage.visibility = View.VISIBLE
                                mGlideRequests
                                        ?.load(fullFileUrl)
                                        ?.transition(DrawableTransitionOptions.withCrossFade())
                                        ?.override(
                                                Int.MIN_VALUE,
                                        )
                                        ?.into(fileImage)
                                // A locked field keeps its button disabled and dimmed to 40%
                                // opacity; an editable one stays fully opaque.
                                mUploadButton?.isEnabled = isEditable
                                if (isEditable) mUploadButton?.alpha = 1f
                                else mUploadButton?.alpha = 0.4f
                            } else {
                                mUploadButton?.visibility = View.VISIBLE
                            }
                            // The upload button and the preview both open the picker for this
                            // row's key and image; taps on a non-editable row do nothing.
                            mUploadButton?.setOnClickListener {
                                if (isEditable)
                                        selectFileTarget(
                                                key,
                                                fileImage
                                        )
                            }
                            fileImage.setOnClickListener {
                                if (isEditable)
                                        selectFileTarget(
                                                key,
                                                fileImage
                                        )
                            }
                            mInnerContainer.addView(fileView)
                        } else {
                            // Any other type, or none, becomes a labelled EditText whose hint and
                            // label both come from displayName.
                            val editTextView =
                                    inflater.inflate(R.layout.new_dynamic_edit_text, null)
                            val editText = editTextView.findViewById<EditText>(R.id.edit_text_view)
                            val tvEditText =
                                    editTextView.findViewById<TextView>(R.id.tv_profile_label)
                            editText.hint = fieldObj.getString("displayName")
                            tvEditText.text = (fieldObj.getString("displayName") + requiredMarker(isRequired))
                            val editTextParams =
                                    LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                            editTextParams.setMargins(0, AppUtils.dpToPx(requireContext(), 6), 0, AppUtils.dpToPx(requireContext(), 6))
                            editTextParams.gravity = Gravity.CENTER_HORIZONTAL
                            editText.layoutParams = editTextParams
                            editText.tag = key
                            // A field without "type" is a plain text field.
                            if (fieldObj.optString("type").equals("number", ignoreCase = true)) {
                                editText.inputType = InputType.TYPE_CLASS_NUMBER
                            } else {
                                editText.inputType = InputType.TYPE_CLASS_TEXT
                            }
                            // Date fields are not focusable, so tapping them opens a date picker
                            // instead of the keyboard, with a calendar icon tinted on the right.
                            if (fieldObj.optString("type").equals("date", ignoreCase = true)) {
                                editText.isFocusable = false
                                editText.setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_date_new),
                                        null
                                )
                                ViewUtils.tintCompoundDrawables(
                                        editText,
                                        R.color.colorNeutral50
                                )
                                editText.setOnClickListener {
                                    val defYear: Int
                                    val defMonth: Int
                                    val defDay: Int
                                    // The picker opens on today's date each time, not on the date
                                    // already in the field.
                                    val calendar = Calendar.getInstance()
                                    defYear = calendar.get(Calendar.YEAR)
                                    defMonth = calendar.get(Calendar.MONTH)
                                    defDay = calendar.get(Calendar.DAY_OF_MONTH)
                                    val datePickerDialog =
                                            DatePickerDialog(
                                                    activity!!,
                                                    DatePickerDialog.OnDateSetListener {
                                                            view,
                                                            year,
                                                            month,
                                                            dayOfMonth ->
                                                        val selectedMonth = month + 1
                                                        // The listener's month is zero-based, hence the +1;
                                                        // month and day are zero-padded, so month index 2
                                                        // and day 7 give "yyyy-03-07".
                                                        editText
                                                                .setText(
                                                                        year.toString() +
                                                                                "-" +
                                                                                (if (selectedMonth < 10) "0" else "") +
                                                                                selectedMonth.toString() +
                                                                                "-" +
                                                                                (if (dayOfMonth < 10) "0" else "") +
                                                                                dayOfMonth.toString()
                                                        )
                                                    },
                                                    defYear,
                                                    defMonth,
                                                    defDay
                                            )
                                    datePickerDialog.show()
                                }
                            }
                            // A stored empty string leaves the field blank, so the emptiness check
                            // below keeps it editable.
                            if (userObj.has(key)) {
                                val fieldVal = userObj.getString(key)
                                if (fieldVal.length != 0) {
                                    editText.setText(userObj.getString(key))
                                }
                            }
                            // Only a field that already holds text is locked when not editable.
                            if (editText.text.toString().isNotEmpty()) {
                                editText.isEnabled = isEditable
                            }
                            mInnerContainer.addView(editTextView)
                        }
                    }
                }
            }
        } catch (e: org.json.JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the userData JSON for saving from the fixed fields and the generated rows, and
     * uploads it unless a required field is empty. phone is the full number with country code, or
     * empty when no phone is sent; firstNameValue must already be captured by the save click.
     */
    private fun submitProfile(phone: String) {
        val userObjBuilder = JSONObject()
        try {
            // A selection reading "*Select State", in any case, counts as no state and leaves
            // gstState out.
            if (!mStatesSpinner.selectedItem.toString()
                            .equals("*Select State", ignoreCase = true)
            ) {
                userObjBuilder.put("gstState", mStatesSpinner.selectedItem.toString())
            }
            if (hasFirstNameField) {
                userObjBuilder.put("fname", firstNameValue)
            }
            if (hasPhoneField && phoneFieldEnabled) {
                userObjBuilder.put("phone", phone)
            }
            // The settings are read again to walk the same field list populateProfileFields used;
            // fname and phone are skipped because they come from the fixed fields above.
            if (hasDynamicFields) {
                var missingFields = ""
                val dynamicFields =
                        session.getAppSettings().getJSONArray("userProfileFields")
                for (i in 0 until dynamicFields.length()) {
                    val fieldObj = dynamicFields.getJSONObject(i)
                    val isMandatory = fieldObj.optBoolean("isRequired", false)
                    val key = fieldObj.getString("key")
                    if (key.equals("fname", ignoreCase = true) ||
                                    key.equals(
                                            "phone",
                                            ignoreCase = true
                                    )
                    )
                            continue
                    // Rows are found by the key tag set when they were built; for file rows the
                    // tag sits on the label TextView, so that branch reads fileValues instead of
                    // the view.
                    val childView: View? = mInnerContainer.findViewWithTag(fieldObj.getString("key"))
                    if (fieldObj.has("type") &&
                                    fieldObj.getString("type").equals("file", ignoreCase = true)
                    ) {
                        if (fileValues.containsKey(key) &&
                                        fileValues[key] != null &&
                                        fileValues[key]!!.isNotEmpty()
                        ) {
                            userObjBuilder.put(key, fileValues[key])
                        } else if (isMandatory) {
                            missingFields += ", ${fieldObj.getString("displayName")}"
                        }
                        continue
                    }
                    // Text rows are sent only when non-empty; an empty required row adds its
                    // display name to the missing list.
                    if (childView is EditText) {
                        if (childView.text.isNotEmpty()) {
                            userObjBuilder.put(
                                    key,
                                    childView.text
                            )
                        } else if (isMandatory) {
                            missingFields += ", ${fieldObj.getString("displayName")}"
                        }
                        continue
                    }
                    if (childView is Spinner) {
                        // A selection equal to the field's display name counts as "nothing
                        // chosen": it blocks the save when the field is mandatory, and is not sent
                        // otherwise.
                        if (isMandatory &&
                                        childView.selectedItem.toString()
                                                .equals(
                                                        fieldObj.getString("displayName"),
                                                        ignoreCase = true
                                                )
                        ) {
                            missingFields += ", ${fieldObj.getString("displayName")}"
                        } else if (!childView.selectedItem.toString().equals(fieldObj.getString("displayName"), ignoreCase = true)) {
                            userObjBuilder.put(
                                    key,
                                    childView.selectedItem.toString()
                            )
                        }
                        continue
                    }
                    // A group with no checked button gives null from findViewById, which counts as
                    // empty.
                    if (childView is RadioGroup) {
                        val selectedRadioButton: RadioButton? =
                                childView.findViewById(childView.checkedRadioButtonId)
                        if (selectedRadioButton != null) {
                            userObjBuilder.put(key, selectedRadioButton.text.toString())
                        } else if (isMandatory) {
                            missingFields += ", ${fieldObj.getString("displayName")}"
                        }
                        continue
                    }
                }
                // Each missing field adds ", Name", so "Name" and "City" give ", Name, City";
                // substring(1) drops the leading comma and leaves " Name, City" for the alert
                // text.
                if (missingFields.isNotEmpty()) {
                    AppUtils.showAlertDialog(
                            activity,
                            mApp.getLocalizedString(R.string.error, "error"),
                            mApp.getFormattedString(
                                    R.string.please_enter_post_parameter,
                                    "please_enter_post_parameter",
                                    missingFields.substring(1)
                            )
                    )
                    // The save stops here with only the alert; nothing is uploaded until every
                    // required field is filled.
                    return
                }
            }
        } catch (e: org.json.JSONException) {
            e.printStackTrace()
        }

        // Runs after the try block, so the upload starts on every path that does not return from
        // the missing-fields alert.
        uploadProfileData(userObjBuilder.toString())
    }

    /**
     * Posts userData as the userData form field to "/users/<userId>/profile" on an AsyncTask and
     * reports the outcome with a toast. doInBackground reduces the response to a string: "true"
     * for 200, the body for 400 so the server's message is shown as is, and "false" for any other
     * status.
     */
    private fun uploadProfileData(userData: String) {
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void?): String {
                // This default response is kept when the post throws IllegalStateException or
                // IOException, and it then goes through the status checks below.
                var httpResponse = HttpResponse("", AppUtils.DEFAULT_STATUS)
                val httpRequestParams = HashMap<String, String>()
                httpRequestParams["userData"] = userData
                try {
                    httpResponse =
                            ApiClient.post(
                                    "/users/" + mApp.getUserId() + "/profile",
                                    httpRequestParams
                            )
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                if (httpResponse.getStatusCode() == 200) {
                    return "true"
                } else if (httpResponse.getStatusCode() == 400) {
                    return httpResponse.getBody()
                } else {
                    return "false"
                }
            }

            override fun onPostExecute(response: String) {
                // The dialog is dismissed but kept, unlike the upload tasks which null it, so the
                // next task reuses this instance and its message.
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
                if (response == "true") {
                    Toast.makeText(
                                    activity,
                                    mApp.getLocalizedString(R.string.profile_updated_msg, "profile_updated_msg"),
                                    Toast.LENGTH_LONG
                            )
                            .show()
                    try {
                        // After a 200, the submitted keys are merged into the locally cached user
                        // data, which keeps its other keys (email, profilePicVersion...).
                        val profile = JSONObject(session.getUserProfile())
                        JSONObject(userData).let { edited -> edited.keys().forEach { profile.put(it, edited.get(it)) } }
                        session.setUserProfile(profile.toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else if (response == "false") {
                    Toast.makeText(
                                    activity,
                                    mApp.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                                    Toast.LENGTH_LONG
                            )
                            .show()
                } else {
                    // A 400 body is shown directly as the toast text.
                    Toast.makeText(activity, response, Toast.LENGTH_LONG).show()
                }
            }

            /**
             * Runs on the main thread before doInBackground; the dialog cannot be cancelled by
             * back or an outside tap, so it blocks the screen until onPostExecute dismisses it.
             */
            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(mApp.getLocalizedString(R.string.saving, "saving"))
                }
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            }
        }.execute(null, null, null)
    }

    private fun launchImagePicker(code: Int) {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (!AppUtils.hasPermissions(
                            activity,
                            *permissions
                    )
            ) {
                ActivityCompat.requestPermissions(activity!!, permissions, 1)
                return
            }
        }
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_PICK)
        val intentChooser =
                Intent.createChooser(
                        intent,
                        mApp.getLocalizedString(R.string.select_image, "select_image")
                )
        startActivityForResult(intentChooser, code)
    }

    /**
     * Records which field and preview the next picker result belongs to before launching the
     * picker; onActivityResult and uploadField both depend on this state.
     */
    private fun selectFileTarget(key: String, view: ImageView) {
        pendingFileKey = key
        pendingImageView = view
        launchImagePicker(FILE_PICKING_REQUEST_CODE)
    }

    /**
     * The close icon is optional; when present it sends a back press to the host activity.
     */
    private fun setupCloseButton() {
        mCloseButton?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Fills the fixed name, email and phone fields from the session and wires the save button; it
     * relies on the flags populateProfileFields set.
     */
    private fun bindFields() {
        if (hasPhoneField) {
            ccp.registerPhoneNumberTextView(mPhone)
            // The phone text view is registered with the country code picker, and the default
            // country comes from AppUtils for this activity.
            ccp.setDefaultCountryUsingNameCodeAndApply(AppUtils.getCountryCode(activity))
            // With the picker on "+1" and a stored "+15550100", the "+1" text is removed and the
            // field shows "5550100"; a number not starting with the code is shown unchanged.
            var phoneNumber: String = session.getUserValue("phone")
            var phoneEnabled = true
            if (phoneNumber.isNotEmpty()) {
                val countryCodePlus: String = ccp.selectedCountryCodeWithPlus
                if (phoneNumber.startsWith(countryCodePlus)) {
                    phoneNumber = phoneNumber.replace(countryCodePlus, "", ignoreCase = false)
                    mPhone.setText(phoneNumber)
                } else {
                    mPhone.setText(phoneNumber)
                }
            } else {
                mPhone.hint = phoneDisplayName
            }
            mPhoneContainer.visibility = View.VISIBLE
            if (tenDigitPhoneBuild) limitPhoneLength()
            // The phone is editable when empty or when the settings allow editing, so a stored
            // number on a non-editable field locks both the field and the country picker.
            if (mPhone.text.toString().length == 0 || phoneEditable) phoneEnabled = true
            else phoneEnabled = false
            mPhone.isEnabled = phoneEnabled
            ccp.isClickable = phoneEnabled
            phoneFieldEnabled = phoneEnabled
        } else {
            mPhoneContainer.visibility = View.GONE
        }
        if (hasFirstNameField) {
            mFirstName.setText(session.getUserValue("fname"))
        }
        mEmailId.setText(session.getUserEmail())
        // Reads the current field values on click, checks the phone rules, then hands over to
        // submitProfile.
        mSaveButton.setOnClickListener { view ->
            if (hasFirstNameField) firstNameValue = mFirstName.getText().toString()
            if (hasPhoneField && phoneFieldEnabled) {
                phoneValue = mPhone.text.toString()
                // The length check runs before the empty check, so on 10-digit builds "12345"
                // shows this toast and returns before focus moves or the keyboard closes.
                if (tenDigitPhoneBuild && phoneValue.length != 10) {
                    Toast.makeText(
                                    activity,
                                    mApp.getLocalizedString(
                                            R.string.valid_10_digit_phone_number_alert,
                                            "valid_10_digit_phone_number_alert"
                                    ),
                                    Toast.LENGTH_SHORT
                            )
                            .show()
                    return@setOnClickListener
                }
                if (phoneValue.isNotEmpty()) {
                    // Spaces are removed and the country code prepended, so "+1" and "555 0100"
                    // give "+15550100".
                    val submitPhone =
                            ccp.selectedCountryCodeWithPlus + phoneValue.replace(" ".toRegex(), "")
                    submitProfile(submitPhone)
                } else {
                    AppUtils.showAlertDialog(
                            activity,
                            mApp.getLocalizedString(R.string.error, "error"),
                            mApp.getLocalizedString(
                                    R.string.valid_phone_number_alert,
                                    "valid_phone_number_alert"
                            )
                    )
                }
            } else {
                submitProfile("")
            }
            // Runs after a submit or the empty-phone alert; submitProfile only starts the upload
            // task, so this happens before the save completes.
            mDummyView.requestFocus()
            hideKeyboard(activity, view)
        }
    }

    /**
     * Passed as both target width and height when computing the sample size in onActivityResult.
     */
    private val MAX_IMAGE_DIMENSION: Int = 120

    /**
     * Blocking upload of picture bytes to "/users/<userId>/uploadpic" under the name
     * "profile_<milliseconds>.png"; it is called from uploadPhoto's background thread. It returns
     * "true" only on a 200 response, after setting HomeScreenActivity.refreshProfilePic, and
     * "false" on any other status or any exception.
     */
    fun uploadPicture(mimeType: String?, bytes: ByteArray?): String {
        var result = "false"
        try {
            val url = "/users/" + mApp.getUserId() + "/uploadpic"
            val params = HashMap<String, String>()
            val name = String.format("profile_%d.png", Date().time)
            val hr = ApiClient.doFileUploadRequest(url, params, bytes, name, mimeType)
            if (hr.getStatusCode() == 200) {
                HomeScreenActivity.refreshProfilePic = true
                result = "true"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Replaces the field's whole filter array with a single 10-character length filter, so any
     * earlier filters on mPhone are dropped.
     */
    fun limitPhoneLength() {
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(10)
        mPhone.filters = filters
    }

    /**
     * Uploads one file field's bytes on an AsyncTask and, on success, records the server file name
     * in fileValues, shows the local file name on the row label and loads the uploaded image into
     * the pending preview. Failure of any kind ends in the generic error toast.
     */
    fun uploadField(key: String, fileName: String?, mimeType: String?, bytes: ByteArray?) {
        object : AsyncTask<Void, Void, String>() {
            /**
             * First holds the bare server file name from the upload response, later the
             * URL-decorated name used for the preview.
             */
            var uploadedFileName: String? = null

            override fun doInBackground(vararg params: Void?): String? {
                var result = "false"
                try {
                    // The path is built from the field key, so key "idProof" posts to
                    // "/users/idProof/uploadField".
                    val url = "/users/" + key + "/uploadField"
                    val params = HashMap<String, String>()
                    val hr = ApiClient.doFileUploadRequest(url, params, bytes, fileName, mimeType)
                    if (hr.getStatusCode() == 200) {
                        // A 200 body without "fileName" throws JSONException, which the catch
                        // turns into "false".
                        val resp = JSONObject(hr.getBody())
                        this.uploadedFileName = resp.getString("fileName")
                        result = "true"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return result
            }

            override fun onPostExecute(response: String?) {
                super.onPostExecute(response)
                // Dismissing also nulls the shared dialog, so the next task creates a fresh one
                // with its own message.
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                        progressDialog = null
                    }
                }
                if (response.equals("true", true)) {
                    println("fileName-->> $uploadedFileName")
                    // fileValues gets the bare server name before uploadedFileName is rewritten
                    // below, so submitProfile sends that name and not the URL carrying the auth
                    // token.
                    fileValues[key] = this.uploadedFileName
                    // The row label is found by the same key tag set in populateProfileFields and
                    // now shows the local file name instead of the field name.
                    mInnerContainer.findViewWithTag<TextView>(key).text = fileName

                    if (pendingImageView !== null) {
                        val fileUrl: String = this.uploadedFileName!!
                        val urlBuilder: StringBuilder

                        // Same query decoration as in populateProfileFields: "&" after a name
                        // already holding "?v=", otherwise "?".
                        if (fileUrl.contains("?v=")) {
                            urlBuilder =
                                    StringBuilder()
                                            .append(uploadedFileName)
                                            .append("&authToken=")
                                            .append(mApp.getAuthToken())
                                            .append("&userId=")
                                            .append(mApp.getUserId())
                                            .append("&orgId=")
                        } else {
                            urlBuilder =
                                    StringBuilder()
                                            .append(uploadedFileName)
                                            .append("?authToken=")
                                            .append(mApp.getAuthToken())
                                            .append("&userId=")
                                            .append(mApp.getUserId())
                                            .append("&orgId=")
                        }
                        uploadedFileName =
                                urlBuilder
                                        .append(mApp.getOrgId())
                                        .append("&mobile=mobile")
                                        .toString()

                        val downloadUrl = ApiClient.getBaseUrl() + "profile/images/$uploadedFileName"
                        mGlideRequests!!
                                .load(downloadUrl)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .override(Int.MIN_VALUE)
                                .into(pendingImageView!!)
                        // Query parameters carry the auth token, so only the path is logged
                        Log.e("URL_1", downloadUrl.substringBefore("?"))
                        // The preview is made visible here because rows without a stored file
                        // start with it in its default state.
                        pendingImageView!!.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(
                                    activity,
                                    mApp.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                                    Toast.LENGTH_LONG
                            )
                            .show()
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(mApp.getLocalizedString(R.string.updating, "updating"))
                }
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            }
        }.execute(null, null, null)
    }

    /**
     * Runs uploadPicture off the main thread behind the shared progress dialog.
     */
    fun uploadPhoto(mimeType: String?, bytes: ByteArray?) {
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void?): String? {
                return uploadPicture(mimeType, bytes)
            }

            override fun onPostExecute(res: String?) {
                super.onPostExecute(res)
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                        progressDialog = null
                    }
                }
                // On success the stored profile picture version is updated; onCreateView builds
                // the avatar URL from that version.
                if (res.equals("true", true)) session.updateProfilePicVersion()
                else {
                    Toast.makeText(
                                    activity,
                                    mApp.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                                    Toast.LENGTH_LONG
                            )
                            .show()
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog!!.setMessage(mApp.getLocalizedString(R.string.updating, "updating"))
                }
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            }
        }.execute(null, null, null)
    }

    /**
     * Handles both picker results: it reads the chosen image's file path through the media DATA
     * column, decodes a downsampled bitmap, then uploads it as the profile picture or as the
     * pending field's file. Any path that ends without a bitmap, whether no URI, no readable path
     * or a failed decode, ends in the unsupported-file toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            var bitmap: Bitmap? = null
            val selectedImage = data!!.data
            if (selectedImage != null) {
                // The profile picture is previewed in both avatar views at once, before and
                // whatever the outcome of the upload.
                if (requestCode == IMAGE_REQUEST_CODE) {
                    mGlideRequests!!
                            .asBitmap()
                            .load(data.data)
                            .apply(RequestOptions.circleCropTransform())
                            .placeholder(R.drawable.avatar)
                            .into(zoomOutImage)
                    mGlideRequests!!
                            .asBitmap()
                            .load(data.data)
                            .apply(RequestOptions.circleCropTransform())
                            .placeholder(R.drawable.avatar)
                            .into(zoomInImage)
                }
                val fileUri = data.data
                val contentResolver: ContentResolver = activity!!.contentResolver
                var fileName: String = ""
                // Only the DATA column is queried; its file path supplies the name, so
                // "/storage/x/pic.jpg" gives "pic.jpg".
                val cursor =
                        contentResolver.query(
                                fileUri!!,
                                arrayOf(MediaStore.MediaColumns.DATA),
                                null,
                                null,
                                null
                        )
                if (cursor != null) {
                    val columnIndex: Int =
                            cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val filePath: String? = if (cursor.moveToFirst() && columnIndex >= 0) cursor.getString(columnIndex) else null
                    cursor.close()
                    if (filePath != null && filePath.length > 0) {
                        fileName =
                                filePath.substring(
                                        filePath.lastIndexOf("/") + 1
                                )
                        // Two decodes: the first with inJustDecodeBounds set reads only the image
                        // size into options, the second decodes pixels at the sample size computed
                        // from it.
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        AppUtils.decodeImage(requireContext(), fileUri, options)
                        var scaleFactor: Int =
                                AppUtils.calculateInSampleSize(options, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION)
                        // Field files cap the sample size at 8, so they keep at least an eighth of
                        // each side; profile pictures use the computed value uncapped.
                        if (requestCode == FILE_PICKING_REQUEST_CODE && scaleFactor > 8) {
                            scaleFactor = 8
                        }
                        options.inSampleSize = scaleFactor
                        options.inJustDecodeBounds = false
                        bitmap = AppUtils.decodeImage(requireContext(), fileUri, options)
                    } else {
                        Toast.makeText(
                                        activity,
                                        mApp.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                                        Toast.LENGTH_LONG
                                )
                                .show()
                    }
                }
                // The MIME type comes from the content resolver for the picked URI and is passed
                // to both upload calls.
                val mimeType: String? = contentResolver.getType(data.data!!)
                if (requestCode == IMAGE_REQUEST_CODE) {
                    // The profile picture is encoded with 80 as the bitmapToByteArray argument,
                    // field files below with 100.
                    if (bitmap !== null) uploadPhoto(mimeType, AppUtils.bitmapToByteArray(bitmap, 80))
                } else if (requestCode == FILE_PICKING_REQUEST_CODE) {
                    if (bitmap !== null) {
                        if (fileName.isNotEmpty()) {
                            // Before uploading, the upload button in the same row as the pending
                            // preview is hidden.
                            if (pendingFileKey != null && pendingFileKey!!.length > 0) {
                                (pendingImageView?.parent as View?)?.findViewById<View>(R.id.dynamic_upload_button)?.visibility = View.GONE
                                uploadField(
                                        pendingFileKey!!,
                                        fileName,
                                        mimeType,
                                        AppUtils.bitmapToByteArray(bitmap, 100)
                                )
                            }
                        }
                    }
                }
            }
            // Reached also after the path failure above, so that case shows two toasts.
            if (bitmap == null) {
                Toast.makeText(
                                activity,
                                mApp.getLocalizedString(
                                        R.string.unsupported_file_alert,
                                        "unsupported_file_alert"
                                ),
                                Toast.LENGTH_LONG
                        )
                        .show()
            }
        }
    }

    companion object {
        /**
         * Closes the soft keyboard for the window the given view belongs to; the activity must not
         * be null.
         */
        fun hideKeyboard(activity: Activity?, view: View) {
            val imm: InputMethodManager =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.applicationWindowToken, 0)
        }
    }
}
