/*
 * Instruction screen shared by course and library assessments. onCreate reads all settings from
 * intent extras and sets up the toolbar and the Start button. It then either shows the
 * instructions passed in, or shows the title at once and loads the rest from the server. Start
 * hands every setting to SolutionLoadTask, which loads the assessment and opens the player.
 * Subclasses read app, assessmentId and title, and may add extras before calling onCreate.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import org.json.JSONObject;

import java.util.HashMap;

import network.ApiClient;
import network.HttpResponse;
import utils.SolutionLoadTask;

/**
 * The screen before an assessment of a course or the library: its instructions (extra
 * ASSESSMENT_INSTRUCTION as HTML, with the default ones when SHOW_DEFAULT_INSTRUCTIONS; fetched
 * from assessments/{a}/meta when the caller has none) and Start, which loads the assessment into
 * AssessmentManager and opens the player (SolutionLoadTask). With SOLUTION_MODE, Start shows the
 * solutions of the last attempt instead.
 */
public class AssessmentInstructionActivity extends AppCompatActivity {

    /**
     * Protected so subclasses can read localized labels, the id and the title after onCreate.
     */
    protected ApplicationLevel app;
    protected String assessmentId;
    protected String title;
    private String courseId;
    private String courseType;
    private String index;
    private boolean downloaded;
    private boolean solutionMode;
    private boolean completed;
    private boolean controlledFlow;
    private boolean bookmarkSupport;
    private TextView instructionsView;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_instruction);
        app = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots of this window while content-screen blocking is on.
        if (app.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        Bundle extras = getIntent().getExtras();
        assessmentId = extras.getString("ITEM_ID", "");
        title = extras.getString("TITLE", "");
        courseId = extras.getString("COURSE_ID", "");
        courseType = extras.getString("COURSE_TYPE", "");
        // Defaults: index is last, bookmarks are on and every other flag is off; ITEM_ID and TITLE
        // default to empty strings.
        index = extras.getString("INDEX", "last");
        downloaded = extras.getBoolean("IS_DOWNLOADED", false);
        solutionMode = extras.getBoolean("SOLUTION_MODE", false);
        completed = extras.getBoolean("IS_COMPLETED", false);
        controlledFlow = extras.getBoolean("IS_CONTROLLED_FLOW", false);
        bookmarkSupport = extras.getBoolean("BOOKMARK_SUPPORT", true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        instructionsView = findViewById(R.id.instructions_text);
        progressBar = findViewById(R.id.instruction_progress);
        ((TextView) findViewById(R.id.instructions_label)).setText(app.getLocalizedString(R.string.assessment_instructions, "assessment_instructions"));
        Button startButton = findViewById(R.id.start_button);
        startButton.setText(solutionMode ? app.getLocalizedString(R.string.view_solution, "view_solution")
                : app.getLocalizedString(R.string.assessment_start, "assessment_start"));
        // The lambda reads the title field when the button is clicked, so a title loaded later
        // from meta is the one passed to the task.
        startButton.setOnClickListener(v -> new SolutionLoadTask(this, title, assessmentId, courseId, courseType, solutionMode,
                bookmarkSupport, downloaded, controlledFlow, index, false, completed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        // Downloaded assessments never fetch meta, and neither do callers that pass instructions,
        // even an empty string.
        if (extras.containsKey("ASSESSMENT_INSTRUCTION") || downloaded) {
            showInstructions(title, extras.getString("ASSESSMENT_INSTRUCTION", ""), extras.getBoolean("SHOW_DEFAULT_INSTRUCTIONS", false));
        } else {
            // Shows the extra's title at once with no instructions until the meta request answers.
            showInstructions(title, "", false);
            new MetaLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showInstructions(String title, String instructions, boolean showDefault) {
        // Stores the title so a later Start uses the title from meta.
        this.title = title;
        getSupportActionBar().setTitle(title);
        String defaults = showDefault ? app.getLocalizedString(R.string.assessment_default_instructions, "assessment_default_instructions") : "";
        // The defaults are appended after the assessment's own HTML; for example, "<p>Read</p>"
        // plus the defaults renders both in one text view.
        instructionsView.setText(Html.fromHtml(instructions + defaults));
    }

    /** Fetches the title and instructions (GET assessments/{a}/meta). */
    private class MetaLoadTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                HttpResponse response = ApiClient.get("assessments/" + assessmentId + "/meta", new HashMap<>());
                if (response.getStatusCode() == 200) {
                    // Takes the first element of data; an empty array or a missing key throws, and
                    // the result ends as null.
                    return new JSONObject(response.getBody()).getJSONArray("data").getJSONObject(0).getJSONObject("galridex:resource");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject resource) {
            // Skips the view updates when the screen is closing before the request returns.
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (resource == null) {
                Toast.makeText(AssessmentInstructionActivity.this, app.getLocalizedString(R.string.somethingwentwrong,
                        "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                // A missing title in meta keeps the current one; missing instructions become empty
                // and the defaults stay off.
                showInstructions(resource.optString("galridex:title", title), resource.optString("galridex:instruction"),
                        resource.optBoolean("galridex:showInstructions"));
            }
        }
    }
}
