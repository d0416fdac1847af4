/*
 * Lets the user write a discussion post, optionally with one picked image, and send it to the
 * server under a chosen circle, or under a course's circle when opened from a course. onCreate
 * reads intent extras and user preferences to set the title, the author label and the circle
 * picker, and wires the text box so that typing after '@' starts a background user lookup whose
 * results fill a dropdown; each picked entry's id is kept for tagging. The send menu item checks
 * the display name and length, collects hashtags, turns the text into HTML with linked URLs and
 * hands it to SubmitPostTask. That task posts it, as a file upload when an image was picked, and
 * for a downloaded course also pushes and reloads the stored course report. On success it marks
 * feeds for refresh and finishes; an auth-token mismatch answer calls AppUtils.logout and
 * finishes.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AutoSuggestEntity;
import com.galridex.reader.entities.GroupEntity;

import utils.AppUtils;
import utils.PreferenceHelper;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.discussion.DiscussionFragment;
import discussion.DiscussionState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.HttpResponse;

import com.swadcooking.android.R;

public class StartDiscussionActivity extends AppCompatActivity {

    private MultiAutoCompleteTextView postEditText;
    private TextView profileName;
    private TextView privacyLevelText;
    private ImageView feedImageView;
    private PopupMenu groupPopupMenu;
    private PreferenceHelper userPrefs;
    /**
     * Localized prompt text, used both as the fallback author label and as a sentinel: while the
     * shown name equals it (ignoring case), the label links to the profile screen and sending is
     * refused.
     */
    private String anonymousName;
    /**
     * Null until an image is picked; SubmitPostTask treats any non-null value as "upload the shown
     * image", and the value itself is never sent.
     */
    private String mimeType;
    private String userRole = "student";
    private ArrayList<GroupEntity> groups;
    /**
     * Rebuilt by extractHashTags on each send and read by SubmitPostTask; while null or empty, no
     * hash-tags key is sent.
     */
    JSONArray hashTags;
    private SubmitPostTask postTask;
    private ProgressDialog progressDialog;
    private ApplicationLevel applicationLevel;
    /**
     * Circle the post is tagged with: taken from CIRCLE_ID for course posts, from the default or
     * active group in onCreate, or from the popup in onGroupSelected; it starts empty.
     */
    private String circleId = "";
    /**
     * Set when the profile screen is opened from the name label; once true, each later onResume
     * rereads the first name so a name entered there replaces the prompt.
     */
    private boolean openedProfile = false;

    /**
     * Course context from the intent: fromCourse adds courseId and courseItemId to the post and
     * flags the course screen for refresh, and courseDownloaded also makes the task sync the
     * stored course report and mark the item complete.
     */
    private boolean fromCourse = false;
    private boolean isCourse = false;
    private boolean courseDownloaded = false;
    private String courseId;
    private String courseItemId;

    /**
     * Backing list of suggestionAdapter; ArrayAdapter.clear and addAll in the suggestion task
     * change this same list.
     */
    private List<AutoSuggestEntity> suggestions = new ArrayList<>();
    private ArrayAdapter suggestionAdapter;
    private UserSuggestionTask suggestionTask;
    /**
     * Ids of users picked from the dropdown, appended in pick order and sent as tagged-users when
     * not empty.
     */
    JSONArray taggedUsers = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        applicationLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE is set before setContentView, so the window cannot be captured in
        // screenshots while the app setting is on.
        if (applicationLevel.isSecureScreenEnabled()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }

        setContentView(R.layout.activity_start_discussion);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView profileImageView = findViewById(R.id.profile_pic);
        profileName = findViewById(R.id.profile_name);
        privacyLevelText = findViewById(R.id.privacy_level_txt);
        postEditText = findViewById(R.id.add_post_edit_text);

        Button addImageButton = findViewById(R.id.add_image_button);
        feedImageView = findViewById(R.id.feed_image);

        addImageButton.setText(applicationLevel.getLocalizedString(R.string.add_an_image, "add_an_image"));
        postEditText.setHint(applicationLevel.getLocalizedString(R.string.write_something, "write_something"));
        anonymousName = applicationLevel.getLocalizedString(R.string.enter_your_name, "enter_your_name");

        // The adapter wraps the suggestions list itself, so what the suggestion task puts in the
        // adapter is what the text box's dropdown shows.
        suggestionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggestions);
        postEditText.setAdapter(suggestionAdapter);

        userPrefs = PreferenceHelper.getInstance(this);
        Intent startDisc = getIntent();

        // Course extras are read only when IS_FROM_COURSE is present; the circle label is hidden
        // because the circle then comes from CIRCLE_ID rather than the picker.
        if (startDisc.hasExtra("IS_FROM_COURSE")) {
            fromCourse = startDisc.getBooleanExtra("IS_FROM_COURSE", false);
            courseDownloaded = startDisc.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
            circleId = startDisc.getStringExtra("CIRCLE_ID");
            this.courseId = startDisc.getStringExtra("COURSE_ID");
            this.courseItemId = startDisc.getStringExtra("ITEM_ID");
            privacyLevelText.setVisibility(View.GONE);
        }

        if (getSupportActionBar() != null) {
            // The title depends on fromCourse, so the extras above must be read first.
            if (fromCourse)
                this.getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.ask_your_doubts, "ask_your_doubts"));
            else
                this.getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.start_a_discussion, "start_a_discussion"));
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }

        // With IS_COURSE the groups extra is not read, so groups stays null and the picker setup
        // below is skipped; otherwise groups comes from groups_data and may still be null.
        if (startDisc.hasExtra("IS_COURSE")) {
            isCourse = startDisc.getBooleanExtra("IS_COURSE", false);
            privacyLevelText.setVisibility(View.GONE);
        } else {
            groups = (ArrayList<GroupEntity>) getIntent().getSerializableExtra("groups_data");
        }

        String name = "";

        // An empty stored first name falls back to the prompt text, which the check below then
        // treats as "no name yet".
        if (userPrefs.getUserValue("fname").isEmpty()) {

            name = anonymousName;
        } else {
            name = userPrefs.getUserValue("fname");

        }

        userRole = userPrefs.getUserValue("role");


        // A name equal to the prompt is shown underlined in the link color and opens the profile
        // screen on tap; a real name is plain, not clickable, and gets the verified icon for any
        // role other than student.
        if (name.equalsIgnoreCase(anonymousName)) {
            SpannableString content = new SpannableString(anonymousName);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            profileName.setText(content);
            profileName.setTextColor(getResources().getColor(R.color.galridex_blue_light));
            profileName.setOnClickListener(v -> openProfileFromClick(v));
        } else {
            profileName.setText(name);
            profileName.setClickable(false);

            if (!userRole.equalsIgnoreCase("student")) {
                profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
            }
        }

        // The profile_url extra is loaded circle-cropped, with the avatar drawable shown until it
        // arrives.
        Glide.with(this)
                .load(startDisc.getStringExtra("profile_url"))
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profileImageView);

        addImageButton.setOnClickListener((View v) -> onAddImageClicked(v));

        // The circle defaults to the entry at index 1 (index 0 when it is the only one). When
        // groups are marked active, the last active one in the loop wins, both for the label and
        // for circleId.
        if (!isCourse && groups != null && groups.size() > 0) {
            privacyLevelText.setText(groups.get(groups.size() > 1 ? 1 : 0).getGroupName());
            circleId = groups.get(groups.size() > 1 ? 1 : 0).getGroupId();

            // The popup is anchored to the circle label, whose tap handler below shows it.
            groupPopupMenu = new PopupMenu(this, privacyLevelText);

            // The loop starts at 1, so the group at index 0 is never offered; each item's id is
            // its index in groups, which onGroupSelected uses to map a pick back to a group.
            // Example: with groups A, B, C the menu lists B with id 1 and C with id 2.
            for (int i = 1; i < groups.size(); i++) {
                GroupEntity group = groups.get(i);
                groupPopupMenu.getMenu().add(1, i, i + 1, group.getGroupName());
                if (group.isActive()) {
                    privacyLevelText.setText(group.getGroupName());
                    circleId = group.getGroupId();
                }
            }

            privacyLevelText.setOnClickListener((View v) -> onGroupSelectorClicked(v));
            groupPopupMenu.setOnMenuItemClickListener(item -> onGroupSelected(item));
        }

        // Picking a dropdown entry records that user's id for tagging.
        postEditText.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onSuggestionSelected(parent, view, position, id));

        postEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // The '@' search starts at the end of the text, not at the cursor, so it finds the
                // last '@' anywhere. Example: in "hi @jo there" it returns 4, findWordEnd stops at
                // the space at 6, and "jo" is looked up. With no '@' both ends equal the length,
                // and the empty name returns below.
                int wordStart = findWordStart(s.toString(), s.length(), '@');
                int wordEnd = findWordEnd(s.toString(), wordStart);
                CharSequence name = s.subSequence(wordStart, wordEnd);
                // A single character after '@' is not enough to start a lookup.
                if (TextUtils.isEmpty(name) || (name.length() <= 1))
                    return;

                suggestions.clear();
                fetchSuggestions(name.toString());
            }
        });

        // The tokenizer tells the text box which part of the text a picked suggestion replaces:
        // from just after the '@' before the cursor up to the cursor.
        postEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Scans back to the nearest '@'; with none before the cursor the token is empty,
                // start equal to cursor. Example: "hi @jo" with the cursor at 6 gives start 4.
                int i = cursor;

                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                //Check if token really started with @, else we don't have a valid token
                if (i < 1 || text.charAt(i - 1) != '@') {
                    return cursor;
                }

                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                // Ends at the first space at or after the cursor, or at the end of the text.
                int i = cursor;
                int len = text.length();
                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }
                return len;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // Returns the chosen name followed by one space, so typing continues as a new
                // word; a Spanned name keeps its spans on the new text.
                int i = text.length();
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }
                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                        return sp;
                    } else {
                        SpannableString sp = new SpannableString(text + " ");
                        // Plain text gets a bold span over the name and its trailing space. The
                        // span is exclusive at both ends, so characters typed at either edge are
                        // not bold. Html.toHtml later turns this span into bold markup in the
                        // posted HTML.
                        sp.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return sp;
                    }
                }
            }
        });

    }

    /**
     * Uses the decor view's window token, so the keyboard closes whichever view holds focus;
     * HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The item id equals the group's index in groups, as set when the menu was built; returning
     * false leaves the menu's default handling in place.
     */
    private boolean onGroupSelected(MenuItem item) {
        privacyLevelText.setText(item.getTitle());
        circleId = groups.get(item.getItemId()).getGroupId();
        return false;
    }

    /**
     * Flags the return so onResume refreshes the name label once the profile screen closes.
     */
    private void openProfileFromClick(View v) {
        openedProfile = true;
        Intent editProfile = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
        editProfile.putExtra("IS_ZOOM", true);
        startActivity(editProfile);
    }

    private void onAddImageClicked(View v) {
        openImagePicker();
    }

    private void onGroupSelectorClicked(View v) {
        groupPopupMenu.show();
    }

    /**
     * The adapter item is cast back to AutoSuggestEntity and only its id is kept; the text put
     * into the box comes from the adapter's own string conversion.
     */
    private void onSuggestionSelected(AdapterView<?> parent, View view, int position, long id) {
        AutoSuggestEntity userEntity = (AutoSuggestEntity) suggestionAdapter.getItem(position);
        taggedUsers.put(userEntity.getId());
    }

    /**
     * Repeats onCreate's name-label logic, but only after the profile screen was opened; the
     * real-name branch also resets the text color, since the label may still carry the link color
     * from the prompt state.
     */
    @Override
    public void onResume() {
        super.onResume();

        String name;
        if (openedProfile) {
            if (userPrefs.getUserValue("fname").isEmpty()) {

                name = anonymousName;
            } else {
                name = userPrefs.getUserValue("fname");

            }

            if (name.equalsIgnoreCase(anonymousName)) {
                SpannableString content = new SpannableString(anonymousName);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                profileName.setText(content);
                profileName.setTextColor(getResources().getColor(R.color.galridex_blue_light));
                profileName.setOnClickListener(v -> openProfileFromResume(v));
            } else {
                profileName.setText(name);
                profileName.setClickable(false);
                profileName.setTextColor(getResources().getColor(R.color.text_color_normal));
                if (!userRole.equalsIgnoreCase("student")) {
                    profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
                }
            }
        }
    }

    /**
     * Same as openProfileFromClick: marks the return so the next onResume rereads the name.
     */
    private void openProfileFromResume(View v) {
        openedProfile = true;
        Intent editProfile = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
        editProfile.putExtra("IS_ZOOM", true);
        startActivity(editProfile);
    }

    /**
     * Cancels any running lookup before starting a new one on the thread pool; a task cancelled
     * before it finishes runs onCancelled instead of onPostExecute, so it does not touch the
     * dropdown.
     */
    private void fetchSuggestions(String name) {
        if (suggestionTask != null)
            suggestionTask.cancel(true);
        suggestionTask = new StartDiscussionActivity.UserSuggestionTask();
        suggestionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
    }

    /**
     * Same rule as the tokenizer's findTokenEnd: index of the first space at or after cursor, else
     * the text length, so a cursor at the end returns the length.
     */
    public int findWordEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }
        return len;
    }

    /**
     * Returns the index just after the nearest given character before cursor, or cursor itself
     * when there is none, giving callers an empty range instead of an error.
     */
    public int findWordStart(CharSequence text, int cursor, char character) {
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != character) {
            i--;
        }
        //Check if token really started with character, else we don't have a valid token
        if (i < 1 || text.charAt(i - 1) != character) {
            return cursor;
        }

        return i;
    }

    /**
     * Background lookup of users matching the text after '@'; it returns true to refresh the
     * dropdown and false only when a 200 answer cannot be parsed.
     */
    private class UserSuggestionTask extends AsyncTask<String, Void, Boolean> {
        // Each run has its own request, answer and list, so runs that overlap do not mix them, and
        // clearing the adapter (backed by the activity's suggestions) does not empty this list.
        Map<String, String> requestParams = new HashMap<>();
        HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
        private final List<AutoSuggestEntity> suggestions = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the current name is sent, lowercased.
            requestParams.clear();
            requestParams.put("name", params[0].toLowerCase());

            // Course screens use the v1 suggestions endpoint, others the plain one.
            String endPoint = isCourse ? "activities/users/suggestions/v1" : "activities/users/suggestions";

            try {
                // A failed request leaves response at its initial status, so the status check
                // below decides the outcome.
                response = ApiClient.get(endPoint, requestParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Any status other than 200 returns true with this task's list still empty, so the
            // dropdown is emptied.
            if (response.getStatusCode() == 200) {
                try {
                    // Expects a "data" array of objects with "fname" and "_id"; a missing key or
                    // bad JSON returns false and leaves the dropdown as it was.
                    JSONArray suggestionArray = new JSONObject(response.getBody()).getJSONArray("data");
                    suggestions.clear();
                    for (int i = 0; i < suggestionArray.length(); i++) {
                        AutoSuggestEntity userEntity = new AutoSuggestEntity();
                        userEntity.setFname(suggestionArray.getJSONObject(i).getString("fname"));
                        userEntity.setId(suggestionArray.getJSONObject(i).getString("_id").trim());
                        suggestions.add(userEntity);
                    }

                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else
                return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success && suggestionAdapter != null) {
                suggestionAdapter.clear();
                suggestionAdapter.addAll(suggestions);
                // The dropdown shows the adapter's last filter result, so it is filtered again
                // (by nothing) to show the new list.
                suggestionAdapter.getFilter().filter(null);
                postEditText.showDropDown();
            }
        }
    }

    /**
     * \B before '#' means the '#' must not follow a word character, so "a#bc" is not a tag; a tag
     * is two or more lowercase letters or digits not followed by one of the listed symbols.
     * Example: "learn #java8 today" gives ["java8"], while "#a" and "#Java" give nothing.
     */
    private void extractHashTags(String string) {
        final Pattern hashtag = Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");

        Matcher matcher = hashtag.matcher(string);

        // A fresh array on each call, so tags from an earlier send attempt are not carried over.
        hashTags = new JSONArray();
        while (matcher.find()) {
            // group() includes the '#', which is removed before the tag is stored.
            String tag = matcher.group().trim().replace("#", "");
            hashTags.put(tag);
        }
    }

    private void openImagePicker() {
        final Intent mediaChooser = new Intent(Intent.ACTION_PICK);
        mediaChooser.setType("image/*");
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(mediaChooser, 1);
    }

    /**
     * A cancelled earlier task does not run onPostExecute, so only the newest task closes the
     * dialog and finishes the activity.
     */
    public void submitPost(String postBody) {
        if (postTask != null)
            postTask.cancel(true);
        postTask = new SubmitPostTask();
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postBody);

    }

    public String linkifyUrls(String string) {
        Pattern httpPattern = Pattern.compile("(https?|ftp)://(www\\d?|[a-zA-Z0-9]+)?.[a-zA-Z0-9-]+(\\:|[^\\s<])([a-zA-Z0-9.]+|(\\d+)?)([/?:][^\\s<]*)?");
        Matcher matcher = httpPattern.matcher(string);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // Each match becomes an anchor whose href and visible text are both the trimmed match;
            // a quote in the href is escaped, and the replacement is taken literally (no "$" groups).
            String nonLinkDiff = matcher.group(0).trim();
            matcher.appendReplacement(sb, Matcher.quoteReplacement("<a href='" + nonLinkDiff.replace("'", "&#39;") + "'>" + nonLinkDiff + "</a>"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with request code 1 is handled; a null Uri leaves any earlier
        // image in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri uri = data.getData();
                    if (uri != null) {
                        mimeType = getContentResolver().getType(uri);
                        // The picked image is decoded as a bitmap with no disk or memory caching;
                        // SubmitPostTask later reads this bitmap back from the view rather than
                        // the file.
                        Glide.with(this)
                                .asBitmap()
                                .load(uri)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(feedImageView);
                        feedImageView.setVisibility(View.VISIBLE);

                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_discussion_menu, menu);
        menu.findItem(R.id.send_post).setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.post, "post"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.send_post:
                // minCharLimitDiscussion from the app settings, default 1, is compared with the
                // length after removing spaces only; with a limit of 10, "a b c d e" counts 5 and
                // is refused with a message.
                int minCharLimit = userPrefs.getAppSettings().optInt("minCharLimitDiscussion", 1);
                // Copying the Editable into a SpannableString keeps the bold mention spans, so
                // Html.toHtml turns them into markup.
                SpannableString postBody = new SpannableString(postEditText.getText());
                if (postBody.length() > 0) {
                    // A label still showing the prompt means no first name is set, so sending is
                    // refused until one is entered.
                    if (profileName.getText().toString().equalsIgnoreCase(anonymousName)) {
                        Toast.makeText(this, applicationLevel.getLocalizedString(R.string.discussion_display_name_alert, "discussion_display_name_alert"), Toast.LENGTH_LONG).show();
                    } else {
                        if (postBody.toString().replace(" ", "").length() >= minCharLimit) {
                            // Tags are taken from the plain text before HTML conversion; URLs are
                            // then linked in the HTML string.
                            extractHashTags(postBody.toString());
                            String bodyHtml = linkifyUrls(Html.toHtml(postBody));

                            submitPost(bodyHtml);
                        } else
                            Toast.makeText(this, applicationLevel.getFormattedString(R.string.post_min_length_msg, "post_min_length_msg", minCharLimit), Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(this, applicationLevel.getLocalizedString(R.string.please_write_something, "please_write_something"), Toast.LENGTH_SHORT).show();

                return true;
            case android.R.id.home:
                // Routed through onBackPressed so the keyboard is hidden before leaving.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        if (postTask != null)
            postTask.cancel(true);
        // The cancelled task's onPostExecute does not run, so its progress dialog is closed here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Hiding the keyboard before finishing keeps it from staying open over the previous
        // screen.
        hideKeyboard();
        super.onBackPressed();
    }

    /**
     * Sends the post in the background and hands onPostExecute a string code, "true", "false",
     * "no_internet" or the server's auth-mismatch text, which selects what the screen does next.
     */
    public class SubmitPostTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Without a network the request is not attempted.
            if (AppUtils.isNetworkAvailable(StartDiscussionActivity.this)) {
                Map<String, String> requestParams = new HashMap<>();
                JSONObject activityInfo = new JSONObject();
                try {
                    // activityData is a JSON string with a fixed type and privacy level plus the
                    // optional circle, hashtag and user tags.
                    activityInfo.put("activity-type", "discussion");
                    activityInfo.put("privacy-level", "circle-level");
                    String packageName = getResources().getString(R.string.packageName);
                    // Posts are tagged with circleId (the course's or the picked group's); only a
                    // missing circle sends an empty string.
                    activityInfo.put("tagged-circles", circleId != null ? new JSONArray().put(circleId) : "");

                    // DiscussionState.hashTagsChanged is set while building the request, before
                    // the server answers.
                    if (hashTags != null && hashTags.length() > 0) {
                        DiscussionState.hashTagsChanged = true;
                        activityInfo.put("hash-tags", hashTags);
                    }
                    if (taggedUsers != null && taggedUsers.length() > 0)
                        activityInfo.put("tagged-users", taggedUsers);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The HTML body and the JSON activity data are sent as separate form fields.
                requestParams.put("postHtml", params[0]);
                requestParams.put("activityData", activityInfo.toString());
                // Course posts also carry the course and item ids.
                if(fromCourse){
                    requestParams.put("courseId", courseId);
                    requestParams.put("courseItemId", courseItemId);
                }
                HttpResponse response;
                byte[] bytedata = null;
                if (mimeType != null) {
                    // Precondition: when mimeType is set, feedImageView must hold a
                    // BitmapDrawable. The upload is the displayed bitmap re-encoded as JPEG at
                    // quality 80, not the picked file's bytes, so it is named and typed as a JPEG.
                    BitmapDrawable drawable = (BitmapDrawable) feedImageView.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();

                    ByteArrayOutputStream byteArrayOutputStream =
                            new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    bytedata = byteArrayOutputStream.toByteArray();
                }
                try {
                    // With an image the request becomes a file upload named post_ followed by the
                    // current epoch milliseconds; otherwise it is a plain form post.
                    if (mimeType != null && bytedata != null)
                        response = ApiClient.doFileUploadRequest("v1/activities", requestParams, bytedata, String.format("post_%d.jpg", new Date().getTime()), "image/jpeg");
                    else
                        response = ApiClient.post("v1/activities", requestParams);

                    // A 200 answer ends here unless the post came from a downloaded course, which
                    // also needs its stored report synced.
                    if (response.getStatusCode() == 200) {
                        if (!fromCourse || !courseDownloaded)
                            return "true";

                        // The stored report must hold totalTime, progress, completed and
                        // courseItems; a missing key throws, and the result becomes "false" even
                        // though the post itself was accepted.
                        JSONObject courseReport = userPrefs.getCourseReport(courseId);

                        JSONObject data = new JSONObject();
                        data.put("totalTime", courseReport.getLong("totalTime"));
                        data.put("progress", courseReport.getInt("progress"));
                        data.put("completed", courseReport.getBoolean("completed"));
                        data.put("courseItems", courseReport.getJSONArray("courseItems"));

                        Map<String, String> requestPrams = new HashMap<>();

                        requestPrams.put("data", data.toString());

                        // The update's own answer is not checked; the outcome depends on the
                        // report fetched next, which is saved wrapped with course_id as the new
                        // local copy.
                        ApiClient.post("courses/" + courseId + "/report/update", requestPrams);

                        HttpResponse httpResponse = ApiClient.get("courses/" + courseId + "/report/get", new HashMap<>());

                        if (httpResponse.getStatusCode() == 200) {

                            JSONObject modifiedCourseReportObject = new JSONObject();
                            modifiedCourseReportObject.put("course_id", courseId);
                            modifiedCourseReportObject.put("report", new JSONObject(httpResponse.getBody()));

                            userPrefs.saveCourseReport(courseId, modifiedCourseReportObject);

                            return "true";
                        } else
                            return "false";
                    }
                } catch (Exception e) {
                    // Any error from the upload, the post or the report sync returns "false".
                    e.printStackTrace();
                    return "false";
                }
                // A non-200 answer whose body is exactly this text is passed on so onPostExecute
                // can log out; any other failure is "false".
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The dialog is closed and dropped before any outcome is handled, so a later task
            // builds a new one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            hideKeyboard();
            // Only "true" and the auth mismatch fall through to finish(); the other outcomes show
            // a toast and keep the screen open with its text.
            switch (response) {
                case "true":
                    // Static flags mark the discussion feeds, and for course posts the course
                    // contents screen, as needing a refresh.
                    DiscussionFragment.allFeedsStale = true;
                    DiscussionFragment.otherFeedsStale = true;

                    if(fromCourse) {
                        CourseTocActivity2.shouldRefresh = true;
                        if (courseDownloaded)
                            userPrefs.markItemCompleted(courseId, courseItemId);
                    }
                    break;
                default:
                    Toast.makeText(StartDiscussionActivity.this,
                            applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_SHORT).show();
                    return;
                case "no_internet":
                    Toast.makeText(StartDiscussionActivity.this,
                            applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
                            Toast.LENGTH_SHORT).show();
                    return;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(StartDiscussionActivity.this);
                    break;
            }
            StartDiscussionActivity.this.finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(StartDiscussionActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.sharing, "sharing"));
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }
    }

}
