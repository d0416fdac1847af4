/*
 * Shows a paged list of discussion posts in a fragment and keeps it in step with blocked users,
 * search, course context and changes made on other screens. At startup, onActivityCreated builds
 * the adapter and loads the blocked-user list. That callback either starts a FeedLoadTask or hands
 * feeds already held to the adapter. FeedLoadTask picks an endpoint from the feed type and login
 * state and fetches 12 items from the offset in skip on a pool thread. Back on the main thread it
 * makes that page the fragment's feeds and switches between the content, empty and offline views.
 * Static stale flags and pending comments are shared by every instance; they are read on resume or
 * when the page becomes visible, and cleared on pause.
 */
package app.discussion;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.models.BlockedUsersList;
import com.swadcooking.android.R;

import adapters.DiscussionAdapter;

import network.ApiClient;
import network.HttpResponse;

import utils.AppUtils;
import utils.BlockedUsersLoader;
import utils.PreferenceHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the feed list, paging offset and view references. One FeedLoadTask at a time is kept in
 * currentTask, and a newer loadFeed call cancels the older one.
 */
public class DiscussionFragment extends Fragment {
    // Flags for tracking stale feeds and leveraging comment updates
    public static boolean allFeedsStale = false;
    /**
     * These static flags are shared by every instance. When onResume or setUserVisibleHint runs,
     * allFeedsStale makes an "All" feed reload and otherFeedsStale makes any other type reload.
     * reloadFeed clears only otherFeedsStale, and onPause clears both.
     */
    public static boolean otherFeedsStale = false;
    /**
     * A comment update for one feed item. onResume applies it only when the id is non-empty and
     * the list is non-null, applies it instead of any stale reload, then clears both.
     */
    public static String pendingFeedId = "";
    public static ArrayList<CommentsEntity> pendingComments;

    // Adapter responsible for managing and displaying feed data
    private DiscussionAdapter adapter;

    // List storing the feed's data
    private ArrayList<DiscussionEntity> feeds = new ArrayList<>();

    // UI Components
    private ProgressBar progressBar, footerProgressBar;
    private TextView feedEndMessage;
    private TextView noDataMessage;
    private ImageView emptyIcon;
    private Button noContentButton;
    private LinearLayout noDataView;
    private RelativeLayout rootLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    // State variables
    private String feedType = "All";
    /**
     * Offset sent as the skip query parameter. onPreExecute resets it to 0 for a refresh or adds
     * 12 otherwise, so starting from 0 the next two non-refresh loads ask for items from 12 and
     * from 24.
     */
    private int skip = 0;
    private String circleId = "";
    private String courseId = "";
    private String itemId = "";
    private String searchQuery = "";
    /**
     * True while a fresh load from offset 0 is wanted or running. It is set by reloadFeed, setSkip
     * and the first load in onBlockedUsersLoaded, and cleared in onPostExecute.
     */
    private boolean refreshing = false;

    // Feature flags
    private boolean fromCourseTab = false;
    private boolean courseDownloaded = false;
    private boolean isSample = false, isVideo = false, isSearch = false;

    // Context and utilities
    private Activity activity;
    private PreferenceHelper sessionManager;
    /**
     * The last started feed task, kept so loadFeed and onDestroyView can cancel it.
     */
    public DiscussionFragment.FeedLoadTask currentTask;
    ApplicationLevel appLevel;
    SimpleDateFormat dateFormat;
    /**
     * The last non-null list from BlockedUsersLoader; a null result leaves the previous one and
     * the adapter's copy in place.
     */
    BlockedUsersList blockedUsers;

    public DiscussionFragment() {
    }

    /**
     * Task to load the feed data asynchronously.
     */
    public class FeedLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Only "true", "no_internet" and the auth-mismatch text have a case in onPostExecute.
         * "false" and the empty value both only hide the spinners; the empty value is left when
         * the server answers with a status other than 200 without throwing.
         */
        String result = "";
        // The page is parsed into this task's own list; onPostExecute makes it the fragment's feeds.
        ArrayList<DiscussionEntity> page = new ArrayList<>();

        /**
         * Runs on the main thread after doInBackground, unless the task was cancelled, in which
         * case AsyncTask skips it. The isAdded and isFinishing check covers a task that ends after
         * the view is gone or while the host is closing.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Check if fragment is attached to an activity before UI updates
            if (!isAdded() || requireActivity().isFinishing()) return;

            // Spinners, the refreshing flag and the adapter's static loading flag are reset for
            // every result, including results that no case below handles.
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            footerProgressBar.setVisibility(View.GONE);
            refreshing = false;
            DiscussionAdapter.isLoading = false;

            switch (result) {
                case "true":
                    recyclerView.setVisibility(View.VISIBLE);
                    if (isSearch) adapter.clearFeeds();
                    feeds = page;
                    adapter.setFeeds(feeds);
                    // The count comes from the adapter rather than the page, so the empty view
                    // appears only when the adapter holds no rows after setFeeds.
                    if (adapter.getItemCount() > 0) {
                        showContent();
                    } else {
                        showNoData();
                    }
                    break;
                // The server's exact auth-mismatch body, passed through from doInBackground; the
                // user is logged out and the host activity finished.
                case "Auth token do not match":
                    this.cancel(true);
                    AppUtils.logout(activity);
                    getActivity().finish();
                    break;
                case "no_internet":
                    showNoConnection();
                    break;
            }
        }

        /**
         * Runs on the main thread before doInBackground reads skip, so the offset for this request
         * is fixed here. A refresh restarts at 0 with the full-screen spinner; a next-page load
         * moves forward one page of 12 with the footer spinner.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (refreshing) {
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            } else {
                skip += 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds the request from the feed type passed to execute, the search query and the course
         * ids, calls ApiClient.get and parses the data array. It reads the fragment's fields from
         * the pool thread.
         */
        @Override
        protected String doInBackground(String... feedType) {
            if (AppUtils.isNetworkAvailable(activity)) {
                HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);

                Map<String, String> options = new HashMap<>();
                String endpoint = "";
                boolean auth = true;

                // Endpoint choice, ignoring case. "All" uses the organization activity feed with
                // auth when logged in, or the public organization feed without auth. "Commented"
                // and "Tagged" each have their own endpoint, and an empty type, "Mine" or
                // "Started" use userfeed/get.
                if (feedType[0].equalsIgnoreCase("All")) {
                    if (sessionManager.isLoggedIn()) {
                        // Logged-in users get the organization's activity feed
                        endpoint = "activities/organization/" + appLevel.getOrgId();
                    } else {
                        endpoint = "organization/feeds/all";
                        auth = false;
                    }
                } else if (!feedType[0].isEmpty() && !feedType[0].equalsIgnoreCase("Mine") && !feedType[0].equalsIgnoreCase("Started")) {
                    if (feedType[0].equalsIgnoreCase("Commented")) {
                        endpoint = "commentedUserfeed/get";
                    } else if (feedType[0].equalsIgnoreCase("Tagged")) {
                        endpoint = "taggedUserfeed/get";
                    }
                } else {
                    endpoint = "userfeed/get";
                }

                // This page size must stay in step with the 12 added to skip in onPreExecute.
                options.put("limit", "12");
                options.put("skip", skip + "");

                if (isSearch) {
                    options.put("query", searchQuery);
                }

                if (fromCourseTab) {
                    options.put("courseId", courseId);
                    // The course item id is optional; a null or empty value leaves the parameter
                    // out.
                    if (itemId != null && !itemId.isEmpty()) {
                        options.put("courseItemId", itemId);
                    }
                }

                // On either exception, response keeps its initial empty body and default status,
                // so neither check below matches and "false" is returned.
                try {
                    response = ApiClient.get(endpoint, options, auth);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }
                // Checked before the status code, so this body wins whatever code came with it.
                if (response.getBody().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                    return result;
                }

                // A status other than 200 parses nothing and leaves result as it was.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.getBody());
                        JSONArray data = json.getJSONArray("data");
                        // The page is filled on the background thread and only onPostExecute, on the
                        // main thread, makes it feeds, so feeds then holds only the page just
                        // fetched, and that page is what onPostExecute hands to the adapter.
                        for (int i = 0; i < data.length(); i++) {
                            DiscussionEntity feed = AppUtils.parseDiscussion(data.getJSONObject(i));
                            page.add(feed);
                        }
                        result = "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = "false";
                    }
                }
            } else {
                result = "no_internet";
            }
            return result;
        }
    }

    /**
     * Swipe-to-refresh path. It reloads the blocked-user list first, and that callback then
     * reloads the feed from offset 0.
     */
    private void refreshFeed() {
        loadBlockedUsers(true);
    }

    /**
     * Chooses the action by comparing the button's current text with localized strings, so it
     * depends on whichever of showLoginPrompt or showNoData set the text last. Login text opens
     * LoginActivity on a cleared task, and start-a-discussion text opens StartDiscussionActivity
     * with a thumbnail URL. Any other text, such as the course-tab prompt, falls to the feed-type
     * branch.
     */
    private void onActionButtonClick(ViewGroup container, View v) {
        Intent intent;
        if (noContentButton.getText().toString().equalsIgnoreCase(appLevel.getLocalizedString(R.string.login, "login"))) {
            AppUtils.loginRequested = true;
            intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("IS_CART_READY", "false");

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("IS_CART_READY", "false");
            startActivity(intent);
        } else if (noContentButton.getText().toString().equalsIgnoreCase(appLevel.getLocalizedString(R.string.start_a_discussion, "start_a_discussion"))) {

            String profileUrl = ApiClient.getBaseUrl() + "profile/" + appLevel.getUserId() + "/thumb";
            intent = new Intent(getActivity(), StartDiscussionActivity.class);
            intent.putExtra("profile_url", profileUrl);
            intent.putExtra("IS_COURSE", true);
            startActivity(intent);
        } else {
            // For the "All" feed, a new discussion can be started from a course tab or when the
            // adapter reports more than one group. With no group list, or with zero or one group,
            // only a toast is shown.
            if (feedType.equalsIgnoreCase("All")) {
                // If not part of any groups, show a message.
                ArrayList<GroupEntity> groups = adapter.getGroups();
                if (fromCourseTab || (null != groups && groups.size() > 1)) {
                    // Unlike the thumbnail URL above, this URL carries the user id and auth token
                    // as query parameters.
                    String profileUrl = ApiClient.getBaseUrl() + "profile/" + appLevel.getUserId() + "/pic?" + "userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getAuthToken();
                    Intent startDiscussionIntent = new Intent(getActivity(), StartDiscussionActivity.class);
                    startDiscussionIntent.putExtra("profile_url", profileUrl);
                    if (fromCourseTab) {
                        startDiscussionIntent.putExtra("IS_COURSE_DOWNLOADED", courseDownloaded);
                        startDiscussionIntent.putExtra("IS_FROM_COURSE", true);
                        startDiscussionIntent.putExtra("CIRCLE_ID", circleId);
                        startDiscussionIntent.putExtra("COURSE_ID", courseId);
                        startDiscussionIntent.putExtra("ITEM_ID", itemId);
                    }
                    // Outside course mode the group list is passed along; in course mode only the
                    // course flag is sent.
                    if (!sessionManager.isCourseMode()) {
                        startDiscussionIntent.putExtra("groups_data", groups);
                    } else {
                        startDiscussionIntent.putExtra("IS_COURSE", true);
                    }

                    getActivity().startActivity(startDiscussionIntent);
                } else {
                    Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.user_not_part_of_any_group_alert, "user_not_part_of_any_group_alert"), Toast.LENGTH_LONG).show();
                }
            } else {
                // Switch the pager back to the first tab.
                if (container != null) {
                    // container is the parent that was passed to onCreateView and is searched for
                    // the pager. A missing container or pager leaves the tab unchanged.
                    ViewPager viewPager = container.findViewById(R.id.store_home_viewpager);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(0);
                    }
                }
            }
        }
    }

    /**
     * Replaces the comments of the first feed whose id equals pendingFeedId. The adapter is
     * redrawn only when a match is found, and clearing the pending values is left to onResume.
     */
    private void applyPendingComments() {
        if (!pendingFeedId.isEmpty() && pendingComments != null) {
            boolean commentsUpdated = false;
            for (DiscussionEntity feed : feeds) {
                if (feed.getFeedId().equals(pendingFeedId)) {
                    feed.setComments(pendingComments);
                    commentsUpdated = true;
                    break;
                }
            }
            if (commentsUpdated) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Starts a fresh load from offset 0: feeds is emptied and refreshing is set so that
     * onPreExecute resets skip. Only otherFeedsStale is cleared here.
     */
    private void reloadFeed() {
        otherFeedsStale = false;
        feeds.clear();
        refreshing = true;
        // The adapter is null until onActivityCreated has run.
        if (adapter != null) {
            adapter.clearFeeds();
            if (!fromCourseTab) {
                adapter.refreshGroups();
            }
            loadFeed(feedType);
            adapter.onReloadStarted();
        }
    }

    /**
     * Shown instead of loading when a logged-out user opens a course tab. Its button text is the
     * login string that onActionButtonClick matches.
     */
    private void showLoginPrompt() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        noDataView.setVisibility(View.VISIBLE);
        emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_logged_in));
        noDataMessage.setText(appLevel.getLocalizedString(R.string.login_discussion_alert, "login_discussion_alert"));
        noContentButton.setText(appLevel.getLocalizedString(R.string.login, "login"));
        noContentButton.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        feedEndMessage.setVisibility(View.GONE);
    }

    /**
     * Used for the no_internet result; it hides both the action button and the list.
     */
    private void showNoConnection() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        noDataView.setVisibility(View.VISIBLE);
        emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
        noDataMessage.setText(appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
        noContentButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        feedEndMessage.setVisibility(View.GONE);
    }

    /**
     * Leaves feedEndMessage and the action button as the previous state set them.
     */
    private void showContent() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.windowBackground));
        noDataView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Callback from BlockedUsersLoader. reloadFeed is true from swipe-to-refresh and reloads
     * everything; false comes from startup. In that case the first page is fetched only when no
     * feeds are held and no fresh load is running. Otherwise the held feeds, such as those
     * restored in onCreateView, are handed back to the adapter.
     */
    private void onBlockedUsersLoaded(boolean reloadFeed, BlockedUsersList users) {
        if (!isAdded() || requireActivity().isFinishing()) return;
        if (users != null) {
            blockedUsers = users;
            adapter.setBlockedUsers(users);
        }
        if (reloadFeed) {
            reloadFeed();
        } else {
            if (feeds.size() == 0 && !refreshing) {
                refreshing = true;
                loadFeed(feedType);
            } else {
                adapter.setFeeds(feeds);
            }
        }
    }


    /**
     * Keeps one task running at a time: after cancel(true), the previous task's onPostExecute is
     * not called. Tasks use the thread pool executor rather than AsyncTask's default serial one.
     */
    public void loadFeed(String feedType) {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTask = new FeedLoadTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedType);
    }

    /**
     * Also marks the next load as a refresh.
     */
    public void setSkip(int skip) {
        refreshing = true;
        this.skip = skip;
    }

    /**
     * Hide the footer progress bar shown while more feeds are being fetched
     */
    public void hideFooterProgress() {
        // INVISIBLE keeps the footer's space in the layout, unlike the GONE that onPostExecute
        // sets.
        footerProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * After onPreExecute, this is the offset of the request being made or last made.
     */
    public int getSkip() {
        return this.skip;
    }

    /**
     * Show the no data view when there are no questions
     */
    public void showNoData() {
        // Unlike the other empty states, this one leaves the list visible. In a course tab the
        // button offers to ask a question, which onActionButtonClick handles in its feed-type
        // branch. For video the button is hidden.
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        noDataView.setVisibility(View.VISIBLE);
        emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        noDataMessage.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
        if (fromCourseTab) {
            noContentButton.setText(appLevel.getLocalizedString(R.string.ask_your_doubts, "ask_your_doubts"));
        } else {
            noContentButton.setText(appLevel.getLocalizedString(R.string.start_a_discussion, "start_a_discussion"));
        }
        noContentButton.setVisibility(View.VISIBLE);
        if (isVideo) {
            noContentButton.setVisibility(View.GONE);
        }
        recyclerView.setVisibility(View.VISIBLE);
        feedEndMessage.setVisibility(View.GONE);
    }

    /**
     * Fetches the blocked-user list on the thread pool; the lambda carries reloadFeeds through to
     * onBlockedUsersLoaded.
     */
    void loadBlockedUsers(boolean reloadFeeds) {
        new BlockedUsersLoader(requireActivity(), u -> DiscussionFragment.this.onBlockedUsersLoaded(reloadFeeds, u))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs after onCreateView, so the views already exist. Arguments are read only when FEED_TYPE
     * is present, and the course, sample, search and video options are read only inside that
     * check. The adapter is built after them because its constructor takes these values.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        sessionManager = PreferenceHelper.getInstance(getActivity());

        Bundle args = getArguments();

	    if (args != null && args.containsKey("FEED_TYPE")) {
		    feedType = args.getString("FEED_TYPE");

		    if (args.containsKey("FROM_COURSE_TAB")) {
			    courseDownloaded = args.getBoolean("IS_DOWNLOADED");
			    fromCourseTab = args.getBoolean("FROM_COURSE_TAB");
			    circleId = args.getString("CIRCLE_ID");
			    itemId = args.getString("ITEM_ID");
			    courseId = args.getString("COURSE_ID");
			    args.getString("DISCUSSION_TYPE");
		    }

		    if (args.containsKey("IS_SAMPLE")) {
			    isSample = args.getBoolean("IS_SAMPLE");
		    }

		    // A search query turns on search mode. The query is sent with each request, and the
		    // adapter is cleared before each page is set.
		    if (args.containsKey("SEARCH_QUERY")) {
			    isSearch = true;
			    searchQuery = args.getString("SEARCH_QUERY");
			    feeds.clear();
		    }

		    if (args.containsKey("IS_VIDEO")) {
			    isVideo = args.getBoolean("IS_VIDEO");
		    }
	    }

        adapter = new DiscussionAdapter(this, feedType, fromCourseTab, circleId, courseId, itemId, courseDownloaded, isSample);
        recyclerView.setAdapter(adapter);

        // A logged-out user in a course tab gets the login prompt and no request. Every other case
        // starts by loading the blocked-user list.
        if (!sessionManager.isLoggedIn() && fromCourseTab) {
            showLoginPrompt();
        } else {
            loadBlockedUsers(false);
        }
    }

    /**
     * The activity is kept for the network check in doInBackground and the layout manager in
     * onCreateView. appLevel serves the localized text, ids and URLs used throughout.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // get the instance of the app level
        appLevel = ApplicationLevel.getInstance();

    }

    /**
     * Restores the offset, feed type and feeds saved under the keys that onSaveInstanceState
     * writes; a fresh start begins at offset 0. The container is captured so the action button can
     * later look for the pager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
            feedType = savedInstanceState.getString("type");
            feeds = (ArrayList<DiscussionEntity>) savedInstanceState.getSerializable("data");
        } else {
            skip = 0;
        }

        final View view = inflater.inflate(R.layout.discussion_fragment, container, false);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.discussion_progress_bar);
        footerProgressBar = view.findViewById(R.id.discussion_footer_progress_bar);
        feedEndMessage = view.findViewById(R.id.feed_end_message);
        noDataMessage = view.findViewById(R.id.no_data_message);
        emptyIcon = view.findViewById(R.id.empty_list_icon);
        noContentButton = view.findViewById(R.id.no_content_button);
        rootLayout = view.findViewById(R.id.root);
        noDataView = view.findViewById(R.id.no_data_view);
        recyclerView = view.findViewById(R.id.discussion_vertical_list);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        swipeRefresh.setOnRefreshListener(() -> DiscussionFragment.this.refreshFeed());
        noContentButton.setOnClickListener(v -> DiscussionFragment.this.onActionButtonClick(container, v));

        return view;
    }

    /**
     * Cancel the running feed task before the view goes away
     */
    @Override
    public void onDestroyView() {
        // Cancelled before the views are released so a late result does not reach them;
        // onPostExecute also checks isAdded.
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Being static, these values are cleared for every instance when any instance pauses. Only
     * values set after this point are acted on at the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        // reset the stale flags
        allFeedsStale = false;
        otherFeedsStale = false;
        pendingFeedId = "";
        pendingComments = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // check the pending comments.
        boolean hasPendingComments = !pendingFeedId.isEmpty() && (null != pendingComments);
        // Pending comments take priority: once they are applied the method returns, so no stale
        // reload runs on the same resume.
        if (hasPendingComments) {
            applyPendingComments();
            // reset the comments list.
            pendingFeedId = "";
            pendingComments = null;
            return;
        }

        // Each feed type reacts only to its own flag. reloadFeed does not clear allFeedsStale, so
        // that flag can trigger again until onPause.
        if (feedType.equalsIgnoreCase("All") && allFeedsStale) {
            reloadFeed();
        }

        if (!feedType.equalsIgnoreCase("All") && otherFeedsStale) {
            reloadFeed();
        }
    }


    /**
     * Save the instance variables
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // store the instance state.
        outState.putString("type", feedType);
        // Keys match those read in onCreateView; the feed list is saved whole as a Serializable.
        outState.putInt("skip", skip);
        outState.putSerializable("data", feeds);
    }


    /**
     * Keep a hook to when this particular fragment becomes visible again
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        // Called when the pager shows or hides this page. Only a visible page reloads, and each
        // feed type again checks its own stale flag. reloadFeed skips loading until
        // onActivityCreated has built the adapter.
        super.setUserVisibleHint(visible);

        if (visible && feedType.equalsIgnoreCase("All") && allFeedsStale) {
            reloadFeed();
        }

        if (visible && !feedType.equalsIgnoreCase("All") && otherFeedsStale) {
            reloadFeed();
        }

    }

}
