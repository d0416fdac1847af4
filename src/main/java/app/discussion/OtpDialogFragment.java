/*
 * Shows a status message and a code field, and forwards the Verify and Resend taps to an
 * OtpDialogListener that setListener must provide before the user taps. The opening screen feeds
 * it through setStatusMessage and onResendComplete, which work before and after the views exist
 * because the message is also stored and applied when the dialog is built.
 */
package app.discussion;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.swadcooking.android.R;

/**
 * The phone check of sign-up and of completing details: it shows where the code was sent and
 * takes the code the user received. The screen that opens it checks the code (Verify) and sends
 * a new one (Resend), through its OtpDialogListener; the dialog stays open after a wrong code.
 */
public class OtpDialogFragment extends DialogFragment {

    /**
     * Called without a null check from the buttons, so it must be set before the dialog is shown.
     */
    private OtpDialogListener listener;
    /** Where the code went; the screen may set it before the dialog's views exist. */
    private String statusMessage = "";
    private TextView messageView;
    private EditText codeInput;

    public void setListener(OtpDialogListener listener) {
        this.listener = listener;
    }

    public void setStatusMessage(String message) {
        statusMessage = message;
        // Before onCreateDialog the view is null and the text is only stored; onCreateDialog shows
        // it.
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /** A new code was sent: the code typed for the old one is cleared. */
    public void onResendComplete() {
        // Before the views exist there is no typed code to clear.
        if (codeInput != null) {
            codeInput.setText("");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is given because the AlertDialog supplies the container through setView.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_otp, null);
        messageView = view.findViewById(R.id.otp_message);
        codeInput = view.findViewById(R.id.otp_code);
        messageView.setText(statusMessage);
        view.findViewById(R.id.otp_verify).setOnClickListener(
                v -> listener.onOtpEntered(codeInput.getText().toString().trim()));
        view.findViewById(R.id.otp_resend).setOnClickListener(v -> listener.onOtpResendRequested());
        // The AlertDialog gets no buttons of its own; Verify and Resend are views of the layout,
        // so tapping them never closes it and the screen must dismiss it.
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }

    /** The screen that checks the code and sends a new one. */
    public interface OtpDialogListener {
        void onOtpEntered(String otp);

        void onOtpResendRequested();
    }
}
