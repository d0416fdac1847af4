/*
 * Serves one question page per question held by the AssessmentManager singleton, passing each page
 * only its position. The constructor marks the shared QuestionViewState active, clears saved
 * scroll positions when a reset is pending and recounts the player's static answered, skipped and
 * unattempted counters from the drawer's statuses. Pages read their question, answer and modes
 * from the manager and from the activity, which must implement Callback, and record answers
 * through setAnswer. refresh rebuilds every page, so solutions, files and language changes show.
 * setPrimaryItem tells the player when the current question is withdrawn, and each page saves its
 * scroll offset on pause and restores it when rebuilt.
 */
package assessment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.OptionEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.entities.QuestionStatusEntity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.AssessmentManager;
import network.ApiClient;

/**
 * The player's pages, one per question of AssessmentManager in pager order. A page shows the
 * question in the player's language (WebView; a downloaded course's media come through
 * Callback.interceptRequest), its options as radio buttons (objective) or check boxes
 * (multichoice), a text field (subjective) or an upload (file), a bookmark button and, once shown,
 * the solution. Answers go to AssessmentManager.setAnswer, which keeps the drawer statuses and the
 * player's counters in step.
 */
public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

    /** What the pages need from the player (AssessmentPlayerActivity2 implements it). */
    public interface Callback {
        void onQuestionDisabled(int number, String message);

        void hideOverlay();

        boolean isDownloadedCourse();

        /** Answers are locked once their solution shows. */
        boolean isReadOnly();

        WebResourceResponse interceptRequest(String url);

        void removeFile(String questionId);

        String getStoragePath();

        String getAssessmentId();

        boolean isReviseMode();

        /** pagerIndex is the page's position as a decimal string. */
        void addBookmark(String pagerIndex);

        void removeBookmark(String pagerIndex);

        String getCourseId();

        void onChooseFile(String questionId);

        String getLanguage();
    }

    /**
     * Used only for the toast of checkAnswer.
     */
    private final Context context;
    private final Callback callback;
    private final AssessmentManager manager = AssessmentManager.getInstance();
    /**
     * Starts at -1 so the first setPrimaryItem always counts as a change and sets the overlay.
     */
    private int primaryPosition = -1;

    public QuestionPagerAdapter(FragmentManager fragmentManager, Context context, Callback callback) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.callback = callback;
        // Pages check isActive before intercepting WebView requests; needsReset drops scroll
        // offsets saved for an earlier assessment, once.
        QuestionViewState.isActive = true;
        if (QuestionViewState.needsReset) {
            QuestionViewState.scrollPositions.clear();
            QuestionViewState.needsReset = false;
        }
        // The player zeroes its counters before building the pager; restored answers count here.
        AssessmentPlayerActivity2.answeredCount = 0;
        AssessmentPlayerActivity2.skippedCount = 0;
        AssessmentPlayerActivity2.unattemptedCount = 0;
        // Any status other than answered or skipped counts as unattempted: answered, skipped and
        // an empty status give 1, 1 and 1.
        for (QuestionStatusEntity status : AssessmentLeftFragment2.questionList) {
            if (status.getQuestionStatus().equals("answered")) {
                AssessmentPlayerActivity2.answeredCount++;
            } else if (status.getQuestionStatus().equals("skipped")) {
                AssessmentPlayerActivity2.skippedCount++;
            } else {
                AssessmentPlayerActivity2.unattemptedCount++;
            }
        }
    }

    @Override
    public int getCount() {
        // Read from the manager on each call, so the count follows the manager's current question
        // list.
        return manager.getQuestionCount();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        QuestionPage page = new QuestionPage();
        // Only the position is passed; the page fetches everything else from the manager, so a
        // rebuilt page always shows current state.
        Bundle args = new Bundle();
        args.putInt("POSITION", position);
        page.setArguments(args);
        return page;
    }

    /** Every page is rebuilt on refresh, so a new language, file or solution shows. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    /** A withdrawn question is covered with the player's overlay while it is current. */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // setPrimaryItem runs on every layout pass; the guard calls the player only when the
        // current page changes, so refresh on the same page leaves the overlay as it is.
        if (position != primaryPosition) {
            primaryPosition = position;
            // An empty message means the question is live; otherwise the player gets the 1-based
            // number, so position 4 is reported as question 5.
            String message = manager.getQuestion(position).getDisabledMessage();
            if (message.isEmpty()) {
                callback.hideOverlay();
            } else {
                callback.onQuestionDisabled(position + 1, message);
            }
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Shows the solution of the question, once it has an answer (subjective ones always). */
    public void checkAnswer(int position) {
        QuestionEntity question = manager.getQuestion(position);
        String type = question.getQuestionType();
        // Objective and multichoice questions need a picked option first: an empty answer array
        // shows the toast and no solution. Subjective and file questions skip this check.
        if ((type.equals("objective") || type.equals("multichoice"))
                && manager.getAnswer(question.getQuestionId()).length() == 0) {
            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.assessment_pick_answer_first,
                    "assessment_pick_answer_first"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The manager marks the solution shown and refresh rebuilds the pages, so the remark
        // appears and, when the player is read-only, the options lock.
        manager.showSolution(question);
        refresh();
    }

    public String getQuestionId(int position) {
        return manager.getQuestion(position).getQuestionId();
    }

    /** The drawer shows viewed questions in full colour. */
    public void markViewed(int position) {
        manager.getQuestion(position).setViewed(true);
        // The drawer list is redrawn through its static refreshList.
        AssessmentLeftFragment2.refreshList();
    }

    /** One question page; its position comes in the arguments, the rest from the manager. */
    public static class QuestionPage extends Fragment {

        /**
         * Comes from the arguments and keys both the manager lookup and the saved scroll offset.
         */
        private int position;
        private ScrollView scrollView;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.question_page, container, false);
            position = requireArguments().getInt("POSITION");
            AssessmentManager manager = AssessmentManager.getInstance();
            // Pages restored after the assessment was wiped stay empty.
            if (position < manager.getQuestionCount()) {
                // The activity is cast to Callback, so only an activity implementing it can host
                // these pages.
                bind(view, manager, manager.getQuestion(position), (Callback) requireActivity());
            }
            return view;
        }

        private void bind(View view, AssessmentManager manager, QuestionEntity question, Callback callback) {
            ApplicationLevel app = ApplicationLevel.getInstance();
            String language = callback.getLanguage();
            JSONArray answer = manager.getAnswer(question.getQuestionId());
            // Answers are locked in revise mode, on a withdrawn question, or when the player is
            // read-only and this question's solution shows.
            boolean locked = callback.isReviseMode() || !question.getDisabledMessage().isEmpty()
                    || (callback.isReadOnly() && question.isShowInstantSolution());

            ((TextView) view.findViewById(R.id.question_number)).setText(app.getFormattedString(
                    R.string.assessment_question_number, "assessment_question_number", position + 1, manager.getQuestionCount()));
            Button bookmarkButton = view.findViewById(R.id.bookmark_button);
            // The bookmark button appears only when the assessment supports bookmarks and the
            // player is not revising, browsing bookmarks or previewing; otherwise it keeps its
            // layout visibility.
            if (manager.isBookmarkSupported() && !callback.isReviseMode() && !manager.isBookmarkMode() && !manager.isPreviewMode()) {
                bookmarkButton.setVisibility(View.VISIBLE);
                bookmarkButton.setText(bookmarkLabel(question.isBookmark()));
                bookmarkButton.setOnClickListener(v -> {
                    // The label turns at once; the player's toast tells whether the server agreed.
                    if (question.isBookmark()) {
                        // The player takes the position as a decimal string, so page 3 is sent as
                        // "3".
                        callback.removeBookmark(String.valueOf(position));
                    } else {
                        callback.addBookmark(String.valueOf(position));
                    }
                    bookmarkButton.setText(bookmarkLabel(!question.isBookmark()));
                });
            }
            if (question.isGroupQuestion()) {
                TextView groupText = view.findViewById(R.id.group_text);
                groupText.setText(Html.fromHtml(question.getGroupText()));
                groupText.setVisibility(View.VISIBLE);
            }
            WebView questionText = view.findViewById(R.id.question_text);
            questionText.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                    // Only a downloaded course, while the pager is active, has its media served by
                    // the player; null lets the WebView load the request itself.
                    return QuestionViewState.isActive && callback.isDownloadedCourse()
                            ? callback.interceptRequest(request.getUrl().toString()) : null;
                }
            });
            // The base URL lets relative links in the question HTML resolve against the API
            // server; the text is taken in the player's current language.
            questionText.loadDataWithBaseURL(ApiClient.getBaseUrl(), question.getText(language), "text/html", "UTF-8", null);

            // An unknown type shows only the question text, with no answer controls.
            switch (question.getQuestionType()) {
                case "objective":
                    bindRadioButtons(view.findViewById(R.id.option_group), manager, question, answer, language, locked);
                    break;
                case "multichoice":
                    bindCheckBoxes(view.findViewById(R.id.check_box_container), manager, question, answer, language, locked);
                    break;
                case "subjective":
                    bindText(view.findViewById(R.id.answer_text), manager, answer, locked);
                    break;
                case "file":
                    bindFile(view, manager.getUploadedFile(question.getQuestionId()), question.getQuestionId(), callback, locked);
                    break;
                default:
                    break;
            }
            if (question.isShowInstantSolution()) {
                TextView remark = view.findViewById(R.id.solution_remark);
                remark.setText(question.getSolutionRemark());
                // The remark takes the colour the question gives for its review status.
                remark.setTextColor(question.getReviseListColor());
                remark.setVisibility(View.VISIBLE);
            }
            scrollView = view.findViewById(R.id.question_scroll);
            Integer scrollY = QuestionViewState.scrollPositions.get(position);
            if (scrollY != null) {
                // Posted so the scroll happens after layout, when the content height is known; an
                // offset set earlier would have nothing to scroll.
                scrollView.post(() -> scrollView.scrollTo(0, scrollY));
            }
        }

        private String bookmarkLabel(boolean bookmarked) {
            return bookmarked ? ApplicationLevel.getInstance().getLocalizedString(R.string.assessment_remove_bookmark, "assessment_remove_bookmark")
                    : ApplicationLevel.getInstance().getLocalizedString(R.string.assessment_bookmark, "assessment_bookmark");
        }

        private void bindRadioButtons(RadioGroup group, AssessmentManager manager, QuestionEntity question,
                                      JSONArray answer, String language, boolean locked) {
            for (OptionEntity option : question.getOptions()) {
                RadioButton button = new RadioButton(requireContext());
                // A generated id lets the RadioGroup keep single choice and lets the listener find
                // the checked button by id.
                button.setId(View.generateViewId());
                button.setTag(option.getOptionId());
                styleOption(button, option, language, locked);
                group.addView(button);
                // Restored before the group's listener is set below, so restoring a saved answer
                // does not record it again.
                button.setChecked(AssessmentManager.contains(answer, option.getOptionId()));
            }
            group.setVisibility(View.VISIBLE);
            group.setOnCheckedChangeListener((g, checkedId) ->
                    record(manager, new JSONArray().put(g.findViewById(checkedId).getTag())));
        }

        private void bindCheckBoxes(LinearLayout container, AssessmentManager manager, QuestionEntity question,
                                    JSONArray answer, String language, boolean locked) {
            for (OptionEntity option : question.getOptions()) {
                CheckBox box = new CheckBox(requireContext());
                box.setTag(option.getOptionId());
                styleOption(box, option, language, locked);
                // Ticked before its listener exists, so restoring boxes records nothing.
                box.setChecked(AssessmentManager.contains(answer, option.getOptionId()));
                box.setOnCheckedChangeListener((b, checked) -> {
                    JSONArray picked = new JSONArray();
                    // Each change rebuilds the whole set from all boxes in container order: with A
                    // and C ticked the answer is [A, C].
                    for (int i = 0; i < container.getChildCount(); i++) {
                        CheckBox child = (CheckBox) container.getChildAt(i);
                        if (child.isChecked()) {
                            picked.put(child.getTag());
                        }
                    }
                    record(manager, picked);
                });
                container.addView(box);
            }
            container.setVisibility(View.VISIBLE);
        }

        private static void styleOption(CompoundButton button, OptionEntity option, String language, boolean locked) {
            button.setText(Html.fromHtml(option.getText(language)));
            button.setEnabled(!locked);
            // Zero means no option colour, so the text keeps its default colour.
            if (option.getColor() != 0) {
                button.setTextColor(option.getColor());
            }
        }

        private void bindText(EditText field, AssessmentManager manager, JSONArray answer, boolean locked) {
            // optString(0) gives an empty string when there is no answer yet.
            field.setText(answer.optString(0));
            field.setEnabled(!locked);
            field.setVisibility(View.VISIBLE);
            // Attached after the saved text is set, so restoring it does not record an answer.
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString().trim();
                    // Blank or whitespace-only text records an empty array, so the question counts
                    // as unanswered.
                    record(manager, text.isEmpty() ? new JSONArray() : new JSONArray().put(text));
                }
            });
        }

        private void bindFile(View view, JSONObject file, String questionId, Callback callback, boolean locked) {
            ApplicationLevel app = ApplicationLevel.getInstance();
            ((TextView) view.findViewById(R.id.file_name)).setText(file == null
                    ? app.getLocalizedString(R.string.assessment_no_file, "assessment_no_file") : file.optString("fileName"));
            View choose = view.findViewById(R.id.choose_file_button);
            View remove = view.findViewById(R.id.remove_file_button);
            // Choose shows only when unlocked and no file is uploaded, remove only when unlocked
            // and a file is; a locked page hides both.
            choose.setVisibility(!locked && file == null ? View.VISIBLE : View.GONE);
            remove.setVisibility(!locked && file != null ? View.VISIBLE : View.GONE);
            choose.setOnClickListener(v -> callback.onChooseFile(questionId));
            remove.setOnClickListener(v -> callback.removeFile(questionId));
            view.findViewById(R.id.file_container).setVisibility(View.VISIBLE);
        }

        private void record(AssessmentManager manager, JSONArray answer) {
            try {
                // A JSONException from the manager is only logged; the view keeps what the user
                // entered.
                manager.setAnswer(position, answer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPause() {
            if (scrollView != null) {
                // Saved by position, so the page rebuilt by refresh or swiped back to returns to
                // the same offset.
                QuestionViewState.scrollPositions.put(position, scrollView.getScrollY());
            }
            super.onPause();
        }
    }
}
