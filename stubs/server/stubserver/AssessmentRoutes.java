package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in server routes of the assessments area (seed: stubs/data/assessments.json). The store
 * keeps the catalog ("assessments"), each assessment's questions with its answer key
 * ("assessmentContent"), the attempts of every user ("assessmentAttempts", scored from the answer
 * key when submitted, and at start for the seeded ones), the attempt in progress of each user
 * ("assessmentProgress": saved answers, time and uploaded files), bookmarks and error reports.
 * An assessment is open to a user who owns it, or owns a course that lists it and names it.
 * Reports rank each user's latest marked attempt; an attempt with an answered subjective or file
 * question waits for a teacher and has no report.
 */
final class AssessmentRoutes {

    private static final String A = "assessments/([^/]+)";

    private AssessmentRoutes() {
    }

    static void register(StubServer stub) {
        try {
            JSONArray seeded = stub.data.getJSONArray("assessmentAttempts");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject attempt = seeded.getJSONObject(i);
                merge(attempt, score(content(stub, attempt.getString("assessmentId")), attempt.getJSONObject("answers")));
            }
            // An assessment a course lists is an item of that course, so the time spent in it
            // counts (courses/{c}/time/update of the content area).
            JSONArray catalog = stub.data.getJSONArray("assessments");
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject item = catalog.getJSONObject(i);
                JSONArray courseIds = item.optJSONArray("courseIds");
                for (int j = 0; courseIds != null && j < courseIds.length(); j++) {
                    stub.data.getJSONArray("courseItems").put(new JSONObject().put("_id", item.getString("_id"))
                            .put("courseId", courseIds.getString(j)).put("type", "assessment"));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("cannot read the seeded assessments", e);
        }
        stub.route("GET", "assessments/([^/]+)/meta", request -> {
            request.user();
            JSONObject item = JsonUtil.findById(stub.data.getJSONArray("assessments"), request.group(1));
            if (item == null) {
                return message(404, "No such assessment");
            }
            JSONObject resource = item.getJSONObject("galridex:resource");
            JSONObject meta = new JSONObject().put("galridex:title", resource.optString("galridex:title"))
                    .put("galridex:instruction", resource.optString("galridex:instruction"))
                    .put("galridex:showInstructions", resource.optBoolean("galridex:showInstructions"));
            return Response.json(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("galridex:resource", meta))));
        });
        stub.route("GET", "v1/" + A + "/get", request -> {
            Response refused = refuse(stub, request, request.group(1), request.param("courseId"));
            if (refused != null) {
                return refused;
            }
            JSONObject progress = progress(stub, request, request.group(1), false);
            JSONObject json = assessment(stub, request);
            if (progress != null) {
                json.put("savedAnswers", progress.getJSONObject("answers")).put("savedTime", progress.getLong("totalTime"))
                        .put("savedFiles", progress.getJSONObject("files"));
            }
            return Response.json(json);
        });
        stub.route("GET", "v1/" + A + "/solutions/get", request -> {
            Response refused = refuse(stub, request, request.group(1), request.param("courseId"));
            if (refused != null) {
                return refused;
            }
            if (!content(stub, request.group(1)).optBoolean("galridex:showSolutionsToLearner", true)) {
                return message(403, "Solutions of this assessment are not shown");
            }
            List<JSONObject> mine = attempts(stub, request.group(1), request.user().getString("_id"));
            if (mine.isEmpty()) {
                return message(400, "Submit the assessment to see its solutions");
            }
            JSONObject latest = mine.get(0);
            return Response.json(assessment(stub, request).put("savedAnswers", latest.getJSONObject("answers"))
                    .put("savedFiles", latest.optJSONObject("files") == null ? new JSONObject() : latest.getJSONObject("files")));
        });
        stub.route("POST", A + "/questions/attempted/update", request -> {
            Response refused = refuse(stub, request, request.group(1), request.param("courseId"));
            if (refused != null) {
                return refused;
            }
            JSONObject progress = progress(stub, request, request.group(1), true);
            progress.put("answers", new JSONObject(request.param("answers")));
            progress.put("totalTime", Long.parseLong(request.param("totalTime")));
            progress.put("courseId", request.param("courseId"));
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("POST", "v1/" + A + "/submit", request -> {
            Response refused = refuse(stub, request, request.group(1), request.param("courseId"));
            if (refused != null) {
                return refused;
            }
            JSONObject progress = progress(stub, request, request.group(1), false);
            if (progress == null) {
                return message(400, "No answers to submit");
            }
            JSONObject user = request.user();
            JSONArray attempts = stub.data.getJSONArray("assessmentAttempts");
            JSONObject attempt = new JSONObject().put("_id", "at-" + (attempts.length() + 1)).put("userId", user.getString("_id"))
                    .put("fname", user.optString("fname")).put("assessmentId", request.group(1))
                    .put("courseId", request.param("courseId")).put("createdDate", System.currentTimeMillis())
                    .put("totalTime", progress.getLong("totalTime")).put("answers", progress.getJSONObject("answers"))
                    .put("files", progress.getJSONObject("files"));
            merge(attempt, score(content(stub, request.group(1)), attempt.getJSONObject("answers")));
            attempts.put(attempt);
            myProgress(stub, user.getString("_id")).remove(request.group(1));
            return Response.json(new JSONObject().put("response", true).put("attemptId", attempt.getString("_id")));
        });
        stub.route("GET", "v1/" + A + "/users", request -> report(stub, request));
        stub.route("GET", A + "/org/reports", request -> {
            request.user();
            List<JSONObject> ranking = ranking(stub, request.group(1));
            JSONArray data = new JSONArray();
            int skip = request.intParam("skip", 0);
            for (int i = skip; i < ranking.size() && i < skip + request.intParam("limit", 10); i++) {
                JSONObject attempt = ranking.get(i);
                data.put(new JSONObject().put("fname", attempt.getString("fname")).put("userId", attempt.getString("userId"))
                        .put("marksObtained", attempt.getDouble("marksObtained")).put("rank", rank(ranking, attempt)));
            }
            return Response.json(new JSONObject().put("data", data).put("total", ranking.size()));
        });
        stub.route("POST", A + "/errorReport", request -> {
            JSONObject report = new JSONObject().put("userId", request.user().getString("_id")).put("assessmentId", request.group(1))
                    .put("title", request.param("title")).put("qid", request.param("qid")).put("qno", request.param("qno"))
                    .put("description", request.param("description"));
            list(stub, "assessmentErrorReports").put(report);
            return Response.json(new JSONObject().put("response", true));
        });
        // Without a course the app sends "courses//assessments/...", which arrives as
        // "courses/assessments/..." (group 1 is then null).
        stub.route("POST", "courses/(?:([^/]+)/)?" + A + "/questions/([^/]+)/mobile/upload", request -> {
            Response refused = refuse(stub, request, request.group(2), request.group(1) == null ? "" : request.group(1));
            if (refused != null || request.file == null) {
                return refused != null ? refused : message(400, "No file");
            }
            JSONObject file = new JSONObject().put("fileName", request.fileName).put("size", request.file.length);
            progress(stub, request, request.group(2), true).getJSONObject("files").put(request.group(3), file);
            return Response.json(new JSONObject().put("response", true).put("file", file));
        });
        stub.route("POST", "courses/(?:([^/]+)/)?" + A + "/questions/([^/]+)/file/delete", request -> {
            JSONObject progress = progress(stub, request, request.group(2), false);
            if (progress == null || progress.getJSONObject("files").remove(request.group(3)) == null) {
                return message(404, "No such file");
            }
            return Response.json(new JSONObject().put("response", true));
        });
        bookmarkRoutes(stub);
    }

    private static void bookmarkRoutes(StubServer stub) {
        stub.route("POST", "bookmark/assessment/question/add", request -> {
            String userId = request.user().getString("_id");
            String questionId = request.param("questionId");
            String subQuestionId = request.param("subQuestionId");
            for (JSONObject bookmark : bookmarks(stub, userId)) {
                if (bookmark.getString("assessmentId").equals(request.param("assessmentId"))
                        && bookmark.getString("questionId").equals(questionId) && bookmark.getString("subQuestionId").equals(subQuestionId)) {
                    return Response.json(new JSONObject().put("response", false).put("message", "This question is already bookmarked"));
                }
            }
            JSONArray all = list(stub, "assessmentBookmarks");
            JSONObject bookmark = new JSONObject().put("_id", "bm-" + (all.length() + 1)).put("userId", userId)
                    .put("courseId", request.param("courseId")).put("assessmentId", request.param("assessmentId"))
                    .put("questionId", questionId).put("subQuestionId", subQuestionId);
            all.put(bookmark);
            return Response.json(new JSONObject().put("response", true).put("message", "Question bookmarked")
                    .put("id", bookmark.getString("_id")));
        });
        stub.route("POST", "bookmark/delete", request -> {
            JSONArray all = list(stub, "assessmentBookmarks");
            String userId = request.user().getString("_id");
            for (int i = 0; i < all.length(); i++) {
                JSONObject bookmark = all.getJSONObject(i);
                if (bookmark.getString("_id").equals(request.param("id")) && bookmark.getString("userId").equals(userId)) {
                    all.remove(i);
                    return Response.json(new JSONObject().put("response", true));
                }
            }
            return message(404, "No such bookmark");
        });
        stub.route("GET", "bookmark/assessment/question/next", request -> {
            List<JSONObject> mine = bookmarks(stub, request.user().getString("_id"));
            String key = request.param("key");
            for (int i = 0; i < mine.size(); i++) {
                JSONObject bookmark = mine.get(i);
                if (key.isEmpty() || bookmark.getString("_id").equals(key)) {
                    return Response.json(new JSONObject().put("found", true).put("key", i + 1 < mine.size() ? mine.get(i + 1).getString("_id") : "")
                            .put("assessmentId", bookmark.getString("assessmentId")).put("courseId", bookmark.getString("courseId"))
                            .put("title", title(stub, bookmark.getString("assessmentId"))).put("assessment", oneQuestion(stub, bookmark)));
                }
            }
            return Response.json(new JSONObject().put("found", false));
        });
        stub.route("GET", "bookmark/list", request -> {
            List<JSONObject> mine = bookmarks(stub, request.user().getString("_id"));
            JSONArray data = new JSONArray();
            int skip = request.intParam("skip", 0);
            for (int i = skip; i < mine.size() && data.length() < request.intParam("limit", 12); i++) {
                JSONObject bookmark = mine.get(i);
                JSONObject question = oneQuestion(stub, bookmark).getJSONObject("galridex:resource")
                        .getJSONObject("galridex:questions").getJSONArray("question").getJSONObject(0);
                if (question.has("question")) {
                    question = question.getJSONArray("question").getJSONObject(0);
                }
                data.put(new JSONObject().put("id", bookmark.getString("_id")).put("key", bookmark.getString("_id"))
                        .put("assessmentId", bookmark.getString("assessmentId")).put("questionId", bookmark.getString("questionId"))
                        .put("title", title(stub, bookmark.getString("assessmentId")) + ": " + question.optString("text").replaceAll("<[^>]*>", "")));
            }
            return Response.json(new JSONObject().put("data", data));
        });
    }

    /** The assessment report from the user's attempts, with the rank among all users. */
    private static Response report(StubServer stub, Request request) throws Exception {
        String assessmentId = request.group(1);
        JSONObject content = content(stub, assessmentId);
        List<JSONObject> mine = attempts(stub, assessmentId, request.user().getString("_id"));
        if (content == null || mine.isEmpty()) {
            return message(404, "No attempt of this assessment");
        }
        JSONObject settings = new JSONObject();
        for (String key : new String[]{"galridex:leaderboard", "galridex:showRank", "galridex:showCustomMessages",
                "galridex:customMessages", "galridex:showSolutionsToLearner", "galridex:passingPercentage"}) {
            settings.putOpt(key, content.opt(key));
        }
        JSONObject body = new JSONObject().put("submitUnderProgress", false)
                .put("assessment", new JSONObject().put("galridex:resource", settings));
        if (mine.get(0).getBoolean("pendingReview")) {
            return Response.json(body);
        }
        List<JSONObject> ranking = ranking(stub, assessmentId);
        JSONObject latest = null;
        JSONArray goals = new JSONArray();
        JSONArray levels = new JSONArray();
        for (JSONObject attempt : mine) {
            if (attempt.getBoolean("pendingReview")) {
                continue;
            }
            latest = latest == null ? attempt : latest;
            JSONArray attemptGoals = attempt.getJSONArray("goals");
            for (int i = 0; i < attemptGoals.length(); i++) {
                goals.put(new JSONObject(attemptGoals.getJSONObject(i).toString()).put("questionLevelId", attempt.getString("_id")));
            }
            JSONObject level = new JSONObject();
            for (String key : new String[]{"_id", "marksObtained", "assessmentTotalMarks", "correctQuestions", "incorrectQuestions",
                    "skippedQuestions", "totalTime", "totalQuestions"}) {
                level.put(key, attempt.get(key));
            }
            levels.put(level.put("createdDate", new JSONObject().put("time", attempt.getLong("createdDate"))));
        }
        int below = 0;
        for (JSONObject other : ranking) {
            below += other.getDouble("marksObtained") < latest.getDouble("marksObtained") ? 1 : 0;
        }
        JSONObject report = new JSONObject().put("rank", rank(ranking, latest))
                .put("percentile", String.format(Locale.US, "%.2f", below * 100.0 / ranking.size()))
                .put("userGoalLevelReport", goals).put("userAssessmentLevelReport", levels)
                .put("userQuestionLevelReport", new JSONArray().put(new JSONObject().put("_id", latest.getString("_id"))));
        String type = JsonUtil.findById(stub.data.getJSONArray("assessments"), assessmentId).optString("type");
        if (type.startsWith("live")) {
            report.put("totalStudents", ranking.size()).put("orgAssessmentLevelReport",
                    new JSONArray().put(new JSONObject().put("totalStudents", String.valueOf(ranking.size()))));
            body.put("liveReport", report);
        } else {
            body.put("practiceReport", report.put("totalStudents", String.valueOf(ranking.size())));
        }
        return Response.json(body);
    }

    /**
     * Scores answers from the answer key: a right objective or multichoice answer (the same set
     * of options) gains its mark (default 3), a wrong one loses its penalty (default 1), none is
     * skipped; an answered subjective or file question leaves the attempt pending review.
     */
    private static JSONObject score(JSONObject content, JSONObject answers) throws JSONException {
        JSONObject key = new JSONObject();
        JSONArray answerKey = content.getJSONObject("galridex:answers").getJSONArray("answer");
        for (int i = 0; i < answerKey.length(); i++) {
            Object option = answerKey.getJSONObject(i).getJSONObject("correctOptions").get("option");
            key.put(answerKey.getJSONObject(i).getString("questionId"), option instanceof JSONArray ? option : new JSONArray().put(option));
        }
        double marks = 0;
        double total = 0;
        int correct = 0;
        int incorrect = 0;
        int skipped = 0;
        boolean pending = false;
        JSONObject goals = new JSONObject();
        for (JSONObject question : flatten(content)) {
            String id = question.getString("_id");
            double mark = question.optDouble("mark", 3);
            JSONArray answer = answers.optJSONArray(id) == null ? new JSONArray() : answers.getJSONArray(id);
            JSONObject goal = goals.optJSONObject(question.getString("galridex:objective"));
            if (goal == null) {
                goal = new JSONObject().put("goalName", question.getString("galridex:objective")).put("correctQuestions", 0)
                        .put("incorrectQuestions", 0).put("skipped", 0).put("totalMarks", 0).put("totalQuestions", 0).put("marksObtained", 0);
                goals.put(question.getString("galridex:objective"), goal);
            }
            total += mark;
            goal.put("totalMarks", goal.getDouble("totalMarks") + mark).put("totalQuestions", goal.getInt("totalQuestions") + 1);
            String type = question.optString("type", "objective");
            if (answer.length() == 0) {
                skipped++;
                goal.put("skipped", goal.getInt("skipped") + 1);
            } else if (type.equals("subjective") || type.equals("file")) {
                pending = true;
            } else if (sameSet(answer, key.optJSONArray(id))) {
                correct++;
                marks += mark;
                goal.put("correctQuestions", goal.getInt("correctQuestions") + 1).put("marksObtained", goal.getDouble("marksObtained") + mark);
            } else {
                incorrect++;
                double penalty = question.optDouble("penalty", 1);
                marks -= penalty;
                goal.put("incorrectQuestions", goal.getInt("incorrectQuestions") + 1).put("marksObtained", goal.getDouble("marksObtained") - penalty);
            }
        }
        JSONArray goalList = new JSONArray();
        for (Iterator<String> it = goals.keys(); it.hasNext(); ) {
            goalList.put(goals.get(it.next()));
        }
        return new JSONObject().put("marksObtained", marks).put("assessmentTotalMarks", total).put("correctQuestions", correct)
                .put("incorrectQuestions", incorrect).put("skippedQuestions", skipped)
                .put("totalQuestions", content.optInt("galridex:totalQuestions", correct + incorrect + skipped))
                .put("pendingReview", pending).put("goals", goalList);
    }

    private static boolean sameSet(JSONArray answer, JSONArray correct) throws JSONException {
        if (correct == null || answer.length() != correct.length()) {
            return false;
        }
        List<Object> expected = new ArrayList<>();
        for (int i = 0; i < correct.length(); i++) {
            expected.add(correct.getString(i));
        }
        for (int i = 0; i < answer.length(); i++) {
            if (!expected.remove(answer.getString(i))) {
                return false;
            }
        }
        return true;
    }

    /** The questions in pager order, a group's sub-questions taking its objective. */
    private static List<JSONObject> flatten(JSONObject content) throws JSONException {
        List<JSONObject> questions = new ArrayList<>();
        JSONArray list = content.getJSONObject("galridex:questions").getJSONArray("question");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONArray group = item.optBoolean("questiongroup") ? item.getJSONArray("question") : new JSONArray().put(item);
            for (int j = 0; j < group.length(); j++) {
                JSONObject question = group.getJSONObject(j);
                if (!question.has("galridex:objective")) {
                    question = new JSONObject(question.toString()).put("galridex:objective", item.optString("galridex:objective"));
                }
                questions.add(question);
            }
        }
        return questions;
    }

    private static void merge(JSONObject target, JSONObject source) throws JSONException {
        for (String key : JsonUtil.keys(source)) {
            target.put(key, source.get(key));
        }
    }

    /** 401, 404 or 403 (not open to the user) as a Response; null when the user may take it. */
    private static Response refuse(StubServer stub, Request request, String assessmentId, String courseId) throws Exception {
        String userId = request.user().getString("_id");
        JSONObject item = JsonUtil.findById(stub.data.getJSONArray("assessments"), assessmentId);
        if (item == null) {
            return message(404, "No such assessment");
        }
        JSONArray courseIds = item.optJSONArray("courseIds");
        boolean viaCourse = !courseId.isEmpty() && owns(stub, userId, courseId) && courseIds != null
                && courseIds.toString().contains("\"" + courseId + "\"");
        return owns(stub, userId, assessmentId) || viaCourse ? null : message(403, "Buy this assessment to take it");
    }

    private static boolean owns(StubServer stub, String userId, String itemId) throws JSONException {
        JSONArray grants = stub.data.getJSONArray("grants");
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            if (grant.getString("userId").equals(userId) && grant.getString("itemId").equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /** The JSON the player loads: the type and the questions with their answer key. */
    private static JSONObject assessment(StubServer stub, Request request) throws Exception {
        String assessmentId = request.group(1);
        return new JSONObject().put("type", JsonUtil.findById(stub.data.getJSONArray("assessments"), assessmentId).optString("type"))
                .put("galridex:resource", new JSONObject(content(stub, assessmentId).toString()))
                .put("bookmarks", bookmarkIds(stub, request.user().getString("_id"), assessmentId));
    }

    /** The assessment JSON of a bookmark: its one question (inside its group) and its answer. */
    private static JSONObject oneQuestion(StubServer stub, JSONObject bookmark) throws JSONException {
        JSONObject resource = new JSONObject(content(stub, bookmark.getString("assessmentId")).toString());
        String questionId = bookmark.getString("questionId");
        String subQuestionId = bookmark.getString("subQuestionId");
        String wanted = subQuestionId.isEmpty() ? questionId : subQuestionId;
        JSONObject question = JsonUtil.findById(resource.getJSONObject("galridex:questions").getJSONArray("question"), questionId);
        if (!subQuestionId.isEmpty()) {
            question.put("question", new JSONArray().put(JsonUtil.findById(question.getJSONArray("question"), subQuestionId)));
        }
        JSONObject answer = JsonUtil.find(resource.getJSONObject("galridex:answers").getJSONArray("answer"), "questionId", wanted);
        resource.put("galridex:questions", new JSONObject().put("question", new JSONArray().put(question)))
                .put("galridex:answers", new JSONObject().put("answer", new JSONArray().put(answer)))
                .put("galridex:totalQuestions", 1).remove("galridex:timeLimit");
        return new JSONObject().put("galridex:resource", resource).put("bookmarks", new JSONObject().put(wanted, bookmark.getString("_id")));
    }

    private static String title(StubServer stub, String assessmentId) throws JSONException {
        return content(stub, assessmentId).optString("galridex:title");
    }

    private static JSONObject content(StubServer stub, String assessmentId) {
        return stub.data.optJSONObject("assessmentContent").optJSONObject(assessmentId);
    }

    /** The user's attempts of the assessment, newest first. */
    private static List<JSONObject> attempts(StubServer stub, String assessmentId, String userId) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = stub.data.getJSONArray("assessmentAttempts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject attempt = all.getJSONObject(i);
            if (attempt.getString("assessmentId").equals(assessmentId) && (userId == null || attempt.getString("userId").equals(userId))) {
                mine.add(attempt);
            }
        }
        mine.sort((a, b) -> Long.compare(b.optLong("createdDate"), a.optLong("createdDate")));
        return mine;
    }

    /** Each user's latest marked attempt, best marks first. */
    private static List<JSONObject> ranking(StubServer stub, String assessmentId) throws JSONException {
        List<JSONObject> ranking = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (JSONObject attempt : attempts(stub, assessmentId, null)) {
            if (!attempt.getBoolean("pendingReview") && !seen.contains(attempt.getString("userId"))) {
                seen.add(attempt.getString("userId"));
                ranking.add(attempt);
            }
        }
        ranking.sort((a, b) -> Double.compare(b.optDouble("marksObtained"), a.optDouble("marksObtained")));
        return ranking;
    }

    /** 1 + the number of users with more marks (equal marks share a rank). */
    private static int rank(List<JSONObject> ranking, JSONObject attempt) throws JSONException {
        int rank = 1;
        for (JSONObject other : ranking) {
            rank += other.getDouble("marksObtained") > attempt.getDouble("marksObtained") ? 1 : 0;
        }
        return rank;
    }

    /** The user's attempt in progress of the request's assessment, made when create is set. */
    private static JSONObject progress(StubServer stub, Request request, String assessmentId, boolean create) throws Exception {
        JSONObject mine = myProgress(stub, request.user().getString("_id"));
        JSONObject progress = mine.optJSONObject(assessmentId);
        if (progress == null && create) {
            progress = new JSONObject().put("answers", new JSONObject()).put("totalTime", 0).put("files", new JSONObject());
            mine.put(assessmentId, progress);
        }
        return progress;
    }

    private static JSONObject myProgress(StubServer stub, String userId) throws JSONException {
        JSONObject all = stub.data.optJSONObject("assessmentProgress");
        if (all == null) {
            all = new JSONObject();
            stub.data.put("assessmentProgress", all);
        }
        if (!all.has(userId)) {
            all.put(userId, new JSONObject());
        }
        return all.getJSONObject(userId);
    }

    private static List<JSONObject> bookmarks(StubServer stub, String userId) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = list(stub, "assessmentBookmarks");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("userId").equals(userId)) {
                mine.add(all.getJSONObject(i));
            }
        }
        return mine;
    }

    /** {questionId: bookmarkId} of the user's bookmarks in the assessment. */
    private static JSONObject bookmarkIds(StubServer stub, String userId, String assessmentId) throws JSONException {
        JSONObject ids = new JSONObject();
        for (JSONObject bookmark : bookmarks(stub, userId)) {
            if (bookmark.getString("assessmentId").equals(assessmentId)) {
                String sub = bookmark.getString("subQuestionId");
                ids.put(sub.isEmpty() ? bookmark.getString("questionId") : sub, bookmark.getString("_id"));
            }
        }
        return ids;
    }

    private static JSONArray list(StubServer stub, String name) throws JSONException {
        if (!stub.data.has(name)) {
            stub.data.put(name, new JSONArray());
        }
        return stub.data.getJSONArray(name);
    }

    private static Response message(int status, String message) throws JSONException {
        return Response.json(status, new JSONObject().put("message", message));
    }
}
