/*
 * Runs one request off the main thread and reduces its outcome to a status string, which
 * onPostExecute maps to an action on the UI thread. doInBackground fills the result field only on
 * a 200 reply, and onPostExecute reads it only for "true", so the two steps share that field
 * safely in order. On success the shared AssessmentManager is reloaded with the returned
 * assessment and put in bookmark mode. The player then starts and the current activity finishes.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.swadcooking.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;

/**
 * Fetches the bookmarked question the key names (GET bookmark/assessment/question/next; "" is the
 * first bookmark) and shows it in a new player in bookmark mode, with the key of the bookmark
 * after it; a toast when no bookmark is left.
 */
public class NextBookmarkTask extends AsyncTask<Void, Void, String> {

    private final Activity activity;
    private final String key;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs the second after
     * the first.
     */
    private JSONObject result;

    public NextBookmarkTask(Activity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!AppUtils.isNetworkAvailable(activity)) {
            return "no_internet";
        }
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        try {
            HttpResponse response = ApiClient.get("bookmark/assessment/question/next", params);
            // Checked before the status code, because this body means logout regardless of the
            // code.
            if (response.getBody().trim().equals("Auth token do not match")) {
                return "auth";
            }
            if (response.getStatusCode() == 200) {
                result = new JSONObject(response.getBody());
                // A 200 reply with "found" false means no bookmark is left, which is reported as
                // "none" rather than as an error.
                return result.optBoolean("found") ? "true" : "none";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Non-200 replies, network errors and unparsable bodies all end here and show the generic
        // error toast.
        return "false";
    }

    @Override
    protected void onPostExecute(String status) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        switch (status) {
            case "true":
                // The player shows one question, as the bookmark does, so its pager keeps its count
                // until it closes.
                try {
                    AssessmentManager manager = AssessmentManager.getInstance();
                    // Loaded with an empty course type and index, not downloaded, not controlled
                    // flow, and bookmarks supported. load throws if the assessment lacks its
                    // questions, and the catch below turns that into a toast.
                    manager.load(result.getJSONObject("assessment"), result.getString("assessmentId"), result.optString("title"),
                            result.optString("courseId"), "", "", false, false, true);
                    // Must follow load, because load resets the manager and that would clear
                    // bookmark mode.
                    manager.setBookmarkMode(result.optString("key"));
                    activity.startActivity(new Intent(activity, AssessmentPlayerActivity2.class));
                    activity.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                break;
            case "none":
                Toast.makeText(activity, app.getLocalizedString(R.string.assessment_no_more_bookmarks, "assessment_no_more_bookmarks"), Toast.LENGTH_SHORT).show();
                break;
            case "no_internet":
                Toast.makeText(activity, app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                break;
            case "auth":
                // An auth mismatch logs the user out and closes this screen.
                AppUtils.logout(activity);
                activity.finish();
                break;
            default:
                Toast.makeText(activity, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
