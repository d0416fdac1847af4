/*
 * Holds one assessment in a process-wide singleton. load() parses the server JSON into a flat
 * QuestionEntity list, an answers object keyed by question id, the uploaded files and the distinct
 * objectives. It also fills AssessmentLeftFragment2.questionList with one status per question. The
 * player then writes answers through setAnswer and setUploadedFile, which keep those statuses and
 * the player's static counters in step, and reads its settings from the "galridex:resource"
 * object. Position-based methods index the lists directly, so load must run before them; clear()
 * and reset() undo the state at two depths.
 */
package common;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.OptionEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.entities.QuestionStatusEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The assessment being taken or reviewed, held in memory between the screen that loads it
 * (AssessmentInstructionActivity, SolutionLoadTask, NextBookmarkTask), the player and the report.
 * Questions are kept flat in pager order (groups expanded), in step with
 * AssessmentLeftFragment2.questionList. Answers are {questionId: [optionId or text, ...]}, an
 * entry per question (empty = not answered).
 * <p>
 * clear() ends the attempt (modes and times) but keeps the questions, answers and JSON, so a save
 * started just before still sends the answers and the report's local "view solution" still finds
 * the questions; reset() wipes everything.
 */
public class AssessmentManager {

    /**
     * Every screen reads and writes this one instance, so no activity has its own copy of the
     * assessment.
     */
    private static final AssessmentManager instance = new AssessmentManager();

    /**
     * Settings are read from its "galridex:resource" child through resource(), and
     * getAssessmentJson hands out this same object.
     */
    private JSONObject assessmentJson = new JSONObject();
    /** Null when nothing is loaded: the player's save then posts nothing. */
    private JSONObject userAnswers;
    /** The uploaded file of each file question, as the server returned it. */
    private JSONObject uploadedFiles = new JSONObject();
    /**
     * Indexed by pager position. Position i here and position i in
     * AssessmentLeftFragment2.questionList describe the same question, because add() appends to
     * both together and reset() clears both.
     */
    private final ArrayList<QuestionEntity> questions = new ArrayList<>();
    /** The questions' objectives in pager order, each once. */
    private final ArrayList<String> objectives = new ArrayList<>();
    /**
     * load passes each string through text(), so these are "" rather than null and callers such as
     * isCourseAssessment can call isEmpty directly.
     */
    private String assessmentId = "";
    private String title = "";
    private String courseId = "";
    private String courseType = "";
    private String index = "";
    private String bookmarkKey = "";
    private boolean courseDownloaded;
    private boolean controlledFlow;
    private boolean bookmarkSupported;
    /**
     * setSolutionMode sets reviseMode, and setBookmarkMode sets bookmarkMode and bookmarkKey;
     * clear() returns all three to false or "".
     */
    private boolean reviseMode;
    private boolean bookmarkMode;
    /**
     * Wall-clock ms taken when load() finishes; clear() zeroes it along with savedTime.
     */
    private long startTime;
    private long savedTime;

    public static AssessmentManager getInstance() {
        return instance;
    }

    /**
     * Takes a loaded assessment: flattens its questions with their correct options from the
     * answer key, restores the saved answers ("savedAnswers"), files
     * ("savedFiles") and bookmarks ("bookmarks", {questionId: bookmarkId}) and fills the drawer
     * list. The attempt's clock starts now; "savedTime" (ms) is time spent in earlier sessions.
     */
    public void load(JSONObject json, String assessmentId, String title, String courseId, String courseType,
                     String index, boolean courseDownloaded, boolean controlledFlow, boolean bookmarkSupported)
            throws JSONException {
        // Resetting first keeps questions of an earlier assessment out of both lists, including
        // the shared drawer list.
        reset();
        assessmentJson = json;
        this.assessmentId = text(assessmentId);
        this.title = text(title);
        this.courseId = text(courseId);
        this.courseType = text(courseType);
        this.index = text(index);
        this.courseDownloaded = courseDownloaded;
        this.controlledFlow = controlledFlow;
        this.bookmarkSupported = bookmarkSupported;
        JSONObject resource = resource();
        // Built before the questions are walked so add() can look up each question's correct
        // options by id. A missing "galridex:answers" leaves it empty, and every question then
        // gets an empty correct list.
        JSONObject answerKey = new JSONObject();
        JSONObject answers = resource.optJSONObject("galridex:answers");
        JSONArray answerList = answers == null ? null : answers.optJSONArray("answer");
        // The null check sits in the loop condition, so a missing "answer" array runs the loop
        // zero times.
        for (int i = 0; answerList != null && i < answerList.length(); i++) {
            JSONObject answer = answerList.getJSONObject(i);
            answerKey.put(answer.getString("questionId"), correctOptions(answer.getJSONObject("correctOptions")));
        }
        JSONObject saved = json.optJSONObject("savedAnswers");
        JSONObject files = json.optJSONObject("savedFiles");
        // Replaced, not merged, so files from an earlier load never carry over; a missing
        // "savedFiles" gives an empty object.
        uploadedFiles = files == null ? new JSONObject() : files;
        JSONObject bookmarks = json.optJSONObject("bookmarks");
        // Created before add() runs so that every loaded question id ends up with an answer array,
        // possibly empty.
        userAnswers = new JSONObject();
        // Unlike the answer key, "galridex:questions" and its "question" array are required:
        // getJSONObject and getJSONArray throw JSONException when either is missing, and load then
        // ends with no questions.
        JSONArray list = resource.getJSONObject("galridex:questions").getJSONArray("question");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            // A group is expanded in place and its object is passed to each child's entity; plain
            // questions get null. For example [q1, group{q2, q3}, q4] gives positions 0 to 3 as
            // q1, q2, q3, q4.
            if (item.optBoolean("questiongroup")) {
                JSONArray group = item.getJSONArray("question");
                for (int j = 0; j < group.length(); j++) {
                    add(group.getJSONObject(j), item, answerKey, saved, bookmarks);
                }
            } else {
                add(item, null, answerKey, saved, bookmarks);
            }
        }
        // optLong yields 0 when "savedTime" is absent, so a first session counts no earlier time.
        savedTime = json.optLong("savedTime");
        // Taken after all parsing, so the clock starts when the questions are ready.
        startTime = System.currentTimeMillis();
    }

    private void add(JSONObject question, JSONObject group, JSONObject answerKey, JSONObject saved,
                     JSONObject bookmarks) throws JSONException {
        // "_id" is required. The same id keys the answer key, the saved answers, the bookmarks and
        // userAnswers.
        String id = question.getString("_id");
        JSONArray correct = answerKey.optJSONArray(id);
        QuestionEntity entity = new QuestionEntity(question, group, correct == null ? new JSONArray() : correct);
        // A question with no saved entry still gets an empty array, so getAnswer and the answers
        // sent later have an entry for it.
        JSONArray answer = saved == null ? null : saved.optJSONArray(id);
        answer = answer == null ? new JSONArray() : answer;
        userAnswers.put(id, answer);
        // optString gives "" for a question without a bookmark; that clears the flag and stores an
        // empty id.
        String bookmarkId = bookmarks == null ? "" : bookmarks.optString(id);
        entity.setBookmark(!bookmarkId.isEmpty());
        entity.setBookMarkId(bookmarkId);
        questions.add(entity);
        // The status starts as "answered" when a saved answer exists and "not_visited" otherwise.
        // setAnswer compares these exact strings to decide which counter to move.
        AssessmentLeftFragment2.questionList.add(new QuestionStatusEntity(answer.length() > 0 ? "answered" : "not_visited"));
        // Keeps first-seen order and drops repeats: objectives A, B, A, C give [A, B, C].
        if (!objectives.contains(entity.getObjective())) {
            objectives.add(entity.getObjective());
        }
    }

    /** The answer key's "option": one id, an array of ids or {option: id}. */
    private static JSONArray correctOptions(JSONObject correctOptions) throws JSONException {
        // opt returns null for a missing key, which yields an empty array. Examples: "o2" gives
        // ["o2"], {"option": "o2"} gives ["o2"], and ["o1", "o3"] is returned as the same array
        // object.
        Object option = correctOptions.opt("option");
        if (option instanceof JSONArray) {
            return (JSONArray) option;
        }
        JSONArray result = new JSONArray();
        if (option instanceof JSONObject) {
            result.put(((JSONObject) option).getString("option"));
        } else if (option != null) {
            // Numbers and other scalars become their string form, because contains() compares
            // option ids as strings.
            result.put(option.toString());
        }
        return result;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * The empty fallback makes every setting getter return its default (false, "" or 0) when
     * nothing is loaded.
     */
    private JSONObject resource() {
        JSONObject resource = assessmentJson.optJSONObject("galridex:resource");
        return resource == null ? new JSONObject() : resource;
    }

    /**
     * Records the answer of the question at the position and moves it between "answered" and
     * the other states, keeping the player's counters in step.
     */
    public void setAnswer(int position, JSONArray answer) throws JSONException {
        // position must be valid in both questions and questionList; the new answer replaces
        // whatever was stored for that question.
        userAnswers.put(questions.get(position).getQuestionId(), answer);
        QuestionStatusEntity status = AssessmentLeftFragment2.questionList.get(position);
        // Example: an answer arriving for a "not_visited" question moves unattemptedCount down 1
        // and answeredCount up 1. Clearing an answered question moves answeredCount down 1,
        // skippedCount up 1 and sets "skipped". A non-empty answer over an answered one, or an
        // empty answer over an unanswered one, moves no counter.
        boolean wasAnswered = status.getQuestionStatus().equals("answered");
        if (answer.length() > 0 && !wasAnswered) {
            // Any status other than "answered" and "not_visited" is counted as skipped here.
            if (status.getQuestionStatus().equals("not_visited")) {
                AssessmentPlayerActivity2.unattemptedCount--;
            } else {
                AssessmentPlayerActivity2.skippedCount--;
            }
            AssessmentPlayerActivity2.answeredCount++;
            status.setQuestionStatus("answered");
        } else if (answer.length() == 0 && wasAnswered) {
            AssessmentPlayerActivity2.answeredCount--;
            AssessmentPlayerActivity2.skippedCount++;
            status.setQuestionStatus("skipped");
        }
    }

    /**
     * Returns an empty array for an unknown id or before load (userAnswers null), so callers can
     * always call length().
     */
    public JSONArray getAnswer(String questionId) {
        JSONArray answer = userAnswers == null ? null : userAnswers.optJSONArray(questionId);
        return answer == null ? new JSONArray() : answer;
    }

    /** Stores the uploaded file and makes its name the question's answer. */
    public void setUploadedFile(String questionId, JSONObject file) throws JSONException {
        uploadedFiles.put(questionId, file);
        // Going through setAnswer moves the drawer status and counters as for any other answer.
        // The stored answer is only the file's "fileName".
        setAnswer(positionOf(questionId), new JSONArray().put(file.optString("fileName")));
    }

    public void removeUploadedFile(String questionId) {
        uploadedFiles.remove(questionId);
        try {
            // The empty answer turns an answered question back into a skipped one through
            // setAnswer.
            setAnswer(positionOf(questionId), new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The uploaded file of the question, or null. */
    public JSONObject getUploadedFile(String questionId) {
        return uploadedFiles.optJSONObject(questionId);
    }

    /**
     * Linear search in pager order; returns -1 when the id is not among the loaded questions.
     */
    private int positionOf(String questionId) {
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getQuestionId().equals(questionId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the question's solution: correct options green, a picked wrong one red, the remark
     * and the drawer colour of right (green), wrong (red) or skipped and subjective (blue).
     */
    public void showSolution(QuestionEntity question) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Colours are resolved on each call. The 0 below means no colour for an option that is
        // neither correct nor picked.
        int green = app.getResources().getColor(R.color.green_button);
        int red = app.getResources().getColor(R.color.red);
        JSONArray picked = getAnswer(question.getQuestionId());
        JSONArray correct = question.getCorrectOptions();
        for (OptionEntity option : question.getOptions()) {
            // Correct takes precedence over picked, so a picked correct option shows green and
            // only a picked wrong one shows red.
            option.setColor(contains(correct, option.getOptionId()) ? green
                    : contains(picked, option.getOptionId()) ? red : 0);
        }
        String type = question.getQuestionType();
        // An answer is right only if it has as many entries as the correct list and every picked
        // id is in that list. With correct [a, c], picked [a] is wrong and picked [c, a] is right.
        boolean right = picked.length() == correct.length();
        for (int i = 0; i < picked.length(); i++) {
            right &= contains(correct, picked.optString(i));
        }
        // Subjective and file questions are never marked right or wrong here, whatever was picked.
        if (type.equals("subjective") || type.equals("file")) {
            question.setSolutionRemark(app.getLocalizedString(R.string.subjective_question_remark, "subjective_question_remark"));
            question.setReviseListColor(app.getResources().getColor(R.color.galridex_blue));
        } else if (picked.length() == 0) {
            question.setSolutionRemark(app.getLocalizedString(R.string.skipped_question_remark, "skipped_question_remark"));
            question.setReviseListColor(app.getResources().getColor(R.color.galridex_blue));
        } else {
            question.setSolutionRemark(right ? app.getLocalizedString(R.string.right_question_remark, "right_question_remark")
                    : app.getLocalizedString(R.string.wrong_question_remark, "wrong_question_remark"));
            question.setReviseListColor(right ? green : red);
        }
        // Set for every question type, including subjective and skipped ones.
        question.setShowInstantSolution(true);
    }

    /**
     * Compares through optString, so numeric entries in the array match their text form.
     */
    public static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Solution mode is the player's revise mode: every question then shows its solution. */
    public void setSolutionMode(boolean solutionMode) {
        reviseMode = solutionMode;
        // Turning the mode off only clears the flag; solutions already shown stay set on the
        // entities.
        for (int i = 0; solutionMode && i < questions.size(); i++) {
            showSolution(questions.get(i));
        }
    }

    /** One bookmarked question; nextKey fetches the following bookmark ("" when none). */
    public void setBookmarkMode(String nextKey) {
        bookmarkMode = true;
        // text() turns a null key into "", the value that means no bookmark follows.
        bookmarkKey = text(nextKey);
    }

    /** Ends the attempt but keeps the questions, answers and JSON (see the class comment). */
    public void clear() {
        reviseMode = false;
        bookmarkMode = false;
        bookmarkKey = "";
        // With savedTime at 0, getTimeLimit returns the full limit until the next load.
        startTime = 0;
        savedTime = 0;
    }

    /** Wipes the assessment. */
    public void reset() {
        clear();
        assessmentJson = new JSONObject();
        // Set to null rather than empty, so getUserAnswers reports that nothing is loaded.
        userAnswers = null;
        uploadedFiles = new JSONObject();
        questions.clear();
        objectives.clear();
        // The shared drawer list is cleared too, so its positions stay aligned with questions.
        AssessmentLeftFragment2.questionList.clear();
        assessmentId = "";
        title = "";
        courseId = "";
        courseType = "";
        index = "";
        courseDownloaded = false;
        controlledFlow = false;
        bookmarkSupported = false;
    }

    public QuestionEntity getQuestion(int position) {
        return questions.get(position);
    }

    public int getQuestionCount() {
        return questions.size();
    }

    public JSONObject getAssessmentJson() {
        return assessmentJson;
    }

    public JSONObject getUserAnswers() {
        return userAnswers;
    }

    /** True when a subjective or file question has an answer: a grader must see the attempt. */
    public boolean hasSubjectiveQuestions() {
        for (QuestionEntity question : questions) {
            String type = question.getQuestionType();
            // A subjective or file question with no answer does not count.
            if ((type.equals("subjective") || type.equals("file")) && getAnswer(question.getQuestionId()).length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getAssessmentType() {
        return assessmentJson.optString("type");
    }

    public boolean isPreviewMode() {
        return assessmentJson.optBoolean("preview");
    }

    public boolean isInstantReport() {
        return resource().optBoolean("galridex:instantReport");
    }

    public boolean isHideNotVisited() {
        return resource().optBoolean("galridex:hideNotVisited");
    }

    public boolean isTrackPageViews() {
        return resource().optBoolean("galridex:trackPageViews");
    }

    public String getInstructions() {
        return resource().optString("galridex:instructions");
    }

    public String getPostSubmitMessage() {
        return resource().optString("galridex:postSubmitMessage");
    }

    /** Minutes that must pass before a course assessment can be submitted. */
    public int getMinSubmitTime() {
        return resource().optInt("galridex:minSubmitTime");
    }

    /**
     * The time left in ms: the limit ("galridex:timeLimit", minutes) less the time of earlier
     * sessions, at least one second once a limit is set; 0 when there is no limit.
     */
    public long getTimeLimit() {
        // Example: a "galridex:timeLimit" of 30 gives 1,800,000 ms. With savedTime 600,000 the
        // result is 1,200,000; with savedTime 2,000,000 the difference is negative and 1000 is
        // returned.
        long limit = resource().optLong("galridex:timeLimit") * 60000;
        return limit <= 0 ? 0 : Math.max(limit - savedTime, 1000);
    }

    public long getSavedTime() {
        return savedTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Language codes to names: "def" (the default texts) first, then "galridex:languages" in
     * their order, so the player's toggle between the first two meets them in that order.
     */
    public HashMap<String, String> getLanguages() {
        // The map must be a LinkedHashMap, even though the declared type is HashMap, so that "def"
        // stays first and the rest keep their insertion order.
        HashMap<String, String> languages = new LinkedHashMap<>();
        languages.put("def", "Default");
        JSONObject others = resource().optJSONObject("galridex:languages");
        // The iterator is null when "galridex:languages" is absent, which leaves only "def" in the
        // map.
        for (Iterator<String> it = others == null ? null : others.keys(); it != null && it.hasNext(); ) {
            String code = it.next();
            languages.put(code, others.optString(code));
        }
        return languages;
    }

    public ArrayList<String> getObjectives() {
        return objectives;
    }

    public boolean isObjectiveFilterEnabled() {
        // The filter is offered only when there are two or more distinct objectives.
        return objectives.size() > 1;
    }

    public String getObjective(int position) {
        return questions.get(position).getObjective();
    }

    /** The first position of the objective's questions. */
    public int getObjectiveStartIndex(String objective) {
        for (int i = 0; i < questions.size(); i++) {
            // Matching ignores case; an objective that matches no question falls back to position
            // 0.
            if (questions.get(i).getObjective().equalsIgnoreCase(objective)) {
                return i;
            }
        }
        return 0;
    }

    public boolean isReviseMode() {
        return reviseMode;
    }

    public boolean isBookmarkMode() {
        return bookmarkMode;
    }

    public String getBookmarkKey() {
        return bookmarkKey;
    }

    public boolean isBookmarkSupported() {
        return bookmarkSupported;
    }

    public boolean isCourseAssessment() {
        // Any non-empty course id passed to load marks a course assessment; text() turned a null
        // id into "".
        return !courseId.isEmpty();
    }

    public boolean isCourseDownloaded() {
        return courseDownloaded;
    }

    public boolean isControlledFlow() {
        return controlledFlow;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getCourseType() {
        return courseType;
    }

    public String getIndex() {
        return index;
    }
}
