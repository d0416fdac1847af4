/*
 * Archived-courses screen built on CourseListActivity's list handling: it supplies the request,
 * the parsing, the row adapter and the empty message. The full course list is fetched from the
 * server and filtered on the device against the comma-separated archived ids stored for each user.
 * Tapping Unarchive runs a background task. The task posts to the server and drops the id from the
 * stored list. It then removes the row and flags the home screen to reopen My Courses.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galridex.reader.entities.BookEntity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;

/**
 * The courses the user archived from My Courses (ids kept on the device per user), each with
 * an Unarchive button that asks the server to unarchive it and brings it back to My Courses.
 */
public class ArchiveCoursesActivity extends CourseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.archived, "archived"));
    }

    @Override
    protected ArrayAdapter<BookEntity> createAdapter() {
        // Rows are bound to the shared courses list, so removing a course there and notifying the
        // adapter removes its row.
        return new ArrayAdapter<BookEntity>(this, R.layout.item_archived_course, courses) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled row is reused when given; its click listener is replaced on each bind
                // so it always targets the row's current course.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_archived_course, parent, false);
                BookEntity course = getItem(position);
                ((TextView) row.findViewById(R.id.archived_course_title)).setText(course.getTitle());
                row.findViewById(R.id.unarchive_button).setOnClickListener(v -> new UnarchiveTask(course)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                return row;
            }
        };
    }

    /** The user's courses, as My Courses loads them. */
    @Override
    protected HttpResponse requestCourses() throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("type", "courses");
        params.put("queryData", "{}");
        params.put("categoryLevel", "1");
        params.put("isVerticalFilters", "false");
        // The request asks for one page of up to 500 courses from offset 0; there is no paging.
        params.put("limit", "500");
        params.put("skip", "0");
        params.put("apiVersion", "5");
        return ApiClient.get("v1/users/circleData/get", params, true);
    }

    /** Those of the user's courses whose id is archived. */
    @Override
    protected ArrayList<BookEntity> parseCourses(String body) throws JSONException {
        // The stored ids are comma-joined; for example, "c1,c3" becomes [c1, c3], so a course with
        // _id c3 is kept and one with c2 is dropped.
        List<String> ids = Arrays.asList(preferenceHelper.getArchivedCourseIds(applicationLevel.getUserId()).split(","));
        ArrayList<BookEntity> archived = new ArrayList<>();
        // Courses sit at data.data of the body; a missing key throws JSONException to the caller.
        JSONArray data = new JSONObject(body).getJSONObject("data").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (ids.contains(data.getJSONObject(i).optString("_id"))) {
                // The order follows the server's list, not the order of the archived ids.
                archived.add(AppUtils.parseCourse(preferenceHelper, data.getJSONObject(i), Collections.emptyList()));
            }
        }
        return archived;
    }

    @Override
    protected void showEmptyMessage() {
        showMessage(R.string.no_archived_courses, "no_archived_courses");
    }

    /** POST courses/{id}/unarchive; on success the id leaves the archived list. */
    private class UnarchiveTask extends AsyncTask<Void, Void, String> {

        private final BookEntity course;

        UnarchiveTask(BookEntity course) {
            this.course = course;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Offline is reported as the no_internet result, and no request is sent.
            if (!AppUtils.isNetworkAvailable(ArchiveCoursesActivity.this)) {
                return "no_internet";
            }
            try {
                HttpResponse response = ApiClient.post("courses/" + course.getBookId() + "/unarchive",
                        new HashMap<>());
                // A non-null string from failureOf is returned as the result and later passed to
                // showFailure.
                String failure = CourseTocActivity2.failureOf(response);
                if (failure != null) {
                    return failure;
                }
                // The id leaves the stored archive only after the server accepts, and this runs on
                // the background thread.
                preferenceHelper.removeArchivedCourseId(applicationLevel.getUserId(), course.getBookId());
                return "true";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // Network and parse errors both become the false result.
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // Any result other than true goes to showFailure, including no_internet and false.
            if (!result.equals("true")) {
                showFailure(result);
                return;
            }
            // The removal relies on the same BookEntity instance that was captured when the row
            // was bound.
            courses.remove(course);
            adapter.notifyDataSetChanged();
            // My Courses reads the archived ids when it is created, so the home screen opens it
            // anew on return.
            HomeScreenActivity.goToLibraryOnResume = true;
            toast(R.string.unarchive_course_success_msg, "unarchive_course_success_msg");
            // When the last archived course leaves, the empty message replaces the list.
            if (courses.isEmpty()) {
                showEmptyMessage();
            }
        }
    }
}
