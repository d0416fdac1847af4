/*
 * Shows the organisation's terms of use in a WebView and blocks the screen until the user answers.
 * onCreate makes the dialog non-cancellable, and onCreateView loads the page and wires the two
 * buttons. Accept runs AcceptTask, which posts the accepted version, refreshes the stored profile
 * and dismisses the dialog only on success; Decline dismisses and logs out. appLevel and
 * progressBar are set in onCreateView and used later by the task.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import network.ApiClient;
import network.HttpResponse;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * The organisation's terms of use, shown by the home screen when their version is newer than the
 * one the user accepted. It cannot be dismissed: Accept records the version at the server and
 * stores the user's profile anew (it carries settings.termsOfUseVersion), Decline logs out.
 */
public class TermsOfUseDialog extends DialogFragment {

    private ApplicationLevel appLevel;
    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, back or a tap outside would close the dialog and leave the terms neither
        // accepted nor declined.
        setCancelable(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_terms_of_use, container, false);
        appLevel = ApplicationLevel.getInstance();
        ((TextView) view.findViewById(R.id.terms_title)).setText(appLevel.getLocalizedString(R.string.terms_of_use_title, "terms_of_use_title"));
        WebView webView = view.findViewById(R.id.terms_webview);
        // Loads the terms page over HTTPS from the domain stored in preferences, with a bare
        // mobile query flag.
        webView.loadUrl("https://" + PreferenceHelper.getInstance(requireContext()).getDomain() + "/termsofuse?mobile");
        progressBar = view.findViewById(R.id.terms_progress_bar);

        TextView accept = view.findViewById(R.id.accept_button);
        accept.setText(appLevel.getLocalizedString(R.string.accept, "accept"));
        accept.setOnClickListener(v -> new AcceptTask().execute());
        TextView decline = view.findViewById(R.id.decline_button);
        decline.setText(appLevel.getLocalizedString(R.string.decline, "decline"));
        decline.setOnClickListener(v -> {
            // The dialog is dismissed first, and logout is then given the context obtained at the
            // time of the tap.
            dismiss();
            AppUtils.logout(requireContext());
        });
        return view;
    }

    /** POST users/termsOfUse/accept {version}, then GET /user/getById to store the profile. */
    private class AcceptTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Uses the application object as the context instead of requireContext, which would
            // throw if the dialog had been detached while this runs.
            PreferenceHelper prefs = PreferenceHelper.getInstance(appLevel);
            Map<String, String> params = new HashMap<>();
            // The accepted version is the termsOfUseVersion app setting, sent as 0 when the
            // setting is missing.
            params.put("version", String.valueOf(prefs.getAppSettingInt("termsOfUseVersion", 0)));
            try {
                // A refused accept returns false, so the dialog stays open with a toast and the
                // user can press Accept again.
                if (ApiClient.post("users/termsOfUse/accept", params).getStatusCode() != 200) {
                    return false;
                }
                HttpResponse profile = ApiClient.get("/user/getById", new HashMap<>());
                // The acceptance is already recorded at this point, so a failed profile fetch only
                // keeps the old stored profile and still counts as success.
                if (profile.getStatusCode() == 200) {
                    prefs.setUserProfile(profile.getBody());
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean accepted) {
            progressBar.setVisibility(View.GONE);
            // Only a successful accept closes the dialog; an IOException or a non-200 reply keeps
            // it up.
            if (accepted) {
                dismiss();
            } else {
                Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
