/*
 * A dialog fragment with one text field. A Send click first checks the text locally, then disables
 * the button and shows progress while the listener works; hideProgress re-enables the button for
 * another try. The caller supplies the listener through setListener, and the views are kept in
 * fields so hideProgress can reach them after creation.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

/**
 * Asks what is wrong with the current question. Send shows a progress bar and hands the text to
 * the listener, which sends it and calls hideProgress, then dismiss once the report is stored.
 */
public class ReportQuestionDialog extends DialogFragment {

    /** Receives the learner's description of the error. */
    public interface Listener {
        void onErrorReport(String description);
    }

    private Listener listener;
    private View progressBar;
    private View sendButton;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_report_question, container, false);
        EditText description = view.findViewById(R.id.report_description);
        progressBar = view.findViewById(R.id.report_progress);
        sendButton = view.findViewById(R.id.send_report_button);
        // The text is trimmed, so whitespace-only input shows the localized error and nothing is
        // sent.
        sendButton.setOnClickListener(v -> {
            String text = description.getText().toString().trim();
            if (text.isEmpty()) {
                description.setError(ApplicationLevel.getInstance().getLocalizedString(R.string.assessment_report_empty, "assessment_report_empty"));
            } else if (listener != null) {
                progressBar.setVisibility(View.VISIBLE);
                // Stays disabled until hideProgress, so a second tap cannot send the same report
                // again.
                sendButton.setEnabled(false);
                listener.onErrorReport(text);
            }
        });
        return view;
    }

    public void hideProgress() {
        // progressBar is null before the view exists, so an early call does nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            sendButton.setEnabled(true);
        }
    }
}
