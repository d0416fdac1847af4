/*
 * Plays one video with a VideoView and reports progress. onCreate reads the ids and flags from the
 * intent, sets up the toolbar, description, watermark and player, and seeks to SEEK_TO once the
 * media is prepared. Between onResume and onPause a Timer sends 60 seconds of watch time each
 * minute, and onPause sends the remainder since the last tick; all reports go through ReportTask
 * and none are sent for a sample. The first time playback ends, ReportTask posts completion, and a
 * 200 answer sets CourseTocActivity2.shouldRefresh.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import common.ProgressSyncTask;
import network.ApiClient;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * Plays a course video or a live class recording: streamed (the intent's data is an HLS or mp4
 * URL) or from a decrypted download (a file URI), from SEEK_TO on, with the platform player.
 * Outside a sample it reports the watch time every minute and when left, and the first time the
 * video plays to its end it marks the item completed so the course contents refresh. For a
 * recording, LIVE_CLASS_ITEM_ID names the course item (ITEM_ID is then the recording).
 */
public class ExoPlayerActivity extends AppCompatActivity {

    private VideoView videoView;
    private ApplicationLevel appLevel;
    private String courseId;
    private String itemId;
    private boolean isSample;
    private boolean isCompleted;
    private Timer watchTimer;
    /** Start of the watch time not yet reported. */
    private long lastReportTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps the window out of screenshots and screen recordings while the setting
        // is on.
        if (appLevel.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Keeps the screen on while this screen is showing, so playback is not cut off by the
        // display timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_exo_player);

        Intent intent = getIntent();
        courseId = intent.getStringExtra("COURSE_ID");
        // Example: a recording passes LIVE_CLASS_ITEM_ID and plays under that course item; a
        // course video has none and uses ITEM_ID. The chosen id is used for both watch time and
        // completion.
        itemId = intent.hasExtra("LIVE_CLASS_ITEM_ID") ? intent.getStringExtra("LIVE_CLASS_ITEM_ID") : intent.getStringExtra("ITEM_ID");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        // This starts true when the contents already showed the item as completed, so reaching the
        // end again posts nothing.
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        long seekTo = intent.getLongExtra("SEEK_TO", 0L);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(intent.getStringExtra("ITEM_TITLE"));

        TextView description = findViewById(R.id.video_description);
        String descriptionText = intent.getStringExtra("ITEM_DESCRIPTION");
        description.setText(descriptionText);
        // The description is hidden when it is null or empty.
        description.setVisibility(descriptionText == null || descriptionText.isEmpty() ? View.GONE : View.VISIBLE);

        TextView watermark = findViewById(R.id.watermark_text);
        // The default here is false, while CourseTocActivity2 always sends the extra, with
        // allowWatermark defaulting to true.
        if (intent.getBooleanExtra("ALLOW_WATER_MARK", false)) {
            watermark.setText(PreferenceHelper.getInstance(this).getWatermarkText());
            watermark.setVisibility(View.VISIBLE);
        }

        videoView = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // The seek happens only once the media is prepared. The long extra is cast to the int the
        // player takes.
        videoView.setOnPreparedListener(player -> {
            videoView.seekTo((int) seekTo);
            videoView.start();
        });
        videoView.setOnCompletionListener(player -> onVideoEnded());
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not call the completion listener.
        videoView.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            return true;
        });
        videoView.setVideoURI(intent.getData());
    }

    private void onVideoEnded() {
        // Samples never report. The flag limits completion to at most one post per screen.
        if (isSample || isCompleted) {
            return;
        }
        // The flag is set before posting, so a replay to the end posts nothing even if the first
        // post failed.
        isCompleted = true;
        new ReportTask(0, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Samples start no timer, so onPause finds watchTimer null and sends nothing.
        if (isSample) {
            return;
        }
        // The start is reset on each resume, so time spent paused is not counted.
        lastReportTime = System.currentTimeMillis();
        watchTimer = new Timer();
        watchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick moves the start to now, so onPause sends only the part since the last
                // tick. Example: resume, ticks at 60 and 120 seconds, pause at 150 seconds sends
                // 60, 60, then 30.
                runOnUiThread(() -> lastReportTime = System.currentTimeMillis());
                new ReportTask(60, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 60000, 60000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (watchTimer == null) {
            return;
        }
        watchTimer.cancel();
        watchTimer = null;
        // Integer division drops any part of a second.
        int seconds = (int) ((System.currentTimeMillis() - lastReportTime) / 1000);
        new ReportTask(seconds, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** Sends watch time, or the completion of the item (which makes the contents refresh). */
    private class ReportTask extends AsyncTask<Void, Void, Boolean> {
        private final int seconds;
        private final boolean completed;

        ReportTask(int seconds, boolean completed) {
            this.seconds = seconds;
            this.completed = completed;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Reports made while offline are dropped, not queued.
            if (!AppUtils.isNetworkAvailable(ExoPlayerActivity.this)) {
                return false;
            }
            try {
                if (completed) {
                    // Completion returns true only on a 200. Watch time always ends in false, so
                    // only a completion can set shouldRefresh.
                    return ApiClient.post("/courses/" + courseId + "/videos/" + itemId + "/completed", new HashMap<>()).getStatusCode() == 200;
                }
                ProgressSyncTask.sendTimeSpent(courseId, itemId, seconds);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean markedCompleted) {
            if (markedCompleted) {
                // CourseTocActivity2 reads this flag in onResume and reloads its contents once the
                // user returns.
                CourseTocActivity2.shouldRefresh = true;
            }
        }
    }
}
