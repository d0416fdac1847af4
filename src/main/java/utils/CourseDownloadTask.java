/*
 * Prepares and starts an offline course download in two steps. doInBackground checks the network,
 * makes sure the course folder exists and records the course as QUEUED. onPostExecute runs on the
 * main thread and either starts DownloadService with the zip URL and the folder, or shows a toast
 * for no network or a failed folder. The background step reports its outcome as "true",
 * "no_internet" or "false", and onPostExecute switches on that string.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.reciever.DownloadService;
import com.swadcooking.android.R;

import java.io.File;

import network.ApiClient;

/**
 * Starts the download of a whole course for offline use: makes its folder, marks it queued (so
 * the home screen knows a download is running), then hands the course's zip
 * (courses/{id}/download) to DownloadService, which unpacks it into
 * {download path}/{userId}/{courseId}.
 */
public class CourseDownloadTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String courseId;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards; it is only
     * set on the "true" path.
     */
    private String coursePath;

    public CourseDownloadTask(Context context, String courseId) {
        this.context = context;
        this.courseId = courseId;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "no_internet";
        }
        File courseDir = CourseTocActivity2.getCourseDir(context, courseId);
        // An existing folder is reused. Only a failed mkdirs on a missing folder ends with
        // "false".
        if (!courseDir.isDirectory() && !courseDir.mkdirs()) {
            return "false";
        }
        coursePath = courseDir.getAbsolutePath();
        // The empty item id makes the key "{courseId}-", the whole-course entry, which
        // hasActiveDownloads counts as active.
        DownloadUtils.updateItemStatus(PreferenceHelper.getInstance(context), courseId, "", "QUEUED", 0);
        return "true";
    }

    @Override
    protected void onPostExecute(String result) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        switch (result) {
            case "true":
                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("ITEM_ID", "");
                intent.putExtra("ITEM_TYPE", "course");
                intent.putExtra("COURSE_TYPE", "normal");
                // The URL is built by ApiClient.getAuthUrl for the course's zip path.
                intent.putExtra("DOWNLOAD_URL", ApiClient.getAuthUrl("courses/" + courseId + "/download"));
                intent.putExtra("COURSE_PATH", coursePath);
                context.startService(intent);
                Toast.makeText(context, app.getLocalizedString(R.string.starting_download, "starting_download"),
                        Toast.LENGTH_SHORT).show();
                break;
            case "no_internet":
                Toast.makeText(context, app.getLocalizedString(R.string.nointernet, "nointernet"),
                        Toast.LENGTH_SHORT).show();
                break;
            // Handles "false" and any other result.
            default:
                Toast.makeText(context, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
