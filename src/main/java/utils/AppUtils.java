/*
 * Gathers stateless helpers that the screens call directly, plus a few static flags and the
 * userAccess object that they share. Server calls go through ApiClient and come back as
 * HttpResponse, whose status is checked against 200 before the body is parsed. Store, course and
 * discussion JSON is turned into BookEntity, DiscussionEntity and CommentsEntity. Settings and
 * session state are read from PreferenceHelper, either from a passed instance or from
 * PreferenceHelper.getInstance.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import browser.CustomTabOpener;
import fragments.CartDialog;
import network.ApiClient;
import network.HttpResponse;

/**
 * Static helpers shared by the screens: network state, dialogs, images, dates, the home tab
 * titles, and the parsing of store and course items.
 */
public final class AppUtils {

    /** Status of a response placeholder; never 200, so a failed call is not read as success. */
    public static final int DEFAULT_STATUS = -1;

    /** Set while the force-update dialog is open. */
    public static boolean isForceUpdate = false;
    /** After login, open the library rather than the store. */
    public static boolean openLibraryAfterLogin = false;
    /** Set when the forum asked the user to log in. */
    public static boolean loginRequested = false;

    /**
     * Access data of the current user. setUserAccess replaces it and turns null into an empty
     * object, so this field is never null.
     */
    private static JSONObject userAccess = new JSONObject();

    private AppUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give false, so the result only
        // says that a connection exists, not that the server answers.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows the dialog at once with a single OK button that only dismisses it, so the context must
     * be one that can show windows, such as an Activity.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality runs from 0 to 100. JPEG has no alpha channel, so any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** The hint first, then each value of the array. */
    public static List<String> buildListWithHint(String hint, JSONArray values) throws JSONException {
        List<String> list = new ArrayList<>();
        // The hint takes index 0, so the values start at 1; getSpinnerIndex relies on this when it
        // falls back to 0.
        list.add(hint);
        for (int i = 0; i < values.length(); i++) {
            list.add(values.getString(i));
        }
        return list;
    }

    /** Position of value in the list; 0 (the hint) when absent. */
    public static int getSpinnerIndex(String value, List<String> items) {
        // indexOf uses equals, so matching is case-sensitive. A missing value, for example
        // "Kerala" in ["Select state", "Goa"], gives -1, which is mapped to 0 and selects the
        // hint.
        int index = items.indexOf(value);
        return index < 0 ? 0 : index;
    }

    public static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the display density and the cast truncates: 10 dp at
        // density 2.625 is 26.25, so 26 is returned.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** ISO country code of the SIM, else of the locale. */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony == null ? null : telephony.getSimCountryIso();
        // The telephony service can be absent and the SIM code can be empty, for example with no
        // SIM; both cases fall back to the locale's country.
        if (iso == null || iso.isEmpty()) {
            iso = Locale.getDefault().getCountry();
        }
        // Upper-cased with the root locale so the result does not depend on the device language:
        // "in" becomes "IN".
        return iso.toUpperCase(Locale.ROOT);
    }

    public static String formatDate(long time, String pattern) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. Month
        // and day names follow the device locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** Seconds as h:mm:ss, or m:ss under an hour. */
    public static String formatDuration(int seconds) {
        // Uses integer division: 3725 s gives 1 h, (3725 % 3600) / 60 = 2 min and 5 s, so
        // "1:02:05"; 125 s has no hours and gives "2:05".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatFileSize(long bytes) {
        // Uses binary units: 1536 bytes gives "1.5 KB" and 3145728 bytes gives "3.0 MB". Values of
        // 1024 MB and above are still shown in MB.
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public static Intent getFileChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** Courses kept on the device (SD card or offline copies) rather than on the server. */
    public static boolean isLocalCourseType(String courseType) {
        // The comparison ignores case. A null type gives false because equalsIgnoreCase is called
        // on the literal.
        return "sdcard".equalsIgnoreCase(courseType) || "offline".equalsIgnoreCase(courseType);
    }

    /** Letters and digits, at least 8, with at least one of each. */
    public static boolean isValidPasswordCharacters(String password) {
        // The patterns only require one letter and one digit somewhere in the text. With the
        // length check, "abcd1234" passes while "abcdefgh" and "1234567" fail.
        return password != null && password.length() >= 8
                && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    public static boolean isValidEmail(String email) {
        // Null gives false. Otherwise the whole string must match Patterns.EMAIL_ADDRESS, not just
        // a part of it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Sends a local course report to the server; on 200 the entry's IS_REPORT_UPDATED flag is
     * cleared. A network failure keeps the flag for the next sync.
     */
    public static void syncCourseReport(JSONObject report, String courseId, PreferenceHelper prefs) throws JSONException {
        Map<String, String> params = new HashMap<>();
        // The whole report is sent as one JSON string under "data".
        params.put("data", report.toString());
        try {
            HttpResponse response = ApiClient.post("courses/" + courseId + "/report/update", params);
            // Only a 200 counts. Any other status leaves the stored entry untouched, so the report
            // is sent again at a later sync.
            if (response.getStatusCode() == 200) {
                // The saved entry holds the report that was sent, with IS_REPORT_UPDATED set to
                // false to mark it as already on the server.
                JSONObject entry = new JSONObject().put("course_id", courseId).put("report", report)
                        .put("IS_REPORT_UPDATED", false);
                prefs.saveCourseReport(courseId, entry);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when every permission is granted. Writing to shared storage needs no permission from
     * Android 10 on, so WRITE_EXTERNAL_STORAGE counts as granted there.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty permission list gives true; the first permission that is not granted ends the
        // loop with false.
        for (String permission : permissions) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, and callers then get an empty string instead.
        return id == null ? "" : id;
    }

    /** Mime type from the URL's extension; null when unknown. */
    public static String getMimeType(String url) {
        if (url == null) {
            return null;
        }
        // The extension is taken from the URL's path and lower-cased before lookup, so "FILE.PDF"
        // still finds the PDF type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the largest power of two that keeps both halved sides at or above the requested
     * size. The options must already hold outWidth and outHeight, which a bounds-only decode fills
     * in.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Example: a 4000×3000 image for a 500×500 request has halves of 2000 and 1500. At sample
        // sizes 1 and 2 both stay at least 500, so the size doubles to 4. At 4 the width half is
        // 375, so 4 is returned. Images smaller than twice the request stay at 1.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** A screen started from a notification or link has no home beneath it. */
    public static boolean shouldOpenHome(Activity activity) {
        // isTaskRoot is true when this activity is the first one in its task, with nothing of the
        // app beneath it.
        return activity.isTaskRoot();
    }

    public static boolean isUserLoggedIn(Activity activity) {
        return PreferenceHelper.getInstance(activity).isLoggedIn();
    }

    /** Title of the home screen's start tab: the organisation's own, else the default. */
    public static String getHomeTab(Context context) {
        // Chooses between the organisation's configured tab and getDefaultHomeTab, which in turn
        // picks Store or a library tab.
        return PreferenceHelper.getInstance(context).hasCustomHomeTab() ? getCustomHomeTab(context) : getDefaultHomeTab(context);
    }

    /** The tab named by androidOptions.homeTab, as a home screen title. */
    public static String getCustomHomeTab(Context context) {
        String tab = PreferenceHelper.getInstance(context).getHomeTabSetting();
        // The comparison ignores case, so "courses" and "COURSES" both become "My Courses"; any
        // other setting is shown as written.
        if (tab.equalsIgnoreCase("courses")) {
            return "My Courses";
        } else if (tab.equalsIgnoreCase("ebooks")) {
            return "My eBooks";
        }
        return tab;
    }

    public static String getDefaultHomeTab(Context context) {
        // Returns Store when the store is the home screen, otherwise the library tab that fits the
        // enabled features.
        return PreferenceHelper.getInstance(context).isStoreHome() ? "Store" : getDefaultLibraryTab(context);
    }

    /** My Courses when the organisation has course libraries, else My eBooks. */
    public static String getDefaultLibraryTab(Context context) {
        return PreferenceHelper.getInstance(context).isFeatureEnabled("library-courses") ? "My Courses" : "My eBooks";
    }

    public static boolean hasStoreOffers(PreferenceHelper prefs) {
        // A missing storeOffers key and an empty array both count as no offers.
        JSONArray offers = prefs.getAppSettings().optJSONArray("storeOffers");
        return offers != null && offers.length() > 0;
    }

    /** Signs the user out: session and cart cleared, then the login screen as a new task. */
    public static void logout(Context context) {
        // The session and the cart are cleared before the login screen starts, so that screen
        // opens with no user.
        PreferenceHelper.getInstance(context).clearUserData();
        CartDialog.getInstance().clear();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every screen beneath the login screen, so back
        // cannot return to a signed-in page. NEW_TASK also lets this start from a context that is
        // not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The in-app page viewer; callers add the URL (COURSE_WEB_URL or URL). */
    public static Intent getWebViewIntent(Context context) {
        return new Intent(context, WebviewActivity.class);
    }

    public static CustomTabOpener getCustomTabOpener(Activity activity) {
        return CustomTabOpener.create(activity);
    }

    public static void setUserAccess(JSONObject access) {
        userAccess = access == null ? new JSONObject() : access;
    }

    /** Gives the session a token when it has none yet. */
    public static void refreshSession(Context context) {
        PreferenceHelper.getInstance(context).loadUserSession();
    }

    /** A course of My Courses: the store-item fields, its progress and its access state. */
    public static BookEntity parseCourse(PreferenceHelper prefs, JSONObject item, List<String> excludedTags) {
        // The country comes from prefs, and the progress comes from the item's top level,
        // defaulting to 0.
        BookEntity course = parseStoreItem(item, "courses", prefs.getCountry());
        course.setCourseProgress(item.optInt("progress", 0));
        return course;
    }

    public static BookEntity parseCourse(PreferenceHelper prefs, JSONObject item, String country, JSONObject courseOptions) {
        // Same store-item fields with the given country; unlike the other overload, no progress is
        // set.
        return parseStoreItem(item, "courses", country);
    }

    /** A store item ({_id, galridex:resource:{…}}) of the given type. */
    public static BookEntity parseStoreItem(JSONObject item, String type, String country) {
        JSONObject resource = item.optJSONObject("galridex:resource");
        // A missing resource object becomes an empty one, so every field below takes its default
        // instead of throwing.
        if (resource == null) {
            resource = new JSONObject();
        }
        BookEntity entity = new BookEntity();
        entity.setBookJsonObject(item.toString());
        entity.setBookId(item.optString("_id", ""));
        // The resource id is preferred, with the item's _id as the fallback. The cover URL below
        // is built from this value.
        entity.setBookIdExist(resource.optString("id", item.optString("_id", "")));
        entity.setTitle(resource.optString("galridex:title", ""));
        entity.setBookType(resource.optString("galridex:format", ""));
        // Defaults are course type normal, Android and market availability true, and offline and
        // expired false; the other strings default to empty.
        entity.setCourseType(resource.optString("galridex:courseType", "normal"));
        entity.setValidityType(resource.optString("galridex:validityType", ""));
        entity.setWebUrlId(resource.optString("galridex:webUrlId", ""));
        entity.setAllowOffLine(resource.optBoolean("galridex:allowOffline", false));
        entity.setAvailableOnAndroid(resource.optBoolean("galridex:availableOnAndroid", true));
        entity.setAvailableForMarket(resource.optBoolean("galridex:availableForMarket", true));
        entity.setExpired(resource.optBoolean("galridex:expired", false));
        entity.setPrice(resource.optString("galridex:price", ""));
        entity.setCurrency(resource.optString("galridex:currency", ""));
        // Example: type "courses" and id "c1" give base + "courses/c1/cover". The type is the one
        // passed in, so in parseStorePage each item's itemType decides the path.
        entity.setThumbnailUrl(ApiClient.getBaseUrl() + type + "/" + entity.getBookIdExist() + "/cover");
        entity.setItemType(type);
        JSONObject authors = resource.optJSONObject("galridex:authors");
        // The author stays unset when galridex:authors is missing.
        if (authors != null) {
            entity.setAuthor(authors.optString("galridex:author", ""));
        }
        return entity;
    }

    // ---- discussions ----

    /**
     * A post of the discussion feed: {_id, actor:{_id, fname}, postHtml, image (URL or ""), likes,
     * liked, comments[]}.
     */
    public static DiscussionEntity parseDiscussion(JSONObject item) throws JSONException {
        // actor, _id and actor._id are required, because getJSONObject and getString throw
        // JSONException when they are missing. The other fields fall back to defaults.
        JSONObject actor = item.getJSONObject("actor");
        DiscussionEntity feed = new DiscussionEntity();
        feed.setFeedId(item.getString("_id"));
        feed.setAuthorId(actor.getString("_id"));
        feed.setAuthorName(actor.optString("fname", ""));
        feed.setPostHtml(item.optString("postHtml", ""));
        feed.setImageUrl(item.optString("image", ""));
        feed.setLikes(item.optInt("likes", 0));
        feed.setLiked(item.optBoolean("liked", false));
        // A missing comments array gives an empty list, not null.
        feed.setComments(parseComments(item.optJSONArray("comments")));
        return feed;
    }

    /** The comments of a post, [{actor:{fname}, text}]; empty for null. */
    public static ArrayList<CommentsEntity> parseComments(JSONArray items) throws JSONException {
        ArrayList<CommentsEntity> comments = new ArrayList<>();
        // The null check is part of the loop condition, so null items returns an empty list.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject comment = items.getJSONObject(i);
            // Each comment must carry an actor object or JSONException is thrown; fname and text
            // default to empty.
            comments.add(new CommentsEntity(comment.getJSONObject("actor").optString("fname", ""),
                    comment.optString("text", "")));
        }
        return comments;
    }

    // ---- content ----

    /** Courses kept on the device report no progress: their items never wait for completion. */
    public static boolean isProgressNotTracked(String courseType) {
        return isLocalCourseType(courseType);
    }

    // ---- store ----

    /** A price as the server sends it ("499", "449.5"); 0 when empty or not a number. */
    public static double parsePrice(String price) {
        try {
            // parseDouble throws NullPointerException for null, and that is caught along with
            // format errors, so null, "" and "abc" all give 0.
            return Double.parseDouble(price);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** The currency and the amount, e.g. "INR 499" or "INR 449.10". */
    public static String formatAmount(String currency, double amount) {
        // Whole amounts print with no decimals and others with two, decided by comparing with
        // rint: 499.0 gives "499" and 449.1 gives "449.10". trim drops the leading space when the
        // currency is empty.
        String number = String.format(Locale.US, amount == Math.rint(amount) ? "%.0f" : "%.2f", amount);
        return (currency + " " + number).trim();
    }

    /** A price to pay: "Free" when there is nothing to pay, else as formatAmount. */
    public static String formatPrice(String currency, double amount) {
        // Zero and negative amounts both show the localized free text.
        if (amount <= 0) {
            return ApplicationLevel.getInstance().getLocalizedString(R.string.free, "free");
        }
        return formatAmount(currency, amount);
    }

    /**
     * The first page of a store list from the subFilters endpoint: up to limit items of the type
     * ("all": every type); extra adds the sort or the search query.
     */
    public static HttpResponse fetchStorePage(String type, int limit, Map<String, String> extra) throws IOException {
        // extra is copied first, so the fixed keys below overwrite any entry of the same name, and
        // the caller's map is left unchanged.
        Map<String, String> params = new HashMap<>(extra);
        params.put("type", type);
        params.put("limit", String.valueOf(limit));
        // A skip of 0 always fetches the first page.
        params.put("skip", "0");
        params.put("isVerticalFilters", "true");
        params.put("queryData", "{}");
        params.put("categoryLevel", "1");
        params.put("apiVersion", "6");
        return ApiClient.post("bs/organizations/" + ApplicationLevel.getInstance().getOrgId()
                + "/subFilters/v3", params);
    }

    /** The items of a store list body (sub-home.data), each of its itemType, else of the type. */
    public static ArrayList<BookEntity> parseStorePage(String body, String type, String country) throws JSONException {
        // A missing sub-home or data key throws JSONException to the caller; there is no empty
        // fallback here.
        JSONArray data = new JSONObject(body).getJSONObject("sub-home").getJSONArray("data");
        ArrayList<BookEntity> items = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            // An item's own itemType overrides the requested type, so an "all" list yields mixed
            // types with matching cover paths.
            items.add(parseStoreItem(item, item.optString("itemType", type), country));
        }
        return items;
    }

    /** GET of a server path that answers a JSON object; null when the call or the answer fails. */
    public static JSONObject getJson(String path, Map<String, String> params) {
        try {
            HttpResponse response = ApiClient.get(path, params);
            // A non-200 status, an IOException and a body that is not a JSON object all end as
            // null, and callers cannot tell these cases apart.
            if (response.getStatusCode() == 200) {
                return new JSONObject(response.getBody());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Makes the layout's toolbar the action bar, with the title and an up arrow that closes the screen. */
    public static void setUpToolbar(AppCompatActivity activity, String title) {
        // The layout must contain R.id.toolbar. setSupportActionBar runs first so that
        // getSupportActionBar returns this toolbar.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle(title);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow finishes the screen instead of navigating to a parent activity.
        toolbar.setNavigationOnClickListener(v -> activity.finish());
    }

    // ---- account ----

    /**
     * Decodes a picked image from its content stream. Under scoped storage (Android 10 on) the
     * app may not open the file at the image's MediaStore path, but it may read the content it
     * was handed. Null when the content cannot be read or decoded.
     */
    public static Bitmap decodeImage(Context context, Uri uri, BitmapFactory.Options options) {
        // try-with-resources closes the stream on every path. With options.inJustDecodeBounds set,
        // decodeStream returns null but fills in outWidth and outHeight for calculateInSampleSize.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- courses ----

    /** The course data recorded offline, with the user and the time it is sent. */
    public static JSONObject buildOfflineSyncPayload(JSONObject offlineData) throws JSONException {
        // syncedAt is the send time in milliseconds since the epoch; offlineData goes in unchanged
        // under "courses".
        return new JSONObject().put("userId", ApplicationLevel.getInstance().getUserId())
                .put("syncedAt", System.currentTimeMillis()).put("courses", offlineData);
    }
}
