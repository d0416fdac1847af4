/*
 * Keeps the app's session, configuration and local progress in one private SharedPreferences file.
 * Structured data is held as JSON text under single keys and is parsed again on every read through
 * readJson. Each getter therefore sees the latest stored value, and a missing or malformed value
 * reads as an empty object. Writers read the whole text, change it and write all of it back. Every
 * write goes through apply(), which updates memory at once and saves to disk in the background.
 * One instance is kept per application context.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galridex.applicationlevel.ApplicationLevel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

/**
 * The app's store of session and settings, in one SharedPreferences file: the organisation JSON
 * (organisation_json: features, settings, appSettings), the user JSON (user_json, the body of
 * /user/getById), login values, the local course reports, download status, recent books and
 * flags. Every String getter returns "" rather than null.
 */
public class PreferenceHelper {

    private static final String PREFS_NAME = "reader_prefs";
    private static final String ORG_JSON = "organisation_json";
    private static final String USER_JSON = "user_json";
    private static final String COURSE_REPORTS = "course_reports";
    private static final String DOWNLOAD_STATUS = "download_status";
    private static final String RECENT_BOOKS = "recent_books";
    private static final String ARCHIVED_COURSES = "archived_courses";

    /**
     * Shared instance; getInstance replaces it when it is given a context whose application
     * context is a different object.
     */
    private static PreferenceHelper instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to a screen. onOrgSwitched also starts an activity from it.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceHelper getInstance(Context context) {
        // Application contexts are compared by identity, so every activity of the same process
        // reuses this instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    // ---- raw values ----

    public String getStoredString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // A null value is stored as "", which keeps the rule that the String getters never return
        // null.
        prefs.edit().putString(key, value == null ? "" : value).apply();
    }

    private JSONObject readJson(String key) {
        try {
            String text = prefs.getString(key, "");
            // Empty and unparsable text both give a new empty object, so callers never handle a
            // parse failure. Changes to the returned object are lost unless they are written back
            // with putString.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONObject org() {
        return readJson(ORG_JSON);
    }

    private JSONObject features() {
        // optJSONObject gives null when the key is missing or is not an object; an empty object is
        // returned instead, so lookups fall back to their defaults.
        JSONObject features = org().optJSONObject("features");
        return features == null ? new JSONObject() : features;
    }

    private JSONObject settings() {
        JSONObject settings = org().optJSONObject("settings");
        return settings == null ? new JSONObject() : settings;
    }

    private JSONObject user() {
        return readJson(USER_JSON);
    }

    // ---- session ----

    public boolean isLoggedIn() {
        // Login state depends only on authToken being non-empty; clearUserData removes it.
        return !getStoredString("authToken").isEmpty();
    }

    public void setAuthToken(String authToken) {
        putString("authToken", authToken);
    }

    public void setEmail(String email) {
        putString("email", email);
    }

    /** The user's plain email (without the organisation prefix). */
    public String getUserEmail() {
        return getStoredString("email");
    }

    public void saveLoginDetails(String email, String password, String phone, String unused,
                                 String userId, String authToken) {
        // All five values go through one editor, so they are applied together.
        prefs.edit().putString("email", email).putString("password", password).putString("phone", phone)
                .putString("userId", userId).putString("authToken", authToken).apply();
    }

    public void savePassword(String password) {
        putString("password", password);
    }

    public void setLoginGroup(String group) {
        putString("loginGroup", group);
    }

    public void setLoginToken(String token) {
        putString("loginToken", token);
    }

    public String getSessionId() {
        return getStoredString("sessionId");
    }

    /** Makes sure a session id exists before the user signs up or completes details. */
    public void loadUserSession() {
        // The id is created once and then kept. clearUserData does not remove sessionId, so it
        // survives sign-out.
        if (getSessionId().isEmpty()) {
            putString("sessionId", UUID.randomUUID().toString());
        }
    }

    /** Signs the user out: login values, user JSON and local reports go; the organisation stays. */
    public void clearUserData() {
        // One editor applies all removals together. orgId, orgName, the download keys, recent
        // books, archived courses and sessionId are left in place.
        prefs.edit().remove("authToken").remove("userId").remove("email").remove("password")
                .remove("phone").remove("sessionToken").remove("loginToken").remove(USER_JSON)
                .remove(COURSE_REPORTS).remove("offline_sync_data").remove("instructions_accepted").apply();
    }

    public void setOrgId(String orgId) {
        putString("orgId", orgId);
    }

    public void setOrgName(String orgName) {
        putString("orgName", orgName);
    }

    /** After a switch of organisation: the old configuration goes and the picker opens. */
    public void onOrgSwitched() {
        // ORG_JSON and orgId are blanked first, so organisation lookups read {} until a new
        // configuration is stored. NEW_TASK is required to start an activity from the application
        // context. CLEAR_TASK removes the app's existing screens, leaving the picker as the only
        // one.
        prefs.edit().putString(ORG_JSON, "").putString("orgId", "").apply();
        Intent intent = new Intent().setClassName(context, "com.galridex.reader.activity.SwitchOrgActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // ---- user ----

    public String getUserProfile() {
        String json = getStoredString(USER_JSON);
        // Returns "{}" rather than "", so the result can always be parsed as a JSON object.
        return json.isEmpty() ? "{}" : json;
    }

    public void setUserProfile(String json) {
        putString(USER_JSON, json);
    }

    /** A field of the user JSON as text; "" when absent. */
    public String getUserValue(String key) {
        return user().optString(key, "");
    }

    public boolean getUserFlag(String key) {
        return user().optBoolean(key, false);
    }

    public int getUserSettingInt(String key, int defaultValue) {
        JSONObject userSettings = user().optJSONObject("settings");
        return userSettings == null ? defaultValue : userSettings.optInt(key, defaultValue);
    }

    public JSONObject getUserAccess() {
        JSONObject access = user().optJSONObject("access");
        return access == null ? new JSONObject() : access;
    }

    public boolean hasCountry() {
        return !getCountry().isEmpty();
    }

    public String getCountry() {
        return user().optString("country", "");
    }

    public int getUnreadNotificationCount() {
        return user().optInt("unreadNotificationCount", 0);
    }

    /** Stores the unread count in the user JSON, which the home badge reads. */
    public void setUnreadNotificationCount(int count) {
        try {
            JSONObject user = user();
            // user() is a new parse each time, so the change has to be written back with
            // setUserProfile. With no profile stored yet, this creates a user JSON that holds only
            // this key.
            user.put("unreadNotificationCount", count);
            setUserProfile(user.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Bumps profilePicVersion so the avatar URL changes after a new picture. */
    public void updateProfilePicVersion() {
        try {
            JSONObject user = user();
            // Example: an absent version becomes 1, and version 3 becomes 4.
            user.put("profilePicVersion", user.optInt("profilePicVersion", 0) + 1);
            setUserProfile(user.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAffiliateTermsAccepted() {
        prefs.edit().putBoolean("affiliate_terms_accepted", true).apply();
    }

    public String getReferralCode() {
        return getStoredString("referralCode");
    }

    public void setReferralCode(String code) {
        putString("referralCode", code);
    }

    public String getUtmSource() {
        return getStoredString("utmSource");
    }

    public String getPubId() {
        return getStoredString("pubId");
    }

    public boolean isInstructionsAccepted() {
        return prefs.getBoolean("instructions_accepted", false);
    }

    public void setInstructionsAccepted(boolean accepted) {
        prefs.edit().putBoolean("instructions_accepted", accepted).apply();
    }

    public String getWatermarkText() {
        String text = getOrgSetting("watermarkText");
        // When the organisation sets no watermark text, the user's email is used instead.
        return text.isEmpty() ? getUserEmail() : text;
    }

    // ---- organisation ----

    /** The organisation's appSettings object ({} when none). */
    public JSONObject getAppSettings() {
        JSONObject appSettings = org().optJSONObject("appSettings");
        return appSettings == null ? new JSONObject() : appSettings;
    }

    public int getAppSettingInt(String key, int defaultValue) {
        return getAppSettings().optInt(key, defaultValue);
    }

    public String getOrgSetting(String key) {
        return settings().optString(key, "");
    }

    public boolean getSettingBoolean(String key, boolean defaultValue) {
        return settings().optBoolean(key, defaultValue);
    }

    /** A key of a settings group, e.g. ("affiliateSettings", "termsConditions"). */
    public String getSettingValue(String group, String key) {
        JSONObject values = settings().optJSONObject(group);
        return values == null ? "" : values.optString(key, "");
    }

    public boolean getFeatureBoolean(String key, boolean defaultValue) {
        return features().optBoolean(key, defaultValue);
    }

    /** True when the feature or the setting of that name is on. */
    public boolean isFeatureEnabled(String key) {
        // Either source is enough: features.x false with settings.x true still returns true.
        return features().optBoolean(key, false) || settings().optBoolean(key, false);
    }

    public boolean isFooterOptionEmpty(String key) {
        return getSettingValue("footerOptions", key).isEmpty();
    }

    public String getDomain() {
        return org().optString("domain", "");
    }

    public String getEmailPrefix() {
        return org().optString("emailPrefix", "");
    }

    public boolean isCourseApp() {
        return features().optBoolean("courseApp", false);
    }

    public boolean isCourseMode() {
        return features().optBoolean("courseMode", false);
    }

    public boolean isStoreEnabled() {
        return features().optBoolean("store", false);
    }

    public boolean hasStoreCourses() {
        return org().optInt("storeCourseCount", 0) > 0;
    }

    public boolean isStoreHome() {
        // Case is ignored, so "Store" also counts as the store home.
        return "store".equalsIgnoreCase(getHomeTabSetting());
    }

    public boolean hasCustomHomeTab() {
        String tab = getHomeTabSetting();
        // Example: "" and "STORE" both give false; "courses" gives true.
        return !tab.isEmpty() && !"store".equalsIgnoreCase(tab);
    }

    /** androidOptions.homeTab: the tab the app opens on after login. */
    String getHomeTabSetting() {
        JSONObject options = getAppSettings().optJSONObject("androidOptions");
        return options == null ? "" : options.optString("homeTab", "");
    }

    public boolean isLearnerAffiliateAllowed() {
        JSONObject affiliate = settings().optJSONObject("affiliateSettings");
        return affiliate != null && affiliate.optBoolean("allowLearnerAsAffiliate", false);
    }

    public boolean isReferAndEarnEnabled() {
        return features().optBoolean("referAndEarn", false);
    }

    public boolean isReferralEnabled() {
        return features().optBoolean("referral", false);
    }

    public boolean isDiscussionEnabled() {
        return features().optBoolean("discussion", false);
    }

    public boolean isTopSellingEnabled() {
        return settings().optBoolean("topSelling", false);
    }

    public boolean isPasswordStrengthCheckEnabled() {
        return settings().optBoolean("passwordStrengthCheck", false);
    }

    public boolean isRankVisible() {
        // Unlike the other flags, rank counts as shown when the setting is absent.
        return settings().optBoolean("showRank", true);
    }

    public String getCurrency() {
        return settings().optString("currency", "");
    }

    public JSONObject getCourseOptions() {
        JSONObject options = getAppSettings().optJSONObject("courseOptions");
        return options == null ? new JSONObject() : options;
    }

    public String getExcludedTags() {
        return getOrgSetting("excludedTags");
    }

    /** The device clock is wrong when it is behind the last time the app was online. */
    public boolean isDeviceTimeValid() {
        String last = getLastOnlineTime();
        // Compares the clock with the text written by saveLastOnlineTime. Example: last online at
        // 1000000 ms and a clock now reading 999000 gives false. No stored time gives true.
        return last.isEmpty() || System.currentTimeMillis() >= Long.parseLong(last);
    }

    public void saveLastOnlineTime() {
        putString("last_online_time", String.valueOf(System.currentTimeMillis()));
    }

    /** Epoch milliseconds of the last online load, as text; "" before the first. */
    public String getLastOnlineTime() {
        return getStoredString("last_online_time");
    }

    // ---- downloads ----

    /**
     * Where courses are downloaded: "sdcard" gives the picked folder's tree URI; otherwise the
     * custom location when set, else the app's download folder ("" when courseType is "").
     */
    public String getDownloadPath(String courseType) {
        // Order matters. "sdcard" wins over any custom location. Next, a non-empty custom location
        // is returned. A null or empty courseType then returns the custom value, which is "" here.
        // Only after that is the DownloadUtils root used.
        if ("sdcard".equalsIgnoreCase(courseType)) {
            return getStoredString("sdcard_uri");
        }
        String custom = getStoredString("download_location");
        if (!custom.isEmpty() || courseType == null || courseType.isEmpty()) {
            return custom;
        }
        return DownloadUtils.getDownloadRootPath(context);
    }

    /** JSON {"courseId-itemId": {status, progress}}; "" when nothing was downloaded. */
    public String getDownloadStatusJson() {
        return getStoredString(DOWNLOAD_STATUS);
    }

    public void setDownloadStatusJson(String json) {
        putString(DOWNLOAD_STATUS, json);
    }

    /** Deletes the downloaded recording (its file, stored under this key by DownloadService) and forgets it. */
    public void removeRecording(String recordingId) {
        // The file is deleted before the key is removed, because the key holds its path.
        // File.delete returns false rather than throwing when there is no file, and the key is
        // removed either way.
        new File(getStoredString("recording_" + recordingId)).delete();
        prefs.edit().remove("recording_" + recordingId).apply();
    }

    public void setDownloadedBooks(String idsJson) {
        try {
            // Turns JSON array text such as ["a","b"] into the comma list "a,b" that
            // getDownloadedIdsString and syncDownloadedBooks read. Text that is not a JSON array
            // clears the list.
            JSONArray ids = new JSONArray(idsJson);
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < ids.length(); i++) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(ids.optString(i));
            }
            putString("downloaded_books", joined.toString());
        } catch (JSONException e) {
            putString("downloaded_books", "");
        }
    }

    /** Keeps only the downloaded book ids whose file is on this device for the user. */
    public void syncDownloadedBooks(Context ctx, String userId) {
        StringBuilder kept = new StringBuilder();
        // Book files are looked for under filesDir/books/<orgId>_<userId>/<id>. The org id comes
        // from ApplicationLevel, not from the stored orgId key.
        File dir = new File(ctx.getFilesDir(), "books" + File.separator + getOrgIdForKey() + "_" + userId);
        // The split tolerates spaces around commas, and the single empty piece of an empty list is
        // skipped. Example: "a, b" with only file b present stores "b".
        for (String id : getDownloadedIdsString().split("\\s*,\\s*")) {
            if (!id.isEmpty() && new File(dir, id).exists()) {
                if (kept.length() > 0) {
                    kept.append(',');
                }
                kept.append(id);
            }
        }
        putString("downloaded_books", kept.toString());
    }

    private String getOrgIdForKey() {
        return ApplicationLevel.getInstance().getOrgId();
    }

    public void setDownloadedCourses(String idsJson) {
        putString("downloaded_courses", idsJson);
    }

    /** Comma-separated ids of the downloaded books. */
    public String getDownloadedIdsString() {
        return getStoredString("downloaded_books");
    }

    public void setDownloadedIdsString(String ids) {
        putString("downloaded_books", ids);
    }

    // ---- books ----

    /** Puts the book first in the recent list ({book_json, book_id, time}), at most 20 kept. */
    public void saveBookJson(JSONObject book, String bookId, long time) throws JSONException {
        // An empty store is parsed as an empty array.
        JSONArray old = new JSONArray(getRecentBooksJson().isEmpty() ? "[]" : getRecentBooksJson());
        JSONArray recent = new JSONArray();
        recent.put(new JSONObject().put("book_json", book).put("book_id", bookId).put("time", time));
        // The new entry always comes first, older entries keep their order and any earlier entry
        // for the same book is dropped. Copying stops at 20 entries in total. Example: 25 stored
        // entries with this book third give the new entry plus the first 19 others.
        for (int i = 0; i < old.length() && recent.length() < 20; i++) {
            if (!bookId.equals(old.getJSONObject(i).optString("book_id"))) {
                recent.put(old.getJSONObject(i));
            }
        }
        putString(RECENT_BOOKS, recent.toString());
    }

    public String getRecentBooksJson() throws JSONException {
        return getStoredString(RECENT_BOOKS);
    }

    // ---- courses ----

    public void addArchivedCourseId(String userId, String courseId) throws JSONException {
        // Archived ids are kept per user as {userId: [courseIds]}. Adding an id that is already
        // there appends it a second time.
        JSONObject archived = readJson(ARCHIVED_COURSES);
        JSONArray ids = archived.optJSONArray(userId);
        if (ids == null) {
            ids = new JSONArray();
        }
        ids.put(courseId);
        archived.put(userId, ids);
        putString(ARCHIVED_COURSES, archived.toString());
    }

    /** Removes a course from the user's archived ids. */
    public void removeArchivedCourseId(String userId, String courseId) throws JSONException {
        JSONObject archived = readJson(ARCHIVED_COURSES);
        JSONArray ids = archived.optJSONArray(userId);
        JSONArray kept = new JSONArray();
        // Every copy of the id is dropped. The user's key is written even when it was absent, as
        // an empty array.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!courseId.equals(ids.getString(i))) {
                kept.put(ids.getString(i));
            }
        }
        archived.put(userId, kept);
        putString(ARCHIVED_COURSES, archived.toString());
    }

    /** The user's archived course ids, comma-separated; "" when none. */
    public String getArchivedCourseIds(String userId) {
        JSONArray ids = readJson(ARCHIVED_COURSES).optJSONArray(userId);
        StringBuilder joined = new StringBuilder();
        // Example: ["c1","c2"] gives "c1,c2", and an unknown user gives "".
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(ids.optString(i));
        }
        return joined.toString();
    }

    public boolean isUnarchiveTooltipShown() {
        return prefs.getBoolean("unarchive_tooltip_shown", false);
    }

    public void setUnarchiveTooltipShown() {
        prefs.edit().putBoolean("unarchive_tooltip_shown", true).apply();
    }

    /** Course data recorded offline, sent by the courses screen; "" when none. */
    public String getOfflineSyncData() {
        return getStoredString("offline_sync_data");
    }

    public void clearOfflineSyncData() {
        putString("offline_sync_data", "");
    }

    /** Entries {course_id, report, IS_REPORT_UPDATED} of the local course reports. */
    public JSONArray getOfflineReports() {
        try {
            String text = getStoredString(COURSE_REPORTS);
            // Each call parses the stored text again, so changes to the returned array are lost
            // unless saved through saveCourseReport.
            return text.isEmpty() ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The report of a course ({totalTime, progress, completed, courseItems}); null when none. */
    public JSONObject getCourseReport(String courseId) {
        JSONObject entry = findReportEntry(getOfflineReports(), courseId);
        return entry == null ? null : entry.optJSONObject("report");
    }

    /** Stores a whole {course_id, report} entry for the course, replacing the old one. */
    public void saveCourseReport(String courseId, JSONObject entry) {
        JSONArray reports = getOfflineReports();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject old = reports.optJSONObject(i);
            // Entries for other courses keep their order, all entries for this course are dropped
            // and the new entry goes last. Elements that are not objects are discarded.
            if (old != null && !courseId.equals(old.optString("course_id"))) {
                kept.put(old);
            }
        }
        kept.put(entry);
        putString(COURSE_REPORTS, kept.toString());
    }

    private static JSONObject findReportEntry(JSONArray reports, String courseId) {
        for (int i = 0; i < reports.length(); i++) {
            JSONObject entry = reports.optJSONObject(i);
            // The first entry with a matching course_id is returned.
            if (entry != null && courseId.equals(entry.optString("course_id"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Updates one item of the local report (completion and added seconds), and flags the entry
     * IS_REPORT_UPDATED so the next online load sends it.
     */
    private void updateReportItem(String courseId, String itemId, int addedSeconds, boolean completed) {
        try {
            JSONArray reports = getOfflineReports();
            JSONObject entry = findReportEntry(reports, courseId);
            // A missing entry or report is created with zeroed totals, so time and completion can
            // be recorded before any report was stored for the course.
            if (entry == null) {
                entry = new JSONObject().put("course_id", courseId);
            }
            JSONObject report = entry.optJSONObject("report");
            if (report == null) {
                report = new JSONObject().put("totalTime", 0).put("progress", 0).put("completed", false)
                        .put("courseItems", new JSONArray());
            }
            JSONArray items = report.optJSONArray("courseItems");
            if (items == null) {
                items = new JSONArray();
                report.put("courseItems", items);
            }
            JSONObject item = null;
            for (int i = 0; i < items.length(); i++) {
                // If several items share this id, the loop keeps the last one.
                if (itemId.equals(items.getJSONObject(i).optString("itemId"))) {
                    item = items.getJSONObject(i);
                }
            }
            if (item == null) {
                item = new JSONObject().put("itemId", itemId).put("completed", false).put("timeSpent", 0);
                items.put(item);
            }
            // The seconds are added to both the item and the report total. Example: an item at 30
            // and a total at 100, plus 20 seconds, gives 50 and 120. completed can only turn true
            // here, and progress is not recalculated.
            item.put("timeSpent", item.optLong("timeSpent", 0) + addedSeconds);
            if (completed) {
                item.put("completed", true);
            }
            report.put("totalTime", report.optLong("totalTime", 0) + addedSeconds);
            // saveCourseReport drops any entry with this course_id and appends this one, so the
            // updated entry moves to the end of the list.
            entry.put("report", report).put("IS_REPORT_UPDATED", true);
            saveCourseReport(courseId, entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void markItemCompleted(String courseId, String itemId) {
        // Adds zero seconds, so only the completion changes.
        updateReportItem(courseId, itemId, 0, true);
    }

    public void saveTimeSpentOffline(String courseId, String itemId, int seconds) {
        updateReportItem(courseId, itemId, seconds, false);
    }

    public void saveItemCompletionOffline(String courseId, String itemId, int seconds, boolean completed) {
        updateReportItem(courseId, itemId, seconds, completed);
    }

    // ---- courses ----

    /** Keeps the tree URI of the SD-card folder the user picked (getDownloadPath("sdcard")). */
    public void setSdCardPath(String treeUri) {
        putString("sdcard_uri", treeUri);
    }
}
