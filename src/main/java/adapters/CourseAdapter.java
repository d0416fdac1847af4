/*
 * Keeps its own copy of the courses and binds each one to a card whose tap, download and archive
 * buttons call the listener. Every open goes through select, which records selectedCourse before
 * the listener gets the course. The SD-card flow depends on that order: the host calls
 * showFolderPrompt only after a select, the prompt's button hands that course back through
 * onSelectSdCardFolder, and setCourseFolder stores the picked folder and reopens the course by id.
 * importCourse fetches the contents on a background task and, on success, also ends in select.
 */
package adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.entities.BookEntity;
import com.swadcooking.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.discussion.MyCoursesFragment;
import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * The cards of My Courses: title, progress, and buttons to download (courses allowed offline)
 * and archive. A tap hands the course to the listener, which decides how it opens. It also
 * links SD-card courses to the folder the user picked there and imports their contents.
 */
public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    /** What the host does with a course. */
    public interface CourseAdapterListener {
        void onCourseClicked(BookEntity course);

        void onEmptyAction(String eventType, int position);

        void onSelectSdCardFolder(BookEntity course);

        void downloadCourse(String courseId, int position);

        void archiveCourse(String courseId, int position);
    }

    /**
     * The constructor assigns the MyCoursesFragment here, so that fragment must implement
     * CourseAdapterListener.
     */
    private final CourseAdapterListener listener;
    private final Context context;
    /**
     * Always a copy made by the adapter, replaced whole by setCourses.
     */
    private ArrayList<BookEntity> courses;
    /** The course last handed to the listener; the folder prompt asks for its folder. */
    private BookEntity selectedCourse;

    public CourseAdapter(MyCoursesFragment fragment, Context context, ArrayList<BookEntity> courses) {
        this.listener = fragment;
        this.context = context;
        this.courses = new ArrayList<>(courses);
    }

    /** Shows a copy of the list, so a later reload of the caller's list does not change the cards. */
    public void setCourses(ArrayList<BookEntity> courses) {
        this.courses = new ArrayList<>(courses);
        notifyDataSetChanged();
    }

    /** Opens the course with this id, if it is in the list. */
    public void openCourse(String courseId) {
        // A linear search where the first course with the id wins; an id that is not in the list
        // does nothing and calls no listener.
        for (BookEntity course : courses) {
            if (course.getBookId().equals(courseId)) {
                select(course);
                return;
            }
        }
    }

    private void select(BookEntity course) {
        selectedCourse = course;
        listener.onCourseClicked(course);
    }

    /**
     * An id that is not in the list counts as "normal", so isCourseDownloaded still checks for a
     * local contents file under that type.
     */
    private String courseType(String courseId) {
        for (BookEntity course : courses) {
            if (course.getBookId().equals(courseId)) {
                return course.getCourseType();
            }
        }
        return "normal";
    }

    public boolean isCourseDownloaded(String courseId) {
        return CourseTocActivity2.hasLocalToc(context, courseId, courseType(courseId));
    }

    /** True once the user has picked the SD-card folder that holds the courses. */
    public boolean hasCourseFolder(String courseId) {
        // One folder serves every course: the answer depends only on whether the stored "sdcard"
        // download path is non-empty, whatever the id.
        return !PreferenceHelper.getInstance(context).getDownloadPath("sdcard").isEmpty();
    }

    /** Fetches the SD-card course's contents into its folder there, then opens it. */
    public void importCourse(BookEntity course) {
        // The thread pool lets the import run beside other AsyncTasks instead of waiting in the
        // default serial queue.
        new ImportCourseTask(course).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showNoInternetMessage() {
        Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.nointernet, "nointernet"),
                Toast.LENGTH_SHORT).show();
    }

    /** Asks the user to pick the SD-card folder of the course just tapped. */
    public void showFolderPrompt() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Taken into a local so the button opens the course shown in the title, even if another
        // course is selected before the user taps.
        BookEntity course = selectedCourse;
        new AlertDialog.Builder(context)
                .setTitle(course.getTitle())
                .setMessage(app.getLocalizedString(R.string.select_sdcard_folder_msg, "select_sdcard_folder_msg"))
                .setNegativeButton(app.getLocalizedString(R.string.cancel, "cancel"), null)
                .setPositiveButton(app.getLocalizedString(R.string.select_folder, "select_folder"),
                        (dialog, which) -> listener.onSelectSdCardFolder(course))
                .show();
    }

    /** Keeps the picked SD-card folder and opens the course it was picked for. */
    public void setCourseFolder(Uri folder, String courseId) {
        // The folder is stored as the Uri's string form, and openCourse then looks the course up
        // again and selects it, so the listener opens it now that a folder exists.
        PreferenceHelper.getInstance(context).setSdCardPath(folder.toString());
        openCourse(courseId);
    }

    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CourseViewHolder holder, int position) {
        BookEntity course = courses.get(position);
        ApplicationLevel app = ApplicationLevel.getInstance();
        holder.title.setText(course.getTitle());
        holder.progress.setProgress(course.getCourseProgress());
        holder.progressText.setText(app.getFormattedString(R.string.course_progress_label, "course_progress_label",
                course.getCourseProgress()));
        // Only "normal" courses (any case) are checked on disk. A normal course that is downloaded
        // shows the badge. A normal course that is allowed offline and not yet downloaded shows
        // the download button instead. Any other type shows neither.
        boolean downloaded = "normal".equalsIgnoreCase(course.getCourseType())
                && isCourseDownloaded(course.getBookId());
        holder.downloaded.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        holder.download.setVisibility(course.isAllowOffLine() && !downloaded
                && "normal".equalsIgnoreCase(course.getCourseType()) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> select(course));
        // The position is read at tap time, not bind time, because rows can move after binding;
        // RecyclerView gives NO_POSITION (-1) for a row already removed.
        holder.download.setOnClickListener(v -> listener.downloadCourse(course.getBookId(),
                holder.getBindingAdapterPosition()));
        holder.archive.setOnClickListener(v -> listener.archiveCourse(course.getBookId(),
                holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    static class CourseViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ProgressBar progress;
        final TextView progressText;
        final TextView downloaded;
        final Button download;
        final Button archive;

        CourseViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.course_title);
            progress = view.findViewById(R.id.course_progress);
            progressText = view.findViewById(R.id.course_progress_text);
            downloaded = view.findViewById(R.id.course_downloaded);
            download = view.findViewById(R.id.course_download_button);
            archive = view.findViewById(R.id.course_archive_button);
        }
    }

    /** GET courses/{id}/toc/get, written as course_toc.json into the course's SD-card folder. */
    private class ImportCourseTask extends AsyncTask<Void, Void, String> {

        private final BookEntity course;

        ImportCourseTask(BookEntity course) {
            this.course = course;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                HttpResponse response = ApiClient.get("courses/" + course.getBookId() + "/toc/get",
                        new HashMap<>(), true);
                // A non-null value is passed on unchanged, so onPostExecute can tell the
                // token-mismatch message from other failures.
                String failure = CourseTocActivity2.failureOf(response);
                if (failure != null) {
                    return failure;
                }
                // Written only after failureOf has accepted the response, so a refused answer
                // never reaches the SD card.
                CourseTocActivity2.writeSdCardToc(context, course.getBookId(), response.getBody());
                return "true";
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Success selects the course as a tap would. A token mismatch logs the user out.
            // Everything else, including "false", shows the generic error toast.
            if (result.equals("true")) {
                select(course);
            } else if (result.equals("Auth token do not match")) {
                AppUtils.logout(context);
            } else {
                Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(
                        R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
