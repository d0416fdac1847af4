/*
 * Builds the store tab from one request per store type. storeTypes decides which types appear and
 * in what order. LoadSectionsTask captures that map when it is created, fetches each type's first
 * twelve newest items in the background, and on the main thread hands each body to addSection.
 * addSection turns a body into a title row and a horizontal list, and its view more button passes
 * the same body to openList so the full list starts with it. The empty message appears only when
 * no section was added.
 */
package fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.entities.BookEntity;
import com.swadcooking.android.R;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import adapters.ItemsAdapter;
import app.databinding.ItemTitleBinding;
import network.HttpResponse;
import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * The store tab: a section for each type of item the organisation sells (courses when
 * storeCourses is on, eBooks, assessments, and packages when storePackages is on), each a title
 * row and a sideways row of the type's newest items from the subFilters endpoint. A section's
 * "view more" opens the type's whole list (StoreEndLevelItemListActivity) with this first page,
 * which it shows without loading it again.
 */
public class StoreFragment extends Fragment {

    private LinearLayout sectionsView;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Created in onCreateView and cancelled in onDestroyView, so it is set whenever the view
     * exists.
     */
    private LoadSectionsTask loadTask;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store, container, false);
        sectionsView = view.findViewById(R.id.store_sections);
        progressBar = view.findViewById(R.id.store_progress_bar);
        emptyText = view.findViewById(R.id.no_item_text);
        loadTask = new LoadSectionsTask();
        loadTask.execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps onPostExecute from running, so no sections are added to a view that has
        // gone.
        loadTask.cancel(true);
        super.onDestroyView();
    }

    /** The store types to show, with their section titles, in order. */
    private Map<String, String> storeTypes() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        PreferenceHelper prefs = PreferenceHelper.getInstance(requireContext());
        // A LinkedHashMap keeps insertion order, which becomes the order of sections on screen;
        // with storeCourses off and storePackages on, the tab shows books, assessments and
        // packages.
        Map<String, String> types = new LinkedHashMap<>();
        if (prefs.isFeatureEnabled("storeCourses")) {
            types.put("courses", app.getLocalizedString(R.string.store_courses, "store_courses"));
        }
        types.put("books", app.getLocalizedString(R.string.store_books, "store_books"));
        types.put("assessments", app.getLocalizedString(R.string.store_assessments, "store_assessments"));
        if (prefs.isFeatureEnabled("storePackages")) {
            types.put("packages", app.getLocalizedString(R.string.store_packages, "store_packages"));
        }
        return types;
    }

    /** Adds a type's section: its title row and its items; none when the type has no items. */
    private void addSection(String type, String title, String body) throws JSONException {
        // Parsing uses the user's country from preferences; a JSONException from a malformed body
        // propagates to onPostExecute, which then leaves out just that section.
        ArrayList<BookEntity> items = AppUtils.parseStorePage(body, type, PreferenceHelper.getInstance(requireContext()).getCountry());
        // A type with no items gets neither a title nor a row, so no empty section appears.
        if (items.isEmpty()) {
            return;
        }
        ItemTitleBinding header = ItemTitleBinding.bind(getLayoutInflater().inflate(R.layout.item_title, sectionsView, false));
        header.txtTitle.setText(title);
        // The lambda captures this section's type, title and body, so view more opens the list
        // with exactly the items this row shows.
        header.viewMore.setOnClickListener(v -> openList(type, title, body));
        sectionsView.addView(header.getRoot());

        // Built in code and added right after its title, so each title sits directly above its own
        // row.
        RecyclerView row = new RecyclerView(requireContext());
        row.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        row.setAdapter(new ItemsAdapter(requireActivity(), items, type));
        sectionsView.addView(row);
    }

    /** The list screen reads every one of these extras; none may be missing. */
    private void openList(String type, String title, String body) {
        Intent intent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
        intent.putExtra("ITEMS_TYPE", type);
        intent.putExtra("ITEMS_TITLE", title);
        // QUERY_DATA "{}" and an empty FILTER_LABEL apply no filter; SORT_BY and SORT_DIR match
        // the createdDate, -1 order that was used to fetch HOME_ITEMS_JSON.
        intent.putExtra("QUERY_DATA", "{}");
        intent.putExtra("ITEM_LEVEL", 1);
        intent.putExtra("SORT_BY", "createdDate");
        intent.putExtra("SORT_DIR", "-1");
        intent.putExtra("FILTER_LABEL", "");
        intent.putExtra("HOME_ITEMS_JSON", body);
        startActivity(intent);
    }

    /** Loads the first page of each store type, newest first; a failed type is left out. */
    private class LoadSectionsTask extends AsyncTask<Void, Void, Map<String, String>> {

        /**
         * Initialised when the task is constructed in onCreateView, on the main thread while the
         * fragment is attached, because storeTypes needs requireContext; doInBackground and
         * onPostExecute then both read this same map.
         */
        private final Map<String, String> types = storeTypes();

        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            Map<String, String> bodies = new LinkedHashMap<>();
            // The same two sort parameters go with every type's request.
            Map<String, String> newestFirst = new HashMap<>();
            newestFirst.put("sortBy", "createdDate");
            newestFirst.put("sortDir", "-1");
            for (String type : types.keySet()) {
                try {
                    // Requests run one after another, twelve items per type; a body is kept only
                    // on status 200, so a 500 reply for assessments drops only that section.
                    HttpResponse response = AppUtils.fetchStorePage(type, 12, newestFirst);
                    if (response.getStatusCode() == 200) {
                        bodies.put(type, response.getBody());
                    }
                } catch (IOException e) {
                    // A network error for one type does not stop the remaining types from loading.
                    e.printStackTrace();
                }
            }
            return bodies;
        }

        @Override
        protected void onPostExecute(Map<String, String> bodies) {
            progressBar.setVisibility(View.GONE);
            // bodies is a LinkedHashMap filled in the order of types, so the sections keep the
            // storeTypes order even when some types failed.
            for (Map.Entry<String, String> entry : bodies.entrySet()) {
                try {
                    addSection(entry.getKey(), types.get(entry.getKey()), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The count includes both titles and rows, so it is zero only when every type failed,
            // failed to parse or came back empty.
            if (sectionsView.getChildCount() == 0) {
                emptyText.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.store_empty, "store_empty"));
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }
}
