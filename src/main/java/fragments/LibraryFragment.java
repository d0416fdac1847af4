/*
 * Builds one of two views from a shared layout and hides the other: a tab strip over a ViewPager
 * of BookLibraryFragment pages, or a single paged item list driven by the nested ItemListAdapter.
 * onCreateView picks between them by TAB_TITLE. Only the assessment branch creates
 * assessmentAdapter, which onDestroyView then cancels. ItemListAdapter owns its RecyclerView,
 * progress bar and message view, and each of its LoadTasks fetches a page with skip equal to the
 * number of items already shown. The status string a task returns decides whether rows are
 * appended, an error is shown, or the user is logged out.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.google.android.material.tabs.TabLayout;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.discussion.BookLibraryFragment;
import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;

/**
 * The library tab of the home screen, chosen by the TAB_TITLE argument. "My eBooks": the
 * BookLibraryFragment pages Recent, Downloaded and All eBooks in the ViewPager
 * organizationLibraryViewPager, each given SEARCH_QUERY; the page named by SUB_TAB_TITLE opens
 * first, or All eBooks when there is a search. "My Assessments": the user's assessments, each
 * opening AssessmentDetailActivity.
 */
public class LibraryFragment extends Fragment {

    /** The book pages; BookLibraryFragment acts on these exact titles. */
    private static final String[] BOOK_TABS = {"Recent", "Downloaded", "All eBooks"};

    /**
     * Set only in the My Assessments branch and null otherwise, which is why onDestroyView checks
     * it.
     */
    private ItemListAdapter assessmentAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View root = inflater.inflate(R.layout.library_fragment, container, false);
        // Missing arguments act as an empty bundle, so the TAB_TITLE test fails and the book pages
        // are shown.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        if ("My Assessments".equals(args.getString("TAB_TITLE"))) {
            root.findViewById(R.id.library_tabs).setVisibility(View.GONE);
            root.findViewById(R.id.organizationLibraryViewPager).setVisibility(View.GONE);
            // The adapter attaches itself to the list found in root, so loading the first page is
            // the only step left.
            assessmentAdapter = new ItemListAdapter(getActivity(), root, "assessments", "{}", 1,
                    ApplicationLevel.getInstance().getLocalizedString(R.string.no_assessment_found,
                            "no_assessment_found"), this::openAssessment);
            // The first load uses skip 0; later pages are requested as the last row is shown.
            assessmentAdapter.loadNextPage();
        } else {
            root.findViewById(R.id.library_item_list_container).setVisibility(View.GONE);
            showBookPages(root, args);
        }
        return root;
    }

    private void openAssessment(BookEntity assessment) {
        // The id comes from getBookIdExist, the same accessor the book grid uses for its ids.
        startActivity(new Intent(getActivity(), AssessmentDetailActivity.class)
                .putExtra("ASSESSMENT_id", assessment.getBookIdExist())
                .putExtra("TITLE", assessment.getTitle()));
    }

    private void showBookPages(View root, Bundle args) {
        // A null query becomes empty, so every page gets a non-null SEARCH_QUERY and the choice of
        // first page below works.
        final String query = args.getString("SEARCH_QUERY") == null ? "" : args.getString("SEARCH_QUERY");
        ViewPager pager = root.findViewById(R.id.organizationLibraryViewPager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // Makes a new page fragment for a position; FragmentPagerAdapter reuses the pages
                // it already holds instead of calling this again.
                Bundle pageArgs = new Bundle();
                pageArgs.putString("TAB_TITLE", BOOK_TABS[position]);
                pageArgs.putString("SEARCH_QUERY", query);
                Fragment page = new BookLibraryFragment();
                page.setArguments(pageArgs);
                return page;
            }

            @Override
            public int getCount() {
                return BOOK_TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return BOOK_TABS[position];
            }
        });
        // All three pages stay attached: a page whose view is rebuilt would show an empty grid.
        pager.setOffscreenPageLimit(BOOK_TABS.length - 1);
        ((TabLayout) root.findViewById(R.id.library_tabs)).setupWithViewPager(pager);
        // Example: with no query, SUB_TAB_TITLE "Downloaded" gives 1. An unknown or missing title
        // gives -1, which is clamped to 0 (Recent) below. Any search query opens index 2, All
        // eBooks.
        int page = query.isEmpty() ? Arrays.asList(BOOK_TABS).indexOf(args.getString("SUB_TAB_TITLE")) : 2;
        // false switches to the page without the scroll animation.
        pager.setCurrentItem(Math.max(page, 0), false);
    }

    @Override
    public void onDestroyView() {
        if (assessmentAdapter != null) {
            // Cancelling keeps a page that arrives late from touching the destroyed views.
            assessmentAdapter.cancel();
        }
        super.onDestroyView();
    }

    /**
     * A list of library items by title (assessments, video categories, videos) from
     * v1/users/circleData/get, twelve at a time: showing the last row of a full page loads the
     * next. It fills the views of layout library_item_list inside root. Offline, an empty list
     * and an error are shown in its message view; an auth mismatch logs the user out.
     */
    public static class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemHolder> {

        /** Told when a row is tapped. */
        public interface OnItemClickListener {
            void onItemClick(BookEntity item);
        }

        /**
         * Sent as limit. A page of exactly this length is taken to mean more items may follow.
         */
        private static final int PAGE_SIZE = 12;

        private final Activity activity;
        private final ProgressBar progressBar;
        private final TextView message;
        private final String type;
        private final String queryData;
        private final int categoryLevel;
        private final String emptyText;
        private final OnItemClickListener listener;
        private final ArrayList<BookEntity> items = new ArrayList<>();
        /**
         * True after a page came back with exactly PAGE_SIZE items. It is cleared as soon as the
         * next load is posted, so one page triggers at most one load.
         */
        private boolean lastPageFull = false;
        /**
         * Only the latest task is kept, so cancel stops just that one.
         */
        private LoadTask task;

        public ItemListAdapter(Activity activity, View root, String type, String queryData, int categoryLevel,
                               String emptyText, OnItemClickListener listener) {
            this.activity = activity;
            this.progressBar = root.findViewById(R.id.library_item_progress);
            this.message = root.findViewById(R.id.library_item_message);
            this.type = type;
            this.queryData = queryData;
            this.categoryLevel = categoryLevel;
            this.emptyText = emptyText;
            this.listener = listener;
            RecyclerView list = root.findViewById(R.id.library_item_list);
            list.setLayoutManager(new LinearLayoutManager(activity));
            // Attaching here means the caller only needs loadNextPage to fill the list.
            list.setAdapter(this);
        }

        /** Loads the page after the items shown (the first page when none are). */
        public void loadNextPage() {
            // Example: with 24 items shown, the request uses skip 24 and limit 12.
            task = new LoadTask(activity.getApplicationContext(), items.size());
            task.execute();
        }

        public void cancel() {
            if (task != null) {
                task.cancel(true);
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_library_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final BookEntity item = items.get(position);
            holder.title.setText(item.getTitle());
            holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
            // Example: a first page of 12 sets lastPageFull. Binding row 11 clears it and posts a
            // load with skip 12. A reply of 5 rows leaves it false, so paging stops.
            if (position == items.size() - 1 && lastPageFull) {
                lastPageFull = false;
                // Posted so that the load starts after this bind pass instead of inside it.
                holder.itemView.post(this::loadNextPage);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ItemHolder extends RecyclerView.ViewHolder {
            final TextView title;

            ItemHolder(View view) {
                super(view);
                title = view.findViewById(R.id.library_item_title);
            }
        }

        /** One page of items; its status is "true", "no_internet", "false" or the auth text. */
        private class LoadTask extends AsyncTask<Void, Void, String> {
            private final Context context;
            private final int skip;
            private final ArrayList<BookEntity> page = new ArrayList<>();

            LoadTask(Context context, int skip) {
                this.context = context;
                this.skip = skip;
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                if (!AppUtils.isNetworkAvailable(context)) {
                    // Skips the request when there is no network; onPostExecute turns this status
                    // into the no-connection message.
                    return "no_internet";
                }
                Map<String, String> query = new HashMap<>();
                query.put("type", type);
                query.put("queryData", queryData);
                query.put("categoryLevel", String.valueOf(categoryLevel));
                // Fixed request fields: vertical filters off, and PAGE_SIZE items starting at
                // skip.
                query.put("isVerticalFilters", "false");
                query.put("limit", String.valueOf(PAGE_SIZE));
                query.put("skip", String.valueOf(skip));
                try {
                    HttpResponse response = ApiClient.get("v1/users/circleData/get", query, true);
                    // The auth text is checked before the status code, so it is recognised
                    // whatever the status is.
                    if (response.getBody().equals("Auth token do not match")) {
                        return response.getBody();
                    } else if (response.getStatusCode() != 200) {
                        return "false";
                    }
                    // The items sit two levels down, at data.data. A missing key throws
                    // JSONException and the page reports "false".
                    JSONArray data = new JSONObject(response.getBody()).getJSONObject("data").getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        // Rows fill this task's own page list, which onPostExecute appends on the
                        // main thread once the task is done.
                        page.add(AppUtils.parseStoreItem(data.getJSONObject(i), type, ""));
                    }
                    return "true";
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String status) {
                ApplicationLevel app = ApplicationLevel.getInstance();
                progressBar.setVisibility(View.GONE);
                if (status.equals("Auth token do not match")) {
                    // Logs out and closes the host activity; nothing from this page is added.
                    AppUtils.logout(activity);
                    activity.finish();
                } else if (status.equals("true")) {
                    int start = items.size();
                    items.addAll(page);
                    // Only an exactly full page turns paging back on.
                    lastPageFull = page.size() == PAGE_SIZE;
                    notifyItemRangeInserted(start, page.size());
                    // The empty text is set on every success but shown only while the list has no
                    // items.
                    message.setText(emptyText);
                    message.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // A failed first page shows its reason in place of the list; a later one as a toast.
                    String text = status.equals("no_internet")
                            ? app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2")
                            : app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
                    if (items.isEmpty()) {
                        message.setText(text);
                        message.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
