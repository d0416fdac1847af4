/*
 * Loads one batch of notifications in LoadNotificationsTask and adds a row per entry to a
 * LinearLayout. Only after rows have been added does it start MarkReadTask. A successful
 * MarkReadTask resets the unread count stored in PreferenceHelper to 0. On an empty list or a
 * failed load, nothing is marked read.
 */
package com.galridex.reader.activity;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import network.ApiClient;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * The user's notifications, newest first, the unread ones in bold. Once they are shown they are
 * marked read at the server, and the unread count the home screen's badge shows becomes 0.
 */
public class NotificationActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;
    private LinearLayout listView;
    private View progressBar;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        appLevel = ApplicationLevel.getInstance();

        AppUtils.setUpToolbar(this, appLevel.getLocalizedString(R.string.notifications, "notifications"));

        listView = findViewById(R.id.notification_list);
        progressBar = findViewById(R.id.notification_progress_bar);
        emptyText = findViewById(R.id.notification_empty_text);
        // The progress bar is visible from the layout and is hidden only in onPostExecute.
        new LoadNotificationsTask().execute();
    }

    /** GET notifications {limit, skip} → {unread, data:[{_id, title, message, createdDate, read}]}. */
    private class LoadNotificationsTask extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            // Only the first 50 are requested, and this screen never asks for more.
            params.put("limit", "50");
            params.put("skip", "0");
            JSONObject notifications = AppUtils.getJson("notifications", params);
            // null covers both a failed request and a response without a "data" array.
            return notifications == null ? null : notifications.optJSONArray("data");
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            // Hidden on both success and failure before anything else is done.
            progressBar.setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(NotificationActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                return;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject notification = data.optJSONObject(i);
                View row = getLayoutInflater().inflate(R.layout.item_notification, listView, false);
                TextView title = row.findViewById(R.id.notification_title);
                title.setText(notification.optString("title"));
                // optBoolean returns false when "read" is missing, so such an entry is shown bold
                // as unread.
                if (!notification.optBoolean("read")) {
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                }
                ((TextView) row.findViewById(R.id.notification_message)).setText(notification.optString("message"));
                ((TextView) row.findViewById(R.id.notification_date))
                        .setText(AppUtils.formatDate(notification.optLong("createdDate"), "dd MMM yyyy"));
                listView.addView(row);
            }
            // Marking read is skipped when nothing was shown, so no request is sent for an empty
            // list.
            if (data.length() == 0) {
                emptyText.setText(appLevel.getLocalizedString(R.string.no_notifications, "no_notifications"));
                emptyText.setVisibility(View.VISIBLE);
            } else {
                new MarkReadTask().execute();
            }
        }
    }

    /** POST notifications/read; on success no notification is unread any more. */
    private class MarkReadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Any status other than 200 counts as failure, the same as an IOException.
                return ApiClient.post("notifications/read", new HashMap<>()).getStatusCode() == 200;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // On failure the stored unread count is left as it was, so the badge keeps its number.
            if (done) {
                PreferenceHelper.getInstance(NotificationActivity.this).setUnreadNotificationCount(0);
            }
        }
    }
}
