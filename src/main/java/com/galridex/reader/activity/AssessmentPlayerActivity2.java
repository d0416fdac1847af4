/*
 * Runs a paged assessment screen. It reads the session prepared in the shared AssessmentManager
 * and shows the questions in a ViewPager whose adapter calls back into this activity. From that
 * state it drives the navigation buttons, an objective spinner, a language toggle, a countdown and
 * a side drawer listing question statuses. While the test runs, Timer tasks autosave answers every
 * 30 seconds and, for course assessments, report study time each minute and again on pause.
 * Bookmarks, file upload and removal, error reports, saving and submitting all run in inner
 * AsyncTasks that post results back to the UI. Local course types are graded on the device from
 * the assessment JSON, and the page counters and static answered, skipped and unattempted counts
 * are shared with the drawer fragment's static question list and the result dialog.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.utility.CourseDecryptManager;
import com.swadcooking.android.R;

import assessment.QuestionPagerAdapter;
import assessment.QuestionViewState;
import utils.AppUtils;
import common.AssessmentManager;
import common.NextBookmarkTask;
import utils.PreferenceHelper;
import dialogs.InstructionsDialog;
import dialogs.ReportQuestionDialog;
import network.ApiClient;
import network.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the pager adapter's callback for bookmarks, file choosing, resource interception and
 * read-only or revise checks, and as the report dialog's listener. Most of its state is copied
 * from AssessmentManager in onCreate.
 */
public class AssessmentPlayerActivity2 extends AppCompatActivity implements QuestionPagerAdapter.Callback, ReportQuestionDialog.Listener {
    /**
     * Mirrors whether the drawer is open. Both toggleDrawer and the drawer listener set it, so the
     * revise icon, a swipe and the back button all see the same value.
     */
    private boolean drawerOpen = false;
    Timer autoSaveTimer;
    TimerTask autoSaveTask;
    Timer minuteTimer;
    TimerTask minuteTask;
    /**
     * Passed to the countdown as milliseconds. Zero or less means an untimed test: no countdown is
     * created, the timer view is hidden, and the result dialog's continue button always dismisses.
     */
    long timeLimit = 0;
    /**
     * Together with sessionStartTime, gives the totalTime that SubmitAnswersTask sends: the
     * current time minus sessionStartTime, plus savedTime.
     */
    long savedTime = 0;
    long sessionStartTime = 0;
    private PreferenceHelper sessionManager;
    private QuestionPagerAdapter questionPagerAdapter;
    private ApplicationLevel app;
    /**
     * Static, so it outlives this instance until onDestroy cancels it and sets it to null.
     * SubmitAnswersTask cancels it before a final submit.
     */
    public static CountDownTimer countDownTimer;
    private ProgressDialog progressDialog;
    private boolean languageChanged = false;
    private String assessmentType = "";
    private boolean instantReport = false;
    /**
     * Incremented by each failed answer save in SubmitAnswersTask and never reset here. Because
     * the failure toast appears only while it equals 1, only the first failed autosave is reported
     * to the user.
     */
    private int failureCount = 0;
    private String selectedObjective;
    private ArrayList<String> objectiveList;
    /**
     * "def" selects the default language. onLanguageClicked swaps it with one alternate code, the
     * adapter reads it through getLanguage, and it survives recreation through the instance-state
     * bundle.
     */
    private String language = "def";
    private UnScrollableViewPager questionPager;
    /**
     * currentPageNo is the 1-based page the skip counters believe is showing. In onPageSelected,
     * previousPageNo is turned into the 0-based index of the page being left, which is then looked
     * up in the drawer's question list.
     */
    private int currentPageNo = 1;
    private int previousPageNo = 1;
    private UploadFileTask uploadTask;
    /**
     * Makes a second back press during the exit prompt fall through to the normal back behaviour
     * instead of opening another prompt.
     */
    private boolean exitDialogShowing = false;
    /**
     * Holds the question a file choice or file removal refers to. onChooseFile and removeFile set
     * it, and the upload and remove tasks read it both in the background and afterwards, so a
     * later call replaces it while a task is still running.
     */
    private String currentQuestionId;
    private boolean trackPageViews = false;
    private String assessmentId = "";
    public HashMap<String, String> languages;
    private boolean isCourseAssessment = false;
    private boolean isCourseDownloaded = false;
    private boolean isControlledFlow = false;
    private String courseId = "";
    private String sectionIndex = "";
    private String courseType;
    private boolean isResumed = false;
    public String assessmentTitle;
    private int pageCount = 0;
    private boolean reviseMode;
    /**
     * Static counters shown by the result dialog. onCreate resets them, and onPageSelected moves a
     * count from unattempted to skipped when the user leaves a page still marked not_visited.
     */
    public static int unattemptedCount;
    public static int answeredCount;
    public static int skippedCount;
    private Button submitButton, nextButton, prevButton;
    private String checkAnswerText;
    private TextView checkButton;
    private AssessmentManager assessmentManager;
    private LinearLayout bottomContainer;
    private DrawerLayout drawerLayout;
    private ImageView reviseIcon;
    private TextView timerView;
    private ReportQuestionDialog reportDialog;
    private boolean hideNotVisited;
    private Spinner objectiveSpinner;
    private boolean isBookmarkMode;
    private ErrorReportTask errorTask;
    private TextView disabledText;
    private FrameLayout overlayContainer;
    private boolean multiLanguage = false;
    private ImageView languageIcon;
    /**
     * Sum of the seconds passed to saveTimeSpent while online, or offline for a downloaded course.
     * The result dialog compares it with the minimum submit time, and it goes to analytics as
     * TIME_TAKEN_IN_SECS.
     */
    private int timeTakenSecs = 0;
    private String bookmarkKey = "";
    /**
     * Start of the interval that has not yet been reported. The minute task and startMinuteTimer
     * reset it, so reportElapsedTime sends only the seconds since the last report.
     */
    long lastActivityTime = System.currentTimeMillis();

    /**
     * Adds a server bookmark for the question at the pager index it is given. It returns "true",
     * "false" or "no_internet", and onPostExecute turns that result into a toast.
     */
    private class AddBookmarkTask extends AsyncTask<String, Integer, String> {
        String message;

        @Override
        protected String doInBackground(String... strings) {
            if (AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                // The index arrives as a string from the adapter callback; a non-numeric value
                // throws here, outside the try block.
                int position = Integer.parseInt(strings[0]);
                QuestionEntity questionEntity = assessmentManager.getQuestion(position);
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("courseId", courseId);
                requestParams.put("assessmentId", assessmentId);
                // For a question inside a group, the server receives the group id as questionId
                // and the question's own id as subQuestionId; a standalone question sends only
                // questionId.
                if (questionEntity.isGroupQuestion()) {
                    requestParams.put("questionId", questionEntity.getGroupId());
                    requestParams.put("subQuestionId", questionEntity.getQuestionId());
                } else {
                    requestParams.put("questionId", questionEntity.getQuestionId());
                }
                try {
                    HttpResponse response = ApiClient.post("bookmark/assessment/question/add", requestParams);
                    // A 200 reply is parsed. Its "message" is kept for the toast, and its
                    // "response" flag decides success. Only on success is the returned id stored,
                    // so removeBookmark can delete the bookmark later.
                    if (response.getStatusCode() == 200) {
                        JSONObject reply = new JSONObject(response.getBody());
                        this.message = reply.getString("message");
                        if (reply.getBoolean("response")) {
                            String id = reply.getString("id");
                            questionEntity.setBookMarkId(id);
                            questionEntity.setBookmark(true);
                            return "true";
                        } else {
                            return "false";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
                // Reached on a non-200 status or on any exception. message may still be null here,
                // and onPostExecute then falls back to the generic error text.
                return "false";
            }
            return "no_internet";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Toast toast = null;
            // The server's message is shown on success. On failure it is shown when one came back;
            // otherwise a localized no-internet or generic error text is used.
            if (result.equals("true")) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, message, Toast.LENGTH_SHORT);
            } else if (result.equals("no_internet")) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.nointernet, "nointernet")
                        , Toast.LENGTH_SHORT);
            } else if (message != null) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, message, Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong")
                        , Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }


    /**
     * Deletes the bookmark whose server id was stored by AddBookmarkTask. Only the HTTP status is
     * checked: a 200 clears the question's bookmark flag without reading the body.
     */
    private class RemoveBookmarkTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            if (AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                int position = Integer.parseInt(strings[0]);
                QuestionEntity questionEntity = assessmentManager.getQuestion(position);
                Map<String, String> requestParams = new HashMap<>();
                String id = questionEntity.getBookMarkId();
                requestParams.put("id", id);
                try {
                    HttpResponse response = ApiClient.post("bookmark/delete", requestParams);
                    if (response.getStatusCode() == 200) {
                        questionEntity.setBookmark(false);
                        return "true";
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Toast toast = null;
            if (result.equals("true")) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.bookmark_removed_msg, "bookmark_removed_msg")
                        , Toast.LENGTH_SHORT);
            } else if (result.equals("no_internet")) {
                toast = Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.nointernet, "nointernet")
                        , Toast.LENGTH_SHORT);
            } else
                toast = Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong")
                        , Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Deletes the uploaded answer file for currentQuestionId on the server. A blocking progress
     * dialog is shown while the request runs, and the local record is changed only after the
     * server confirms.
     */
    private class RemoveFileTask extends AsyncTask<Void, Integer, String> {
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {

            // Built in onPreExecute, which runs on the UI thread, so the dialog can be created and
            // shown there.
            progressDialog = new Dialog(AssessmentPlayerActivity2.this);
            progressDialog.setContentView(R.layout.upload_file_progress);
            TextView labelView = progressDialog.findViewById(R.id.label);
            labelView.setText(app.getLocalizedString(R.string.removing_file, "removing_file"));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success, the stored file entry is dropped from AssessmentManager and the pager is
            // refreshed so the question view stops showing the file.
            if (result.equals("true")) {
                assessmentManager.removeUploadedFile(currentQuestionId);
                questionPagerAdapter.refresh();
            } else if (result.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.nointernet, "nointernet"),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            if (AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                Map<String, String> requestParams = new HashMap<>();
                try {
                    // The endpoint path is built from the course, assessment and current question
                    // ids, and the request body is an empty parameter map.
                    HttpResponse response = ApiClient.post("courses/" + courseId + "/assessments/" + assessmentId + "/questions/" + currentQuestionId + "/file/delete",
                            requestParams);
                    if (response.getStatusCode() == 200) {
                        return "true";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return "no_internet";
            }
            return "false";
        }

    }

    /**
     * Runs when the user confirms leaving the test from the back-button prompt. Answers are saved
     * without submitting, unless this is a course assessment of a local course type, which has
     * nothing to send.
     */
    private void onCancelTestConfirmed(DialogInterface dialog, int which){
        if(!isCourseAssessment || !AppUtils.isLocalCourseType(courseType)) {
            new SubmitAnswersTask(false).execute();
        }
        dialog.dismiss();
        exitDialogShowing = false;
        // A live test keeps this screen and its manager state, so the user stays in the test; any
        // other type clears the shared session and closes.
        if(!assessmentType.equalsIgnoreCase("live")){
            assessmentManager.clear();
            finish();
        }
    }

    private void onCancelTestDismissed(DialogInterface dialog, int which){
        dialog.dismiss();
        exitDialogShowing = false;
    }

    private void onReportClicked(View v){
        showReportDialog();
    }

    private void onSubmitClicked(View v){
        showResultDialog();
    }

    private void onNextClicked(View v){
        if(isBookmarkMode){
            new NextBookmarkTask(this, bookmarkKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            questionPager.setCurrentItem(questionPager.getCurrentItem() + 1);
        }
    }

    /**
     * In bookmark mode the answer is checked in place. Once the question shows its instant
     * solution, the check button goes; the bottom bar goes too when there is no next bookmark,
     * otherwise "next bookmark" appears.
     */
    private void onCheckClicked(View v){
        if(isBookmarkMode){
            questionPagerAdapter.checkAnswer(questionPager.getCurrentItem());
            QuestionEntity questionEntity = assessmentManager.getQuestion(questionPager.getCurrentItem());
            if(questionEntity.isShowInstantSolution()){
                checkButton.setVisibility(View.GONE);
                if(bookmarkKey.isEmpty()) {
                    bottomContainer.setVisibility(View.GONE);
                }else{
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        }else {
            TextView btn = (TextView) v;
            // The check button does two jobs: updateNavigation relabels it "submit" on the last
            // question once its solution is visible. Its current text therefore decides between
            // checking the answer and opening the result dialog.
            if (btn.getText().toString().equalsIgnoreCase(checkAnswerText)) {
                questionPagerAdapter.checkAnswer(questionPager.getCurrentItem());
                updateNavigation(questionPager.getCurrentItem());
            } else {
                showResultDialog();
            }
        }
    }

    private void onPrevClicked(View v){
        questionPager.setCurrentItem(questionPager.getCurrentItem() - 1);
    }

    /**
     * Switches between the default language and the code at index 1 of the list built from the
     * languages map's iteration order. The icon image follows the choice, and languageChanged
     * makes the next drawer open rebuild its list.
     */
    private void onLanguageClicked(List<String> languageList, List<String> langCodesList, View v){
        if(languageList.size() > 1 && multiLanguage) {
            if (language.equalsIgnoreCase("def")) {
                language = langCodesList.get(1);
                languageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate_hi));
            } else {
                language = "def";
                languageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate));
            }
            languageChanged = true;
            questionPagerAdapter.refresh();
        }else{
            Toast.makeText(this, app.getLocalizedString(R.string.test_single_language_message, "test_single_language_message"), Toast.LENGTH_SHORT).show();
        }
    }

    private void onTimerClicked(View v){
        showResultDialog();
    }

    private void onReviseIconClicked(View v){
        toggleDrawer();
    }

    /**
     * Continue closes the dialog only while time remains or the test has no limit. After the
     * countdown has shown 00:00:00, the dialog stays open and submitting is the only way forward.
     */
    private void onTimeDialogContinue(Dialog dialog, View view){
        if(!timerView.getText().toString().equals("00:00:00") || timeLimit < 1){
            dialog.dismiss();
        }
    }

    /**
     * Confirms submission. The server path saves and then submits the answers; a course assessment
     * of a local course type is graded on the device instead.
     */
    private void onSubmitConfirmClicked(Dialog dialog, View view) {
        dialog.dismiss();
        if(!isCourseAssessment || !AppUtils.isLocalCourseType(courseType))
            new SubmitAnswersTask(true).execute();
        else
            openCourseAnalytics();
    }

    /**
     * Restores the pause icon that showResultDialog swapped for a play icon while the dialog was
     * open.
     */
    private void onResultDialogDismissed(DialogInterface dialog) {
        this.timerView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_pause), null, null, null);
    }

    /**
     * Wires the revise icon to toggleDrawer and keeps drawerOpen in step when the drawer is opened
     * or closed by a swipe.
     */
    private void setupDrawer() {
        reviseIcon.setOnClickListener(v ->
                onReviseIconClicked(v)
        );
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        });
    }

    private void showReportDialog() {
        reportDialog = new ReportQuestionDialog();
        reportDialog.setListener(this);
        reportDialog.show(getSupportFragmentManager(), reportDialog.getTag());
    }

    /**
     * Grades a local course assessment on the device and opens the analytics screen with the
     * totals. If the assessment is already marked attempted, it returns without doing anything.
     * Any JSONException, including a missing key, is caught, which aborts grading, and the screen
     * stays open.
     */
    private void openCourseAnalytics(){
        try {
            JSONObject assessmentData = assessmentManager.getAssessmentJson();
            if(assessmentData.has("attempted") && assessmentData.getBoolean("attempted")){
                return;
            }
            JSONObject resource = assessmentData.getJSONObject("galridex:resource");
            int totalQuestions = resource.getInt("galridex:totalQuestions");
            JSONObject chapterNameMap = new JSONObject();
            JSONObject chapterObject = resource.getJSONObject("galridex:chapters");
            // Chapters and objectives may each be a single value or an array. Both shapes are
            // handled to build a map from each trimmed objective name to its chapter name.
            Object chaptersObject = chapterObject.get("galridex:chapter");
            if(chaptersObject instanceof  JSONArray){
                JSONArray array = (JSONArray)chaptersObject;
                for(int i = 0; i < array.length(); i++){
                    JSONObject chapter = array.getJSONObject(i);
                    String chapterName = chapter.getString("galridex:chapter-name");
                    Object objectivesObject = chapter.getJSONObject("galridex:objectives").get("galridex:objective");
                    if(objectivesObject instanceof JSONArray) {
                        JSONArray objectivesArray = (JSONArray)objectivesObject;
                        for (int j = 0; j < objectivesArray.length(); j++) {
                            chapterNameMap.put(objectivesArray.getString(j).trim(), chapterName);
                        }
                    }else{
                        chapterNameMap.put(((String)objectivesObject).trim(), chapterName);
                    }
                }
            }else{
                JSONObject chapter = (JSONObject) chaptersObject;
                String chapterName = chapter.getString("galridex:chapter-name");
                Object objectivesObject = chapter.getJSONObject("galridex:objectives").get("galridex:objective");
                if(objectivesObject instanceof JSONArray) {
                    JSONArray objectivesArray = (JSONArray)objectivesObject;
                    for (int j = 0; j < objectivesArray.length(); j++) {
                        chapterNameMap.put(objectivesArray.getString(j).trim(), chapterName);
                    }
                }else{
                    chapterNameMap.put(((String)objectivesObject).trim(), chapterName);
                }
            }
            // Collects correct, incorrect and skipped question ids, plus each question's selected
            // options. The ids feed the colouring pass further down.
            JSONObject userAnswers = new JSONObject();
            userAnswers.put("correct", new JSONArray());
            userAnswers.put("incorrect", new JSONArray());
            userAnswers.put("skipped", new JSONArray());
            userAnswers.put("userSelectedOptions", new JSONArray());
            JSONObject answers = assessmentManager.getUserAnswers();
            JSONObject assessmentAnswers = resource.getJSONObject("galridex:answers");
            JSONArray assessmentAnswersArray = assessmentAnswers.getJSONArray("answer");
            JSONArray questionsArray = resource.getJSONObject("galridex:questions").getJSONArray("question");
            JSONArray questionArray = new JSONArray();
            // Question groups are flattened into one list, so index i in the answers array is
            // assumed to match index i in this flattened question list.
            for(int i = 0; i < questionsArray.length(); i++){
                JSONObject object = questionsArray.getJSONObject(i);
                if(object.has("questiongroup") && object.getBoolean("questiongroup")){
                    JSONArray array = object.getJSONArray("question");
                    for(int j = 0; j<array.length(); j++){
                        questionArray.put(object.getJSONArray("question").get(j));
                    }
                }else{
                    questionArray.put(object);
                }
            }
            JSONObject chapterData = new JSONObject();
            JSONObject questionsObjectMap = new JSONObject();
            double totalMarks = 0, obtainedMarks = 0;
            int correctQuestions = 0, skippedQuestions = 0;
            for(int i = 0; i < assessmentAnswersArray.length(); i++){
                JSONObject questionObject = questionArray.getJSONObject(i);
                // A question without "mark" is worth 3.0, and one without "penalty" loses 1.0 when
                // answered wrongly.
                double qMarks = questionObject.optDouble("mark", 3.0);
                double qNegativeMarks = questionObject.optDouble("penalty", 1.0);
                JSONObject answerObject = assessmentAnswersArray.getJSONObject(i);
                String questionId = answerObject.getString("questionId");
                // getJSONArray throws when the user answers lack this question id, which ends the
                // whole grading through the outer catch.
                JSONArray answer = answers.getJSONArray(questionId);
                totalMarks += qMarks;
                JSONObject selectedAnswers = new JSONObject();
                selectedAnswers.put(questionId, answer);
                userAnswers.getJSONArray("userSelectedOptions").put(selectedAnswers);
                String objective = questionArray.getJSONObject(i).getString("galridex:objective");
                // The first question for an objective creates its per-chapter totals; later
                // questions add to the question count and the total marks.
                if(!chapterData.has(objective)){
                    JSONObject data = new JSONObject();
                    data.put("totalQuestions", 1);
                    data.put("totalMarks", qMarks);
                    data.put("skipped", 0);
                    data.put("correctQuestions", 0);
                    data.put("incorrectQuestions", 0);
                    data.put("marksObtained", 0);
                    data.put("chapterName", chapterNameMap.getString(objective.trim()));
                    data.put("questions", new JSONArray());
                    chapterData.put(objective, data);
                }else{
                    chapterData.getJSONObject(objective).put("totalQuestions", chapterData.getJSONObject(objective).getInt("totalQuestions") + 1);
                    chapterData.getJSONObject(objective).put("totalMarks", chapterData.getJSONObject(objective).getDouble("totalMarks") + qMarks);
                }
                chapterData.getJSONObject(objective).getJSONArray("questions").put(questionId);
                // The correct options may be an array of strings, an object wrapping an "option"
                // string, or a bare string. All three are normalised to a string array.
                Object correctOptionsObject = answerObject.getJSONObject("correctOptions").get("option");
                JSONArray correctOptions = new JSONArray();
                if(correctOptionsObject instanceof JSONArray){
                    JSONArray optionArray = (JSONArray)correctOptionsObject;
                    for(int j = 0;j < optionArray.length(); j++){
                        correctOptions.put(optionArray.getString(j));
                    }
                }else{
                    correctOptions.put(correctOptionsObject instanceof JSONObject ? ((JSONObject)correctOptionsObject).getString("option") : (String)correctOptionsObject);
                }
                questionsObjectMap.put(questionId, correctOptions);

                // An empty answer counts as skipped. A different number of options is wrong, and
                // an equal number is compared with differenceOf. Example with default marks: two
                // correct, one wrong and one skipped give total 12 and obtained 3 + 3 − 1 = 5.
                if(answer.length() > 0) {
                    if (answer.length() != correctOptions.length()) {
                        chapterData.getJSONObject(objective).put("incorrectQuestions", chapterData.getJSONObject(objective).getInt("incorrectQuestions") + 1);
                        userAnswers.getJSONArray("incorrect").put(questionId);
                        chapterData.getJSONObject(objective).put("marksObtained", chapterData.getJSONObject(objective).getDouble("marksObtained") - qNegativeMarks);
                        obtainedMarks -= qNegativeMarks;
                    } else {
                        // Example: selected ["b","c"] against correct ["b","d"] leaves ["c"], so
                        // the question counts as incorrect and loses its penalty.
                        JSONArray diffArray = differenceOf(answer, correctOptions);
                        if (diffArray.length() == 0) {
                            chapterData.getJSONObject(objective).put("correctQuestions", chapterData.getJSONObject(objective).getInt("correctQuestions") + 1);
                            userAnswers.getJSONArray("correct").put(questionId);
                            chapterData.getJSONObject(objective).put("marksObtained", chapterData.getJSONObject(objective).getDouble("marksObtained") + qMarks);
                            correctQuestions++;
                            obtainedMarks += qMarks;
                        } else {
                            chapterData.getJSONObject(objective).put("incorrectQuestions", chapterData.getJSONObject(objective).getInt("incorrectQuestions") + 1);
                            chapterData.getJSONObject(objective).put("marksObtained", chapterData.getJSONObject(objective).getDouble("marksObtained") - qNegativeMarks);
                            userAnswers.getJSONArray("incorrect").put(questionId);
                            obtainedMarks -= qNegativeMarks;
                        }
                    }
                }else{
                    chapterData.getJSONObject(objective).put("skipped", chapterData.getJSONObject(objective).getInt("skipped") + 1);
                    userAnswers.getJSONArray("skipped").put(questionId);
                    skippedQuestions++;
                }
            }

            JSONArray correctArray = userAnswers.getJSONArray("correct");
            JSONArray incorrectArray = userAnswers.getJSONArray("incorrect");
            String remark;

            // Colours the question entities for review. A correct question shows its selected
            // options in green. A wrong one shows its selected options in red and the correct ones
            // in green. A skipped question shows only the correct options in green. Each question
            // also gets a localized remark and a drawer colour.
            for(int i=0; i<assessmentManager.getQuestionCount(); i++) {
                QuestionEntity entity = assessmentManager.getQuestion(i);
                String questionId = entity.getQuestionId();
                JSONArray selectedItem = answers.getJSONArray(questionId);
                JSONArray answerItem = questionsObjectMap.getJSONArray(questionId);
                if (containsAnswer(correctArray, questionId)) {
                    remark = app.getLocalizedString(R.string.right_question_remark, "right_question_remark");
                    entity.setReviseListColor(getResources().getColor(R.color.green_button));
                    if(entity.getQuestionType().equals("objective") || entity.getQuestionType().equals("multichoice")) {
                        try {
                            for (int j = 0; j < selectedItem.length(); j++) {
                                String optionId = selectedItem.getString(j);
                                for (int k = 0; k < entity.getOptions().size(); k++) {
                                    if (entity.getOptions().get(k).getOptionId().equals(optionId)) {
                                        entity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                } else if (containsAnswer(incorrectArray, questionId)) {
                    remark = app.getLocalizedString(R.string.wrong_question_remark, "wrong_question_remark");
                    entity.setReviseListColor(getResources().getColor(R.color.red));
                    if(entity.getQuestionType().equals("objective") || entity.getQuestionType().equals("multichoice")) {
                        try {
                            for (int j = 0; j < selectedItem.length(); j++) {
                                String optionId = selectedItem.getString(j);
                                for (int k = 0; k < entity.getOptions().size(); k++) {
                                    if (entity.getOptions().get(k).getOptionId().equals(optionId))
                                        entity.getOptions().get(k).setColor(getResources().getColor(R.color.red));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                    // also highlight the correct options in green
                    if(entity.getQuestionType().equals("objective") || entity.getQuestionType().equals("multichoice")) {
                        for (int j = 0; j < answerItem.length(); j++) {
                            String optionId = answerItem.getString(j);
                            for (int k = 0; k < entity.getOptions().size(); k++) {
                                if (entity.getOptions().get(k).getOptionId().equals(optionId))
                                    entity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                            }
                        }
                    }
                } else {
                    remark = app.getLocalizedString(R.string.skipped_question_remark, "skipped_question_remark");
                    entity.setReviseListColor(getResources().getColor(R.color.galridex_blue));
                    if(entity.getQuestionType().equals("objective") || entity.getQuestionType().equals("multichoice")) {
                        for (int j = 0; j < answerItem.length(); j++) {
                            String optionId = answerItem.getString(j);
                            for (int k = 0; k < entity.getOptions().size(); k++) {
                                if (entity.getOptions().get(k).getOptionId().equals(optionId))
                                    entity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                            }
                        }
                    }
                }
                entity.setSolutionRemark(remark);
            }
            // The wrong count comes from the declared "galridex:totalQuestions", not from the loop.
            // Example: 20 declared, 12 correct and 5 skipped reports 3 wrong, even if fewer
            // answers were graded.
            int wrongCount =  totalQuestions - (skippedQuestions + correctQuestions);
            // Marks are sent as text with two decimals, for example 5.0 becomes "5.00" and a
            // negative score of -2.0 becomes "-2.00".
            DecimalFormat df = new DecimalFormat("0.00");
            Intent intent = new Intent(this, CourseAssessmentAnalyticsActivity.class);
            intent.putExtra("ASSESSMENT_id", assessmentId);
            intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
            intent.putExtra("ASSESSMENT_TYPE", assessmentType);
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", courseType);
            intent.putExtra("INDEX", sectionIndex);
            intent.putExtra("BOOKMARK_SUPPORT", assessmentManager.isBookmarkSupported());
            intent.putExtra("TOTAL_QUESTION", totalQuestions);
            intent.putExtra("CORRECT_COUNT", correctQuestions);
            intent.putExtra("INCORRECT_COUNT", wrongCount);
            intent.putExtra("SKIPPED_COUNT", skippedQuestions);
            intent.putExtra("TIME_TAKEN_IN_SECS", timeTakenSecs);
            intent.putExtra("IS_COMPLETED", true);
            intent.putExtra("MARKS_OBTAINED", df.format(obtainedMarks));
            intent.putExtra("TOTAL_MARKS", totalMarks);
            startActivity(intent);
            // The shared session is cleared after the analytics activity starts, so this screen
            // cannot resume the graded attempt.
            assessmentManager.clear();
            finish();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the analytics screen for a submitted non-course assessment, passing the instant-report
     * flag and the post-submit message. INDEX "last" and a non-controlled flow are fixed here.
     */
    private void openAssessmentAnalytics() {
        Intent i = new Intent(this, CourseAssessmentAnalyticsActivity.class);
        i.putExtra("ASSESSMENT_id", assessmentId);
        i.putExtra("ASSESSMENT_TITLE", assessmentTitle);
        i.putExtra("ASSESSMENT_TYPE", assessmentType);
        i.putExtra("INSTANT_REPORT", instantReport);
        i.putExtra("POST_SUBMIT_MESSAGE", assessmentManager.getPostSubmitMessage());
        i.putExtra("INDEX", "last");
        i.putExtra("IS_COMPLETED", true);
        i.putExtra("IS_CONTROLLED_FLOW", false);
        startActivity(i);
        finish();
    }

    /**
     * Reports studied seconds for a course item. Online, the seconds are added to timeTakenSecs
     * and posted. Offline, they are stored locally only for a downloaded course. Offline
     * otherwise, they are neither counted nor stored.
     */
    private void saveTimeSpent(int elapsedTime){
        if (AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
            timeTakenSecs += elapsedTime;
            // Each call has its own map, as the minute timer and pause reports run on two threads.
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("itemId", assessmentId);
            requestParams.put("time", String.valueOf(elapsedTime));
            requestParams.put("apiVersion", "2");
            try {
                ApiClient.post("/courses/" + courseId + "/time/update", requestParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();

            }
        }else if(isCourseDownloaded){
            timeTakenSecs += elapsedTime;
            sessionManager.saveTimeSpentOffline(courseId, assessmentId, elapsedTime);
        }
    }

    /**
     * Sends the seconds since the last minute tick or timer start. Example: pausing 130 seconds
     * after resume lets the ticks at 60 and 120 report 60 each, and this call reports the
     * remaining 10.
     */
    private void reportElapsedTime() {
        if (!assessmentManager.isPreviewMode()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    int elapsedTime = (int) ((System.currentTimeMillis() - lastActivityTime) / 1000);
                    saveTimeSpent(elapsedTime);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Only one upload runs at a time: a newer file choice cancels the previous task before
     * starting its own.
     */
    private void uploadFile(Uri uri, long fileSize, String fileName){
        if(this.uploadTask != null){
            this.uploadTask.cancel(true);
        }
        this.uploadTask = new UploadFileTask(uri, fileSize, fileName);
        this.uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Covers the pager with an overlay naming the disabled question's number and the message;
     * hideOverlay removes it.
     */
    @Override
    public void onQuestionDisabled(int number, String message) {
        disabledText.setText(getString(R.string.quiz_disabled_question_text, number, message));
        overlayContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideOverlay() {
        overlayContainer.setVisibility(View.GONE);
    }

    /**
     * Streams a chosen file to the server as a multipart POST with a known fixed length, then
     * stores the returned file record for currentQuestionId. The progress dialog is built in the
     * constructor, which runs on the caller's thread, here the UI thread from onActivityResult.
     */
    private class UploadFileTask extends AsyncTask<Void, Integer, String> {
        private Uri fileUri;
        private long fileSize;
        private String fileName;
        private Dialog progressDialog;
        private JSONObject uploadedFile;

        private UploadFileTask(Uri uri, long fileSize, String fileName){
            this.fileUri = uri;
            this.fileSize = fileSize;
            this.fileName = fileName;
            this.progressDialog = new Dialog(AssessmentPlayerActivity2.this);
            this.progressDialog.setContentView(R.layout.upload_file_progress);
            TextView labelView = this.progressDialog.findViewById(R.id.label);
            labelView.setText( app.getLocalizedString(R.string.uploading_file, "uploading_file"));

        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(this.progressDialog != null && this.progressDialog.isShowing()){
                this.progressDialog.dismiss();
            }
            if(result.equals("true") && uploadedFile != null){
                try {
                    assessmentManager.setUploadedFile(currentQuestionId, uploadedFile);
                    questionPagerAdapter.refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            final String apiPath = "courses/"+courseId+"/assessments/"+assessmentId+"/questions/"+currentQuestionId+"/mobile/upload";

            // Session values travel in the query string: org, user, auth token and app version,
            // plus a fixed mobile flag.
            String requestURL = ApiClient.getBaseUrl() + apiPath + "?orgId=" + app.getOrgId() + "&userId=" + app.getUserId() + "&authToken=" + app.getAuthToken()
                    + "&mobile=mobile&version=" + app.getAppVersion();
            // setFollowRedirects is static on HttpURLConnection, so this turns off redirect
            // following for every later connection in the process, not just this one.
            HttpsURLConnection.setFollowRedirects(false);
            java.net.HttpURLConnection conn = null;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "---------------------------boundary";

            InputStream inputStream = null;

            int bytesRead;
            byte[] buffer;
            // The file is copied in 1 KB chunks, each flushed as it is written.
            int maxBufferSize = 1 * 1024;
            try {
                URL url = new URL(requestURL);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // The closing delimiter is CRLF, two hyphens, the boundary, two hyphens and CRLF;
                // it is written after the file bytes.
                String endingString = lineEnd + twoHyphens + boundary + twoHyphens
                        + lineEnd;
                // postSize is the file bytes plus the closing delimiter, and that value is also
                // what the file part's own Content-length header states. The request total then
                // adds the metadata part and the file part headers.
                long postSize = fileSize + endingString.length();
                final String contentType = "multipart/form-data; boundary=" + boundary;

                conn.setRequestProperty("Content-Type", contentType);
                conn.setDoOutput(true);

                // The metadata part is sent with an empty value: its headers end with a blank
                // line, followed by one more line break.
                String metadataPart = "--" + boundary + lineEnd
                        + "Content-Disposition: form-data; name=\"metadata\""
                        + lineEnd + lineEnd + lineEnd;

                String fileParamHeaderDataString = "-----------------------------boundary" + lineEnd
                        + "Content-Disposition: form-data; name=\"fileToUpload\""
                        + "; filename=\"" + fileName + "\"" + lineEnd
                        + "Content-Type: application/octet-stream" + lineEnd
                        + "Content-Transfer-Encoding: binary" + lineEnd
                        + "Content-length: " + postSize + lineEnd + lineEnd;

                String requestBodyString = metadataPart + fileParamHeaderDataString;
                long totalRequestSize = postSize + requestBodyString.length();
                // Fixed-length streaming sends the body without buffering it, so the header text,
                // file bytes and closing delimiter written below must add up exactly to this
                // total.
                conn.setRequestProperty("Content-length", "" + totalRequestSize);
                conn.setFixedLengthStreamingMode((int) totalRequestSize);

                // The hostname check delegates to the platform default verifier.
                if (conn instanceof HttpsURLConnection) ((HttpsURLConnection) conn).setHostnameVerifier(this::verifyHostname);

                conn.connect();
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                dos.writeBytes(requestBodyString);
                dos.flush();

                buffer = new byte[maxBufferSize];

                try {
                    // The file is read through the content resolver, so document and content URIs
                    // from the picker work, and the stream is closed even if copying fails.
                    inputStream = new BufferedInputStream(getContentResolver().openInputStream(fileUri));
                    bytesRead = inputStream.read(buffer);
                    while (bytesRead != -1) {
                        dos.write(buffer, 0, bytesRead);
                        dos.flush();
                        bytesRead = inputStream.read(buffer);
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }

                dos.writeBytes(endingString);
                dos.flush();
                dos.close();

                String line;
                // The whole reply is joined without line breaks and parsed as JSON; a non-JSON
                // reply throws and the task returns "false".
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                JSONObject object = new JSONObject(builder.toString());
                // A reply without "response": true still returns "true", but leaves uploadedFile null.
                // onPostExecute treats that as a failure and shows the error toast.
                if(object.optBoolean("response", false)){
                    this.uploadedFile = object.getJSONObject("file");
                }
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }

            }
        }

        private boolean verifyHostname(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    }


    /**
     * Shows the remaining time as hours, minutes and seconds each second. When time runs out, it
     * stops minute reporting and opens the result dialog, whose continue button then has no
     * effect.
     */
    private class ExamCountdownTimer extends CountDownTimer {

        public ExamCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            timerView.setText(getString(R.string._00_00_00));
            stopMinuteTimer();
            showResultDialog();
        }

        @Override
        public void onTick(long untilFinished) {
            // Example: 3,725,000 ms left gives 5 seconds, 2 minutes and 1 hour, displayed as
            // "01:02:05". Hours wrap every 24.
            int secs = (int) (untilFinished / 1000) % 60;
            String seconds = secs + "";
            int mins = (int) ((untilFinished / (1000 * 60)) % 60);
            String minutes = mins + "";
            int hours = (int) ((untilFinished / (1000 * 60 * 60)) % 24);
            if (secs < 10)
                seconds = "0" + secs;
            if (mins < 10)
                minutes = "0" + mins;
            timerView.setText("0" + hours + ":" + minutes + ":" + seconds);

        }
    }

    /**
     * Saves the current answers to the server and, when built with true, submits the attempt in a
     * second request. Built with false it is an autosave or exit save: no progress dialog is
     * shown, and failures produce at most one toast.
     */
    private class SubmitAnswersTask extends AsyncTask<Void, Void, String> {
        boolean isSubmit;
        long totalTime;
        /**
         * Starts with the default status, so a request that throws leaves a non-200 status and is
         * treated as a failed save.
         */
        HttpResponse response = new HttpResponse("", AppUtils.DEFAULT_STATUS);
        String responseData;

        SubmitAnswersTask(boolean submit) {
            isSubmit = submit;
            // The total is fixed when the task is constructed, not when it runs: wall-clock
            // milliseconds since sessionStartTime, plus savedTime.
            totalTime = (new Date().getTime() - sessionStartTime) + savedTime;
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("totalTime", totalTime + "");
            if(isCourseAssessment){
                requestParams.put("courseId", courseId);
            }
            // With no answers recorded, nothing is sent: a submit reports failure and a save
            // reports success.
            if (assessmentManager.getUserAnswers() != null) {
                requestParams.put("answers", assessmentManager.getUserAnswers().toString());
                try {
                    // Course assessments with subjective questions tell the server so, letting it
                    // handle them apart from auto-graded ones.
                    if(isCourseAssessment && assessmentManager.hasSubjectiveQuestions()){
                        requestParams.put("hasSubjectiveQuestions", "true");
                    }
                    response = ApiClient.post("assessments/" + assessmentId + "/questions/attempted/update", requestParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();

                }
                // Only after the answers are saved does a submit send the second request; the
                // submit reply body is kept for course assessments.
                if (response.getStatusCode() == 200) {
                    if (isSubmit) {
                        requestParams.clear();
                        if(isCourseAssessment) {
                            requestParams.put("courseId", courseId);
                            requestParams.put("apiVersion", "2");
                        }
                        try {
                            response = ApiClient.post("v1/assessments/" + assessmentId.trim() + "/submit", requestParams);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();

                        }
                        if (response.getStatusCode() == 200) {
                            if(isCourseAssessment){
                                this.responseData = response.getBody();
                            }
                            return "true";
                        } else {
                            return "false";
                        }
                    } else {
                        return "true";
                    }
                } else {
                    // This exact body text is passed through as the result, so onPostExecute can
                    // log the user out.
                    if (response.getBody().trim().equals("Auth token do not match"))
                        return response.getBody();
                    else {
                        // A failed save counts toward failureCount either way; "no_internet" is
                        // returned only when no network is available at this point.
                        if (response.getStatusCode() != 200 && !AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                            failureCount++;
                            return "no_internet";
                        } else {
                            if (response.getStatusCode() != 200) {
                                failureCount++;
                            }
                            return "false";
                        }
                    }
                }
            } else {
                if (isSubmit)
                    return "false";
                else
                    return "true";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Results arriving after the activity has begun finishing are ignored, so no dialogs
            // or activities start from a closing screen.
            if (isFinishing())
                return;
            if (isSubmit) {
                dismissProgressDialog();
                if (result.equals("true")) {
                    // Non-course: the submitted id is recorded on AssessmentDetailActivity. A live
                    // test then shows instant analytics or a success dialog carrying the
                    // post-submit or default message; other types go straight to analytics.
                    if (!isCourseAssessment) {
                        AssessmentDetailActivity.lastSubmittedAssessmentId = assessmentId;
                        if (assessmentType.equalsIgnoreCase("live")) {
                            String submitMessage;
                            if (assessmentManager.getPostSubmitMessage() == null || assessmentManager.getPostSubmitMessage().isEmpty()) {
                                submitMessage = app.getLocalizedString(R.string.answerssubmitted,"answerssubmitted");

                            } else {
                                submitMessage = assessmentManager.getPostSubmitMessage();


                            }
                            if (instantReport) {
                                openAssessmentAnalytics();
                            } else {
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(app.getLocalizedString(R.string.successfully_submitted, "successfully_submitted"))
                                        .setMessage(submitMessage).setCancelable(true)
                                        .setPositiveButton(app.getLocalizedString(R.string.ok, "ok"),
                                                (di, i) -> {
                                                        assessmentManager.reset();
                                                        di.dismiss();
                                                        finish();
                                                    })
                                        .show();
                            }
                        } else {
                            openAssessmentAnalytics();
                        }
                    } else {
                        // Course: minute reporting stops first. A live test shows a success dialog
                        // that cannot be cancelled, subjective questions get their own message,
                        // and the rest open analytics with IS_COMPLETED false after the session is
                        // cleared.
                        stopMinuteTimer();
                        if (assessmentType.equalsIgnoreCase("live")) {
                            String submitMessage;
                            if (assessmentManager.getPostSubmitMessage() == null || assessmentManager.getPostSubmitMessage().isEmpty()) {
                                submitMessage = app.getLocalizedString(R.string.answerssubmitted, "answerssubmitted");
                            } else {
                                submitMessage = assessmentManager.getPostSubmitMessage();
                            }
                            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                    .setTitle(app.getLocalizedString(R.string.successfully_submitted, "successfully_submitted"))
                                    .setMessage(submitMessage).setCancelable(false)
                                    .setPositiveButton(app.getLocalizedString(R.string.ok, "ok"),
                                            (di, i) -> {
                                                    assessmentManager.reset();
                                                    di.dismiss();
                                                    finish();
                                                }).show();
                        } else {
                            if(assessmentManager.hasSubjectiveQuestions()){
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(app.getLocalizedString(R.string.successfully_submitted, "successfully_submitted"))
                                        .setMessage(app.getLocalizedString(R.string.subjective_question_on_submit_msg, "subjective_question_on_submit_msg")).setCancelable(false)
                                        .setPositiveButton(app.getLocalizedString(R.string.ok, "ok"),
                                                (di, i) -> {
                                                    assessmentManager.reset();
                                                    di.dismiss();
                                                    finish();
                                                }).show();
                                return;
                            }
                            Intent intent = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
                            intent.putExtra("ASSESSMENT_id", assessmentId);
                            intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                            intent.putExtra("ASSESSMENT_TYPE", assessmentType);
                            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                            intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                            intent.putExtra("COURSE_ID", courseId);
                            intent.putExtra("COURSE_TYPE", courseType);
                            intent.putExtra("INDEX", sectionIndex);
                            intent.putExtra("IS_COMPLETED", false);
                            intent.putExtra("BOOKMARK_SUPPORT", assessmentManager.isBookmarkSupported());
                            intent.putExtra("IS_LIVE_TEST", assessmentType.equals("livetest"));
                            assessmentManager.clear();
                            AssessmentPlayerActivity2.this.startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();

                }
            } else {
                // A token mismatch during a save clears the session, logs the user out and closes
                // the screen.
                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    assessmentManager.clear();
                    AppUtils.logout(AssessmentPlayerActivity2.this);
                    finish();
                } else if (failureCount == 1) {
                    if (result.equals("true")) {
                    } else if (result.equals("false")) {
                        Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                                Toast.LENGTH_LONG).show();
                    } else if (result.equals("no_internet")) {
                        Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.no_internet_message_while_submitting_test, "no_internet_message_while_submitting_test"),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Before a final submit, autosave and the countdown stop, so neither can fire during
            // or after submission. The progress dialog is created once and reused by later
            // submits.
            if (isSubmit) {
                stopAutoSave();
                if (countDownTimer != null)
                    countDownTimer.cancel();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AssessmentPlayerActivity2.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(app.getLocalizedString(R.string.saving, "saving"));

                }
                if(!progressDialog.isShowing())
                    progressDialog.show();
            }
        }

    }

    /**
     * Each 30-second tick starts a new thread, which launches a save only while the activity is
     * resumed; onPause clears isResumed.
     */
    public void createAutoSaveTask() {
        autoSaveTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(this::saveIfAttempting).start();
            }

            private void saveIfAttempting() {
                if (isResumed)
                    new SubmitAnswersTask(false)
                            .execute();
            }
        };
    }

    /**
     * Returns whether any element equals the given string. Elements of another type, such as
     * numbers, never match, and an empty array gives false.
     */
    public boolean containsAnswer(JSONArray array, String optionId) {
        boolean status = false;
        for (int j = 0; j < array.length(); j++) {
            try {
                if (array.get(j).equals(optionId))
                    status = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }


    /**
     * Each 60-second tick resets lastActivityTime on the UI thread and reports a full 60 seconds
     * from the timer thread, so a later pause reports only the remainder.
     */
    public void createMinuteTask() {
        minuteTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(this::updateLastActivity);
                saveTimeSpent(60);
            }
            private void updateLastActivity(){
                lastActivityTime = System.currentTimeMillis();
            }
        };
    }

    /**
     * The counters are updated before the page changes, so onPageSelected finds currentPageNo
     * already equal to position + 1 and examines previousPageNo.
     */
    public void goToPage(int index) {
        previousPageNo = currentPageNo;
        currentPageNo = index + 1;
        questionPager.setCurrentItem(index);
    }

    /**
     * Returns the elements of the first array, compared as strings, that do not appear in the
     * second; a null second array leaves the first unchanged. removeAll drops every occurrence, so
     * repeated values in the first array all go when the second contains them.
     */
    public JSONArray differenceOf(JSONArray arrayOne, JSONArray arrayTwo) {
        try {
            ArrayList<String> superList = new ArrayList<>();
            for (int i = 0; i < arrayOne.length(); i++) {
                superList.add(arrayOne.get(i).toString());
            }
            ArrayList<String> subList = new ArrayList<>();
            if (arrayTwo != null) {
                for (int i = 0; i < arrayTwo.length(); i++) {
                    subList.add(arrayTwo.get(i).toString());
                }
            }
            // Removing the other list's items from the super list;
            // the remaining elements are the differences between the lists
            superList.removeAll(subList);
            return new JSONArray(superList);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        // Reached only after a JSONException; the first array is returned as it was.
        return arrayOne;
    }

    /**
     * Any report still running is cancelled, then a new one starts with the description and the
     * current page's question id.
     */
    @Override
    public void onErrorReport(String description) {
        if (this.errorTask != null) {
            this.errorTask.cancel(true);
        }
        String question = questionPagerAdapter.getQuestionId(questionPager.getCurrentItem());
        this.errorTask = new ErrorReportTask();
        this.errorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, description, question);

    }

    /**
     * Posts a question error report for the assessment. It returns "true", "false" or
     * "no_internet", and closes the report dialog on success or no network while keeping it open
     * after a server failure so the user can retry.
     */
    public class ErrorReportTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                    return "no_internet";
                } else {
                    Map<String, String> request = new HashMap<>();
                    request.put("title", assessmentTitle);
                    // Once instructions are accepted, the question id goes as "qid"; before that,
                    // the 1-based page counter goes as "qno".
                    request.put(sessionManager.isInstructionsAccepted() ? "qid" : "qno", sessionManager.isInstructionsAccepted() ? params[1] : String.valueOf(currentPageNo));
                    request.put("description", params[0]);
                    HttpResponse response = ApiClient.post("/assessments/" + assessmentId + "/errorReport", request);
                    if (response.getStatusCode() == 200) {
                        return "true";
                    } else {
                        return "false";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (reportDialog != null) {
                reportDialog.hideProgress();
            }
            switch (result) {
                case "true":
                    if (reportDialog != null) {
                        reportDialog.dismiss();
                    }
                    Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.error_reported_msg, "error_reported_msg")
                            , Toast.LENGTH_SHORT).show();
                    break;
                case "false":
                    Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong")
                            , Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    if (reportDialog != null) {
                        reportDialog.dismiss();
                    }
                    Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2")
                            , Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Shows the answered, skipped and not-visited counts with continue and submit buttons. Preview
     * mode only shows a toast. The dialog cannot be cancelled by touch or back, so one of its
     * buttons must close it.
     */
    public void showResultDialog() {
        if (assessmentManager.isPreviewMode()) {
            Toast.makeText(this, getString(R.string.preview_mode_action_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        // A play icon marks the timer while the summary is open; onResultDialogDismissed restores
        // the pause icon.
        this.timerView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_play), null, null, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.assessment_result_dialog);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView answeredCountView = dialog.findViewById(R.id.answered_text_count);
        TextView skippedCountView = dialog.findViewById(R.id.skipped_text_count);
        TextView unattemptedCountView = dialog.findViewById(R.id.unattempted_text_count);
        TextView notvisitedLabel = dialog.findViewById(R.id.not_visited_label);
        TextView answeredLabel = dialog.findViewById(R.id.answered_label);
        TextView skippedLabel = dialog.findViewById(R.id.skipped_label);
        TextView timeLeftLabel = dialog.findViewById(R.id.time_left_textview);
        Button continueBtn = dialog.findViewById(R.id.continue_test);
        Button submitButton = dialog.findViewById(R.id.submit_test);
        TextView submitMsg = dialog.findViewById(R.id.submit_msg);
        submitMsg.setText(app.getLocalizedString(R.string.assessment_result_alert, "assessment_result_alert"));
        submitButton.setText(app.getLocalizedString(R.string.submit, "submit"));
        notvisitedLabel.setText(app.getLocalizedString(R.string.notvisited, "notvisited"));
        answeredLabel.setText(app.getLocalizedString(R.string.answered, "answered"));
        skippedLabel.setText(app.getLocalizedString(R.string.skipped, "skipped"));

        if(hideNotVisited)
            dialog.findViewById(R.id.not_visited_container).setVisibility(View.GONE);

        if(isCourseAssessment){
            if(timeLimit > 0 && timerView.getVisibility() == View.VISIBLE) {
                timeLeftLabel.setVisibility(View.VISIBLE);
                timeLeftLabel.setText(app.getFormattedString(R.string.test_time_left_label, "test_time_left_label", timerView.getText().toString()));
            }else
                timeLeftLabel.setVisibility(View.GONE);
            // Submitting is blocked until the minimum time is met. Example: a 10-minute minimum
            // with 420 seconds taken compares 600 > 420, so submit is hidden and a red alert
            // replaces the message.
            int minSubmitTime = assessmentManager.getMinSubmitTime();
            if(minSubmitTime > 0 && minSubmitTime * 60 > timeTakenSecs ){
                submitButton.setVisibility(View.GONE);
                submitMsg.setText(app.getFormattedString(R.string.test_min_time_alert, "test_min_time_alert", minSubmitTime));
                submitMsg.setTextColor(getResources().getColor(R.color.galridex_red_light));
            }
        }
        continueBtn.setOnClickListener(v ->
                onTimeDialogContinue(dialog, v)
        );
        submitButton.setOnClickListener(v ->
                onSubmitConfirmClicked(dialog, v)
        );
        // The remaining-time text is set for every assessment, while the label's visibility is
        // changed only in the course branch above.
        timeLeftLabel.setText(app.getFormattedString(R.string.test_time_left_label, "test_time_left_label", timerView.getText().toString()));
        answeredCountView.setText(String.valueOf(answeredCount));
        skippedCountView.setText(String.valueOf(skippedCount));
        unattemptedCountView.setText(String.valueOf(unattemptedCount));
        dialog.setOnDismissListener(dismissedDialog ->
                onResultDialogDismissed(dismissedDialog)
        );
        dialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Autosave first runs 30 seconds after start and then every 30 seconds; bookmark and preview
     * sessions are never autosaved.
     */
    public void startAutoSave() {
        if (!isBookmarkMode && !assessmentManager.isPreviewMode()) {
            autoSaveTimer = new Timer();
            createAutoSaveTask();
            autoSaveTimer.schedule(autoSaveTask, 30000, 30000);
        }
    }

    /**
     * Resets the unreported interval and schedules the minute report, first after 60 seconds and
     * then every 60 seconds.
     */
    public void startMinuteTimer() {
        if (!isBookmarkMode && !assessmentManager.isPreviewMode()){
            minuteTimer = new Timer();
            lastActivityTime = System.currentTimeMillis();
            createMinuteTask();
            minuteTimer.schedule(minuteTask, 60000, 60000);
        }
    }

    /**
     * Uses the same mode check as startAutoSave; in bookmark or preview mode no timer was created,
     * so there is nothing to cancel.
     */
    public void stopAutoSave() {
        if (!isBookmarkMode && !assessmentManager.isPreviewMode()) {
            if (autoSaveTimer != null) {
                autoSaveTimer.cancel();
                autoSaveTimer = null;
            }
        }
    }

    public void stopMinuteTimer() {
        if (!isBookmarkMode && !assessmentManager.isPreviewMode() ) {
            if(minuteTimer != null){
                minuteTimer.cancel();
                minuteTimer = null;
            }
        }
    }

    /**
     * Opening the drawer rebuilds its static question list unless in revise mode, but always after
     * a language change; the flag is cleared so the next open does not rebuild again.
     */
    public void toggleDrawer() {
        if (!drawerOpen) {
            drawerOpen = true;
            drawerLayout.openDrawer(Gravity.START);
            if (!reviseMode || languageChanged) {
                languageChanged = false;
                AssessmentLeftFragment2.refreshList();
            }
        } else {
            drawerOpen = false;
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Loads the session from AssessmentManager, then configures the layout for bookmark, revise or
     * normal mode. It wires the buttons, spinner and page listener, and starts the countdown or
     * shows the instructions dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_player2);
        app = ApplicationLevel.getInstance();
        sessionManager = PreferenceHelper.getInstance(this);
        // The screen stays on during the test, and secure-screen mode blocks screenshots and
        // recents previews.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (app.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(getResources().getColor(R.color.dark_grey));

        // Turns off StrictMode thread-policy checks for the main thread, so disk or network work
        // done there is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.reviseIcon = findViewById(R.id.assessment_revise_icon);
        this.languageIcon = findViewById(R.id.change_language_icon);
        ImageView reportIcon = findViewById(R.id.report_question_icon);
        this.timerView = findViewById(R.id.assessment_timer);
        this.submitButton = findViewById(R.id.submit_button_main);
        this.nextButton = findViewById(R.id.next_button);
        this.prevButton = findViewById(R.id.prev_button);
        this.checkButton = findViewById(R.id.check_button);
        this.questionPager = findViewById(R.id.questionViewPager);
        this.bottomContainer = findViewById(R.id.bottom_container);
        this.objectiveSpinner = findViewById(R.id.objective_spinner);
        this.overlayContainer = findViewById(R.id.overlay_container);
        this.disabledText = findViewById(R.id.question_disabled_text);

        checkAnswerText = app.getLocalizedString(R.string.check_answer, "check_answer");
        this.checkButton.setText(checkAnswerText);
        this.submitButton.setText(app.getLocalizedString(R.string.submit, "submit"));
        this.nextButton.setText(app.getLocalizedString(R.string.next, "next"));
        this.prevButton.setText(app.getLocalizedString(R.string.previous, "previous"));

        assessmentManager = AssessmentManager.getInstance();
        // A recreated activity keeps its chosen language; a fresh start uses the default.
        if (savedInstanceState != null) {
            language = savedInstanceState.getString("LANGUAGE_KEY");
        } else {
            language = "def";
        }
        
        currentPageNo = 1;
        previousPageNo = 1;
        // The static counts start clean for each launch: every question begins as unattempted.
        answeredCount = 0;
        skippedCount = 0;
        unattemptedCount = assessmentManager.getQuestionCount();
        // With no questions, only a toast is shown and the rest of setup is skipped, leaving no
        // adapter, listeners or timers.
        if(unattemptedCount == 0) {
            Toast.makeText(this, app.getLocalizedString(R.string.no_question_in_assessment_msg, "no_question_in_assessment_msg"), Toast.LENGTH_SHORT).show();
            return;
        }

        assessmentType = assessmentManager.getAssessmentType();
        instantReport = assessmentManager.isInstantReport();
        reviseMode = assessmentManager.isReviseMode();
        isCourseAssessment = assessmentManager.isCourseAssessment();
        isCourseDownloaded = assessmentManager.isCourseDownloaded();
        isControlledFlow = assessmentManager.isControlledFlow();
        courseId = assessmentManager.getCourseId();
        sectionIndex = assessmentManager.getIndex();
        assessmentTitle = assessmentManager.getTitle();
        assessmentId = assessmentManager.getAssessmentId();
        timeLimit = assessmentManager.getTimeLimit();
        savedTime = assessmentManager.getSavedTime();
        sessionStartTime = assessmentManager.getStartTime();
        courseType = assessmentManager.getCourseType();
        languages = assessmentManager.getLanguages();
        hideNotVisited = assessmentManager.isHideNotVisited();
        isBookmarkMode = assessmentManager.isBookmarkMode();
        bookmarkKey = assessmentManager.getBookmarkKey();
        trackPageViews = this.assessmentManager.isTrackPageViews();

        // Two or more language entries enable switching. The icon is also enabled per question,
        // depending on isMultilingual.
        if (this.languages.size() > 1) {
            multiLanguage = true;
        }

        // The adapter takes this activity as its callback, and the page count it reports decides
        // the first-page and last-page cases in the navigation methods.
        this.questionPagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(), this, this);
        this.questionPager.setAdapter(this.questionPagerAdapter);
        pageCount = questionPagerAdapter.getCount();

        // Bookmark mode shows one question with "next bookmark" navigation and a locked drawer.
        // With several languages, the top bar keeps only the language icon; otherwise the top bar
        // is hidden.
        if(isBookmarkMode){
            if(multiLanguage){
                this.languageIcon.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.INVISIBLE);
                this.reviseIcon.setVisibility(View.GONE);
                this.timerView.setVisibility(View.INVISIBLE);
            }else{
                findViewById(R.id.top_container).setVisibility(View.GONE);
            }

            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.spinner_container).setVisibility(View.GONE);
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setText(app.getLocalizedString(R.string.next_bookmark, "next_bookmark"));
            QuestionEntity questionEntity = assessmentManager.getQuestion(0);
            // A subjective question has no check step, so next is offered directly, with a remark
            // and the blue review colour set.
            if(questionEntity.getQuestionType().equals("subjective")){
                nextButton.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);
                questionEntity.setSolutionRemark(app.getLocalizedString(R.string.subjective_question_remark, "subjective_question_remark"));
                questionEntity.setReviseListColor(getResources().getColor(R.color.galridex_blue));
            }else{
                nextButton.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
            }

            bottomContainer.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }else if (reviseMode) {
            reviseIcon.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.INVISIBLE);
            questionPager.setPagingEnabled(true);
            updateNavigationSimple(0);
        } else {
            bottomContainer.setVisibility(View.VISIBLE);
            // A single-question test offers submit immediately; longer tests show it from the last
            // page through updateSubmitButton or updateNavigation.
            if(pageCount == 1){
                submitButton.setVisibility(View.VISIBLE);
            }else{
                submitButton.setVisibility(View.INVISIBLE);
            }
            // With not-visited questions hidden, swiping is off and the drawer and spinner are
            // unavailable, so the check and next buttons are the only way to move.
            if (hideNotVisited) {
                reviseIcon.setVisibility(View.INVISIBLE);
                questionPager.setPagingEnabled(false);
                findViewById(R.id.spinner_container).setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                updateNavigation(0);
            } else {
                reviseIcon.setVisibility(View.VISIBLE);
                questionPager.setPagingEnabled(true);
                updateNavigationSimple(0);
            }
        }

        // The first objective is taken as selected, so the list must not be empty; the listener's
        // first callback for position 0 then changes nothing.
        objectiveList = assessmentManager.getObjectives();
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, objectiveList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objectiveSpinner.setAdapter(spinnerAdapter);
        objectiveSpinner.setSelection(0);
        selectedObjective = objectiveList.get(0);
        // Choosing a different objective jumps to that objective's first question; choosing the
        // current one does nothing.
        objectiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String itemObjective = objectiveList.get(position);
                if (!itemObjective.equalsIgnoreCase(selectedObjective)) {
                    selectedObjective = itemObjective;
                    int index = assessmentManager.getObjectiveStartIndex(itemObjective);
                    goToPage(index);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if(!assessmentManager.isObjectiveFilterEnabled()) {
            objectiveSpinner.setVisibility(View.INVISIBLE);
        }

        // Parallel lists: display names, with "Default" for the "def" code, and the matching codes
        // in the map's iteration order.
        List<String> languages = new ArrayList<>();
        List<String> langCodes = new ArrayList<>();
        for (Map.Entry<String, String> entry : this.languages.entrySet()) {
            String langCode = entry.getKey();
            langCodes.add(langCode);
            languages.add(langCode.equals("def") ? "Default" : entry.getValue());
        }

        // The icon is shown whenever the test has several languages, but it is enabled only for
        // questions marked multilingual.
        if(multiLanguage) {
            this.languageIcon.setVisibility(View.VISIBLE);
            if(assessmentManager.getQuestion(0).isMultilingual()) {
                this.languageIcon.setEnabled(true);
                this.languageIcon.setAlpha(1.0f);
            }else {
                this.languageIcon.setEnabled(false);
                this.languageIcon.setAlpha(0.5f);
            }
        }
        else
            this.languageIcon.setVisibility(View.GONE);

        reportIcon.setOnClickListener(v ->
                onReportClicked(v)
        );
        submitButton.setOnClickListener(v ->
                onSubmitClicked(v)
        );
        nextButton.setOnClickListener(v ->
                onNextClicked(v)
        );
        checkButton.setOnClickListener(v ->
                onCheckClicked(v)
        );
        prevButton.setOnClickListener(v ->
                onPrevClicked(v)
        );
        languageIcon.setOnClickListener(v ->
                onLanguageClicked(languages, langCodes, v)
        );
        timerView.setOnClickListener(v ->
                onTimerClicked(v)
        );

        setupDrawer();

        // On each page change, the spinner syncs to the page's objective and the navigation and
        // language icon are updated. Views are optionally tracked, and a page left while still
        // not_visited becomes skipped in the drawer list and the static counts.
        this.questionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectObjective(assessmentManager.getObjective(position));
                if (!reviseMode) {
                    if (hideNotVisited) {
                        updateNavigation(position);
                    } else {
                        updateNavigationSimple(position);
                        updateSubmitButton(position);
                    }
                    if (multiLanguage) {
                        if(assessmentManager.getQuestion(position).isMultilingual()) {
                            languageIcon.setEnabled(true);
                            languageIcon.setAlpha(1.0f);
                        }else {
                            languageIcon.setEnabled(false);
                            languageIcon.setAlpha(0.5f);
                        }
                    }

                    if (trackPageViews) {
                        questionPagerAdapter.markViewed(position);
                    }
                    // a question left without an answer while still "not_visited" counts as skipped
                    if (currentPageNo == position + 1) {
                        // Example after goToPage(6) from page 3: previousPageNo is 3 and
                        // currentPageNo 7, so previousPageNo becomes 2, the index of the third
                        // question, the page that was left.
                        previousPageNo = previousPageNo - 1;
                        if (AssessmentLeftFragment2.questionList.get(previousPageNo).getQuestionStatus().equals("not_visited")) {
                            skippedCount += 1;
                            unattemptedCount -= 1;
                            AssessmentLeftFragment2.questionList.get(previousPageNo).setQuestionStatus("skipped");
                        }
                    } else if (currentPageNo < position + 1) {
                        // Forward example: currentPageNo 3 and position 3 examine index 2, the
                        // page left, then move currentPageNo to 4. Only one step is counted per
                        // callback.
                        previousPageNo = currentPageNo;
                        previousPageNo = previousPageNo - 1;
                        if (AssessmentLeftFragment2.questionList.get(previousPageNo).getQuestionStatus().equals("not_visited")) {
                            skippedCount += 1;
                            unattemptedCount -= 1;
                            AssessmentLeftFragment2.questionList.get(previousPageNo).setQuestionStatus("skipped");
                        }
                        currentPageNo++;
                    } else {
                        // Backward example: currentPageNo 3 and position 1 examine index 2, then
                        // move currentPageNo to 2.
                        previousPageNo = currentPageNo;
                        previousPageNo = previousPageNo - 1;
                        if (AssessmentLeftFragment2.questionList.get(previousPageNo).getQuestionStatus().equals("not_visited")) {
                            skippedCount += 1;
                            unattemptedCount -= 1;
                            AssessmentLeftFragment2.questionList.get(previousPageNo).setQuestionStatus("skipped");
                        }
                        currentPageNo--;
                    }
                }else{
                    // In revise mode only the navigation and page counters update; statuses and
                    // counts are left alone.
                    updateNavigationSimple(position);
                    if (currentPageNo == position + 1) {
                        previousPageNo = previousPageNo - 1;
                    } else if (currentPageNo < position + 1) {
                        previousPageNo = currentPageNo;
                        previousPageNo = previousPageNo - 1;
                        currentPageNo++;
                    } else {
                        previousPageNo = currentPageNo;
                        previousPageNo = previousPageNo - 1;
                        currentPageNo--;
                    }
                }
            }
        });

        // In revise mode there is no timer or submit. Otherwise the countdown starts at once only
        // if the instructions were already accepted.
        if(reviseMode){
            timerView.setVisibility(View.INVISIBLE);
            submitButton.setVisibility(View.GONE);
        } else {
            if (timeLimit > 0) {
                timerView.setVisibility(View.VISIBLE);
                countDownTimer = new ExamCountdownTimer(timeLimit, 1000);
                if (sessionManager.isInstructionsAccepted()) {
                    countDownTimer.start();
                }
            } else{
                timerView.setVisibility(View.INVISIBLE);
            }
            // Until the instructions are accepted, a dialog shows them with the course type and
            // whether the test is timed.
            if(!sessionManager.isInstructionsAccepted()) {
                InstructionsDialog instructionDialog = new InstructionsDialog();
                Bundle bundle = new Bundle();
                bundle.putString("ASSESSMENT_INSTRUCTION", assessmentManager.getInstructions());
                if(isCourseAssessment){
                    bundle.putString("COURSE_TYPE", courseType);
                }
                bundle.putBoolean("is_timer", (timeLimit > 0));
                instructionDialog.setArguments(bundle);
                instructionDialog.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Resets the shared question-view flags and cancels autosave, the static countdown and, for
     * course assessments, minute reporting, so no timer outlives this screen.
     */
    @Override
    public void onDestroy() {
        assessmentId = "";
        QuestionViewState.needsReset = true;
        QuestionViewState.isActive = false;
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if(isCourseAssessment) {
            stopMinuteTimer();
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Outside revise mode, pausing stops autosave, blocks any pending autosave tick, and for
     * course assessments reports the unreported seconds before stopping the minute timer.
     */
    @Override
    public void onPause() {
        if (!reviseMode) {
            isResumed = false;
            if (isCourseAssessment){
                reportElapsedTime();
                stopMinuteTimer();
            }
            stopAutoSave();
        }
        super.onPause();
    }

    /**
     * Resuming restarts autosave and, for course assessments, minute reporting from a fresh
     * interval.
     */
    @Override
    public void onResume() {
        if (!reviseMode) {
            isResumed = true;
            if (isCourseAssessment) {
                startMinuteTimer();
            }
            startAutoSave();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only the language is saved; everything else is reloaded from AssessmentManager on
        // recreation.
        super.onSaveInstanceState(bundle);
        bundle.putString("LANGUAGE_KEY", language);
    }

    /**
     * True only for a course assessment whose course is downloaded.
     */
    @Override
    public boolean isDownloadedCourse() {
        return isCourseAssessment && isCourseDownloaded;
    }

    /**
     * Questions are read-only when not-visited pages are hidden or in bookmark mode.
     */
    @Override
    public boolean isReadOnly() {
        return hideNotVisited || isBookmarkMode;
    }

    /**
     * Serves a web view request from encrypted course content, using the file name after the last
     * slash of the decoded URL. If no decrypt manager instance exists, one is made for this
     * request from the storage path. Any IO or crypto error gives null.
     */
    @Override
    public WebResourceResponse interceptRequest(String url) {

        CourseDecryptManager decryptManager = CourseDecryptManager.instance;
        url = URLDecoder.decode(url);
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        try {
            if(decryptManager != null) {
                return decryptManager.getResource(url, assessmentId, fileName);
            } else {
                String courseFolder = getStoragePath();
                // A storage path starting with "content" is a tree URI. The course folder is found
                // by exact name, or else as the first child whose name contains the course id;
                // otherwise the path is a plain directory.
                if(courseFolder.startsWith("content")) {
                    DocumentFile storageDir = DocumentFile.fromTreeUri(this, Uri.parse(courseFolder));
                    DocumentFile courseDir = storageDir.findFile(courseId);
                    if(courseDir == null) {
                        DocumentFile[] dirs = storageDir.listFiles();
                        if(dirs != null) {
                            for (DocumentFile dir:dirs) {
                                if(dir.getName().contains(courseId)) {
                                    courseDir = storageDir.findFile(dir.getName());
                                    break;
                                }
                            }
                        }
                    }
                    decryptManager = CourseDecryptManager.fromDocument(this, courseId, courseDir);
                } else {
                    decryptManager = CourseDecryptManager.fromPath(courseId, courseFolder);
                }
                return decryptManager.getResource(url, assessmentId, fileName);
            }
        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Records the question first, because RemoveFileTask reads currentQuestionId for the request
     * and for its local update.
     */
    @Override
    public void removeFile(String questionId) {
        this.currentQuestionId = questionId;
        new RemoveFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * SD-card courses live under the SD download path plus the course id; other courses add the
     * user id between the normal download path and the course id.
     */
    @Override
    public String getStoragePath() {
        return courseType.equalsIgnoreCase("sdcard") ? sessionManager.getDownloadPath("sdcard") + File.separator + courseId : sessionManager.getDownloadPath("normal") + File.separator + app.getUserId() + File.separator + courseId;
    }

    @Override
    public String getAssessmentId() {
        return assessmentId;
    }

    @Override
    public boolean isReviseMode() {
        return reviseMode;
    }

    /**
     * The pager index is passed as a string and parsed by the task.
     */
    @Override
    public void addBookmark(String pagerIndex) {
        new AddBookmarkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pagerIndex);
    }

    @Override
    public void removeBookmark(String pagerIndex) {
        new RemoveBookmarkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pagerIndex);
    }

    @Override
    public String getCourseId() {
        return courseId;
    }

    /**
     * Stores the target question, then opens a chooser; request code 1234 ties the result back to
     * onActivityResult.
     */
    @Override
    public void onChooseFile(String questionId) {
        this.currentQuestionId = questionId;
        Intent intent = AppUtils.getFileChooserIntent();
        startActivityForResult(
                Intent.createChooser(intent, app.getLocalizedString(R.string.select_file, "select_file")),
                1234);
    }

    /**
     * Reads the chosen file's display name and size from the content resolver and starts the
     * upload. A missing cursor, column or URI throws and is shown as an open-file error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1234 && resultCode == RESULT_OK) {
            try (Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null)) {
                Uri filePath = data.getData();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                long size = cursor.getLong(sizeIndex);
                String name = cursor.getString(nameIndex);
                uploadFile(filePath, size, name);
            } catch(Exception e) {
                Toast.makeText(this, app.getLocalizedString(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes an open drawer. In revise or bookmark mode, or while the exit prompt is
     * showing, it leaves normally; otherwise it opens a non-cancellable leave-or-continue prompt.
     */
    @Override
    public void onBackPressed() {
        if(this.drawerLayout.isDrawerOpen(Gravity.START)) {
            toggleDrawer();
        } else if (reviseMode || exitDialogShowing || isBookmarkMode) {
            super.onBackPressed();
        } else {
            exitDialogShowing = true;
            String msg = isCourseAssessment ? app.getLocalizedString(R.string.cancel_test_alert_course, "cancel_test_alert_course")
                    : app.getLocalizedString(R.string.cancel_test_alert, "cancel_test_alert");
            // The negative button cancels the test and the positive button continues it; both keep
            // their text as written instead of all caps.
            final AlertDialog exitDialog = new AlertDialog.Builder(AssessmentPlayerActivity2.this).setTitle(app.getLocalizedString(R.string.cancel_test_label, "cancel_test_label")).setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton(app.getLocalizedString(R.string.cancel_test_label, "cancel_test_label"), (di, i) ->
                            onCancelTestConfirmed(di, i) )
                    .setPositiveButton(app.getLocalizedString(R.string.continue_label, "continue_label"), (dialog, i) ->
                                    onCancelTestDismissed(dialog, i)
                            )
                    .create();
            exitDialog.show();
            Button positiveButton = exitDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setAllCaps(false);
            negativeButton.setAllCaps(false);
        }
    }

    /**
     * Sets buttons for check-first navigation. Next appears only after the question's instant
     * solution is visible; before that, check is shown. On the last question, a visible solution
     * turns check into submit and shows the main submit button.
     */
    public void updateNavigation(int currentPage) {

        boolean isInstantVisible = assessmentManager.getQuestion(currentPage).isShowInstantSolution();
        boolean firstQuestion = currentPage == 0;
        boolean lastQuestion = currentPage == (pageCount - 1);

        if (firstQuestion && lastQuestion) {
            this.prevButton.setVisibility(View.INVISIBLE);
            this.nextButton.setVisibility(View.GONE);
            this.checkButton.setVisibility(View.VISIBLE);
            if (isInstantVisible) {
                this.checkButton.setText(app.getLocalizedString(R.string.submit, "submit"));
            } else {
                this.checkButton.setText(checkAnswerText);
            }
        } else if (firstQuestion) {
            this.prevButton.setVisibility(View.INVISIBLE);
            if(isInstantVisible) {
                this.nextButton.setVisibility(View.VISIBLE);
                this.checkButton.setVisibility(View.GONE);
            } else {
                this.nextButton.setVisibility(View.GONE);
                this.checkButton.setVisibility(View.VISIBLE);
            }
        } else if (lastQuestion) {
            this.prevButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.GONE);
            this.checkButton.setVisibility(View.VISIBLE);
            if (isInstantVisible) {
                this.checkButton.setText(app.getLocalizedString(R.string.submit, "submit"));
                this.submitButton.setVisibility(View.VISIBLE);
            } else {
                this.checkButton.setText(checkAnswerText);
                this.submitButton.setVisibility(View.INVISIBLE);
            }
        } else {
            this.prevButton.setVisibility(View.VISIBLE);
            if(isInstantVisible) {
                this.nextButton.setVisibility(View.VISIBLE);
                this.checkButton.setVisibility(View.GONE);
            } else {
                this.nextButton.setVisibility(View.GONE);
                this.checkButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Sets buttons for free navigation. Check is hidden in revise mode or when not-visited pages
     * are shown, and a one-page test hides the whole bottom bar.
     */
    public void updateNavigationSimple(int currentPage) {
        if (reviseMode || !hideNotVisited)
            this.checkButton.setVisibility(View.GONE);

        boolean firstQuestion = currentPage == 0;
        boolean lastQuestion = currentPage == (pageCount - 1);

        if (firstQuestion && lastQuestion) {
            bottomContainer.setVisibility(View.GONE);
        } else if (firstQuestion) {
            this.prevButton.setVisibility(View.INVISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        } else if (lastQuestion) {
            this.prevButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.INVISIBLE);
        } else {
            this.prevButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the spinner to a page's objective. selectedObjective is set first, so the listener
     * fired by setSelection sees no change and does not jump pages again. Unknown objectives leave
     * the spinner unchanged.
     */
    public void selectObjective(String objective) {
        if (objective.equalsIgnoreCase(selectedObjective))
            return;

        int index = -1;
        for (int i = 0; i < objectiveList.size(); i++) {
            if (objectiveList.get(i).equalsIgnoreCase(objective)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            selectedObjective = objective;
            objectiveSpinner.setSelection(index);
        }
    }

    /**
     * Shows submit on the last page; moving back from the last page leaves it visible.
     */
    public void updateSubmitButton(int pageNo) {
        if (reviseMode)
            submitButton.setVisibility(View.INVISIBLE);
        else if (pageNo == pageCount - 1) {
            submitButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read by the question pages to pick the text language; "def" means the default.
     */
    @Override
    public String getLanguage() {
        return language;
    }

}
