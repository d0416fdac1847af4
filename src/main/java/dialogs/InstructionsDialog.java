/*
 * A non-cancelable dialog fragment that reads its text and timer flag from its arguments. Accept
 * records the acceptance in PreferenceHelper and starts AssessmentPlayerActivity2's static
 * countdown when one exists; Cancel finishes the hosting activity.
 */
package dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.swadcooking.android.R;

import utils.PreferenceHelper;

/**
 * The instructions the player shows before a test whose instructions were not accepted yet
 * (arguments ASSESSMENT_INSTRUCTION as HTML, is_timer). Accept stores the acceptance and starts
 * the player's countdown; Cancel leaves the test.
 */
public class InstructionsDialog extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_instructions, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        Bundle args = requireArguments();
        // Back and taps outside the dialog do not close it, so the learner must choose Accept or
        // Cancel.
        setCancelable(false);
        ((TextView) view.findViewById(R.id.instructions_text)).setText(Html.fromHtml(args.getString("ASSESSMENT_INSTRUCTION", "")));
        TextView timerNote = view.findViewById(R.id.timer_note);
        timerNote.setText(app.getLocalizedString(R.string.assessment_timer_note, "assessment_timer_note"));
        // getBoolean defaults to false, so the note stays hidden unless is_timer is passed as
        // true.
        timerNote.setVisibility(args.getBoolean("is_timer") ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.accept_button).setOnClickListener(this::onAccept);
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> requireActivity().finish());
        return view;
    }

    private void onAccept(View v) {
        // Stored before the dialog is dismissed, so the acceptance persists beyond it.
        PreferenceHelper.getInstance(requireContext()).setInstructionsAccepted(true);
        // The static timer is null-checked because the player may not have created one.
        if (AssessmentPlayerActivity2.countDownTimer != null) {
            AssessmentPlayerActivity2.countDownTimer.start();
        }
        dismiss();
    }
}
