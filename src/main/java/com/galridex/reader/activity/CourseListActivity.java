/*
 * Base for the course list screens. onCreate sets up the toolbar, the views and the subclass's
 * adapter over the shared courses list, then starts one background load. The load calls the
 * subclass's requestCourses and parseCourses off the main thread and collects the result in a
 * task-local list. Only on success does it copy that list into courses on the main thread and
 * refresh the adapter. A failure comes back as a result string, which showFailure maps to a
 * logout, a no-internet toast or a generic toast.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.swadcooking.android.R;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

import network.HttpResponse;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * Base of the screens that list some of the user's courses under a toolbar (a package's courses,
 * the archived courses): loads the list from the server when the screen opens.
 */
public abstract class CourseListActivity extends AppCompatActivity {

    protected ApplicationLevel applicationLevel;
    protected PreferenceHelper preferenceHelper;
    /**
     * The list is final and shared with the subclass's adapter, so it is filled in place rather
     * than replaced. An adapter built over it shows the new rows after notifyDataSetChanged.
     */
    protected final ArrayList<BookEntity> courses = new ArrayList<>();
    protected ArrayAdapter<BookEntity> adapter;
    protected ListView listView;
    protected ProgressBar progressBar;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        applicationLevel = ApplicationLevel.getInstance();
        preferenceHelper = PreferenceHelper.getInstance(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.list_progress_bar);
        messageView = findViewById(R.id.list_message);
        // createAdapter runs after the views are found but before the load starts, so the adapter
        // already exists when onPostExecute calls notifyDataSetChanged.
        adapter = createAdapter();
        listView = findViewById(R.id.course_list);
        listView.setAdapter(adapter);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new LoadCoursesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The rows of the list, over {@link #courses}. */
    protected abstract ArrayAdapter<BookEntity> createAdapter();

    /** Asks the server for the list; runs off the main thread. */
    protected abstract HttpResponse requestCourses() throws IOException;

    /** The courses of the list's answer. */
    protected abstract ArrayList<BookEntity> parseCourses(String body) throws JSONException;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every message here is looked up through getLocalizedString with both a resource id and a
     * key.
     */
    protected void showMessage(int resId, String key) {
        messageView.setText(applicationLevel.getLocalizedString(resId, key));
        messageView.setVisibility(View.VISIBLE);
    }

    protected void toast(int resId, String key) {
        Toast.makeText(this, applicationLevel.getLocalizedString(resId, key), Toast.LENGTH_SHORT).show();
    }

    /** Shown when the list is empty. */
    protected void showEmptyMessage() {
        showMessage(R.string.no_data_found, "no_data_found");
    }

    /** Tells why a request failed; an auth mismatch logs the user out. */
    protected void showFailure(String result) {
        // Results are compared as exact strings. "Auth token do not match" is the body passed
        // through by failureOf and "no_internet" is what doInBackground returns when offline.
        // Anything else, including "false", gets the generic toast.
        if (result.equals("Auth token do not match")) {
            AppUtils.logout(this);
            // After the logout the list screen closes as well.
            finish();
        } else if (result.equals("no_internet")) {
            toast(R.string.nointernet, "nointernet");
        } else {
            toast(R.string.somethingwentwrong, "somethingwentwrong");
        }
    }

    private class LoadCoursesTask extends AsyncTask<Void, Void, String> {

        /**
         * This list is filled on the background thread and handed to courses only in
         * onPostExecute, so the adapter's list changes only on the main thread.
         */
        private final ArrayList<BookEntity> loaded = new ArrayList<>();

        @Override
        protected String doInBackground(Void... voids) {
            if (!AppUtils.isNetworkAvailable(CourseListActivity.this)) {
                return "no_internet";
            }
            try {
                HttpResponse response = requestCourses();
                // failureOf gives null for a 200 and otherwise the auth mismatch or "false".
                // Checking it before parsing keeps an error body out of parseCourses.
                String failure = CourseTocActivity2.failureOf(response);
                if (failure != null) {
                    return failure;
                }
                loaded.addAll(parseCourses(response.getBody()));
                return "true";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // Network and parse errors both become "false", the generic failure.
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The bar hides on every outcome, so a failed load leaves an empty list plus a toast,
            // or a logout.
            progressBar.setVisibility(View.GONE);
            if (!result.equals("true")) {
                showFailure(result);
                return;
            }
            courses.addAll(loaded);
            adapter.notifyDataSetChanged();
            // The empty message appears only after a successful load that returned no courses; a
            // failed load shows a toast instead.
            if (courses.isEmpty()) {
                showEmptyMessage();
            }
        }
    }
}
