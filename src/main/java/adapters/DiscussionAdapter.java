/*
 * Shows a discussion feed that grows page by page. setFeeds appends pages without blocked authors,
 * and when the header row is on, every post sits one position lower. Binding the last row of a
 * full page sets the static isLoading and asks the fragment for more, and the fragment clears the
 * flag. For feeds outside a course, the constructor starts a load of the user's groups, which
 * startDiscussion then checks and passes on. PostActionTask runs likes and comments against the
 * server and rebinds every card with the answer; the comments dialog keeps its own ArrayAdapter,
 * which the same task refills.
 */
package adapters;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.models.BlockedUsersList;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.discussion.DiscussionFragment;
import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * The cards of the discussion feed: author, text, image, likes and comments. Posts of blocked
 * users are left out. On the "All" feed of a logged-in user a header row on top opens
 * StartDiscussionActivity, which the feed's own button offers only while the feed is empty.
 * Binding the last card of a full page asks the fragment for the next page. Like toggles the
 * user's like (POST activities/{id}/like); Comments opens a dialog listing the comments (GET
 * activities/{id}/comments) with a field to add one (POST).
 */
public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Set while the next page is fetched; the fragment clears it after each load. */
    public static boolean isLoading = false;

    /** The fragment asks for pages of 12 ("limit"); a shorter page is the last one. */
    private static final int PAGE_SIZE = 12;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FEED = 1;

    private final DiscussionFragment fragment;
    private final FragmentActivity activity;
    private final ApplicationLevel appLevel = ApplicationLevel.getInstance();
    private final String feedType;
    private final boolean fromCourseTab;
    private final String circleId;
    private final String courseId;
    private final String itemId;
    private final boolean courseDownloaded;
    /** A sample course or a logged-out reader only reads, so no header row. */
    private final boolean showHeader;
    /**
     * Only grows through setFeeds and is emptied only by clearFeeds; it holds posts whose authors
     * were not blocked when the post was appended.
     */
    private final ArrayList<DiscussionEntity> feeds = new ArrayList<>();
    /**
     * Replaced whole when GroupsTask answers; it stays empty until then, and always for a course
     * feed.
     */
    private ArrayList<GroupEntity> groups = new ArrayList<>();
    private BlockedUsersList blockedUsers;
    /**
     * Decides whether reaching the last row may ask for another page.
     */
    private boolean lastPageFull = false;

    public DiscussionAdapter(DiscussionFragment fragment, String feedType, boolean fromCourseTab, String circleId,
                             String courseId, String itemId, boolean courseDownloaded, boolean isSample) {
        this.fragment = fragment;
        this.activity = fragment.requireActivity();
        this.feedType = feedType;
        this.fromCourseTab = fromCourseTab;
        this.circleId = circleId;
        this.courseId = courseId;
        this.itemId = itemId;
        this.courseDownloaded = courseDownloaded;
        // Worked out once, so logging in later adds no header until a new adapter is made.
        showHeader = "All".equalsIgnoreCase(feedType) && !isSample
                && PreferenceHelper.getInstance(activity).isLoggedIn();
        // A course feed posts to the course's circle, so only the other feeds need the groups.
        if (!fromCourseTab) {
            refreshGroups();
        }
    }

    /** Appends a page of posts, leaving out those of blocked users. */
    public void setFeeds(ArrayList<DiscussionEntity> page) {
        for (DiscussionEntity feed : page) {
            // With no blocked list set yet, nothing is filtered, and setting one later leaves
            // posts already added in place.
            if (blockedUsers == null || !blockedUsers.contains(feed.getAuthorId())) {
                feeds.add(feed);
            }
        }
        // The raw page size counts, not the posts kept: a page of 12 with 3 blocked posts still
        // counts as full, while a page of 7 ends paging.
        lastPageFull = page.size() >= PAGE_SIZE;
        notifyDataSetChanged();
    }

    public void clearFeeds() {
        feeds.clear();
        notifyDataSetChanged();
    }

    /**
     * A reload cancels a page load in flight, whose task then never clears isLoading; clearing it
     * here lets paging go on after the reload.
     */
    public void onReloadStarted() {
        isLoading = false;
    }

    public void setBlockedUsers(BlockedUsersList blockedUsers) {
        this.blockedUsers = blockedUsers;
    }

    public ArrayList<GroupEntity> getGroups() {
        return groups;
    }

    public void refreshGroups() {
        new GroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** No rows at all while there are no posts, so the fragment shows its empty view. */
    @Override
    public int getItemCount() {
        // Example: 5 posts with the header give 6 rows, with the header at 0 and post i at i + 1;
        // 0 posts give 0 rows even with the header on.
        return feeds.isEmpty() ? 0 : feeds.size() + (showHeader ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return showHeader && position == 0 ? TYPE_HEADER : TYPE_FEED;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            // The header's text and click are set once here, since binding leaves header holders
            // untouched.
            Button header = (Button) inflater.inflate(R.layout.discussion_feed_header, parent, false);
            header.setText(fromCourseTab
                    ? appLevel.getLocalizedString(R.string.ask_your_doubts, "ask_your_doubts")
                    : appLevel.getLocalizedString(R.string.start_a_discussion, "start_a_discussion"));
            header.setOnClickListener(v -> startDiscussion());
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return new FeedHolder(inflater.inflate(R.layout.discussion_feed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof FeedHolder)) {
            return;
        }
        FeedHolder card = (FeedHolder) holder;
        // Undoes the header's shift, so row 1 shows feeds[0] when the header is on.
        DiscussionEntity feed = feeds.get(showHeader ? position - 1 : position);
        card.author.setText(feed.getAuthorName());
        // Html.fromHtml ends a paragraph with blank lines; they are cut so the card ends at the text.
        CharSequence text = Html.fromHtml(feed.getPostHtml());
        int end = text.length();
        // Example: "Hi\n\n" has length 4; the loop stops at end 2 and shows "Hi". Text that is all
        // whitespace becomes empty.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        card.text.setText(text.subSequence(0, end));
        if (feed.getImageUrl().isEmpty()) {
            card.image.setVisibility(View.GONE);
        } else {
            card.image.setVisibility(View.VISIBLE);
            // Glide is tied to the fragment, so the load stops with the fragment's lifecycle; an
            // empty URL hides the image.
            Glide.with(fragment).load(feed.getImageUrl()).into(card.image);
        }
        card.like.setText(feed.isLiked()
                ? appLevel.getFormattedString(R.string.feed_liked_count, "feed_liked_count", feed.getLikes())
                : appLevel.getFormattedString(R.string.feed_like_count, "feed_like_count", feed.getLikes()));
        card.comments.setText(appLevel.getFormattedString(R.string.feed_comments_count, "feed_comments_count",
                feed.getComments().size()));
        // Without a comment list, the task toggles the like, and it runs on the thread pool.
        card.like.setOnClickListener(v -> new PostActionTask(feed, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        card.comments.setOnClickListener(v -> showComments(feed));

        // With 12 posts and the header, there are 13 rows, so binding row 12 asks for the next
        // page. isLoading is set first so that binding the same last row again does not ask twice.
        if (position == getItemCount() - 1 && lastPageFull && !isLoading) {
            isLoading = true;
            fragment.loadFeed(feedType);
        }
    }

    /**
     * Opens the compose screen with the extras the feed's own button gives it. Outside a course
     * the user needs a circle besides the first group, which the compose screen never offers.
     */
    private void startDiscussion() {
        // An empty list, because the load has not answered yet or failed, also gives this alert.
        if (!fromCourseTab && groups.size() <= 1) {
            Toast.makeText(activity, appLevel.getLocalizedString(R.string.user_not_part_of_any_group_alert,
                    "user_not_part_of_any_group_alert"), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(activity, StartDiscussionActivity.class)
                .putExtra("profile_url", ApiClient.getBaseUrl() + "profile/" + appLevel.getUserId() + "/thumb");
        if (fromCourseTab) {
            intent.putExtra("IS_FROM_COURSE", true).putExtra("IS_COURSE_DOWNLOADED", courseDownloaded)
                    .putExtra("CIRCLE_ID", circleId).putExtra("COURSE_ID", courseId).putExtra("ITEM_ID", itemId);
        }
        // In course mode the screen gets IS_COURSE instead of the groups.
        if (PreferenceHelper.getInstance(activity).isCourseMode()) {
            intent.putExtra("IS_COURSE", true);
        } else {
            // An ArrayList goes through the Serializable putExtra overload, so every GroupEntity
            // in it must serialize.
            intent.putExtra("groups_data", groups);
        }
        fragment.startActivity(intent);
    }

    /** The comments dialog: the post's comments, refreshed from the server, and a field to add one. */
    private void showComments(DiscussionEntity feed) {
        View view = LayoutInflater.from(activity).inflate(R.layout.discussion_comments_dialog, null);
        // The dialog shows a copy of the post's comments, each as its toString, so the refresh can
        // clear it without touching the post's list.
        ArrayAdapter<CommentsEntity> commentList = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<>(feed.getComments()));
        ((ListView) view.findViewById(R.id.comments_list)).setAdapter(commentList);
        EditText input = view.findViewById(R.id.comment_input);
        input.setHint(appLevel.getLocalizedString(R.string.feed_write_a_comment, "feed_write_a_comment"));
        Button send = view.findViewById(R.id.comment_send);
        send.setText(appLevel.getLocalizedString(R.string.feed_add_comment, "feed_add_comment"));
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) {
                // The field is cleared before the send, so the text then exists only in the task,
                // and a failed send does not restore it.
                input.setText("");
                new PostActionTask(feed, commentList, text).execute();
            }
        });
        new AlertDialog.Builder(activity)
                .setTitle(appLevel.getLocalizedString(R.string.feed_comments_title, "feed_comments_title"))
                .setView(view)
                .setNegativeButton(appLevel.getLocalizedString(R.string.feed_close_comments, "feed_close_comments"), null)
                .show();
        // Starts after the dialog is shown; until it answers, the list holds the comments the post
        // already had.
        new PostActionTask(feed, commentList, null).execute();
    }

    static class FeedHolder extends RecyclerView.ViewHolder {
        final TextView author;
        final TextView text;
        final ImageView image;
        final Button like;
        final Button comments;

        FeedHolder(View view) {
            super(view);
            author = view.findViewById(R.id.feed_author);
            text = view.findViewById(R.id.feed_text);
            image = view.findViewById(R.id.feed_post_image);
            like = view.findViewById(R.id.feed_like);
            comments = view.findViewById(R.id.feed_comments);
        }
    }

    /** Loads the user's groups: {data:[{_id, name, isActive}]}; a failure keeps the old list. */
    private class GroupsTask extends AsyncTask<Void, Void, ArrayList<GroupEntity>> {
        @Override
        protected ArrayList<GroupEntity> doInBackground(Void... params) {
            try {
                // Any status other than 200 returns null, which keeps the old groups.
                HttpResponse response = ApiClient.get("users/groups", new HashMap<>());
                if (response.getStatusCode() != 200) {
                    return null;
                }
                JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");
                ArrayList<GroupEntity> list = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject group = data.getJSONObject(i);
                    // A missing isActive counts as false; a missing _id or name throws
                    // JSONException and fails the whole load.
                    list.add(new GroupEntity(group.getString("_id"), group.getString("name"),
                            group.optBoolean("isActive", false)));
                }
                return list;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<GroupEntity> list) {
            if (list != null) {
                groups = list;
            }
        }
    }

    /**
     * One action on a post. Without a comment list it toggles the like ({likes, liked}); with one
     * it loads the comments (text null) or adds the text, both answering {data:[comments]}. The
     * answer updates the post, its card and the open list. The comment actions run one after the
     * other (execute), so the list ends with the last one's answer.
     */
    private class PostActionTask extends AsyncTask<Void, Void, HttpResponse> {
        private final DiscussionEntity feed;
        private final ArrayAdapter<CommentsEntity> commentList;
        private final String text;

        PostActionTask(DiscussionEntity feed, ArrayAdapter<CommentsEntity> commentList, String text) {
            this.feed = feed;
            this.commentList = commentList;
            this.text = text;
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            // The endpoint depends only on whether a comment list was given; the text only decides
            // GET or POST below.
            String path = "activities/" + feed.getFeedId() + (commentList == null ? "/like" : "/comments");
            Map<String, String> fields = new HashMap<>();
            try {
                // Loading comments is a GET. A like is a POST with no fields, and adding a comment
                // is a POST with the text.
                if (commentList != null && text == null) {
                    return ApiClient.get(path, fields);
                }
                if (text != null) {
                    fields.put("text", text);
                }
                return ApiClient.post(path, fields);
            } catch (IOException e) {
                e.printStackTrace();
                // An IO error becomes an empty body with AppUtils.DEFAULT_STATUS, which then meets
                // the same status check as a server answer.
                return new HttpResponse("", AppUtils.DEFAULT_STATUS);
            }
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // The body is checked before the status, so a token mismatch logs out whatever the
            // status code.
            if (response.getBody().equals("Auth token do not match")) {
                AppUtils.logout(activity);
                return;
            }
            try {
                if (response.getStatusCode() == 200) {
                    JSONObject answer = new JSONObject(response.getBody());
                    if (commentList == null) {
                        feed.setLikes(answer.getInt("likes"));
                        feed.setLiked(answer.getBoolean("liked"));
                    } else {
                        // The server's list replaces the post's comments, and the dialog list is
                        // cleared and refilled from it, which ArrayAdapter redraws by itself.
                        feed.setComments(AppUtils.parseComments(answer.getJSONArray("data")));
                        commentList.clear();
                        commentList.addAll(feed.getComments());
                    }
                    // Rebinds every card, since the adapter does not track which row holds this
                    // post, so its like text and comment count update.
                    notifyDataSetChanged();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached on a status other than 200 or an answer that does not parse.
            Toast.makeText(activity, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
