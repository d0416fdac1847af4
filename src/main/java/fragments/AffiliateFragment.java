/*
 * Loads one affiliate list in the background and builds a row for each entry inside a plain
 * LinearLayout, with no adapter or recycling. onCreateView reads the arguments, starts a LoadTask
 * and returns at once. The task's onPostExecute hides the progress bar, then either shows an error
 * toast or adds rows through addRow, showing the empty text when the array has no entries. IS_LINK
 * picks the endpoint, the request parameters and how each entry is worded. onDestroyView cancels
 * the task so that a late answer does not touch views that are gone.
 */
package fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import utils.AppUtils;

/**
 * The affiliate's links (IS_LINK true) or discount codes (IS_LINK false) from the server, each
 * with its terms and buttons to copy or share it. SEARCH_QUERY, given by the search screen, keeps
 * the links whose title has it.
 */
public class AffiliateFragment extends Fragment {

    private ApplicationLevel appLevel;
    /**
     * Read once from IS_LINK. A missing argument reads as false, so the codes list is the default.
     */
    private boolean isLink;
    private LinearLayout listView;
    private View progressBar;
    private TextView emptyText;
    private LoadTask loadTask;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_affiliate, container, false);
        appLevel = ApplicationLevel.getInstance();
        Bundle args = requireArguments();
        isLink = args.getBoolean("IS_LINK");
        listView = view.findViewById(R.id.affiliate_list);
        progressBar = view.findViewById(R.id.affiliate_progress_bar);
        emptyText = view.findViewById(R.id.affiliate_empty_text);
        // SEARCH_QUERY defaults to an empty string and is sent only when the links list is loaded.
        loadTask = new LoadTask(args.getString("SEARCH_QUERY", ""));
        loadTask.execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        // cancel(true) stops onPostExecute from running, which would otherwise add rows to the
        // destroyed layout.
        loadTask.cancel(true);
        super.onDestroyView();
    }

    /** A row: the title or code, its terms, and copy and share buttons for the link or code. */
    private void addRow(String title, String detail, String text) {
        View row = getLayoutInflater().inflate(R.layout.item_affiliate, listView, false);
        ((TextView) row.findViewById(R.id.affiliate_title)).setText(title);
        ((TextView) row.findViewById(R.id.affiliate_detail)).setText(detail);
        TextView copy = row.findViewById(R.id.copy_button);
        copy.setText(appLevel.getLocalizedString(R.string.copy, "copy"));
        copy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The title becomes the clip's label, and text, which is the link itself or the code,
            // is what gets copied.
            clipboard.setPrimaryClip(ClipData.newPlainText(title, text));
            Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.copied, "copied"), Toast.LENGTH_SHORT).show();
        });
        TextView share = row.findViewById(R.id.share_button);
        share.setText(appLevel.getLocalizedString(R.string.share, "share"));
        share.setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser shows the title as its heading and shares only the link or code, not the
            // terms.
            startActivity(Intent.createChooser(send, title));
        });
        listView.addView(row);
    }

    /** GET affiliate/links {searchQuery} → {data:[{title, link, commission}]}, or affiliate/codes → {data:[{code, discount, uses}]}. */
    private class LoadTask extends AsyncTask<Void, Void, JSONArray> {
        private final String searchQuery;

        LoadTask(String searchQuery) {
            this.searchQuery = searchQuery;
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            // Only the links request carries searchQuery; codes are always fetched unfiltered.
            if (isLink) {
                params.put("searchQuery", searchQuery);
            }
            JSONObject answer = AppUtils.getJson(isLink ? "affiliate/links" : "affiliate/codes", params);
            // A null answer, or one without a data array, gives null, which onPostExecute shows as
            // an error toast.
            return answer == null ? null : answer.optJSONArray("data");
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            progressBar.setVisibility(View.GONE);
            if (data == null) {
                Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                return;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = data.optJSONObject(i);
                if (isLink) {
                    // Example: an entry with title T, link L and commission C gives a row titled
                    // T, with L, a line break and the formatted commission as its detail, and L as
                    // the text to copy or share.
                    addRow(entry.optString("title"), entry.optString("link") + "\n"
                            + appLevel.getFormattedString(R.string.affiliate_commission, "affiliate_commission", entry.optString("commission")),
                            entry.optString("link"));
                } else {
                    // A code row is titled by the code and copies the code; discount and uses fill
                    // the detail format.
                    addRow(entry.optString("code"), appLevel.getFormattedString(R.string.affiliate_code_detail, "affiliate_code_detail",
                            entry.optString("discount"), entry.optString("uses")), entry.optString("code"));
                }
            }
            // An empty array counts as a successful load, so it shows the empty text rather than
            // the error toast.
            if (data.length() == 0) {
                emptyText.setText(isLink ? appLevel.getLocalizedString(R.string.no_affiliate_links, "no_affiliate_links")
                        : appLevel.getLocalizedString(R.string.no_affiliate_codes, "no_affiliate_codes"));
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }
}
