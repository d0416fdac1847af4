/*
 * Drives the assignment screen through a learner's submission, a reviewed assignment's history and
 * navigation, and the sample, lost-access and expired-session cases. Each test logs in and opens
 * the course contents through the inherited helpers. It then opens the row titled TITLE, so the
 * screen gets the same intent the contents would hand it. Assertions read both the screen's views
 * and the JSON the server holds, to confirm what was actually sent. The two private helpers fake
 * the system file chooser and read back the download manager's newest queued request.
 */
package content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.swadcooking.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import utils.PreferenceHelper;

/** CourseAssignmentActivity opened from the course's contents. */
public class AssignmentTest extends ContentTest {

    /**
     * Title of the contents row every test taps; tapItem matches it against the row's text
     * exactly, so it must equal the displayed title.
     */
    private static final String TITLE = "Make Your Garam Masala";

    /** The file the learner picks in the system chooser: a note of the given text. */
    private static void pickFile(CourseAssignmentActivity screen, String name, String content) {
        // The bytes are taken once so the stream and the size the cursor reports agree; the size
        // is the UTF-8 byte count, not the character count.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Uri uri = Uri.parse("content://files/" + name);
        // Reads of this uri through the screen's content resolver return these bytes, which is
        // what the upload sends.
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // The cursor answers the screen's query for the file's name and size: the SIZE column maps
        // to index 1 and any other column to 0, but getLong always returns the byte length and
        // getString always the name, whichever index is asked.
        shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public int getColumnIndex(String column) { return column.equals(OpenableColumns.SIZE) ? 1 : 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public long getLong(int column) { return bytes.length; }
            @Override public String getString(int column) { return name; }
            @Override public void close() { }
        });
        // Upload must be tapped first: it starts the chooser for a result, and the next line
        // answers that started intent with RESULT_OK and the uri, as the chooser would.
        screen.findViewById(R.id.upload_button).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * The newest request the app queued: the count minus one is the last index, so with three
     * requests queued this reads request 2.
     */
    private static DownloadManager.Request lastDownload(Activity activity) {
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        return shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
    }

    @Test
    public void aLearnerSubmitsAFileAndANote() throws Exception {
        asha();
        CourseAssignmentActivity screen = openItem(CourseAssignmentActivity.class, TITLE);
        WebView instructions = screen.findViewById(R.id.instructor_web_view);
        // The instructions arrive as HTML data loaded with a base URL rather than as a URL load,
        // so the check reads that data.
        assertTrue(shadowOf(instructions).getLastLoadDataWithBaseURL().data.contains("Roast and grind a garam masala"));
        // The template button shows the file name followed by its size in parentheses.
        assertEquals("garam-masala-worksheet.txt(142 B)", text(screen, R.id.instruction_download_button));
        // With nothing submitted yet, the history card stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.assignment_history_card).getVisibility());

        // Submitting with neither a file nor a note is refused with a toast.
        screen.findViewById(R.id.submit_assignment_button).performClick();
        assertEquals("Add a file or a note before submitting.", ShadowToast.getTextOfLatestToast());

        pickFile(screen, "my-masala.txt", "Cumin 2 tbsp, coriander 3 tbsp.");
        assertEquals("my-masala.txt", text(screen, R.id.tag_text));
        ((EditText) screen.findViewById(R.id.assignment_note)).setText("Roasted on low heat.");
        screen.findViewById(R.id.submit_assignment_button).performClick();
        // Submission runs in the background; waiting for the confirmation keeps the server checks
        // below from running before the upload lands.
        waitUntil(() -> isShown(screen.findViewById(R.id.confirmation_message)));

        // The submission is looked up on the server by user id and then item id.
        JSONObject report = server.data.getJSONObject("assignmentReports").getJSONObject("u-asha")
                .getJSONObject("i-masala-garam-assignment");
        assertEquals("under review", report.getString("status"));
        assertEquals("my-masala.txt", report.getJSONArray("data").getJSONObject(0).getString("fileName"));
        assertEquals("Roasted on low heat.", report.getJSONArray("data").getJSONObject(0).getString("notes"));
        assertTrue(text(screen, R.id.confirmation_message).startsWith("Thank you!"));
        // The first submission gives the history list exactly one entry.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.assignment_history_recycler_view)).getAdapter().getItemCount());

        // For a full learner the template goes through the download manager; its title is the file
        // name and its path ends with the template route.
        screen.findViewById(R.id.instruction_download_button).performClick();
        waitUntil(() -> "Starting download".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("garam-masala-worksheet.txt", shadowOf(lastDownload(screen)).getTitle().toString());
        assertTrue(shadowOf(lastDownload(screen)).getUri().getPath().endsWith("/template/garam-masala-worksheet.txt"));

        // Pausing the screen is what sends the item's progress, so the test waits until the server
        // has a report for it.
        controllerOf(screen).pause();
        waitUntil(() -> reported("i-masala-garam-assignment") != null);
    }

    @Test
    public void aReviewedAssignmentShowsItsHistoryAndMovesOn() {
        // This account already has a reviewed submission, so the upload card is hidden and the
        // history holds the reviewer's message.
        login("vikram@example.com", "tandoor9");
        openToc("c-masala", false, false);
        CourseAssignmentActivity screen = openItem(CourseAssignmentActivity.class, TITLE);
        assertEquals(View.GONE, screen.findViewById(R.id.assignment_upload_card).getVisibility());
        RecyclerView history = screen.findViewById(R.id.assignment_history_recycler_view);
        // The list is given a size so its rows bind and position 0 has a view holder.
        history.layout(0, 0, 1080, 1920);
        View entry = history.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Lovely balance of cardamom and clove!", ((TextView) entry.findViewById(R.id.history_message)).getText().toString());
        // Tapping a history entry's file downloads the file that was submitted.
        entry.findViewById(R.id.history_file).performClick();
        waitUntil(() -> "Starting download".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("my-garam-masala.txt", shadowOf(lastDownload(screen)).getTitle().toString());

        // Next starts the following item from the contents and finishes this screen; opened()
        // reads what the contents started.
        screen.findViewById(R.id.next_item_label).performClick();
        assertEquals(AssessmentInstructionActivity.class.getName(), opened().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Each navigation finished the screen, so it is opened again before trying previous and
        // up.
        screen = openItem(CourseAssignmentActivity.class, TITLE);
        screen.findViewById(R.id.prev_item_label).performClick();
        assertEquals("x-ratio", opened().getStringExtra("ITEM_ID"));

        screen = openItem(CourseAssignmentActivity.class, TITLE);
        // Up finishes the screen without starting another item.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertNull("up goes back without moving on", opened());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSampleIsReadOnlyALostCourseFailsAndAnExpiredSessionLogsOut() throws Exception {
        login("asha@example.com", "curry123");
        // Opened as a sample: upload and submit are disabled, and the template opens in a viewer
        // through the preview route instead of being downloaded.
        openToc("c-masala", true, false);
        CourseAssignmentActivity sample = openItem(CourseAssignmentActivity.class, TITLE);
        assertFalse(sample.findViewById(R.id.upload_button).isEnabled());
        assertFalse(sample.findViewById(R.id.submit_assignment_button).isEnabled());
        sample.findViewById(R.id.instruction_download_button).performClick();
        Intent template = shadowOf(sample).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, template.getAction());
        assertTrue(template.getDataString().contains("/preview/courses/c-masala/assignments/i-masala-garam-assignment/template/download"));

        openToc("c-masala", false, false);
        // With the first grant removed from the server's store, opening the item fails with the
        // generic error toast.
        server.data.getJSONArray("grants").remove(0);
        openItem(CourseAssignmentActivity.class, TITLE);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        // Clearing the server's sessions rejects the stored one; the screen then finishes and the
        // learner is logged out.
        server.sessions.clear();
        CourseAssignmentActivity expired = openItem(CourseAssignmentActivity.class, TITLE);
        waitUntil(expired::isFinishing);
        assertFalse(PreferenceHelper.getInstance(expired).isLoggedIn());
    }
}
