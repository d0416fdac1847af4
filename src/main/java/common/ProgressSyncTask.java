/*
 * Wraps two sequential POSTs in an AsyncTask. The listener hears onSyncStarted on the UI thread,
 * the background step posts the time and then the completion, and onPostExecute routes the outcome
 * to exactly one of onNoInternet, onItemCompleted or onError. The result field carries either the
 * raw completion body or a message from the background thread to the UI thread. sendTimeSpent is
 * static so it can be called without a task.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import listeners.ProgressSyncListener;
import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;

/**
 * "Complete and continue" of a course item: sends the time spent on it since the last report,
 * then marks it completed on the server, and tells the listener how that went.
 */
public class ProgressSyncTask extends AsyncTask<Void, Void, String> {

    /**
     * Returned by doInBackground when offline and compared in onPostExecute.
     */
    private static final String NO_INTERNET = "no_internet";

    private final Context context;
    private final ProgressSyncListener listener;
    private final String courseId;
    private final String itemId;
    private final long seconds;
    /** The server's answer to the completion, or the message to show when it failed. */
    private String result;

    public ProgressSyncTask(Context context, ProgressSyncListener listener, String courseId, String itemId, long seconds) {
        this.context = context;
        this.listener = listener;
        this.courseId = courseId;
        this.itemId = itemId;
        this.seconds = seconds;
    }

    @Override
    protected void onPreExecute() {
        listener.onSyncStarted();
    }

    @Override
    protected String doInBackground(Void... params) {
        if (!AppUtils.isNetworkAvailable(context)) {
            return NO_INTERNET;
        }
        // Preset to the generic error, so every failure path below has a message even when the
        // server sends none.
        result = ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
        try {
            // Its response is not checked. Only an IOException from it stops the completion
            // request, which then never runs.
            sendTimeSpent(courseId, itemId, seconds);

            Map<String, String> completedParams = new HashMap<>();
            completedParams.put("time", String.valueOf(seconds));
            HttpResponse response = ApiClient.post("courses/" + courseId + "/items/" + itemId + "/completed", completedParams);
            // For a non-200 reply, onError receives the preset generic message.
            if (response.getStatusCode() != 200) {
                return "false";
            }
            JSONObject data = new JSONObject(response.getBody());
            // The body must parse as JSON with "response" true; the whole body, not one field, is
            // then passed to onItemCompleted.
            if (data.optBoolean("response", false)) {
                result = response.getBody();
                return "true";
            }
            // Otherwise the server's "message" is used, or the generic text when that key is
            // absent.
            result = data.optString("message", result);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return "false";
    }

    /** Adds the seconds to the time the learner spent on the course item (also the video player's report). */
    public static void sendTimeSpent(String courseId, String itemId, long seconds) throws IOException {
        Map<String, String> timeParams = new HashMap<>();
        timeParams.put("itemId", itemId);
        // The seconds go as a decimal string, so 90 is sent as "90".
        timeParams.put("time", String.valueOf(seconds));
        timeParams.put("apiVersion", "2");
        ApiClient.post("/courses/" + courseId + "/time/update", timeParams);
    }

    @Override
    protected void onPostExecute(String status) {
        if (status.equals(NO_INTERNET)) {
            listener.onNoInternet();
        } else if (status.equals("true")) {
            listener.onItemCompleted(result, itemId);
        } else {
            listener.onError(result);
        }
    }
}
