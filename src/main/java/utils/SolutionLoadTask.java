/*
 * Runs one assessment load for a calling screen. onPreExecute shows a progress dialog on the main
 * thread. doInBackground fetches the JSON and reports the outcome as "true", "auth", "no_internet"
 * or "false". onPostExecute dismisses the dialog and acts on that string. The loaded JSON and any
 * server message reach the main thread through the assessment and message fields, so they are
 * valid only after doInBackground has finished. The calling Activity is held for the dialog, the
 * toasts and navigation.
 */
package utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.utility.CourseDecryptManager;
import com.swadcooking.android.R;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import common.AssessmentManager;
import network.ApiClient;
import network.HttpResponse;

/**
 * Loads an assessment into AssessmentManager and opens the player. With reviseMode it loads the
 * solutions of the last attempt (GET v1/assessments/{a}/solutions/get) and the player shows them;
 * otherwise it loads a new attempt (GET v1/assessments/{a}/get, or the downloaded course's copy),
 * counts the instructions as accepted and closes the calling instruction screen.
 * completed is taken as the report passes it; the player does not use it.
 */
public class SolutionLoadTask extends AsyncTask<Void, Void, String> {

    private final Activity activity;
    private final String title;
    private final String assessmentId;
    private final String courseId;
    private final String courseType;
    private final boolean reviseMode;
    private final boolean bookmarkSupport;
    private final boolean courseDownloaded;
    private final boolean controlledFlow;
    private final String index;
    private final boolean previewMode;
    private ProgressDialog progressDialog;
    private JSONObject assessment;
    /** The server's message when it refuses the assessment (not owned, no attempt yet). */
    private String message = "";

    public SolutionLoadTask(Activity activity, String title, String assessmentId, String courseId, String courseType,
                            boolean reviseMode, boolean bookmarkSupport, boolean courseDownloaded, boolean controlledFlow,
                            String index, boolean previewMode, boolean completed) {
        this.activity = activity;
        this.title = title;
        this.assessmentId = assessmentId;
        this.courseId = courseId;
        this.courseType = courseType;
        this.reviseMode = reviseMode;
        this.bookmarkSupport = bookmarkSupport;
        this.courseDownloaded = courseDownloaded;
        this.controlledFlow = controlledFlow;
        this.index = index;
        this.previewMode = previewMode;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ApplicationLevel.getInstance().getLocalizedString(R.string.assessment_loading, "assessment_loading"));
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // A downloaded course serves new attempts from its local copy without checking the
            // network; solutions always come from the server.
            if (courseDownloaded && !reviseMode) {
                assessment = new JSONObject(readDownloaded());
                return "true";
            }
            if (!AppUtils.isNetworkAvailable(activity)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("courseId", courseId);
            // reviseMode picks the endpoint, and courseId is passed as the courseId parameter in
            // both cases.
            HttpResponse response = ApiClient.get("v1/assessments/" + assessmentId + (reviseMode ? "/solutions/get" : "/get"), params);
            // This exact body is checked before JSON parsing, because that text is not JSON. It
            // leads to logout in onPostExecute.
            if (response.getBody().trim().equals("Auth token do not match")) {
                return "auth";
            }
            JSONObject body = new JSONObject(response.getBody());
            if (response.getStatusCode() == 200) {
                assessment = body;
                return "true";
            }
            // A non-200 JSON body keeps its message for the toast. Any exception, including a body
            // that cannot be parsed, leaves message at "" and returns "false".
            message = body.optString("message");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "false";
    }

    /** The assessment's JSON in the downloaded course folder, as the player's media are read. */
    private String readDownloaded() throws Exception {
        CourseDecryptManager manager = CourseDecryptManager.instance;
        // With no shared CourseDecryptManager instance, one is built for this course from
        // <download path>/<userId>/<courseId>.
        if (manager == null) {
            String userId = ApplicationLevel.getInstance().getUserId();
            manager = CourseDecryptManager.fromPath(courseId, PreferenceHelper.getInstance(activity).getDownloadPath("normal")
                    + File.separator + userId + File.separator + courseId);
        }
        return manager.readItem(assessmentId);
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ApplicationLevel app = ApplicationLevel.getInstance();
        switch (result) {
            case "true":
                try {
                    if (previewMode) {
                        // The preview flag is written into the JSON itself before
                        // AssessmentManager receives it.
                        assessment.put("preview", true);
                    }
                    AssessmentManager manager = AssessmentManager.getInstance();
                    // load and setSolutionMode run before startActivity, so the shared manager
                    // already holds this assessment when the player opens.
                    manager.load(assessment, assessmentId, title, courseId, courseType, index,
                            courseDownloaded, controlledFlow, bookmarkSupport);
                    manager.setSolutionMode(reviseMode);
                    if (!reviseMode) {
                        PreferenceHelper.getInstance(activity).setInstructionsAccepted(true);
                    }
                    activity.startActivity(new Intent(activity, AssessmentPlayerActivity2.class));
                    // Only a new attempt closes the caller; in reviseMode the caller stays under
                    // the player.
                    if (!reviseMode) {
                        activity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                break;
            case "auth":
                // A rejected token logs the user out and closes the calling screen.
                AppUtils.logout(activity);
                activity.finish();
                break;
            case "no_internet":
                Toast.makeText(activity, app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                break;
            default:
                // The generic text is shown when the server gave no message, which includes every
                // exception case.
                Toast.makeText(activity, message.isEmpty() ? app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong") : message,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
