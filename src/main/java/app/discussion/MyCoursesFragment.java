/*
 * Shows the signed-in user's courses in a grid: it loads them from the server, or from a cached
 * copy when offline, and handles search, filters, archiving, opening a course and the empty, error
 * and login-reminder states. onCreateView binds the views and onActivityCreated creates the
 * CourseAdapter, then calls loadCourses, which starts a CoursesLoadTask. That task syncs offline
 * reports, requests the course list, fills the shared courses list, caches the raw response and
 * returns a status string. onPostExecute switches on that status to update the UI. The adapter
 * reports clicks and actions back through CourseAdapterListener, and the static refresh flags let
 * other screens ask for a reload on the next onResume.
 */
package app.discussion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.customviews.ViewTooltip;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.models.LibraryFilterModel;
import com.galridex.reader.models.VerticalFilter;
import com.swadcooking.android.R;

import errors.LibraryError;

import adapters.CourseAdapter;
import adapters.FilterAdapter;

import utils.ArgumentKeys;
import utils.AppUtils;
import utils.CourseDownloadTask;
import utils.FilterLoader;
import utils.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fragments.TabsFragment;

import network.ApiClient;
import network.HttpResponse;

import jh.BookCacheUtils;

public class MyCoursesFragment extends Fragment implements CourseAdapter.CourseAdapterListener {

    public static boolean reloadOnResume = false;
    /**
     * Static, so one flag is shared by every instance. onResume clears it and runs a full
     * loadCourses.
     */
    public static boolean needsCourseRefresh = false;
    /**
     * Static and read in onResume, which clears it and copies progress values from the cached
     * server response into the loaded courses without a network request.
     */
    public static boolean needsProgressRefresh = false;
    // ── Views ──────────────────────────────────────────────────────────────
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Hidden whenever an empty or error state is shown, and shown again by searchCourses,
     * clearCourseList and a successful load.
     */
    private RecyclerView courseList;
    /**
     * A horizontal row of chips for the selected filters, visible only while at least one filter
     * is selected.
     */
    private RecyclerView selectedFiltersList;
    private ProgressBar progressBar;
    private AppCompatTextView coursesTitle;
    private AppCompatTextView filtersLabel;
    /**
     * The anchor that showUnarchiveTooltip points the tooltip at.
     */
    private View tooltipView;

    // Empty state views
    private LinearLayoutCompat emptyLayout;
    private ImageView emptyIcon;
    private TextView noDataText;
    private Button retryButton;
    private LinearLayout separator;
    private TextView noDataText2;
    private Button storeButton;
    private LinearLayout separator2;
    private TextView noDataText3;
    private Button discoverButton;
    private RelativeLayout parentContainer;

    // ── Data ───────────────────────────────────────────────────────────────
    private final ArrayList<BookEntity> courses = new ArrayList<>();
    /**
     * Stays null until FilterLoader succeeds in loadFilters. clearFilters, showSelectedFilters and
     * onFilterRemoved iterate it directly, so they depend on the filters having been loaded first.
     */
    private ArrayList<VerticalFilter> verticalFilters;
    private CourseAdapter courseAdapter;
    private ApplicationLevel applicationLevel;
    private PreferenceHelper preferenceHelper;
    /**
     * Lets updateCourseCount switch the header and filter bar only once, on the first successful
     * load.
     */
    private Boolean firstLoad = true;
    /**
     * Tags passed to AppUtils.parseCourse for every course. onActivityCreated fills it from a
     * comma-separated preference.
     */
    private List<String> excludedTags = new ArrayList<>();
    /**
     * The archived ids as one string, read from preferences per user. parseCourses tests each
     * course's _id with String.contains against it, so any course whose id appears anywhere in
     * this text is skipped.
     */
    private String excludedCourseIds;

    // Search state
    private String searchQuery;

    // Flags
    private boolean returnedFromRedeem = false;
    /**
     * Holds the course id between onSelectSdCardFolder and onActivityResult, because the folder
     * picker returns no course id of its own.
     */
    private String pendingBookId = "";
    public String courseType = "courses";
    /**
     * Read from the fragment arguments in onCreateView. When it is true, loadCourses and
     * refreshCourses do nothing, the header is hidden and showEmptyState shows only the bare empty
     * layout.
     */
    boolean isEmbedded = false;

    // Context
    private Context context;
    /**
     * Set in onAttach only when the context is an Activity. The store and discover handlers cast
     * it to HomeActivity, so those buttons need that host.
     */
    public Activity activity;

    // Async tasks
    private CoursesLoadTask loadTask;
    /**
     * Each task field keeps the most recent instance, so starting a new one of the same kind first
     * cancels the old one with cancel(true). A cancelled AsyncTask does not get onPostExecute, so
     * only the latest task updates the UI.
     */
    private OpenCourseTask openTask;
    private ArchiveCourseTask archiveTask;
    private CourseDownloadTask downloadTask;

    // ── Filter query builder ───────────────────────────────────────────────
    private String buildFilterQuery() {
        // Builds the queryData value for CoursesLoadTask. When no filters are loaded or none are
        // selected, the object stays empty and "{}" is sent. A JSONException returns an empty
        // string instead.
        try {
            JSONObject filterObj = new JSONObject();
            JSONArray inputArray = new JSONArray();
            if (verticalFilters != null && !verticalFilters.isEmpty()) {
                for (VerticalFilter filter : verticalFilters) {
                    if (filter.isSelected()) {
                        // Example: two selected filters give
                        // {"galridex:resource.galridex:filter1":[id1,id2]}.
                        inputArray.put(filter.getId().getGalridexResourceGalridexFilter1());
                    }
                }
                // The key is only added when at least one id was collected, so an empty array is
                // never sent.
                if (inputArray.length() >= 1) {
                    filterObj.put("galridex:resource.galridex:filter1", inputArray);
                }
            }
            return filterObj.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    // ── Click-listener methods ─────────────────────────────────────────────

    private void refreshCourses() {
        // An embedded instance never loads, so the swipe spinner has to be stopped here or it
        // would keep spinning.
        if (isEmbedded) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        loadCourses();
    }

    private void onRetryClicked(View v) {
        // One button serves two purposes, told apart by its current label. The no_internet branch
        // sets it to try_again, which means reload. showEmptyState can set it to
        // apply_access_code, which opens coupon redemption. The comparison uses the same localized
        // string that was set, so the two must stay identical.
        if (retryButton.getText().toString()
                .equalsIgnoreCase(applicationLevel.getLocalizedString(R.string.try_again,"try_again"))) {
            // While still offline, a retry press does nothing.
            if (AppUtils.isNetworkAvailable(context)) loadCourses();
        } else {
            // Makes onResume reload the list when the user comes back from redemption while the
            // list is still empty.
            returnedFromRedeem = true;
            startActivity(new Intent(activity, RedeemCouponActivity.class));
        }
    }

    private void onFiltersClicked(View v) {
        loadFilters();
    }

    private void onStoreClicked(View v) {
        // When the organization has a defaultCourseURL, that page opens in the web view. Otherwise
        // the host HomeActivity opens its store.
        String courseURL = preferenceHelper.getOrgSetting("defaultCourseURL");
        if (!courseURL.isEmpty()) {
            Intent intent = AppUtils.getWebViewIntent(getActivity());
            intent.putExtra("COURSE_WEB_URL", courseURL);
            startActivity(intent);
        } else {
            ((HomeActivity) activity).openStore();
        }
    }

    private void onDiscoverClicked(View v) {
        ((HomeActivity) activity).openDiscussions();
    }

    /**
     * Static helpers for dialog buttons that only need to close the dialog.
     */
    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onGoToStoreConfirmed(BookEntity course, DialogInterface dialog, int which) {
        dialog.dismiss();
        // The course's web URL id is the page opened for buying the course again. When it is
        // empty, only a generic error toast appears.
        if (!course.getWebUrlId().isEmpty()) {
            Intent intent = AppUtils.getWebViewIntent(getActivity());
            intent.putExtra("COURSE_WEB_URL", course.getWebUrlId());
            startActivity(intent);
        } else {
            showToast(applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"));
        }
    }

    private static void onDialogDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The only button of the non-cancelable forced-login dialog. It finishes the host activity and
     * starts the launcher home screen. FLAG_ACTIVITY_NEW_TASK puts the home screen in its own
     * task.
     */
    private void exitToHome(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (getActivity() != null) {
            getActivity().finish();
        }
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    // ── Load methods ───────────────────────────────────────────────────────

    private void loadCourses() {
        // Any running load is cancelled before a new one starts, so overlapping refreshes,
        // searches or filter changes never race to fill the list. execute() uses AsyncTask's
        // serial executor.
        if (!isEmbedded) {
            if (loadTask != null) loadTask.cancel(true);
            loadTask = new CoursesLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Opens the course whose id was passed in the activity's intent, then clears that id.
     */
    private void handleCourseIntent() {
        // The course is opened only for a logged-in user who has passed every verification the
        // organization turns on. Phone verification is checked when userMobileVerify is enabled,
        // and email verification when userEmailVerify is enabled. updateCourseCount calls this
        // after every successful load, so the extra is overwritten with "" to open the course at
        // most once. Any exception is printed and ignored.
        if (AppUtils.isUserLoggedIn(getActivity())) {
            if (!preferenceHelper.isFeatureEnabled("userMobileVerify") || preferenceHelper.getUserFlag("phoneVerified")) {
                if (!preferenceHelper.isFeatureEnabled("userEmailVerify") || preferenceHelper.getUserFlag("emailVerified")) {
                    try {
                        if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("COURSE_ID"))) {
                            courseAdapter.openCourse(
                                    getActivity().getIntent().getStringExtra("COURSE_ID"));
                            getActivity().getIntent().putExtra("COURSE_ID", "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private boolean showFilterSheet() {
        // The spinner is hidden whether or not the sheet opens. A false return tells loadFilters
        // the filters still have to be fetched.
        progressBar.setVisibility(View.GONE);
        if (verticalFilters != null && verticalFilters.size() > 0) {
            FilterSheetFragment
                    .newInstance(verticalFilters)
                    .show(getChildFragmentManager(), "tag_sheet_transaction_fragment");
            return true;
        }
        return false;
    }

    // ── UI helpers ─────────────────────────────────────────────────────────

    private void showUnarchiveTooltip() {
        // No tooltip is shown in embedded mode, where the header anchor is hidden.
        if (isEmbedded) return;
        // Hides on its own after 3000 ms, or sooner on a tap.
        ViewTooltip.on(activity, tooltipView)
                .autoHide(true, 3000L)
                .color(getResources().getColor(R.color.textColorPrimary))
                .corner(30)
                .clickToHide(true)
                .position(ViewTooltip.Position.BOTTOM)
                .text(applicationLevel.getLocalizedString(R.string.unarchive_course_tooltip_msg,"unarchive_course_tooltip_msg"))
                .show();
    }

    private void showFlexibleLoginDialog(String message) {
        // Cancelable reminder: OK only closes it and the user keeps using the list.
        new AlertDialog.Builder(context)
                .setTitle(applicationLevel.getLocalizedString(R.string.time_error_label,"time_error_label"))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(applicationLevel.getLocalizedString(R.string.ok,"ok"),
                        (d, w) -> onDialogDismiss(d, w))
                .show();
    }

    private void showForcedLoginDialog(String message) {
        // Not cancelable, and its OK button calls exitToHome, so the user cannot go back to the
        // list from it.
        new AlertDialog.Builder(context)
                .setTitle(applicationLevel.getLocalizedString(R.string.time_error_label,"time_error_label"))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(applicationLevel.getLocalizedString(R.string.ok,"ok"),
                        (d, w) -> exitToHome(d, w))
                .show();
    }

    private void showEmptyState(int activeUserCount) {
        // In embedded mode only the bare empty layout replaces the list; the icon, texts and
        // buttons are left untouched.
        if (getArguments() != null
                && getArguments().getBoolean(ArgumentKeys.EMBEDDED, false)) {
            emptyLayout.setVisibility(View.VISIBLE);
            courseList.setVisibility(View.GONE);
            return;
        }
        courseList.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        emptyIcon.setVisibility(View.VISIBLE);

        // The store prompt shows when either the store or the storeCourses feature is enabled.
        if (preferenceHelper.isStoreEnabled() || preferenceHelper.isFeatureEnabled("storeCourses")) {
            storeButton.setText(applicationLevel.getLocalizedString(R.string.gotostore,"gotostore"));
            noDataText2.setText(applicationLevel.getLocalizedString(R.string.donthavecourse,"donthavecourse"));
            storeButton.setVisibility(View.VISIBLE);
            noDataText2.setVisibility(View.VISIBLE);

            // This resource check turns on the extra rows. The retry button becomes the
            // apply_access_code action that onRetryClicked uses to open redemption, and the
            // discussion row puts activeUserCount into discuss_with_learners_msg. For example, a
            // count of 12 is formatted into that message as 12.
            if (getResources().getString(R.string.packageName).contains("suraasa")) {
                noDataText.setText(getResources().getString(R.string.no_course_message));
                retryButton.setText(applicationLevel.getLocalizedString(R.string.apply_access_code,"apply_access_code"));
                noDataText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                noDataText3.setText(getString(R.string.discuss_with_learners_msg, activeUserCount));
                discoverButton.setVisibility(View.VISIBLE);
                noDataText3.setVisibility(View.VISIBLE);
                separator2.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                discoverButton.setVisibility(View.GONE);
                noDataText3.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
            }
        } else {
            storeButton.setVisibility(View.GONE);
            noDataText2.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The course id, title, type, validity type and offline flag travel as extras. isDownloaded is
     * true only for an imported SD-card course, and IS_SAMPLE is always false here.
     */
    private void openCourseToc(BookEntity course, boolean isDownloaded) {
        Intent courseTOCIntent = new Intent(getActivity(), CourseTocActivity2.class);
        courseTOCIntent.putExtra("IS_DOWNLOADED", isDownloaded);
        courseTOCIntent.putExtra("IS_ITEM_DOWNLOADABLE", course.isAllowOffLine());
        courseTOCIntent.putExtra("TITLE", course.getTitle());
        courseTOCIntent.putExtra("COURSE_ID", course.getBookId());
        courseTOCIntent.putExtra("COURSE_TYPE", course.getCourseType());
        courseTOCIntent.putExtra("IS_SAMPLE", false);
        courseTOCIntent.putExtra("VALIDITY_TYPE", course.getValidityType());
        startActivity(courseTOCIntent);
    }

    /**
     * Does network work, so it is called from doInBackground in both CoursesLoadTask and
     * OpenCourseTask. It makes sure a session token exists, then uploads stored reports, then
     * posts the pending offline sync data.
     */
    private void syncOfflineReports() {
        if (applicationLevel.getSessionToken().isEmpty()) {
            try {
                ApiClient.fetchSessionToken();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray offlineReports = preferenceHelper.getOfflineReports();
        if (offlineReports != null && offlineReports.length() > 0) {
            try {
                for (int i = 0; i < offlineReports.length(); i++) {
                    JSONObject offlineReport = offlineReports.getJSONObject(i);
                    // Only reports flagged IS_REPORT_UPDATED are uploaded. A JSON error stops the
                    // loop, and the reports after it wait for a later sync.
                    if (offlineReport.optBoolean("IS_REPORT_UPDATED", false)) {
                        JSONObject reportObject = offlineReport.getJSONObject("report");
                        String courseId = offlineReport.getString("course_id");
                        AppUtils.syncCourseReport(reportObject, courseId, preferenceHelper);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Map<String, String> syncParams = new HashMap<>();
        String data = preferenceHelper.getOfflineSyncData();
        // Only data that is a JSON object is posted, so empty data or data starting with "[" is
        // skipped. The stored data is cleared only after a 200 response, so a failed post keeps it
        // for the next attempt.
        if (!data.isEmpty() && !data.startsWith("[")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                syncParams.put("data", AppUtils.buildOfflineSyncPayload(jsonObject).toString());
                HttpResponse response = ApiClient.post("courses/offline/sync", syncParams);
                if (response != null && response.getStatusCode() == 200) {
                    preferenceHelper.clearOfflineSyncData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only on the first successful load, and only with more than 10 courses, does the header and
     * parent filter bar appear, for example with 11 courses but not with 10. The parent fragment
     * must be a TabsFragment.
     */
    private void updateCourseCount() {
        if (firstLoad) {
            firstLoad = false;
            if (courses.size() > 10) {
                coursesTitle.setVisibility(View.VISIBLE);
                filtersLabel.setVisibility(View.VISIBLE);
                ((TabsFragment) getParentFragment()).filterBar.setVisibility(View.VISIBLE);
                ((TabsFragment) getParentFragment()).titleBar.setVisibility(View.GONE);
            }
        }
        // For 11 courses the title is the your_courses string followed by " (11)".
        coursesTitle.setText(
                getString(R.string.your_courses) + " (" + courses.size() + ")");
        courseAdapter.setCourses(courses);
        // Runs after the adapter has the new list, so openCourse can find the course the intent
        // asks for.
        handleCourseIntent();
    }

    // ── Search and filters ─────────────────────────────────────────────────

    private void loadFilters() {
        // Filters that are already loaded are shown again without a request. Otherwise they are
        // fetched and the sheet opens when they arrive. On error only the spinner is hidden.
        progressBar.setVisibility(View.VISIBLE);
        if (showFilterSheet()) return;

        FilterLoader.instance.fetch(new FilterLoader.FilterCallback() {
            @Override
            public void onSuccess(LibraryFilterModel model) {
                // The loader's list is cast to ArrayList, so the model has to return an ArrayList.
                verticalFilters = (ArrayList<VerticalFilter>) model.getVerticalFilters();
                showFilterSheet();
            }

            @Override
            public void onError(LibraryError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The query is kept in searchQuery and sent by every later load too, until another search
     * replaces it. A null or empty query leaves the searchQuery parameter out. Unlike loadCourses,
     * this runs even in embedded mode.
     */
    public void searchCourses(String query) {
        emptyLayout.setVisibility(View.GONE);
        courseList.setVisibility(View.VISIBLE);
        searchQuery = query;
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new CoursesLoadTask();
        loadTask.execute();
    }

    public void onFilterRemoved(VerticalFilter removedFilter,
                                ArrayList<VerticalFilter> currentList) {
        // The matching filter is found by id and deselected, so the next buildFilterQuery leaves
        // it out.
        for (VerticalFilter filter : verticalFilters) {
            if (filter.getId().equals(removedFilter.getId())) {
                filter.setSelected(false);
                break;
            }
        }
        // The chip row is hidden when currentList has at most one entry, then the courses are
        // reloaded with the remaining filters.
        if (currentList.size() <= 1) {
            selectedFiltersList.setVisibility(View.GONE);
        }
        loadCourses();
    }

    // ── CourseAdapterListener ──────────────────────────────────────────────

    @Override
    public void onCourseClicked(BookEntity course) {
        // The checks run in a fixed order: package, not available on Android, expired, SD-card
        // course, offline, then online. Each branch returns, so only the first one that matches
        // acts.
        if (course.getCourseType().equalsIgnoreCase("package")) {
            Intent pkgIntent = new Intent(context, MyPackageCoursesActivity.class);
            pkgIntent.putExtra("PACKAGE_ID", course.getBookId());
            pkgIntent.putExtra("PACKAGE_TITLE", course.getTitle());
            context.startActivity(pkgIntent);
            return;
        }
        if (!course.isAvailableOnAndroid()) {
            Toast.makeText(context,
                    applicationLevel.getLocalizedString(R.string.course_not_available_on_device_alert,"course_not_available_on_device_alert"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String errorMessage = applicationLevel.getLocalizedString(R.string.nointernet,"nointernet");

        // An expired course never opens. If it can still be bought, a dialog offers the store;
        // otherwise a toast explains the course has expired.
        if (course.isExpired()) {
            if (!course.isAvailableForMarket()) {
                Toast.makeText(context,
                        applicationLevel.getLocalizedString(R.string.course_expired_msg,"course_expired_msg"),
                        Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(course.getTitle())
                        .setMessage(applicationLevel.getLocalizedString(R.string.course_validity_expired_msg,"course_validity_expired_msg"))
                        .setCancelable(true)
                        .setNegativeButton(applicationLevel.getLocalizedString(R.string.cancel,"cancel"),
                                (d, w) -> onDialogCancel(d, w))
                        .setPositiveButton(applicationLevel.getLocalizedString(R.string.gotostore,"gotostore"),
                                (d, w) -> onGoToStoreConfirmed(course, d, w))
                        .show();
            }
            return;
        }

        // SD-card courses are opened from an imported copy. If none exists yet, an already chosen
        // folder is imported, which needs network. With no folder chosen, the adapter asks the
        // user to pick one.
        if (course.getCourseType().equalsIgnoreCase("sdcard")) {
            if (courseAdapter.isCourseDownloaded(course.getBookId())) {
                openCourseToc(course, true);
            } else if (courseAdapter.hasCourseFolder(course.getBookId())) {
                if (AppUtils.isNetworkAvailable(context)) {
                    courseAdapter.importCourse(course);
                } else {
                    courseAdapter.showNoInternetMessage();
                }
            } else {
                courseAdapter.showFolderPrompt();
            }
            return;
        }

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            // offline — check if course TOC exists locally
            String rootPath = preferenceHelper.getDownloadPath("normal");
            if (rootPath.length() > 0) {
                String tocFile = rootPath + File.separator + applicationLevel.getUserId()
                        + File.separator + course.getBookId() + File.separator
                        + "course_toc.json";
                if (new File(tocFile).exists()) {
                    openCourseToc(course, false);
                    return;
                }
            }
            showToast(errorMessage);
            return;
        }

        // online — sync offline reports, then open
        if (openTask != null) openTask.cancel(true);
        openTask = new OpenCourseTask(course);
        openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onEmptyAction(String eventType, int position) {
    }

    @Override
    public void onSelectSdCardFolder(BookEntity course) {
        // The folder picker's result arrives in onActivityResult, which attaches the chosen tree
        // to the course saved here.
        pendingBookId = course.getBookId();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
    }

    @Override
    public void downloadCourse(String courseId, int position) {
        // A new download cancels the previous one, so only one CourseDownloadTask runs from this
        // fragment at a time.
        if (downloadTask != null) downloadTask.cancel(true);
        downloadTask = new CourseDownloadTask(context, courseId);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void archiveCourse(String courseId, int position) {
        // The position is passed along, but onPostExecute removes the course by id.
        if (archiveTask != null) archiveTask.cancel(true);
        archiveTask = new ArchiveCourseTask(position, courseId);
        archiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ── Public filter and list accessors ──────────────────────────────────

    /**
     * Deselects all filters and reloads the courses.
     */
    public void clearFilters() {
        // Needs verticalFilters to be loaded. After deselecting everything, the next load sends
        // "{}" as queryData.
        for (VerticalFilter filter : verticalFilters) {
            filter.setSelected(false);
        }
        selectedFiltersList.setVisibility(View.GONE);
        loadCourses();
    }

    /**
     * Shows the selected filters as chips and reloads the courses.
     */
    public void showSelectedFilters() {
        // The chip row is rebuilt from scratch each time with a new FilterAdapter. It stays hidden
        // when nothing is selected, and the courses are then reloaded with the current selection.
        selectedFiltersList.setVisibility(View.GONE);
        ArrayList<VerticalFilter> selected = new ArrayList<>();
        for (VerticalFilter filter : verticalFilters) {
            if (filter.isSelected()) selected.add(filter);
        }
        if (!selected.isEmpty()) {
            selectedFiltersList.setVisibility(View.VISIBLE);
        }
        FilterAdapter filterAdapter = new FilterAdapter(this, selected);
        selectedFiltersList.setLayoutManager(
                new LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false));
        selectedFiltersList.setAdapter(filterAdapter);
        loadCourses();
    }

    /**
     * Clears the course list and hides the empty state.
     */
    public void clearCourseList() {
        // Shows the list area again, empty, so a new search or load starts from a blank grid.
        emptyLayout.setVisibility(View.GONE);
        courseList.setVisibility(View.VISIBLE);
        courses.clear();
        courseAdapter.setCourses(courses);
    }

    // ── AsyncTasks ─────────────────────────────────────────────────────────

    public class CoursesLoadTask extends AsyncTask<Void, String, String> {

        /**
         * onPostExecute switches on this field rather than its result parameter. Both hold the
         * same value, because doInBackground returns it.
         */
        String status = "";
        /**
         * Fetched only when a load returns no courses, and it stays 0 if that request fails.
         */
        int activeUserCount = 0;

        /**
         * Expects {"data":{"data":[...]}}. The shared list is cleared first, and a course is only
         * added while the fragment has an activity. If JSON parsing fails partway, the courses
         * parsed before the error stay in the list.
         */
        private void parseCourses(String data) {
            try {
                JSONArray circleResponse =
                        new JSONObject(data).getJSONObject("data").getJSONArray("data");
                courses.clear();
                if (excludedCourseIds == null || excludedCourseIds.isEmpty()) {
                    for (int i = 0; i < circleResponse.length(); i++) {
                        if (getActivity() != null) {
                            courses.add(AppUtils.parseCourse(preferenceHelper,
                                    circleResponse.getJSONObject(i), excludedTags));
                        }
                    }
                } else {
                    for (int i = 0; i < circleResponse.length(); i++) {
                        if (!excludedCourseIds.contains(
                                circleResponse.getJSONObject(i).getString("_id"))
                                && getActivity() != null) {
                            courses.add(AppUtils.parseCourse(preferenceHelper,
                                    circleResponse.getJSONObject(i), excludedTags));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // With a network connection, offline data is synced before the list is requested, and
            // the response decides the status. Without one, the cached response is used.
            if (AppUtils.isNetworkAvailable(context)) {
                syncOfflineReports();
                // Starts with an empty body and AppUtils.DEFAULT_STATUS, so the checks below still
                // have a response to read when the request throws.
                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("type", "courses");
                dataMap.put("queryData", buildFilterQuery());
                dataMap.put("categoryLevel", "1");
                dataMap.put("isVerticalFilters", "false");
                // A single page of up to 500 courses, starting at the first one.
                dataMap.put("limit", "500");
                dataMap.put("skip", "0");
                dataMap.put("apiVersion", "5");
                if (!TextUtils.isEmpty(searchQuery)) {
                    dataMap.put("searchQuery", searchQuery);
                }
                try {
                    response = ApiClient.get("v1/users/circleData/get", dataMap, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    status = "false";
                }

                // The server reports an invalid session through this exact body text.
                if (response.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                } else if (response.getStatusCode() != 200) {
                    status = "false";
                } else {
                    parseCourses(response.getBody());
                    // An empty result also asks for the organization's active-user count, which
                    // the empty state shows.
                    if (courses.size() <= 0) {
                        dataMap.clear();
                        try {
                            HttpResponse activeUserResponse = ApiClient.get(
                                    "organizations/"
                                            + applicationLevel.getOrgId()
                                            + "/activeUsers/count",
                                    dataMap,
                                    true);
                            if (activeUserResponse.getStatusCode() == 200) {
                                JSONObject countObj = new JSONObject(activeUserResponse.getBody());
                                activeUserCount = countObj.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        status = "no_data";
                    } else {
                        // Only a non-empty successful response is cached. The offline path and the
                        // progress refresh in onResume read it back.
                        BookCacheUtils.writeCourses(applicationLevel.getUserId(), activity, response.getBody());
                        status = "true";
                    }
                }
            } else {
                // status briefly holds the cached JSON text before it is replaced by "no_data" or
                // "true". An empty cache, or one that yields no courses, gives "no_data".
                status = BookCacheUtils.readCourses(applicationLevel.getUserId(), activity).trim();
                if (status.isEmpty()) {
                    status = "no_data";
                } else {
                    parseCourses(status);
                }
                if (courses.size() <= 0) {
                    status = "no_data";
                } else {
                    status = "true";
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden even when the fragment has been detached. The rest runs only
            // while it is added, because it touches views and resources.
            progressBar.setVisibility(View.GONE);
            if (isAdded()) {
                swipeRefresh.setRefreshing(false);
                switch (status) {
                    // A rejected session logs the user out and closes the host activity.
                    case "Auth token do not match":
                        this.cancel(true);
                        AppUtils.logout(context);
                        if (getActivity() != null) getActivity().finish();
                        break;

                    case "true":
                        updateCourseCount();
                        courseList.setVisibility(View.VISIBLE);
                        emptyIcon.setVisibility(View.GONE);
                        noDataText.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);
                        storeButton.setText(applicationLevel.getLocalizedString(R.string.gotostore,"gotostore"));
                        noDataText2.setText(applicationLevel.getLocalizedString(R.string.donthavecourse,"donthavecourse"));
                        storeButton.setVisibility(View.GONE);
                        noDataText2.setVisibility(View.GONE);
                        separator.setVisibility(View.GONE);
                        // A successful online load stores the current time first, so in that case
                        // the check below finds 0 days.
                        if (AppUtils.isNetworkAvailable(context)) {
                            preferenceHelper.saveLastOnlineTime();
                        }

                        // Example with daysWithoutOnline set to 30: after 31 offline days the
                        // forced dialog appears. From 26 to 30 days the flexible one appears,
                        // because the grace limit is 30 - 5 = 25. At 25 days or fewer nothing is
                        // shown. An unset or 0 setting turns the check off.
                        String lastOnlineTime = preferenceHelper.getLastOnlineTime();
                        if (!lastOnlineTime.isEmpty()) {
                            long onlineTime = Long.parseLong(lastOnlineTime);
                            long currentTime = System.currentTimeMillis();
                            long timeDiff = currentTime - onlineTime;
                            long days = TimeUnit.MILLISECONDS.toDays(timeDiff);

                            String daysWithoutOnlineString =
                                    preferenceHelper.getOrgSetting("daysWithoutOnline");
                            int daysWithoutOnline = 0;
                            if (!daysWithoutOnlineString.isEmpty()) {
                                daysWithoutOnline = Integer.parseInt(daysWithoutOnlineString);
                            }
                            if (daysWithoutOnline == 0) break;

                            if (days > daysWithoutOnline) {
                                showForcedLoginDialog(
                                        applicationLevel.getLocalizedString(R.string.days_without_login_forced_msg,"days_without_login_forced_msg"));
                            } else {
                                int gracePeriod = daysWithoutOnline - 5;
                                if (days > gracePeriod) {
                                    showFlexibleLoginDialog(
                                            applicationLevel.getLocalizedString(R.string.days_without_login_flexible_msg,"days_without_login_flexible_msg"));
                                }
                            }
                        }
                        break;

                    // Clearing the background lets the empty-state layout show without the list's
                    // backdrop.
                    case "no_data":
                        parentContainer.setBackground(null);
                        showEmptyState(activeUserCount);
                        break;

                    // Shows the offline message with a try_again retry button, which
                    // onRetryClicked turns into a reload.
                    case "no_internet":
                        parentContainer.setBackground(null);
                        courseList.setVisibility(View.GONE);
                        emptyIcon.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_no_connection_large));
                        noDataText.setText(
                                applicationLevel.getLocalizedString(R.string.no_internet_connection2,"no_internet_connection2"));
                        retryButton.setText(applicationLevel.getLocalizedString(R.string.try_again,"try_again"));
                        emptyIcon.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        storeButton.setVisibility(View.GONE);
                        noDataText2.setVisibility(View.GONE);
                        separator.setVisibility(View.GONE);
                        discoverButton.setVisibility(View.GONE);
                        noDataText3.setVisibility(View.GONE);
                        separator2.setVisibility(View.GONE);
                        break;

                    // Any other status, such as "false" from a failed request or non-200 response,
                    // shows a generic error toast.
                    default:
                        Toast.makeText(context,
                                applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown and the old no-data text hidden before the request starts.
            noDataText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public class ArchiveCourseTask extends AsyncTask<Void, Void, String> {

        int position;
        String courseId;

        public ArchiveCourseTask(int position, String courseId) {
            this.position = position;
            this.courseId = courseId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays "false" for a non-200 response or a thrown request, and the result becomes a
            // generic error toast.
            String result = "false";
            if (AppUtils.isNetworkAvailable(context)) {
                Map<String, String> params = new HashMap<>();
                try {
                    HttpResponse response = ApiClient.post(
                            "courses/" + courseId + "/archive",
                            params);
                    if (response.getBody().equals("Auth token do not match")) {
                        result = "Auth token do not match";
                    } else if (response.getStatusCode() == 200) {
                        result = "true";
                    }
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    result = "false";
                }
            } else {
                // Without a network connection no request is made.
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // As in CoursesLoadTask, the spinner is hidden even when the fragment is detached; the
            // rest needs it added.
            progressBar.setVisibility(View.GONE);
            if (isAdded()) {
                switch (result) {
                    case "true":
                        try {
                            // The id is stored per user and read back into excludedCourseIds, so
                            // archived courses are left out of later loads.
                            preferenceHelper.addArchivedCourseId(applicationLevel.getUserId(), courseId);
                            excludedCourseIds = preferenceHelper.getArchivedCourseIds(applicationLevel.getUserId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The course is removed by its id, as the list may have been reloaded since
                        // archiving started.
                        courses.removeIf(course -> course.getBookId().equals(courseId));
                        courseAdapter.setCourses(courses);
                        // If the last course was archived, the empty state appears with an
                        // active-user count of 0.
                        if (courses.size() == 0) {
                            showEmptyState(0);
                        }
                        showToast(applicationLevel
                                .getLocalizedString(R.string.archive_course_success_msg,"archive_course_success_msg"));
                        // The preference is set after the first successful archive, so the
                        // unarchive tooltip appears at most once.
                        if (!preferenceHelper.isUnarchiveTooltipShown()) {
                            showUnarchiveTooltip();
                        }
                        preferenceHelper.setUnarchiveTooltipShown();
                        break;
                    case "false":
                        showToast(applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"));
                        break;
                    case "Auth token do not match":
                        // A rejected session logs the user out and closes the host activity, as in
                        // CoursesLoadTask.
                        this.cancel(true);
                        AppUtils.logout(context);
                        if (getActivity() != null) getActivity().finish();
                        break;
                    case "no_internet":
                        showToast(applicationLevel.getLocalizedString(R.string.nointernet,"nointernet"));
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always returns "true" after syncing. The course opens only if the fragment is still added
     * and its activity is not finishing, so a course is not started from a screen that is going
     * away.
     */
    private class OpenCourseTask extends AsyncTask<Void, Void, String> {

        BookEntity course;

        public OpenCourseTask(BookEntity course) {
            this.course = course;
        }

        @Override
        protected String doInBackground(Void... voids) {
            syncOfflineReports();
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isAdded() && !requireActivity().isFinishing()) {
                progressBar.setVisibility(View.GONE);
                openCourseToc(course, false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // ── Fragment lifecycle ─────────────────────────────────────────────────

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Below Android 13 write-storage permission is requested; from Android 13 (TIRAMISU)
        // notification permission is requested instead. Both use request code 1.
        String[] permissionsList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsList = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        if (getActivity() != null
                && !AppUtils.hasPermissions(getActivity(), permissionsList)) {
            ActivityCompat.requestPermissions(getActivity(), permissionsList, 1);
        }

        if (getActivity() != null) {
            getActivity().setTitle(applicationLevel.getLocalizedString(R.string.mycourses,"mycourses"));
        }

        // Splits on commas and any spaces around them, so "a , b" gives ["a", "b"]. Arrays.asList
        // returns a fixed-size list.
        if (!preferenceHelper.getExcludedTags().isEmpty()) {
            excludedTags = Arrays.asList(
                    preferenceHelper.getExcludedTags().split("\\s*,\\s*"));
        }
        String userId = applicationLevel.getUserId();
        // Archived ids are read per user, so another account's archive choices do not hide courses
        // here.
        if (!preferenceHelper.getArchivedCourseIds(userId).isEmpty()) {
            excludedCourseIds = preferenceHelper.getArchivedCourseIds(userId);
        }

        // Created here, not in onCreateView, and onStart and onResume use it after this.
        courseAdapter = new CourseAdapter(this, context, courses);
        courseList.setAdapter(courseAdapter);

        // The courses list lives as long as the fragment instance, so when the view is recreated
        // with courses already present, no new request is made.
        if (courses.size() == 0) {
            loadCourses();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 @Nullable Intent resultData) {
        // Any result with RESULT_OK is treated as the folder picker's answer. The persistable
        // permission keeps access to the chosen tree after the app restarts.
        if (resultCode == Activity.RESULT_OK && courseAdapter != null) {
            Uri uri = resultData.getData();
            context.grantUriPermission(
                    context.getPackageName(), uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            courseAdapter.setCourseFolder(uri, pendingBookId);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both the context and the ApplicationLevel singleton are set here, before any view or
        // task uses them.
        this.context = context;
        applicationLevel = ApplicationLevel.getInstance();
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_courses_fragment, container, false);

        // Bind views
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        parentContainer = view.findViewById(R.id.parent_container);
        selectedFiltersList = view.findViewById(R.id.rv_selected_filters);
        courseList = view.findViewById(R.id.course_items_list);
        progressBar = view.findViewById(R.id.course_progress_bar);
        noDataText = view.findViewById(R.id.no_data_text);
        retryButton = view.findViewById(R.id.no_content_button);
        emptyLayout = view.findViewById(R.id.ll_empty);
        coursesTitle = view.findViewById(R.id.txt_courses);
        noDataText2 = view.findViewById(R.id.no_data_text2);
        storeButton = view.findViewById(R.id.no_content_button2);
        separator = view.findViewById(R.id.seprator);
        emptyIcon = view.findViewById(R.id.empty_list_icon);
        noDataText3 = view.findViewById(R.id.no_data_text3);
        discoverButton = view.findViewById(R.id.no_content_button3);
        separator2 = view.findViewById(R.id.seprator2);
        tooltipView = view.findViewById(R.id.tooltip_view);
        filtersLabel = view.findViewById(R.id.txt_filters);

        // RecyclerView layout
        GridLayoutManager manager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.store_courses_columns_count_list));
        courseList.setLayoutManager(manager);

        // Initial empty-state visibility
        emptyIcon.setVisibility(View.GONE);
        noDataText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        // Set here, so everything that reads preferences, including onActivityCreated, has to run
        // after onCreateView.
        preferenceHelper = PreferenceHelper.getInstance(context);

        // Wire listeners
        swipeRefresh.setOnRefreshListener(() -> refreshCourses());
        retryButton.setOnClickListener(v -> onRetryClicked(v));
        filtersLabel.setOnClickListener(v -> onFiltersClicked(v));
        storeButton.setOnClickListener(v -> onStoreClicked(v));
        discoverButton.setOnClickListener(v -> onDiscoverClicked(v));

        // Embedded mode check
        if (getArguments() != null) {
            // Missing arguments leave isEmbedded false.
            isEmbedded = getArguments().getBoolean(ArgumentKeys.EMBEDDED, false);
        }
        if (isEmbedded) {
            coursesTitle.setVisibility(View.GONE);
            filtersLabel.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        // Three triggers are checked independently: a return from redemption with an empty list, a
        // requested full refresh, and a requested progress-only update. Each flag is cleared
        // before it is acted on.
        super.onResume();

        // Refresh after returning from RedeemCouponActivity
        if (returnedFromRedeem) {
            returnedFromRedeem = false;
            if (courses.size() == 0) {
                loadCourses();
            }
        }

        // Full refresh requested from elsewhere
        if (needsCourseRefresh) {
            needsCourseRefresh = false;
            loadCourses();
        }

        // Progress-only update from the cached course list
        if (needsProgressRefresh) {
            needsProgressRefresh = false;
            try {
                // Progress is copied by matching each cached _id to a loaded course. A missing
                // progress value becomes 0, and cached courses that are not in the list are
                // ignored. An empty or unreadable cache throws JSONException, which is printed and
                // leaves the list unchanged.
                JSONObject circleCache = new JSONObject(
                        BookCacheUtils.readCourses(applicationLevel.getUserId(), activity));
                JSONArray circleCourses = circleCache.getJSONObject("data").getJSONArray("data");
                for (int i = 0; i < circleCourses.length(); i++) {
                    String cachedId = circleCourses.getJSONObject(i).getString("_id");
                    int progress = circleCourses.getJSONObject(i).optInt("progress", 0);
                    for (BookEntity course : courses) {
                        if (course.getBookId().equals(cachedId)) {
                            course.setCourseProgress(progress);
                            break;
                        }
                    }
                }
                courseAdapter.setCourses(courses);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        // Gives the existing list to the adapter again when the fragment becomes visible. The
        // adapter already exists, because onActivityCreated runs before onStart.
        if (courses.size() > 0) {
            courseAdapter.setCourses(courses);
        }
        super.onStart();
    }
}
