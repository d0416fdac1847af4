/*
 * Fills in CourseListActivity's hooks for one package: which request to send, how to parse its
 * body, and how to draw each row. onCreate adds only the package title and a click handler. The
 * inherited courses list backs both the adapter and the click lookup, so a clicked position maps
 * straight to its BookEntity. openCourse applies the availability and expiry checks before opening
 * the table of contents.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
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
import java.util.Collections;
import java.util.HashMap;

import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;

/**
 * The courses of a package the user owns (GET packages/{id}/courses; extras PACKAGE_ID,
 * PACKAGE_TITLE). A course opens its table of contents under the same availability and expiry
 * rules as My Courses.
 */
public class MyPackageCoursesActivity extends CourseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra("PACKAGE_TITLE"));
        // position indexes courses, the same list the adapter was built on, so the row and the
        // course always match.
        listView.setOnItemClickListener((parent, view, position, id) -> openCourse(courses.get(position)));
    }

    @Override
    protected ArrayAdapter<BookEntity> createAdapter() {
        return new ArrayAdapter<BookEntity>(this, android.R.layout.simple_list_item_1, courses) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Each row shows only the course title, in place of the BookEntity's toString that
                // the plain ArrayAdapter would show.
                row.setText(getItem(position).getTitle());
                return row;
            }
        };
    }

    @Override
    protected HttpResponse requestCourses() throws IOException {
        return ApiClient.get("packages/" + getIntent().getStringExtra("PACKAGE_ID") + "/courses",
                new HashMap<>(), true);
    }

    @Override
    protected ArrayList<BookEntity> parseCourses(String body) throws JSONException {
        ArrayList<BookEntity> parsed = new ArrayList<>();
        // getJSONArray throws if "data" is missing, and that JSONException leaves this method.
        JSONArray data = new JSONObject(body).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            // Each course is parsed with an empty list as the third argument.
            parsed.add(AppUtils.parseCourse(preferenceHelper, data.getJSONObject(i), Collections.emptyList()));
        }
        return parsed;
    }

    /** A course not available on Android or expired does not open. */
    private void openCourse(BookEntity course) {
        // Availability is checked before expiry, so a course that is both unavailable and expired
        // shows only the availability message.
        if (!course.isAvailableOnAndroid()) {
            toast(R.string.course_not_available_on_device_alert, "course_not_available_on_device_alert");
            return;
        }
        if (course.isExpired()) {
            toast(R.string.course_expired_msg, "course_expired_msg");
            return;
        }
        Intent intent = new Intent(this, CourseTocActivity2.class);
        // The course is opened as a full, online course. Whether items may be downloaded follows
        // the course's offline flag.
        intent.putExtra("IS_DOWNLOADED", false);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", course.isAllowOffLine());
        intent.putExtra("TITLE", course.getTitle());
        intent.putExtra("COURSE_ID", course.getBookId());
        intent.putExtra("COURSE_TYPE", course.getCourseType());
        intent.putExtra("IS_SAMPLE", false);
        startActivity(intent);
    }
}
