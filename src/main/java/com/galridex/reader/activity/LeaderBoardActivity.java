/*
 * Shows the learner's own row from the intent extras, then fills a RecyclerView page by page from
 * the server. loadPage starts a PageLoadTask only when none is running and more rows may exist.
 * The task builds LeaderBoardEntity rows off the main thread, and onPostExecute appends them to
 * the list the adapter shares. The loading and hasMore flags are read and written on the main
 * thread, and they decide when the next page may be requested.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import adapters.LeaderBoardAdapter;
import network.ApiClient;
import network.HttpResponse;

/**
 * The whole leaderboard of an assessment, opened from the report (extras course_id,
 * assessment_id, and the learner's name, marks, profile_pic_url and rank for the header). Pages
 * of 50 from assessments/{a}/org/reports load as the list reaches its end.
 */
public class LeaderBoardActivity extends AppCompatActivity {

    /**
     * Used both as the request limit and as the test for a full page in onPostExecute.
     */
    private static final int PAGE_SIZE = 50;

    private String courseId;
    private String assessmentId;
    private final ArrayList<LeaderBoardEntity> entries = new ArrayList<>();
    private LeaderBoardAdapter adapter;
    private View progressBar;
    /**
     * True while a PageLoadTask is running, so that only one request runs at a time.
     */
    private boolean loading = false;
    /** False once a page came back short: the list is complete. */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);
        ApplicationLevel app = ApplicationLevel.getInstance();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        getSupportActionBar().setTitle(app.getLocalizedString(R.string.leaderboard, "leaderboard"));
        courseId = getIntent().getStringExtra("course_id");
        assessmentId = getIntent().getStringExtra("assessment_id");
        ((TextView) findViewById(R.id.user_name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.user_marks)).setText(app.getFormattedString(R.string.assessment_leader_marks,
                "assessment_leader_marks", getIntent().getStringExtra("marks")));
        ((TextView) findViewById(R.id.user_rank)).setText(app.getFormattedString(R.string.assessment_leader_rank,
                "assessment_leader_rank", getIntent().getCharSequenceExtra("rank")));
        Glide.with(this).load(getIntent().getStringExtra("profile_pic_url")).apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.avatar).into((ImageView) findViewById(R.id.user_image));
        progressBar = findViewById(R.id.leader_board_progress);
        RecyclerView list = findViewById(R.id.leader_board_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LeaderBoardAdapter(this, entries);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll event once the list can no longer scroll down, so it fires
                // many times. loadPage's flags turn the extra calls into no-ops.
                if (!recyclerView.canScrollVertically(1)) {
                    loadPage();
                }
            }
        });
        // The first page. Later pages come only from the scroll listener.
        loadPage();
    }

    private void loadPage() {
        if (!loading && hasMore) {
            loading = true;
            // Uses the thread-pool executor, so this request does not queue behind other
            // AsyncTasks on the default serial executor.
            new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class PageLoadTask extends AsyncTask<Void, Void, ArrayList<LeaderBoardEntity>> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<LeaderBoardEntity> doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("assessmentId", assessmentId);
            params.put("courseId", courseId);
            params.put("limit", String.valueOf(PAGE_SIZE));
            // The offset is the number of rows already loaded: after two full pages, skip is 100.
            // entries is changed only in onPostExecute, which cannot run while this task is
            // loading.
            params.put("skip", String.valueOf(entries.size()));
            try {
                HttpResponse response = ApiClient.get("assessments/" + assessmentId + "/org/reports", params);
                // A status other than 200 falls through to return null, the same as a thrown
                // exception.
                if (response.getStatusCode() == 200) {
                    JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");
                    ArrayList<LeaderBoardEntity> page = new ArrayList<>();
                    DecimalFormat format = new DecimalFormat("0.00");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);
                        LeaderBoardEntity entry = new LeaderBoardEntity();
                        entry.setName(row.getString("fname"));
                        // Marks always show two decimals, for example 7.5 becomes "7.50" and 12
                        // becomes "12.00".
                        entry.setMarksObtained(format.format(row.getDouble("marksObtained")));
                        entry.setRank(row.getInt("rank"));
                        // The avatar URL is built from the row's userId rather than read from the
                        // response.
                        entry.setProfileImageUrl(ApiClient.getBaseUrl() + "profile/" + row.getString("userId") + "/thumb");
                        page.add(entry);
                    }
                    return page;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<LeaderBoardEntity> page) {
            // When the activity is finishing, loading stays true, so no further page is started.
            if (isFinishing()) {
                return;
            }
            loading = false;
            progressBar.setVisibility(View.GONE);
            if (page == null) {
                // A failed page ends paging for this screen: later scrolls to the end do not
                // retry.
                hasMore = false;
                Toast.makeText(LeaderBoardActivity.this, ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong,
                        "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                return;
            }
            // A page of 50 allows another request, and a page of 37 ends the list. If the total is
            // an exact multiple of 50, the request after it returns 0 rows and clears hasMore.
            hasMore = page.size() == PAGE_SIZE;
            int start = entries.size();
            entries.addAll(page);
            // Only the appended range is announced, so rows already shown are not rebound.
            adapter.notifyItemRangeInserted(start, page.size());
        }
    }
}
