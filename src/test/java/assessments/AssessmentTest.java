/*
 * Runs an assessment end to end through its screens: the course contents or the assessment detail,
 * the instructions, the question player, and the report with its follow-ups (solutions,
 * leaderboard, re-attempt, bookmarks). Each screen is built from the intent the one before it
 * started: started takes that intent, and open builds the screen and keeps its controller so
 * closeScreens can close it. Tests change the assessment JSON in server.data before opening it to
 * switch modes, and read the same data afterwards to check what was saved or submitted. Helpers
 * find a question's page among the pager's fragments and tap options by their tags.
 */
package assessments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.reciever.DownloadService;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import assessment.QuestionPagerAdapter;
import common.AssessmentManager;
import common.NextBookmarkTask;
import testsupport.ScreenTest;
import utils.CourseDownloadTask;
import utils.PreferenceHelper;

/**
 * Assessments as the learner runs them: from a course's contents or My Assessments through the
 * instructions to the player and the report, against the stand-in server (a-knife: q1, q2, the
 * group's q3 and q4, the multichoice q5 and the file question q6).
 */
public class AssessmentTest extends ScreenTest {

    /**
     * Every controller opened through open, in opening order; closeScreens walks it in reverse.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The contents screen of the last fromCourse call, kept so a test can reopen the quiz from it.
     */
    private CourseTocActivity2 toc;

    @After
    public void closeScreens() {
        // Closing newest first ends each screen before the one that started it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close();
        }
        // AssessmentManager's instance and lastSubmittedAssessmentId are static, so they are reset
        // here to keep one test's attempt out of the next.
        AssessmentManager.getInstance().reset();
        AssessmentDetailActivity.lastSubmittedAssessmentId = null;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    /** Waits for the next screen the app starts, checks its class and opens it. */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = started(type);
        return open(type, intent);
    }

    private static Intent started(Class<?> type) {
        Intent[] intent = new Intent[1];
        // The one-slot array lets the lambda store the intent it polls. Each
        // getNextStartedActivity call removes the intent it returns, so successive calls take the
        // started screens in order, and a screen of another class fails the check instead of being
        // skipped.
        waitUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** Opens Masala Basics' contents as My Courses does (a course of the type). */
    private CourseTocActivity2 course(String courseType, boolean downloaded) {
        // IS_DOWNLOADED is true only in the downloaded-course test, which first removes the quiz
        // from the server.
        return open(CourseTocActivity2.class, new Intent().putExtra("COURSE_ID", "c-masala").putExtra("TITLE", "Masala Basics")
                .putExtra("COURSE_TYPE", courseType).putExtra("IS_DOWNLOADED", downloaded));
    }

    /** The quiz's row in the contents. */
    private static View quizRow(CourseTocActivity2 toc) {
        RecyclerView list = toc.findViewById(R.id.toc_list);
        // More than ten rows means the contents have loaded.
        waitUntil(() -> list.getAdapter().getItemCount() > 10);
        // The loop stops only on the quiz title; a list without it fails once a position has no
        // view holder.
        for (int row = 0; ; row++) {
            list.scrollToPosition(row);
            // Scrolling alone does not bind the row; measuring and laying out at 480 by 800 gives
            // the holder at that position for findViewHolderForAdapterPosition.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            View item = list.findViewHolderForAdapterPosition(row).itemView;
            if (item.findViewById(R.id.toc_item_title) != null && text(item, R.id.toc_item_title).equals("Knife Skills Quiz")) {
                return item;
            }
        }
    }

    private AssessmentInstructionActivity openQuiz(CourseTocActivity2 toc) {
        quizRow(toc).performClick();
        return next(AssessmentInstructionActivity.class);
    }

    /** Logs in as asha and taps the quiz in Masala Basics' contents. */
    private AssessmentInstructionActivity fromCourse(String courseType) {
        // Each entry logs in first, so the screens load the learner's data.
        login("asha@example.com", "curry123");
        toc = course(courseType, false);
        return openQuiz(toc);
    }

    /** Logs in as asha and opens the quiz from My Assessments. */
    private AssessmentDetailActivity fromLibrary() {
        login("asha@example.com", "curry123");
        return open(AssessmentDetailActivity.class, new Intent()
                .putExtra("ASSESSMENT_id", "a-knife").putExtra("TITLE", "Knife Skills Quiz"));
    }

    private AssessmentPlayerActivity2 start(Activity instructions) {
        instructions.findViewById(R.id.start_button).performClick();
        return next(AssessmentPlayerActivity2.class);
    }

    private JSONObject quiz() throws Exception {
        return server.data.getJSONObject("assessmentContent").getJSONObject("a-knife");
    }

    /** The page of the question at the position. */
    private static View page(AssessmentPlayerActivity2 player, int position) {
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            // Only fragments whose view exists count, so a page the pager has not created ends in
            // the AssertionError.
            if (fragment instanceof QuestionPagerAdapter.QuestionPage
                    && fragment.requireArguments().getInt("POSITION") == position && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static int current(AssessmentPlayerActivity2 player) {
        return ((ViewPager) player.findViewById(R.id.questionViewPager)).getCurrentItem();
    }

    /** Taps the options on the current page. */
    private static void pick(AssessmentPlayerActivity2 player, String... optionIds) {
        for (String optionId : optionIds) {
            // Options are found by their tag, the option id; several ids tap several options, as
            // the multichoice q5 needs.
            page(player, current(player)).findViewWithTag(optionId).performClick();
        }
        settle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        settle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Formats a string resource with its arguments, so the expectations follow the app's own
     * wording.
     */
    private static String label(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Taps the timer: the dialog with the counts, Continue and Submit. */
    private static Dialog resultDialog(AssessmentPlayerActivity2 player) {
        // Tapping the timer opens the summary dialog, and ShadowDialog returns the latest dialog
        // shown.
        click(player, R.id.assessment_timer);
        return ShadowDialog.getLatestDialog();
    }

    private static void submit(AssessmentPlayerActivity2 player) {
        resultDialog(player).findViewById(R.id.submit_test).performClick();
        settle();
    }

    private CourseAssessmentAnalyticsActivity report() {
        // The report loads asynchronously; its progress bar turning GONE marks the data as shown.
        CourseAssessmentAnalyticsActivity report = next(CourseAssessmentAnalyticsActivity.class);
        waitUntil(() -> report.findViewById(R.id.course_report_progress_bar).getVisibility() == View.GONE);
        return report;
    }

    /** What the server keeps of asha's attempt in progress (answers, files), or null. */
    private JSONObject progress() {
        // Each missing level gives null, so callers can poll until the first save arrives.
        JSONObject all = server.data.optJSONObject("assessmentProgress");
        JSONObject mine = all == null ? null : all.optJSONObject("u-asha");
        return mine == null ? null : mine.optJSONObject("a-knife");
    }

    private static String remark(Activity report) {
        // The remark is HTML loaded with a base URL; this returns the data of the last such load.
        return shadowOf((WebView) report.findViewById(R.id.remark_text_view)).getLastLoadDataWithBaseURL().data;
    }

    private JSONObject lastAttempt() throws Exception {
        JSONArray attempts = server.data.getJSONArray("assessmentAttempts");
        // Attempts are appended, so the last entry is the latest submission.
        return attempts.getJSONObject(attempts.length() - 1);
    }

    @Test
    public void courseAttemptIsScoredRankedAndLeadsToTheNextItem() throws Exception {
        // A minimum submit time of 0 allows submitting at once; submitRules covers the blocked
        // case.
        quiz().put("galridex:minSubmitTime", 0);
        AssessmentInstructionActivity instructions = fromCourse("normal");
        assertTrue(text(instructions, R.id.instructions_text).startsWith("6 questions, 15 minutes."));
        AssessmentPlayerActivity2 player = start(instructions);
        assertEquals("Question 1 of 6", text(page(player, 0), R.id.question_number));
        // The 15-minute timer may already have ticked, so both 00:15:xx and 00:14:xx match.
        assertTrue(text(player, R.id.assessment_timer).matches("00:1[45]:\\d\\d"));

        // Answers for q1 to q5 in turn; q6, the file question, stays empty, giving 5 answered and
        // 1 unattempted.
        String[][] answers = {{"q1o1"}, {"q2o2"}, {"q3o2"}, {"q4o1"}, {"q5o2", "q5o1"}};
        for (String[] answer : answers) {
            pick(player, answer);
            click(player, R.id.next_button);
        }
        Dialog dialog = resultDialog(player);
        assertEquals("5", text(dialog.getWindow().getDecorView(), R.id.answered_text_count));
        assertEquals("1", text(dialog.getWindow().getDecorView(), R.id.unattempted_text_count));
        dialog.findViewById(R.id.submit_test).performClick();
        settle();

        CourseAssessmentAnalyticsActivity report = report();
        // Four right (3, 3, 3 and 4 marks), one wrong (less 1), one skipped: 12 of 21 marks.
        assertEquals("12.00/21.00", text(report, R.id.marks_obtained));
        assertEquals("1", text(report, R.id.incorrect_questions_label));
        // Accuracy counts answered questions only: 4 right of 5 answered is 80.00 %.
        assertEquals("80.00 %", text(report, R.id.accuracy_textview));
        assertEquals("2/6", text(report, R.id.rank_textview));
        // 66.67 is 4/6 as a percentage: rank 2 of 6 leaves four attempts below.
        assertEquals("66.67", text(report, R.id.percentile_textview));
        assertEquals(5, ((RecyclerView) report.findViewById(R.id.leader_board_recycler_view)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) report.findViewById(R.id.goals_recycler_view)).getAdapter().getItemCount());
        assertEquals(1, ((ViewGroup) report.findViewById(R.id.comparision_chart_container)).getChildCount());
        assertTrue(text(report, R.id.chart_legends_text).startsWith("D1: "));
        assertTrue(remark(report).contains("Good work"));
        assertEquals(12, lastAttempt().getDouble("marksObtained"), 0);

        // Passed: Next marks the quiz done and the contents open the item after it.
        click(report, R.id.next_item_label);
        started(LiveClassActivity.class);
        // The status on the quiz's row shows once Next has marked the quiz done.
        assertTrue(isShown(quizRow(toc).findViewById(R.id.toc_item_status)));
    }

    @Test
    public void libraryAttemptPassesAndShowsItsSolutions() throws Exception {
        AssessmentDetailActivity detail = fromLibrary();
        assertTrue(text(detail, R.id.instructions_text).startsWith("Six questions on holding"));
        AssessmentPlayerActivity2 player = start(detail);
        pick(player, "q1o1");
        // The objective filter goes to the first question of "Sharpening".
        ((Spinner) player.findViewById(R.id.objective_spinner)).setSelection(2);
        settle();
        assertEquals(4, current(player));
        pick(player, "q5o1", "q5o2");
        // The drawer grid goes to any question.
        click(player, R.id.assessment_revise_icon);
        RecyclerView grid = (RecyclerView) player.getSupportFragmentManager().findFragmentById(R.id.question_list_fragment).getView();
        // Position 1 of the grid is q2; tapping it moves the pager there and closes the drawer.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertEquals(1, current(player));
        assertFalse(((DrawerLayout) player.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        pick(player, "q2o1");
        click(player, R.id.next_button);
        pick(player, "q3o2");
        click(player, R.id.next_button);
        pick(player, "q4o1");
        click(player, R.id.next_button);
        // The second Next passes q5, already answered, to q6, the last page, where the main submit
        // button appears.
        click(player, R.id.next_button);
        assertTrue(isShown(player.findViewById(R.id.submit_button_main)));
        click(player, R.id.submit_button_main);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        settle();

        CourseAssessmentAnalyticsActivity report = report();
        assertEquals("a-knife", AssessmentDetailActivity.lastSubmittedAssessmentId);
        // Here q2o1 is right, where q2o2 was wrong before: 3 + 3 + 3 + 3 + 4 = 16 of 21.
        assertEquals("16.00/21.00", text(report, R.id.marks_obtained));
        assertEquals("1/6", text(report, R.id.rank_textview));
        assertTrue(remark(report).contains("Good work"));
        // A passed attempt's label offers the solutions; a failed one offers a re-attempt, as the
        // next test shows.
        assertEquals(label(R.string.view_solution), text(report, R.id.view_solution_label));

        click(report, R.id.view_solution_label);
        AssessmentPlayerActivity2 solutions = next(AssessmentPlayerActivity2.class);
        assertEquals(View.GONE, solutions.findViewById(R.id.submit_button_main).getVisibility());
        assertEquals(label(R.string.right_question_remark), text(page(solutions, 0), R.id.solution_remark));
        // In solutions mode the verdict is shown and the options are disabled.
        assertFalse(page(solutions, 0).findViewWithTag("q1o1").isEnabled());

        // Reopening the detail screen with its first intent now offers the report of the submitted
        // attempt.
        AssessmentDetailActivity again = open(AssessmentDetailActivity.class, detail.getIntent());
        click(again, R.id.view_report_button);
        started(CourseAssessmentAnalyticsActivity.class);
    }

    @Test
    public void reportOfAFailedAttemptOffersTheLeaderboardAndAReattempt() throws Exception {
        login("vikram@example.com", "tandoor9");
        // Opened directly with the extras the contents would pass, for an attempt the affiliate
        // account already has on the server.
        CourseAssessmentAnalyticsActivity report = open(CourseAssessmentAnalyticsActivity.class, new Intent()
                .putExtra("ASSESSMENT_id", "a-knife").putExtra("ASSESSMENT_TITLE", "Knife Skills Quiz")
                .putExtra("COURSE_ID", "c-masala").putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "7")
                .putExtra("IS_CONTROLLED_FLOW", false).putExtra("IS_LIVE_TEST", true));
        waitUntil(() -> isShown(report.findViewById(R.id.view_leaderboard_button)));
        assertEquals("2/5", text(report, R.id.rank_textview));
        assertTrue(remark(report).contains("Keep practising"));
        // The donut: 4 of 6 right (240 degrees green), 1 wrong (60 degrees red).
        Canvas canvas = new Canvas(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
        // Drawing onto a bitmap-backed Canvas records the arcs, so their sweep angles can be read:
        // 4/6 of 360 is 240 and 1/6 is 60.
        report.findViewById(R.id.donutChart).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(240, drawn.getDrawnArc(1).sweepAngle, 0);
        assertEquals(60, drawn.getDrawnArc(2).sweepAngle, 0);
        click(report, R.id.view_leaderboard_button);
        LeaderBoardActivity board = next(LeaderBoardActivity.class);
        assertEquals("Rank 2/5", text(board, R.id.user_rank));
        RecyclerView list = board.findViewById(R.id.leader_board_recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);

        // The report stays open behind the leaderboard; its label now offers a re-attempt.
        assertEquals(label(R.string.re_attempt), text(report, R.id.view_solution_label));
        click(report, R.id.view_solution_label);
        Intent again = started(AssessmentInstructionActivity.class);
        assertEquals("c-masala", again.getStringExtra("COURSE_ID"));
        // The re-attempt passes the course id and the instruction HTML to the instruction screen.
        assertTrue(again.getStringExtra("ASSESSMENT_INSTRUCTION").startsWith("<p>Six questions"));
    }

    @Test
    public void sequentialModeChecksEachAnswerBeforeMovingOn() throws Exception {
        // hideNotVisited switches the player to the mode where each answer is checked before Next
        // appears, and the question drawer is locked.
        quiz().put("galridex:hideNotVisited", true);
        AssessmentPlayerActivity2 player = start(fromLibrary());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) player.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        assertFalse(isShown(player.findViewById(R.id.next_button)));
        click(player, R.id.check_button);
        // Check with no option picked only shows a toast.
        assertEquals(label(R.string.assessment_pick_answer_first), ShadowToast.getTextOfLatestToast());
        pick(player, "q1o3");
        click(player, R.id.check_button);
        assertEquals(label(R.string.wrong_question_remark), text(page(player, 0), R.id.solution_remark));
        // After a check the options are disabled, so the answer cannot change.
        assertFalse(page(player, 0).findViewWithTag("q1o1").isEnabled());
        assertTrue(isShown(player.findViewById(R.id.next_button)));
    }

    @Test
    public void bookmarksAreKeptAndShownOneByOne() throws Exception {
        AssessmentPlayerActivity2 player = start(fromLibrary());
        for (int i = 0; i < 3; i++) {
            click(page(player, i), R.id.bookmark_button);
            // The toast is reset after each bookmark so that the next wait needs a new toast.
            waitUntil(() -> "Question bookmarked".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            click(player, R.id.next_button);
        }
        JSONArray bookmarks = server.data.getJSONArray("assessmentBookmarks");
        // The third question belongs to group g1, so its bookmark stores the group as questionId
        // and q3 as subQuestionId.
        assertEquals("g1", bookmarks.getJSONObject(2).getString("questionId"));
        assertEquals("q3", bookmarks.getJSONObject(2).getString("subQuestionId"));
        click(player, R.id.prev_button);
        click(player, R.id.prev_button);
        assertEquals(label(R.string.assessment_remove_bookmark), text(page(player, 1), R.id.bookmark_button));
        // Tapping the button on a bookmarked question removes the bookmark, leaving two.
        click(page(player, 1), R.id.bookmark_button);
        waitUntil(() -> label(R.string.bookmark_removed_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, bookmarks.length());

        // The first bookmark, then "Next bookmark" to the one after it.
        new NextBookmarkTask(player, "").execute();
        // The task starts a player on the first remaining bookmark, and that player's Next leads
        // to the following bookmark.
        AssessmentPlayerActivity2 first = next(AssessmentPlayerActivity2.class);
        assertEquals(label(R.string.next_bookmark), text(first, R.id.next_button));
        pick(first, "q1o1");
        click(first, R.id.check_button);
        assertEquals(label(R.string.right_question_remark), text(page(first, 0), R.id.solution_remark));
        click(first, R.id.next_button);
        AssessmentPlayerActivity2 second = next(AssessmentPlayerActivity2.class);
        assertTrue(isShown(page(second, 0).findViewById(R.id.group_text)));
        pick(second, "q3o1");
        click(second, R.id.check_button);
        assertEquals(label(R.string.wrong_question_remark), text(page(second, 0), R.id.solution_remark));
        // On the last bookmark the bottom bar is hidden, since there is no further bookmark.
        assertFalse(isShown(second.findViewById(R.id.bottom_container)));
    }

    @Test
    public void languageToggleShowsTheOtherLanguage() {
        AssessmentPlayerActivity2 player = start(fromLibrary());
        click(player, R.id.change_language_icon);
        // The toggle switches the option text to the other language, and a second tap switches it
        // back.
        assertEquals("पिंच ग्रिप: अंगूठा और तर्जनी ब्लेड पर", ((TextView) page(player, 0).findViewWithTag("q1o1")).getText().toString());
        click(player, R.id.change_language_icon);
        assertEquals("Pinch grip: thumb and index finger on the blade", ((TextView) page(player, 0).findViewWithTag("q1o1")).getText().toString());
        click(player, R.id.next_button);
        // After moving to the second question, the toggle is disabled.
        assertFalse(player.findViewById(R.id.change_language_icon).isEnabled());
    }

    @Test
    public void questionErrorIsReported() throws Exception {
        AssessmentPlayerActivity2 player = start(fromLibrary());
        click(player, R.id.report_question_icon);
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        EditText description = dialog.getView().findViewById(R.id.report_description);
        click(dialog.getView(), R.id.send_report_button);
        // An empty description is refused with an error on the field, and nothing is sent.
        assertEquals(label(R.string.assessment_report_empty), description.getError().toString());
        description.setText("Option two is also safe");
        click(dialog.getView(), R.id.send_report_button);
        waitUntil(() -> label(R.string.error_reported_msg).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject stored = server.data.getJSONArray("assessmentErrorReports").getJSONObject(0);
        assertEquals("q1", stored.getString("qid"));
        assertEquals("Option two is also safe", stored.getString("description"));
        // A sent report dismisses the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void fileAnswerIsUploadedAndRemovedAndAwaitsReview() throws Exception {
        AssessmentPlayerActivity2 player = start(fromLibrary());
        // Five Next taps reach index 5, the file question q6.
        for (int i = 0; i < 5; i++) {
            click(player, R.id.next_button);
        }
        Uri photo = Uri.parse("content://photos/julienne.jpg");
        boolean[] closed = {false};
        // The cursor answers the name and size query: the SIZE column is index 1, read by getLong
        // as 5, every other column reads as the name, and close records that the upload closed the
        // cursor.
        shadowOf(player.getContentResolver()).setCursor(photo, new BaseCursor() {
            @Override
            public void close() {
                closed[0] = true;
            }

            @Override
            public int getColumnIndex(String column) {
                return column.equals(OpenableColumns.SIZE) ? 1 : 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public long getLong(int column) {
                return 5;
            }

            @Override
            public String getString(int column) {
                return "julienne.jpg";
            }
        });
        // The stream supplies the five bytes of "photo", matching the reported size of 5.
        shadowOf(player.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream("photo".getBytes()));
        // Round 0 uploads the file and removes it; round 1 uploads it again and keeps it, so the
        // attempt is submitted with a file.
        for (int round = 0; round < 2; round++) {
            click(page(player, 5), R.id.choose_file_button);
            Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
            // The chooser's result is delivered straight to the player, as if the user had picked
            // the photo.
            shadowOf(player).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
            waitUntil(() -> text(page(player, 5), R.id.file_name).equals("julienne.jpg"));
            JSONObject files = progress().getJSONObject("files");
            assertEquals(5, files.getJSONObject("q6").getInt("size"));
            assertTrue(closed[0]);
            if (round == 0) {
                click(page(player, 5), R.id.remove_file_button);
                waitUntil(() -> text(page(player, 5), R.id.file_name).equals(label(R.string.assessment_no_file)));
                assertFalse(files.has("q6"));
            }
        }
        // Results not ready: an answered file question waits for the teacher.
        submit(player);
        next(CourseAssessmentAnalyticsActivity.class);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog waiting = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label(R.string.subjective_question_on_submit_msg), shadowOf(waiting).getMessage().toString());
        // With a file answer in it, the stored attempt is marked as pending review.
        assertTrue(lastAttempt().getBoolean("pendingReview"));
    }

    @Test
    public void offlineCourseIsScoredOnTheDevice() throws Exception {
        quiz().put("galridex:minSubmitTime", 0);
        AssessmentPlayerActivity2 player = start(fromCourse("offline"));
        pick(player, "q1o1");
        click(player, R.id.next_button);
        pick(player, "q2o2");
        submit(player);
        Intent intent = started(CourseAssessmentAnalyticsActivity.class);
        // The offline player scores the attempt itself and passes the marks as an extra: q1 right
        // for 3 and q2 wrong for −1 give 2.00.
        assertEquals("2.00", intent.getStringExtra("MARKS_OBTAINED"));
        CourseAssessmentAnalyticsActivity report = open(CourseAssessmentAnalyticsActivity.class, intent);
        assertEquals("2.00/21.00", text(report, R.id.marks_obtained));
        // Four of the six questions were skipped; 1 right of 2 answered is 50.00 %.
        assertEquals("4", text(report, R.id.skipped_questions_label));
        assertEquals("50.00 %", text(report, R.id.accuracy_textview));
        // No rank is shown for an attempt scored on the device.
        assertFalse(isShown(report.findViewById(R.id.rank_container)));
        assertEquals(5, server.data.getJSONArray("assessmentAttempts").length());
        // The solutions come from the answers kept on the device.
        click(report, R.id.view_solution_label);
        AssessmentPlayerActivity2 solutions = next(AssessmentPlayerActivity2.class);
        ((ViewPager) solutions.findViewById(R.id.questionViewPager)).setCurrentItem(1);
        settle();
        assertEquals(label(R.string.wrong_question_remark), text(page(solutions, 1), R.id.solution_remark));
    }

    @Test
    public void downloadedCourseLoadsTheQuizFromTheDevice() throws Exception {
        login("asha@example.com", "curry123");
        // The task starts DownloadService. Robolectric only records that start, so the test builds
        // the service from the recorded intent and runs its command.
        new CourseDownloadTask(RuntimeEnvironment.getApplication(), "c-masala").execute();
        settle();
        Robolectric.buildService(DownloadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // The wait ends once the contents are stored on the device for the normal course type.
        waitUntil(() -> CourseTocActivity2.hasLocalToc(RuntimeEnvironment.getApplication(), "c-masala", "normal"));
        // Gone from the server: only the copy on the device can show it.
        server.data.getJSONObject("assessmentContent").remove("a-knife");
        AssessmentPlayerActivity2 player = start(openQuiz(course("normal", true)));
        assertEquals("Question 1 of 6", text(page(player, 0), R.id.question_number));
    }

    @Test
    public void answersAreSavedAndTimeReportedWhenTheLearnerLeaves() throws Exception {
        AssessmentPlayerActivity2 player = start(fromCourse("normal"));
        pick(player, "q1o1");
        // Auto-save runs every 30 seconds.
        long end = System.currentTimeMillis() + 45000;
        while (progress() == null) {
            assertTrue(System.currentTimeMillis() < end);
            settle();
        }
        assertEquals("q1o1", progress().getJSONObject("answers").getJSONArray("q1").getString(0));
        // Back asks first: Continue stays, Leave test saves and closes.
        player.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label(R.string.cancel_test_alert_course), shadowOf(ask).getMessage().toString());
        // The positive button is Continue, so the player stays open.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(player.isFinishing());
        pick(player, "q1o2");
        player.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(player.isFinishing());
        waitUntil(() -> "q1o2".equals(progress().optJSONObject("answers").optJSONArray("q1").optString(0)));
        // Leaving the screen reports the time spent in the course.
        controllers.get(controllers.size() - 1).pause().stop();
        waitUntil(() -> server.data.optJSONObject("reports").optJSONObject("u-asha").has("c-masala"));
        assertEquals("a-knife", server.data.getJSONObject("reports").getJSONObject("u-asha").getJSONObject("c-masala")
                .getJSONArray("courseItems").getJSONObject(0).getString("itemId"));
        // Opening the quiz again goes on from the saved answers.
        AssessmentPlayerActivity2 again = start(openQuiz(toc));
        assertTrue(((CompoundButton) page(again, 0).findViewWithTag("q1o2")).isChecked());
    }

    @Test
    public void instructionsAreAskedBeforeTheFirstBookmark() throws Exception {
        // Replaces the server's bookmarks with one bookmark on q2.
        server.data.put("assessmentBookmarks", new JSONArray().put(new JSONObject().put("_id", "bm-1").put("userId", "u-asha")
                .put("courseId", "").put("assessmentId", "a-knife").put("questionId", "q2").put("subQuestionId", "")));
        // Making q2 subjective gives the bookmarked question a typed answer.
        quiz().getJSONObject("galridex:questions").getJSONArray("question").getJSONObject(1).put("type", "subjective");
        AssessmentDetailActivity detail = fromLibrary();
        new NextBookmarkTask(detail, "").execute();
        AssessmentPlayerActivity2 player = next(AssessmentPlayerActivity2.class);
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("");
        // Opening from a bookmark shows the instructions dialog first, with its timer note hidden.
        assertTrue(text(dialog.getView(), R.id.instructions_text).startsWith("A right answer gains its marks"));
        assertFalse(isShown(dialog.getView().findViewById(R.id.timer_note)));
        click(dialog.getView(), R.id.accept_button);
        assertFalse(dialog.isAdded());
        // Accepting stores the acceptance in the preferences and dismisses the dialog.
        assertTrue(PreferenceHelper.getInstance(player).isInstructionsAccepted());
        // A typed answer has nothing to check: the bar offers the next bookmark.
        assertTrue(isShown(player.findViewById(R.id.next_button)));
        assertFalse(isShown(player.findViewById(R.id.check_button)));
    }

    @Test
    public void submitRules() throws Exception {
        // Not owned: the server refuses and the loader says why.
        login("vikram@example.com", "tandoor9");
        AssessmentDetailActivity notMine = open(AssessmentDetailActivity.class, new Intent()
                .putExtra("ASSESSMENT_id", "a-knife").putExtra("TITLE", "Knife Skills Quiz"));
        notMine.findViewById(R.id.start_button).performClick();
        // The affiliate account does not own the assessment, so starting it shows the server's
        // refusal as a toast.
        waitUntil(() -> "Buy this assessment to take it".equals(ShadowToast.getTextOfLatestToast()));

        // A course test cannot be submitted before its minimum time.
        AssessmentPlayerActivity2 player = start(fromCourse("normal"));
        Dialog dialog = resultDialog(player);
        // Without the minimum-time override, the submit button is hidden and the message is
        // formatted with 1.
        assertEquals(View.GONE, dialog.findViewById(R.id.submit_test).getVisibility());
        assertEquals(label(R.string.test_min_time_alert, 1), text(dialog.getWindow().getDecorView(), R.id.submit_msg));
        dialog.findViewById(R.id.continue_test).performClick();
        assertFalse(dialog.isShowing());

        // Time up: the timer stops at zero and the submit dialog cannot be left.
        AssessmentPlayerActivity2 timed = start(fromLibrary());
        pick(timed, "q1o2");
        // Advancing the main looper by 15 minutes runs the timer out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals("00:00:00", text(timed, R.id.assessment_timer));
        Dialog timeUp = ShadowDialog.getLatestDialog();
        timeUp.findViewById(R.id.continue_test).performClick();
        // Once time is up, Continue does nothing; only Submit closes the dialog.
        assertTrue(timeUp.isShowing());
        timeUp.findViewById(R.id.submit_test).performClick();
        settle();
        // A wrong answer costs its penalty.
        CourseAssessmentAnalyticsActivity report = report();
        // The single answer, q1o2, is wrong: 0 − 1 gives −1.00 of 21.
        assertEquals("-1.00/21.00", text(report, R.id.marks_obtained));
        assertEquals(1, lastAttempt().getInt("incorrectQuestions"));
    }
}
