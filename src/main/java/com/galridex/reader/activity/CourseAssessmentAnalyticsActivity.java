/*
 * Shows a learner's result for a finished assessment: marks, correct, incorrect and skipped
 * counts, accuracy, time taken, a donut breakdown, goal-wise results, a remark, a chart of up to
 * five attempts and, for live tests, a short leaderboard. For local course types the figures come
 * in as intent extras and onCreate shows them directly. Otherwise ReportLoadTask fetches the
 * report in the background, fills shared fields, and its onPostExecute renders them and chooses
 * the bottom actions. The pass, controlled-flow and completed flags decide whether the bottom bar
 * offers solutions, a re-attempt or the next item, and whether leaving the screen marks the item
 * completed and notifies the course screen through a local broadcast.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.swadcooking.android.R;

import adapters.GoalsAdapter;
import adapters.LeaderBoardAdapter;

import utils.AppUtils;
import utils.PreferenceHelper;
import common.AssessmentManager;
import utils.SolutionLoadTask;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

import network.ApiClient;
import network.HttpResponse;

/**
 * Most fields below are written by ReportLoadTask.doInBackground on a worker thread, or by
 * onCreate for local courses, and read later on the main thread by onPostExecute, the chart
 * methods and the click handlers. They have to be filled before those readers run.
 */
public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {


    private DonutChart donutChart;
    private TextView remarkLabel;
    private TextView chartLegendsView;
    private TextView goalWiseReportLabel;
    private TextView nextItemLabel;
    private TextView viewSolutionLabel;
    private CardView marksCard;
    private CardView preCourseCard;
    private RecyclerView goalsRecyclerView;
    private TextView marksObtainedView;
    private TextView correctQuestionsLabel;
    private TextView incorrectQuestionsLabel;
    private TextView skippedQuestionsLabel;
    private TextView timeTakenView;
    private TextView accuracyView;
    private TextView preCourseTextView;
    private WebView remarkWebView;
    private ScrollView mainContainer;
    private LinearLayout bottomContainer;
    private ProgressBar progressBar;
    private PreferenceHelper preferences;
    private CardView remarkCard;
    private AssessmentManager assessmentManager;
    private InstructionLoadTask instructionTask;
    private SolutionLoadTask solutionTask;
    private String assessmentTitle = "";
    private String assessmentId = "";
    private boolean passed = false;
    private String courseId = "";
    private String itemIndex = "";
    private boolean courseDownloaded = false;
    private boolean controlledFlow = false;
    private ApplicationLevel applicationLevel;
    /**
     * Total marks of the assessment. It is also used as the top of the comparison chart's Y axis.
     */
    double totalMarks;
    /**
     * Slot 0 holds the total question count, and slots 1 to 3 hold the correct, incorrect and
     * skipped counts.
     */
    int[] answerCounts = new int[4];
    /**
     * Scores of up to five attempts in chart order, so slot 0 is the oldest one shown. Slots past
     * prevAttemptsCount stay 0 and are not plotted.
     */
    int[] prevMarks = new int[]{0, 0, 0, 0, 0};
    int[] chartXIndexes = new int[]{0, 1, 2, 3, 4};
    /**
     * X-axis text labels for chart positions 0 to 4. All five are added even when fewer attempts
     * exist.
     */
    private final String[] attemptLabels = new String[]{"D1", "D2", "D3", "D4", "D5"};
    /**
     * Defaults to true and is overridden by the assessment resource flag once the report loads.
     * When false, the solution action is hidden unless the controlled-flow re-attempt is showing.
     */
    private boolean showSolutions = true;
    private String remarkText;
    private int correctCount;
    private int incorrectCount;
    private int skippedCount;
    private String timeTaken;
    private String accuracy;

    private TextView percentileTextView;
    private TextView rankView;
    private TextView leaderBoardLabel;
    private CardView leaderBoardCard;
    private RecyclerView leaderBoardRecyclerView;
    private Button viewLeaderboardButton;

    private DecimalFormat decimalFormat;

    private int prevAttemptsCount;
    /**
     * Legend markup for the comparison chart. The closing body tag is appended only after at least
     * one attempt line has been added.
     */
    private final StringBuilder chartLegendHtml = new StringBuilder("<body>");
    /**
     * Filled in the background for live tests and handed to LeaderBoardAdapter in onPostExecute.
     */
    private final ArrayList<LeaderBoardEntity> leaderBoardEntries = new ArrayList<>();
    private TextView rankRemark;

    private boolean isLiveTest = false;
    private String courseType;
    private boolean bookmarkSupport = false;
    private String marksObtainedText;
    private String marksFraction;

    private LinearLayout percentileContainer;
    private LinearLayout rankContainer;
    private boolean completed = false;
    /**
     * Set only when a failed attempt in a controlled flow shows the re-attempt card. While it is
     * set, onNextClicked and onBackPressed do not treat the result as a pass.
     */
    private boolean reattemptShown = false;
    private TextView rankLabel;
    private ArrayList<AssessmentGoalsEntity> goalsList;
    private TextView percentileLabel;
    private TextView yourMarksLabel;
    private TextView accuracyLabel;
    private TextView totalTimeLabel;
    private TextView answeredText;
    private TextView unansweredText;
    private TextView notVisitedText;
    private TextView breakDownLabel;

    private TextView reportRemark;



    private void postHidePercentile() {
        // hidePercentile touches a view, so calls made from doInBackground must be posted to the
        // UI thread.
        runOnUiThread(this::hidePercentile);
    }

    private void postHideRank() {
        runOnUiThread(this::hideRank);
    }

    /** Text set from doInBackground is posted to the UI thread the same way. */
    private void postText(TextView view, String text) {
        runOnUiThread(() -> view.setText(text));
    }

    private void hidePercentile() {
        percentileContainer.setVisibility(View.GONE);
    }

    private void hideRank() {
        rankContainer.setVisibility(View.GONE);
    }


    /**
     * Loads the user's report for this assessment. doInBackground returns a status string, and
     * onPostExecute switches on exactly those strings: "true", "false", "Auth token do not match",
     * "SUBMIT_UNDER_PROGRESS" and "HAS_SUBJECTIVE_QUESTIONS". A new return value needs a matching
     * case, or it falls through to the generic error toast.
     */
    private class ReportLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * Shown in the failure message when the score is below the passing percentage.
         */
        String minimumPassingMarks = "";
        String messageHtml = "";
        /**
         * Becomes true once at least one earlier attempt is found, and gates drawComparisonChart.
         */
        boolean hasPrevAttempts = false;
        String submitMessage = "";
        /**
         * Read from the assessment resource, with a default of true. The leaderboard card is shown
         * only for live tests with this flag set.
         */
        boolean leaderBoardEnabled = true;

        @Override
        protected String doInBackground(Void... params) {

            Map<String, String> requestParams = new HashMap<String, String>();

            try {

                // For live tests, the first five ranked entries of the organisation report are
                // fetched first and turned into leaderboard rows. A non-200 status skips the
                // leaderboard silently and the user report is still requested.
                if (isLiveTest) {
                    requestParams.put("assessmentId", assessmentId);
                    requestParams.put("courseId", courseId);
                    requestParams.put("limit", "5");
                    requestParams.put("skip", "0");

                    HttpResponse orgReportResponse = ApiClient.get("assessments/" + assessmentId + "/org/reports", requestParams);
                    int orgReportStatus = orgReportResponse.getStatusCode();

                    if (orgReportStatus == 200) {

                        JSONArray orgReportArray = new JSONObject(orgReportResponse.getBody()).getJSONArray("data");

                        for (int i = 0; i < orgReportArray.length(); i++) {
                            LeaderBoardEntity leaderBoardEntity = new LeaderBoardEntity();

                            JSONObject leaderObj = orgReportArray.getJSONObject(i);
                            leaderBoardEntity.setName(leaderObj.getString("fname"));
                            leaderBoardEntity.setMarksObtained(decimalFormat.format(leaderObj.getDouble("marksObtained")));
                            leaderBoardEntity.setRank(leaderObj.getInt("rank"));
                            // Each row's thumbnail URL is built from the base URL and that entry's
                            // userId.
                            String imgUrl = ApiClient.getBaseUrl() + "profile/" + leaderObj.getString("userId") + "/thumb";
                            leaderBoardEntity.setProfileImageUrl(imgUrl);

                            leaderBoardEntries.add(leaderBoardEntity);

                        }

                    }

                }

                // The limit and skip values from the leaderboard request must not be sent with the
                // user report request, so the map is emptied and refilled.
                requestParams.clear();

                requestParams.put("assessmentId", assessmentId);
                requestParams.put("courseId", courseId);

                HttpResponse response = ApiClient.get("v1/assessments/" + assessmentId + "/users", requestParams);
                final int status = response.getStatusCode();
                if (status == 200) {
                    // The server can answer 200 with this plain-text body. It is checked before
                    // any JSON parsing, and onPostExecute turns it into a logout.
                    if (response.getBody().trim().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {

                        JSONObject object = new JSONObject(response.getBody());

                        // An attempt still being scored produces no report. The server's message,
                        // or the default text, is kept for the dialog in onPostExecute.
                        if (object.optBoolean("submitUnderProgress", false)) {
                            submitMessage = object.optString("message",
                                    "Your attempt was successfully submitted. Please check after sometime for result.");
                            return "SUBMIT_UNDER_PROGRESS";
                        }

                        // Becomes "/" followed by the student count, so the rank shows as, for
                        // example, 3/120.
                        String totalStudents = "";

                        // liveReport is preferred over practiceReport. The same choice is made
                        // again when userReport is picked, so totalStudents and the report data come
                        // from the same object.
                        if(object.has("liveReport")) {
                            JSONObject liveReportObj = new JSONObject(response.getBody()).getJSONObject("liveReport");

                            // For live reports the count is taken only when
                            // orgAssessmentLevelReport is an array, and it comes from its first
                            // element. Otherwise totalStudents stays empty and the rank is shown
                            // alone.
                            if (liveReportObj.has("orgAssessmentLevelReport") && liveReportObj.get("orgAssessmentLevelReport") instanceof JSONArray) {
                                totalStudents += "/";
                                totalStudents += liveReportObj.getJSONArray("orgAssessmentLevelReport").getJSONObject(0).getString("totalStudents");
                            }
                        } else {

                            // A response with neither a live nor a practice report is treated as
                            // an assessment with subjective questions that has no report yet.
                            if(!new JSONObject(response.getBody()).has("practiceReport")) {
                                // Handling subjective assessments.
                                return "HAS_SUBJECTIVE_QUESTIONS";
                            }

                            JSONObject practiceObj = new JSONObject(response.getBody()).getJSONObject("practiceReport");
                            totalStudents = "/";
                            totalStudents += practiceObj.getString("totalStudents");
                        }

                        JSONObject userReport = null;

                        if(object.has("liveReport")) {
                            userReport = new JSONObject(response.getBody()).getJSONObject("liveReport");
                        } else {
                            userReport = new JSONObject(response.getBody()).getJSONObject("practiceReport");
                        }

                        JSONObject assessmentObj = object.getJSONObject("assessment");
                        JSONObject resourceObj = assessmentObj.getJSONObject("galridex:resource");

                        // galridex:leaderboard, galridex:showRank and
                        // galridex:showSolutionsToLearner default to true when absent, and
                        // galridex:showCustomMessages defaults to false.
                        leaderBoardEnabled = resourceObj.optBoolean("galridex:leaderboard",true);

                        JSONArray reports = null;
                        JSONObject latestReport = null;

                        // Goal, attempt, rank and score data are read only when both goal-level
                        // and question-level reports exist. Without them reports stays null and
                        // the task returns "false" below.
                        if (userReport.has("userGoalLevelReport") && userReport.has("userQuestionLevelReport")) {
                            // Only goals tied to the first question-level report are kept. A goal
                            // row whose questionLevelId differs is skipped, so goals from other
                            // attempts do not mix in.
                            String questionLevelReportId = userReport.getJSONArray("userQuestionLevelReport").getJSONObject(0).getString("_id");

                            goalsList = new ArrayList<>();

                            JSONArray goalsArray = userReport.getJSONArray("userGoalLevelReport");
                            for (int i = 0; i < goalsArray.length(); i++) {
                                AssessmentGoalsEntity goalsEntity = new AssessmentGoalsEntity();
                                JSONObject goalObj = goalsArray.getJSONObject(i);

                                if (goalObj.getString("questionLevelId").equals(questionLevelReportId)) {
                                    goalsEntity.setGoalTitle(goalObj.getString("goalName"));
                                    goalsEntity.setCorrectQuestions(goalObj.optInt("correctQuestions", 0));
                                    goalsEntity.setIncorrectQuestions(goalObj.optInt("incorrectQuestions", 0));
                                    goalsEntity.setSkipped(goalObj.optInt("skipped", 0));
                                    goalsEntity.setTotalMarks(goalObj.optInt("totalMarks", 0));
                                    goalsEntity.setTotalQuestions(goalObj.optInt("totalQuestions", 0));
                                    goalsEntity.setMarksObtained(goalObj.optInt("marksObtained", 0));

                                    goalsList.add(goalsEntity);
                                }

                            }

                            reports = userReport.getJSONArray("userAssessmentLevelReport");

                            // The first element of userAssessmentLevelReport supplies the figures
                            // for the summary. The chart loop below puts this element last, so the
                            // array is read as newest first.
                            latestReport = reports.getJSONObject(0);

                            boolean rankEnabled = resourceObj.optBoolean("galridex:showRank", true);

                            // Rank and percentile need both the assessment's showRank flag and the
                            // user's preference. Percentile also needs more than one student,
                            // since a single taker's percentile is not shown.
                            if (rankEnabled && preferences.isRankVisible()) {

                                if (userReport.has("rank"))
                                    postText(rankView, userReport.getString("rank") + totalStudents);
                                else
                                    postHideRank();

                                if (userReport.has("percentile") && userReport.has("totalStudents") && userReport.getInt("totalStudents") > 1)
                                    postText(percentileTextView, userReport.getString("percentile"));
                                else
                                    postHidePercentile();
                            } else {

                                postHidePercentile();
                                postHideRank();
                            }


                        }

                        if (reports == null)
                            return "false";


                        // The chart arrays hold five slots, so at most five attempts are used. For
                        // example, with 7 reports the count is 5.
                        prevAttemptsCount = Math.min(reports.length(), 5);

                        if (prevAttemptsCount > 0) {

                            hasPrevAttempts = true;

                            // Fills the chart oldest first. With 5 attempts, k=0 takes reports[4]
                            // and k=4 takes reports[0], and each legend line pairs the label D1 to
                            // D5 with that attempt's creation time.
                            for (int i = prevAttemptsCount - 1, k = 0; i >= 0; i--, k++) {
                                chartXIndexes[k] = k;
                                long attemptTime = reports.getJSONObject(i).getJSONObject("createdDate").getLong("time");
                                prevMarks[k] = reports.getJSONObject(i).getInt("marksObtained");
                                chartLegendHtml.append("<p>").append("D").append(String.valueOf(k + 1)).append(": ").append(AppUtils.formatDate(attemptTime, "yyyy-MM-dd HH:mm")).append("</p>");
                            }

                            chartLegendHtml.append("</body>");

                        }

                        double marksObtained = latestReport.getDouble("marksObtained");
                        totalMarks = latestReport.getDouble("assessmentTotalMarks");
                        correctCount = latestReport.optInt("correctQuestions", 0);
                        incorrectCount = latestReport.optInt("incorrectQuestions", 0);
                        skippedCount = latestReport.optInt("skippedQuestions", 0);
                        // totalTime is divided by 1000 into whole seconds before formatting. For
                        // example, 95400 becomes 95.
                        int timeTakenInSecs = (int) latestReport.getLong("totalTime") / 1000;
                        timeTaken = AppUtils.formatDuration(timeTakenInSecs);
                        // Accuracy counts only answered questions, and the percentage is computed
                        // in integer arithmetic before formatting. For example, 7 correct and 2
                        // incorrect gives 700/9 = 77, shown as "77.00". With no answered questions
                        // it is "0".
                        accuracy = correctCount + incorrectCount > 0 ? decimalFormat.format((correctCount * 100 / (correctCount + incorrectCount))) : "0";

                        answerCounts[0] = latestReport.getInt("totalQuestions");
                        answerCounts[1] = correctCount;
                        answerCounts[2] = incorrectCount;
                        answerCounts[3] = skippedCount;

                        marksObtainedText = decimalFormat.format(marksObtained);
                        marksFraction = marksObtainedText + "/" + decimalFormat.format(totalMarks);

                        // This score percentage drives both the custom remark and the pass check.
                        // For example, 36 out of 48 gives 75.0.
                        double marksObtainedPer = (marksObtained * 100) / totalMarks;

                        boolean showCustomMessages = resourceObj.optBoolean("galridex:showCustomMessages", false);

                        if (showCustomMessages) {

                            // Inside this branch a negative score, for instance from negative
                            // marking, is clamped to 0 so that it can match a range starting at 0.
                            if (marksObtainedPer < 0) {

                                marksObtainedPer = 0;

                            }

                            JSONArray customMessageArray = resourceObj.getJSONArray("galridex:customMessages");

                            // The first message whose inclusive min to max range contains the
                            // percentage wins. A missing min or max counts as 0, and if no range
                            // matches, remarkText stays unset and the remark card is hidden.
                            for (int i = 0; i < customMessageArray.length(); i++) {

                                JSONObject msgObject = customMessageArray.getJSONObject(i);

                                int minMark = msgObject.optInt("min", 0);
                                int maxMark = msgObject.optInt("max", 0);

                                if (marksObtainedPer >= minMark && marksObtainedPer <= maxMark) {
                                    remarkText = msgObject.optString("msg", "");
                                    break;

                                }

                            }

                        }

                        showSolutions = resourceObj.optBoolean("galridex:showSolutionsToLearner", true);

                        // With no passing percentage, or a passing percentage of 0, every score
                        // passes.
                        if (resourceObj.has("galridex:passingPercentage")) {
                            int passingPercentage = resourceObj.optInt("galridex:passingPercentage");
                            if (passingPercentage == 0) {
                                passed = true;
                            } else {
                                if (marksObtainedPer >= passingPercentage) {
                                    passed = true;
                                } else {
                                    passed = false;
                                    DecimalFormat passingMarksFormat = new DecimalFormat("#.00");
                                    // Minimum passing marks are passingPercentage percent of
                                    // totalMarks with two decimals. For example, 40 percent of 50
                                    // gives "20.00".
                                    minimumPassingMarks = passingMarksFormat.format(((passingPercentage * totalMarks) / 100));

                                    // This HTML is shown in the pre-course card only on the
                                    // controlled-flow failure path of onPostExecute.
                                    messageHtml = "<body><p>You scored <span style='color:#b02019'>" + marksObtained + "</span> marks out of <span style='color:#025915'>"
                                            + totalMarks + "</font>.</p><p> Minimum passing marks are  <span style='color:#025915'>" + minimumPassingMarks + "</span></p></body>";

                                }

                            }

                        } else {

                            passed = true;

                        }


                        return "true";


                    }

                }

            } catch (Exception e) {

                // Any parse or network error ends in "false", which onPostExecute shows as the
                // generic error toast.
                e.printStackTrace();

            }

            return "false";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The report and the bottom bar stay hidden until onPostExecute decides what to show.
            mainContainer.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The task can finish after the activity has started finishing, for example after a
            // back press. In that case no views or dialogs are touched.
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.VISIBLE);


            switch (result) {
                case "true":
                    marksObtainedView.setText(marksFraction);
                    correctQuestionsLabel.setText(String.valueOf(correctCount));
                    incorrectQuestionsLabel.setText(String.valueOf(incorrectCount));
                    skippedQuestionsLabel.setText(String.valueOf(skippedCount));
                    accuracyView.setText(accuracy + " %");
                    timeTakenView.setText(timeTaken);
                    marksCard.setVisibility(View.VISIBLE);
                    preCourseCard.setVisibility(View.GONE);

                    // The "view more" button appears only when the list is full at the requested
                    // limit of five, which suggests more entries exist on the server.
                    if (isLiveTest && leaderBoardEnabled) {
                        leaderBoardRecyclerView.setLayoutManager(new LinearLayoutManager(CourseAssessmentAnalyticsActivity.this, RecyclerView.VERTICAL, false));
                        LeaderBoardAdapter leaderBoardAdapter = new LeaderBoardAdapter(CourseAssessmentAnalyticsActivity.this, leaderBoardEntries);
                        leaderBoardRecyclerView.setAdapter(leaderBoardAdapter);
                        leaderBoardCard.setVisibility(View.VISIBLE);
                        leaderBoardLabel.setVisibility(View.VISIBLE);


                        if (leaderBoardAdapter.getItemCount() >= 5) {
                            viewLeaderboardButton.setVisibility(View.VISIBLE);
                        } else {
                            viewLeaderboardButton.setVisibility(View.GONE);
                        }
                    } else {
                        leaderBoardCard.setVisibility(View.GONE);
                        leaderBoardLabel.setVisibility(View.GONE);
                    }

                    updateDonutChart();

                    // goalsList is null when the report had no goal-level data, and then the goal
                    // section is hidden.
                    if(goalsList != null && goalsList.size() > 0) {
                        GoalsAdapter goalsAdapter = new GoalsAdapter(goalsList);
                        goalsRecyclerView.setAdapter(goalsAdapter);
                    } else {
                        goalWiseReportLabel.setVisibility(View.GONE);
                        goalsRecyclerView.setVisibility(View.GONE);
                    }

                    if (remarkText != null && !remarkText.isEmpty()) {

                        // Lets the remark page load http resources even though its base URL is
                        // https.
                        remarkWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                        String head = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\">"
                                + "<meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n";

                        final String end = "</body></html>";

                        String scriptsAndCss = null;
                        try (InputStream is = getResources().openRawResource(R.raw.course_activity_css)) {

                            // Reads the whole raw CSS resource in one go.
                            int size = is.available();
                            byte[] buffer = new byte[size];
                            is.read(buffer);
                            scriptsAndCss = new String(buffer);
                            scriptsAndCss = "<style type=\"text/css\">\n"
                                    + "\n" + scriptsAndCss + "\n"
                                    + "\n</style>";

                            // Replaces each backslash-quote sequence in the CSS with &quot;.
                            scriptsAndCss = scriptsAndCss.replaceAll("\\\\\"", "&quot;");

                            // The remark is wrapped in a full page with the raw CSS resource
                            // inlined in the head.
                            String html = head + scriptsAndCss + "\n\n</head><body>" + remarkText + end;

                            String baseUrl = applicationLevel.getDomain();

                            if (!baseUrl.contains("http"))
                                baseUrl = "https://" + baseUrl;


                            remarkWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                            remarkCard.setVisibility(View.VISIBLE);
                            remarkLabel.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {

                        remarkCard.setVisibility(View.GONE);
                        remarkLabel.setVisibility(View.GONE);

                    }

                    if (hasPrevAttempts) {
                        drawComparisonChart();
                    }

                    // A fail outside a controlled flow, or on an item already completed, keeps the
                    // next item available and turns the solution action into a re-attempt. A fail
                    // in a controlled flow on an uncompleted item shows the failure message,
                    // offers only the re-attempt and hides the next item.
                    if (!passed) {

                        if (!controlledFlow || completed) {
                            preCourseCard.setVisibility(View.GONE);
                            // Relabelling this view also changes its click behaviour, because
                            // onViewSolutionClicked chooses between solution mode and re-attempt
                            // by comparing this text.
                            viewSolutionLabel.setText(applicationLevel.getLocalizedString(R.string.re_attempt, "re_attempt"));
                            viewSolutionLabel.setVisibility(View.VISIBLE);
                            nextItemLabel.setVisibility(View.VISIBLE);
                        } else {
                            reattemptShown = true;
                            preCourseTextView.setText(Html.fromHtml(messageHtml),
                                    TextView.BufferType.SPANNABLE);
                            preCourseCard.setVisibility(View.VISIBLE);
                            viewSolutionLabel.setText(applicationLevel.getLocalizedString(R.string.re_attempt, "re_attempt"));
                            viewSolutionLabel.setVisibility(View.VISIBLE);
                            nextItemLabel.setVisibility(View.GONE);
                        }

                    } else {
                        viewSolutionLabel.setVisibility(View.VISIBLE);
                        nextItemLabel.setVisibility(View.VISIBLE);
                    }

                    // When solutions are hidden, the solution view is removed unless it is the
                    // controlled-flow re-attempt. If the next item is also hidden, the whole
                    // bottom bar goes.
                    if (!showSolutions && !reattemptShown) {
                        viewSolutionLabel.setVisibility(View.GONE);

                        if(nextItemLabel.getVisibility() == View.GONE)
                            bottomContainer.setVisibility(View.GONE);
                    }




                    mainContainer.setVisibility(View.VISIBLE);

                    break;

                case "Auth token do not match":
                    // Auth token mismatch logs the user out.
                    cancel(true);
                    AppUtils.logout(CourseAssessmentAnalyticsActivity.this);

                    break;

                case "SUBMIT_UNDER_PROGRESS": {
                    bottomContainer.setVisibility(View.GONE);
                    // The dialog cannot be dismissed without pressing OK, and OK closes this
                    // screen.
                    new AlertDialog.Builder(CourseAssessmentAnalyticsActivity.this).setTitle(applicationLevel
                            .getLocalizedString(R.string.successfully_submitted, "successfully_submitted")).
                            setMessage(submitMessage).
                            setCancelable(false).
                            setPositiveButton(applicationLevel.getLocalizedString(R.string.ok, "ok"), this::finishAfterSubmitDialog).show();

                    break;
                }

                case "HAS_SUBJECTIVE_QUESTIONS":
                    bottomContainer.setVisibility(View.GONE);
                    new AlertDialog.Builder(CourseAssessmentAnalyticsActivity.this).setTitle(applicationLevel
                            .getLocalizedString(R.string.successfully_submitted, "successfully_submitted")).
                            setMessage(applicationLevel.getLocalizedString(R.string.subjective_question_on_submit_msg, "subjective_question_on_submit_msg")).
                            setCancelable(false).
                            setPositiveButton(applicationLevel.getLocalizedString(R.string.ok, "ok"), this::finishAfterSubjectiveDialog).show();

                    break;

                default:

                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();

                    break;

            }


        }

        /**
         * Clears the shared assessment state before leaving, so the next assessment opened starts
         * empty. finishAfterSubmitDialog below does the same for the submit-in-progress dialog.
         */
        private void finishAfterSubjectiveDialog(DialogInterface dialog, int which) {
            assessmentManager.reset();
            dialog.dismiss();
            finish();
        }

        private void finishAfterSubmitDialog(DialogInterface dialog, int which) {
            assessmentManager.reset();
            dialog.dismiss();
            finish();
        }

    }

    /**
     * Handles the next-item action. The pass condition matches onBackPressed: a pass on an item
     * not yet completed, outside a controlled flow or without the re-attempt card showing. Only
     * then, and only for non-local course types, is the item marked completed and the broadcast
     * told to enable the next item. The broadcast always carries this assessment's id with action
     * "next", then the screen closes.
     */
    private void onNextClicked(View view) {

        boolean isPass = passed && !completed && (!controlledFlow || !reattemptShown);

        String currentItem;

        if(!isPass || AppUtils.isLocalCourseType(courseType)) {
            currentItem = assessmentId;
            isPass = false;
        } else {
            preferences.markItemCompleted(courseId, assessmentId);
            currentItem = assessmentId;
        }

        broadcastCourseItem(currentItem, "next", isPass);

        finish();
    }

    /**
     * The label text decides the action: the localized view-solution text opens solutions, and any
     * other text, such as the re-attempt label, reloads the instructions for a fresh attempt.
     */
    private void onViewSolutionClicked(View view) {
        if (viewSolutionLabel.getText().equals(applicationLevel.getLocalizedString(R.string.view_solution, "view_solution"))) {
            // Local course types already hold the attempt in the shared AssessmentManager, so they
            // only switch it to solution mode and open the player. Other types reset it and load
            // the solutions through SolutionLoadTask.
            if(AppUtils.isLocalCourseType(courseType)) {
                assessmentManager.setSolutionMode(true);
                startActivity(new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentPlayerActivity2.class));
            } else {
                assessmentManager.reset();
                solutionTask = new SolutionLoadTask(CourseAssessmentAnalyticsActivity.this,
                        assessmentTitle, assessmentId, courseId, courseType, true,
                        bookmarkSupport, courseDownloaded, controlledFlow, itemIndex, false, completed);
                solutionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // clear old asssessment data
            assessmentManager.reset();
            // The shared state is cleared before the instruction load starts, so a re-attempt does
            // not carry over answers from the one just reviewed.
            startInstructionLoad(assessmentTitle, assessmentId, itemIndex, courseDownloaded);
        }
    }

    private void onLeaderBoardClicked(View view) {
        // The user's own thumbnail URL gets the stored profilePicVersion appended as the v query
        // value.
        String profilePatternUrl = ApiClient.getBaseUrl() + "profile/" + applicationLevel.getUserId() + "/";

        String profilePic = profilePatternUrl + "thumb?&v=" + preferences.getUserValue("profilePicVersion");

        Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, LeaderBoardActivity.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("assessment_id", assessmentId);
        intent.putExtra("name", preferences.getUserValue("fname"));
        intent.putExtra("marks", marksObtainedText);
        intent.putExtra("profile_pic_url", profilePic);
        // The rank passed on is the displayed text, which may include the "/total" suffix.
        intent.putExtra("rank", rankView.getText());
        startActivity(intent);
    }

    /**
     * Fetches the assessment's metadata, including title, instruction text and the
     * show-instructions flag, then opens AssessmentInstructionActivity for a new attempt and
     * closes this screen.
     */
    private class InstructionLoadTask extends AsyncTask<Void, Void, String> {

        private String index;

        private String title;

        private String assessmentId;

        private boolean downloaded;

        private String instruction;

        private boolean showDefaultInstructions = false;


        private InstructionLoadTask(String title, String assessmentId, String index, boolean downloaded) {
            this.index = index;
            this.title = title;
            this.assessmentId = assessmentId;
            this.downloaded = downloaded;
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> requestParams = new HashMap<>();

            try {
                // Reads the first element of data in the meta response. Any parse or network error
                // returns "false", which shows the generic error toast.
                HttpResponse response = ApiClient.get("assessments/" + assessmentId + "/meta", requestParams, true);
                JSONObject object = new JSONObject(response.getBody());
                JSONObject resourceObject = object.getJSONArray("data").getJSONObject(0).getJSONObject("galridex:resource");
                // The server title replaces the one given to the constructor.
                title = resourceObject.getString("galridex:title");
                instruction = resourceObject.optString("galridex:instruction", "");
                showDefaultInstructions = resourceObject.optBoolean("galridex:showInstructions", false);
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentInstructionActivity.class);
                    intent.putExtra("TITLE", title);
                    intent.putExtra("ITEM_ID", assessmentId);
                    intent.putExtra("COURSE_ID", courseId);
                    intent.putExtra("COURSE_TYPE", courseType);
                    intent.putExtra("IS_DOWNLOADED", downloaded);
                    intent.putExtra("SOLUTION_MODE", false);
                    intent.putExtra("IS_COMPLETED", completed);
                    intent.putExtra("IS_CONTROLLED_FLOW", controlledFlow);
                    // The index sent is the activity's itemIndex, not the task's own index field.
                    intent.putExtra("INDEX", itemIndex);
                    intent.putExtra("ASSESSMENT_INSTRUCTION", instruction);
                    intent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", showDefaultInstructions);
                    intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any earlier instruction load before starting a new one, so a repeated tap does not
     * launch two instruction screens.
     */
    private void startInstructionLoad(String title, String assessmentId, String index, boolean downloaded) {
        if (instructionTask != null)
            instructionTask.cancel(true);

        instructionTask = new InstructionLoadTask(title, assessmentId, index, downloaded);
        instructionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_assessment_analytics);
        Toolbar toolbar = findViewById(R.id.toolbar);
        donutChart = findViewById(R.id.donutChart);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        preferences = PreferenceHelper.getInstance(this);

        applicationLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view when
        // the app enables secure screens.
        if (applicationLevel.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        mainContainer = findViewById(R.id.main_container);
        bottomContainer = findViewById(R.id.bottom_container);
        progressBar = findViewById(R.id.course_report_progress_bar);
        remarkLabel = findViewById(R.id.remark_textview_label);
        chartLegendsView = findViewById(R.id.chart_legends_text);
        goalWiseReportLabel = findViewById(R.id.goal_wise_report_label);
        nextItemLabel = findViewById(R.id.next_item_label);
        viewSolutionLabel = findViewById(R.id.view_solution_label);
        marksObtainedView = findViewById(R.id.marks_obtained);
        correctQuestionsLabel = findViewById(R.id.correct_questions_label);
        incorrectQuestionsLabel = findViewById(R.id.incorrect_questions_label);
        skippedQuestionsLabel = findViewById(R.id.skipped_questions_label);
        timeTakenView = findViewById(R.id.time_taken_textview);
        accuracyView = findViewById(R.id.accuracy_textview);
        preCourseTextView = findViewById(R.id.pre_course_textview);

        rankView = findViewById(R.id.rank_textview);
        percentileTextView = findViewById(R.id.percentile_textview);

        leaderBoardLabel = findViewById(R.id.leader_board_label);

        TextView quickSummaryLabel = findViewById(R.id.quick_summary_textview_label);

        TextView previousAttemptLabel = findViewById(R.id.previous_attempt_comparision_label);

        remarkWebView = findViewById(R.id.remark_text_view);

        breakDownLabel = findViewById(R.id.break_down_label);

        marksCard = findViewById(R.id.marks_card);
        preCourseCard = findViewById(R.id.pre_course_card);
        CardView comparisionCard = findViewById(R.id.comparision_card);
        remarkCard = findViewById(R.id.remark_card);
        leaderBoardCard = findViewById(R.id.leader_board_card);

        percentileContainer = findViewById(R.id.percentile_container);
        rankContainer = findViewById(R.id.rank_container);
        viewLeaderboardButton = findViewById(R.id.view_leaderboard_button);
        leaderBoardRecyclerView = findViewById(R.id.leader_board_recycler_view);

        goalsRecyclerView = findViewById(R.id.goals_recycler_view);
        goalsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        final Bundle extras = getIntent().getExtras();

        // IS_LIVE_TEST is read only when present, so isLiveTest keeps its false default otherwise.
        if (getIntent().hasExtra("IS_LIVE_TEST")) {
            isLiveTest = extras.getBoolean("IS_LIVE_TEST");
        }

        assessmentTitle = extras.getString("ASSESSMENT_TITLE");
        assessmentId = extras.getString("ASSESSMENT_id");
        courseDownloaded = extras.getBoolean("IS_COURSE_DOWNLOADED", false);
        // A missing IS_CONTROLLED_FLOW extra counts as a controlled flow, and a missing
        // BOOKMARK_SUPPORT counts as supported.
        controlledFlow = extras.getBoolean("IS_CONTROLLED_FLOW", true);
        bookmarkSupport = extras.getBoolean("BOOKMARK_SUPPORT", true);
        courseId = extras.getString("COURSE_ID");
        courseType = extras.getString("COURSE_TYPE");
        itemIndex = extras.getString("INDEX");
        completed = extras.getBoolean("IS_COMPLETED", false);

        getSupportActionBar().setTitle(assessmentTitle);

        assessmentManager = AssessmentManager.getInstance();

        // Marks, totals, leaderboard scores and accuracy are all shown with exactly two decimals.
        decimalFormat = new DecimalFormat("0.00");

        rankLabel = findViewById(R.id.rank_label);
        percentileLabel = findViewById(R.id.percentile_label);
        yourMarksLabel = findViewById(R.id.your_marks_label);
        accuracyLabel = findViewById(R.id.accuracy_label);
        totalTimeLabel = findViewById(R.id.total_time_taken_label);
        answeredText = findViewById(R.id.answered_text);
        rankRemark = findViewById(R.id.rank_remark);
        unansweredText = findViewById(R.id.unanswered_text);
        notVisitedText = findViewById(R.id.not_visited_text);
        reportRemark = findViewById(R.id.report_remark);


        remarkLabel.setText(applicationLevel.getLocalizedString(R.string.remarks, "remarks"));
        quickSummaryLabel.setText(applicationLevel.getLocalizedString(R.string.quick_summary, "quick_summary"));
        leaderBoardLabel.setText(applicationLevel.getLocalizedString(R.string.leaderboard, "leaderboard"));
        viewLeaderboardButton.setText(applicationLevel.getLocalizedString(R.string.course_view_more, "course_view_more"));
        breakDownLabel.setText(applicationLevel.getLocalizedString(R.string.breakdown, "breakdown"));
        goalWiseReportLabel.setText(applicationLevel.getLocalizedString(R.string.goal_wise_report, "goal_wise_report"));
        previousAttemptLabel.setText(applicationLevel.getLocalizedString(R.string.comparison_with_previous_attempts, "comparison_with_previous_attempts"));
        viewSolutionLabel.setText(applicationLevel.getLocalizedString(R.string.view_solution, "view_solution"));
        rankLabel.setText(applicationLevel.getLocalizedString(R.string.rank_label, "rank_label"));
        percentileLabel.setText(applicationLevel.getLocalizedString(R.string.percentile, "percentile"));
        yourMarksLabel.setText(applicationLevel.getLocalizedString(R.string.your_marks, "your_marks"));
        accuracyLabel.setText(applicationLevel.getLocalizedString(R.string.accuracy, "accuracy"));
        totalTimeLabel.setText(applicationLevel.getLocalizedString(R.string.total_time_taken, "total_time_taken"));
        rankRemark.setText(applicationLevel.getLocalizedString(R.string.rank_remark, "rank_remark"));

        answeredText.setText(applicationLevel.getLocalizedString(R.string.correct, "correct"));
        unansweredText.setText(applicationLevel.getLocalizedString(R.string.incorrect, "incorrect"));
        notVisitedText.setText(applicationLevel.getLocalizedString(R.string.skipped, "skipped"));
        reportRemark.setText(applicationLevel.getLocalizedString(R.string.report_remark_note, "report_remark_note"));
        nextItemLabel.setText(applicationLevel.getLocalizedString(R.string.next_item, "next_item"));

        // An item index of "last", in any letter case, means there is no next item to offer.
        if (!itemIndex.equalsIgnoreCase("last"))
            nextItemLabel.setVisibility(View.VISIBLE);
        else
            nextItemLabel.setVisibility(View.GONE);

        nextItemLabel.setOnClickListener(this::onNextClicked);

        viewSolutionLabel.setOnClickListener(this::onViewSolutionClicked);

        viewLeaderboardButton.setOnClickListener(this::onLeaderBoardClicked);

        // Local course types get their result from the extras and make no network call. Rank,
        // percentile, goals, remarks, the leaderboard and the attempt comparison are hidden
        // because none of that data is available.
        if(AppUtils.isLocalCourseType(courseType)) {
            progressBar.setVisibility(View.GONE);
            String marksObtained = extras.getString("MARKS_OBTAINED");
            totalMarks = extras.getDouble("TOTAL_MARKS");
            correctCount = extras.getInt("CORRECT_COUNT");
            incorrectCount = extras.getInt("INCORRECT_COUNT");
            skippedCount = extras.getInt("SKIPPED_COUNT");
            timeTaken = AppUtils.formatDuration(extras.getInt("TIME_TAKEN_IN_SECS"));
            // Same truncating accuracy formula as the network path. For example, 3 correct and 1
            // incorrect gives 75, shown as "75.00".
            accuracy = (correctCount + incorrectCount == 0) ? "0" : decimalFormat.format(correctCount * 100 / (correctCount + incorrectCount));

            answerCounts[0] = extras.getInt("TOTAL_QUESTION");
            answerCounts[1] = extras.getInt("CORRECT_COUNT");
            answerCounts[2] = extras.getInt("INCORRECT_COUNT");
            answerCounts[3] = extras.getInt("SKIPPED_COUNT");

            // MARKS_OBTAINED is shown exactly as passed in, while the total is formatted with two
            // decimals.
            marksFraction = marksObtained + "/" + decimalFormat.format(totalMarks);

            marksObtainedView.setText(marksFraction);
            accuracyView.setText(accuracy + " %");
            timeTakenView.setText(timeTaken);
            correctQuestionsLabel.setText(String.valueOf(correctCount));
            incorrectQuestionsLabel.setText(String.valueOf(incorrectCount));
            skippedQuestionsLabel.setText(String.valueOf(skippedCount));

            rankContainer.setVisibility(View.GONE);
            percentileContainer.setVisibility(View.GONE);
            preCourseCard.setVisibility(View.GONE);
            marksCard.setVisibility(View.VISIBLE);
            comparisionCard.setVisibility(View.GONE);

            goalWiseReportLabel.setVisibility(View.GONE);
            goalsRecyclerView.setVisibility(View.GONE);

            remarkCard.setVisibility(View.GONE);
            remarkLabel.setVisibility(View.GONE);
            leaderBoardCard.setVisibility(View.GONE);
            leaderBoardLabel.setVisibility(View.GONE);
            previousAttemptLabel.setVisibility(View.GONE);
            viewSolutionLabel.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);

        } else {
            // Runs on AsyncTask's default serial executor, unlike the solution and instruction
            // tasks, which use the thread pool.
            new ReportLoadTask().execute();
        }

    }

    /**
     * The donut gets angles from integer arithmetic over correct, incorrect and skipped, excluding
     * the total in answerCounts[0]. For example, 6 correct, 3 incorrect and 1 skipped give 216 and
     * 108 degrees, leaving 36 for skipped.
     */
    private void updateDonutChart() {

        int totalQuestions = correctCount + incorrectCount + skippedCount;
        // With nothing counted the ring stays empty.
        if (totalQuestions == 0) return;

        int correctAngle = (correctCount * 360) / totalQuestions;
        int incorrectAngle = (incorrectCount * 360) / totalQuestions;

        donutChart.setDonutChartIndexes(correctAngle, incorrectAngle);
    }

    /**
     * Plots up to five attempt scores at x positions 0 to count-1, oldest first, labelled D1 to
     * D5, with the Y axis topped at the latest report's totalMarks. The legend below the chart
     * lists the date of each attempt.
     */
    private void drawComparisonChart() {

        // The series title is the localized prev_attempts_count text formatted with the number of
        // attempts plotted.
        XYSeries attemptScores = new XYSeries(applicationLevel.getFormattedString(R.string.prev_attempts_count, "prev_attempts_count", prevAttemptsCount));

        for (int i = 0; i < prevAttemptsCount; i++) {
            attemptScores.add(i, prevMarks[i]);
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(attemptScores);

        XYSeriesRenderer currentSeriesRenderer = new XYSeriesRenderer();
        currentSeriesRenderer.setColor(0xFF009D48);
        currentSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        currentSeriesRenderer.setPointStrokeWidth(6);
        currentSeriesRenderer.setFillPoints(false);
        currentSeriesRenderer.setChartValuesSpacing(8);
        currentSeriesRenderer.setChartValuesTextSize(25f);
        currentSeriesRenderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        currentSeriesRenderer.setLineWidth(3.0f);
        currentSeriesRenderer.setDisplayChartValues(true);

        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

        // Numeric x labels are switched off so that only the D1 to D5 text labels added below
        // appear.
        mRenderer.setXLabels(0);
        mRenderer.setChartTitle("");
        mRenderer.setXTitle("");
        mRenderer.setYTitle("");
        mRenderer.setChartTitleTextSize(32);
        mRenderer.setAxisTitleTextSize(30);
        mRenderer.setLabelsTextSize(30);

        mRenderer.setLegendTextSize(25);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setClickEnabled(false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setShowGridY(false);
        mRenderer.setShowGridX(false);
        mRenderer.setFitLegend(true);
        mRenderer.setShowGrid(false);
        mRenderer.setZoomEnabled(false);
        mRenderer.setExternalZoomEnabled(false);
        mRenderer.setAntialiasing(true);
        mRenderer.setInScroll(false);
        mRenderer.setLegendHeight(30);
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        mRenderer.setYLabels(8);
        mRenderer.setYLabelsPadding(5);
        mRenderer.setYAxisMax(totalMarks);
        // The x range from -0.5 to 5 keeps the first point off the left edge and leaves room for
        // all five label positions.
        mRenderer.setXAxisMin(-.5);
        mRenderer.setXAxisMax(5);
        mRenderer.setBarSpacing(1);
        mRenderer.setBackgroundColor(0xFFFFFFFF);
        mRenderer.setMarginsColor(getResources().getColor(R.color.white));
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setMargins(new int[]{40, 40, 40, 40});

        for (int i = 0; i < chartXIndexes.length; i++)
            mRenderer.addXTextLabel(i, attemptLabels[i]);

        mRenderer.addSeriesRenderer(currentSeriesRenderer);

        LinearLayout graphContainer = findViewById(R.id.comparision_chart_container);

        // Clears any earlier chart so a redraw replaces it instead of stacking a second view.
        graphContainer.removeAllViews();

        GraphicalView chartView = ChartFactory.getLineChartView(this, dataset, mRenderer);

        graphContainer.addView(chartView);

        chartLegendsView.setText(Html.fromHtml(chartLegendHtml.toString()));

        graphContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Sends an in-process broadcast with action OPEN_COURSE_ITEM. ENABLE_NEXT_ITEM tells the
     * receiver whether this result unlocks the next course item.
     */
    private void broadcastCourseItem(String itemId, String status, boolean isPass) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", status);
        intent.putExtra("ENABLE_NEXT_ITEM", isPass);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {


        // On a pass that counts toward completion, the item is marked completed and a "refresh"
        // broadcast enables the next item instead of running the default back handling. Both paths
        // then close the screen.
        if (passed && !completed && (!controlledFlow || !reattemptShown)) {
            preferences.markItemCompleted(courseId, assessmentId);
            broadcastCourseItem(assessmentId, "refresh", true);
        } else {
            super.onBackPressed();
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow goes through the same completion logic as the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
