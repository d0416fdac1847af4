/*
 * Process-wide Application subclass that other screens reach through the static instance set in
 * onCreate. Session and organisation values are not held in fields. Each call reads or writes them
 * through PreferenceHelper, so they outlast the process. Only the screenshot flags live in memory,
 * and they go back to their defaults when the process restarts. At start it may begin analytics
 * from the stored organisation settings. It then fetches fresh configuration on a background
 * thread, which may begin analytics if the new settings enable it.
 */
package com.galridex.applicationlevel;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.segment.analytics.Analytics;
import com.swadcooking.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import java.util.HashMap;

import network.ApiClient;
import network.HttpResponse;
import utils.PreferenceHelper;

/**
 * The application: session values (user, token, organisation) kept in PreferenceHelper, labels
 * that the organisation may override, and the screenshot flags set by the home screen. At start
 * it refreshes the organisation's configuration from the server in the background.
 */
public class ApplicationLevel extends Application {

    /**
     * Set in onCreate; null before the application is created.
     */
    private static ApplicationLevel instance;

    /** App-wide and content-screen screenshot blocking, set by the home screen from settings. */
    private boolean screenshotBlocked = false;
    /**
     * Defaults: content screens start blocked and the whole app starts unblocked; both return to
     * these values when the process restarts.
     */
    private boolean contentScreenshotBlocked = true;
    /**
     * Guards startAnalytics so the analytics singleton is set at most once per process.
     */
    private boolean analyticsStarted = false;

    public static ApplicationLevel getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startAnalytics();
        // The configuration request runs off the main thread; its result is only written to
        // preferences, so the thread touches no view.
        new Thread(this::refreshOrgConfig).start();
    }

    /** Builds the Segment client once, when the organisation gives a write key. */
    private synchronized void startAnalytics() {
        // Called both at start and after each refresh; because the method is synchronized and
        // checks this flag, the two threads can't both build a client.
        if (isAnalyticsEnabled() && !analyticsStarted) {
            analyticsStarted = true;
            Analytics.setSingletonInstance(new Analytics.Builder(this,
                    prefs().getOrgSetting("segmentWriteKey")).build());
        }
    }

    /**
     * Fetches organizations/{orgId}/config and stores it as the organisation JSON; on failure the
     * stored one stays. The organisation is the one picked last, else the app's own (org_id).
     */
    public void refreshOrgConfig() {
        try {
            HttpResponse response = ApiClient.get("organizations/" + getOrgId() + "/config", new HashMap<>(), false);
            // Any status other than 200 leaves the stored configuration unchanged.
            if (response.getStatusCode() == 200) {
                JSONObject config = new JSONObject(response.getBody());
                // The body is parsed before anything is stored, so a malformed body never
                // overwrites the stored JSON: the JSONException skips the put.
                prefs().putString("organisation_json", config.toString());
                startAnalytics();
            }
        } catch (IOException e) {
            // Offline: the stored configuration stays.
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(this);
    }

    /** The organisation's label for key when it sets one, else the string resource. */
    public String getLocalizedString(int resId, String key) {
        JSONObject labels = prefs().getAppSettings().optJSONObject("labels");
        // An empty label counts as unset and the resource string is used; for example, labels
        // {archived: ""} gives getString(R.string.archived).
        if (labels != null && !labels.optString(key, "").isEmpty()) {
            return labels.optString(key);
        }
        return getString(resId);
    }

    public String getFormattedString(int resId, String key, Object... args) {
        // The format pattern may come from the organisation's label, so its placeholders must
        // match args.
        return String.format(getLocalizedString(resId, key), args);
    }

    public boolean isScreenshotBlocked() {
        return screenshotBlocked;
    }

    public void setScreenshotBlocked(boolean blocked) {
        screenshotBlocked = blocked;
    }

    public void setContentScreenshotBlocked(boolean blocked) {
        contentScreenshotBlocked = blocked;
    }

    /** Whether content screens (courses, assessments, discussions) block screenshots. */
    public boolean isSecureScreenEnabled() {
        return contentScreenshotBlocked;
    }

    public String getUserId() {
        return prefs().getStoredString("userId");
    }

    public void setUserId(String userId) {
        prefs().putString("userId", userId);
    }

    public String getAuthToken() {
        return prefs().getStoredString("authToken");
    }

    public void setAuthToken(String authToken) {
        prefs().setAuthToken(authToken);
    }

    public void setMicroserviceAuthToken(String token) {
        prefs().putString("microserviceAuthToken", token);
    }

    public void setCommunityToken(String token) {
        prefs().putString("communityToken", token);
    }

    public void setSessionId(String sessionId) {
        prefs().putString("sessionId", sessionId);
    }

    public String getSessionToken() {
        return prefs().getStoredString("sessionToken");
    }

    public void setSessionToken(String token) {
        prefs().putString("sessionToken", token);
    }

    /** The organisation picked last, else the one this app is built for. */
    public String getOrgId() {
        String orgId = prefs().getStoredString("orgId");
        return orgId.isEmpty() ? getString(R.string.org_id) : orgId;
    }

    /** The organisation's host without scheme. */
    public String getDomain() {
        return prefs().getDomain();
    }

    /** Key of this user's caches: orgId_userId. */
    public String getUserKey() {
        // For example, orgId a1 and userId u9 give a1_u9.
        return getOrgId() + "_" + getUserId();
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info gives an empty version instead of an exception.
            return "";
        }
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Analytics runs when the organisation gives a Segment write key. */
    public boolean isAnalyticsEnabled() {
        // This is the same key that startAnalytics passes to the builder, so the enabled check and
        // the client's key always agree.
        return !prefs().getOrgSetting("segmentWriteKey").isEmpty();
    }
}
