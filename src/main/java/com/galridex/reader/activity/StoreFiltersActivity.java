/*
 * Lets the user tick filter values for a store list and returns them merged into that list's
 * query. onCreate reads four serialized FiltersEntity lists and builds a header plus one check box
 * per value. Each box writes its state straight back into its entity, so the lists themselves hold
 * the selection. Apply rebuilds the query JSON through putChecked for each list and returns the
 * query string, the same four lists and a count label with result code 1; Clear only unticks
 * boxes, and through their listeners the entities, so nothing is returned before Apply.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.FiltersEntity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import utils.AppUtils;

/**
 * The store list's filters: the price, language, author and publisher values of the list (from
 * the list screen, each with its item count), ticked or not. Apply returns (result 1) the query
 * data with the ticked values under the keys the list screen and the server read, the lists with
 * their new ticks, and a label saying how many filters are on.
 */
public class StoreFiltersActivity extends AppCompatActivity {

    /**
     * Each dotted name is one flat key of the query JSON, not a nested path.
     */
    private static final String PRICE_KEY = "galridex:resource.galridex:price";
    private static final String LANGUAGE_KEY = "galridex:resource.galridex:language";
    private static final String AUTHOR_KEY = "galridex:resource.galridex:authors.galridex:author";
    private static final String PUBLISHER_KEY = "galridex:resource.galridex:publisher";

    private ApplicationLevel appLevel;
    private ArrayList<FiltersEntity> priceFilters, languageFilters, authorFilters, publisherFilters;
    /**
     * Every box made by addSection, so Clear can untick all of them.
     */
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_filters);
        appLevel = ApplicationLevel.getInstance();

        AppUtils.setUpToolbar(this, appLevel.getLocalizedString(R.string.filters, "filters"));

        Intent intent = getIntent();
        // A list is null when its extra is absent; addSection and putChecked both accept that.
        priceFilters = (ArrayList<FiltersEntity>) intent.getSerializableExtra("PRICE_FILTER");
        languageFilters = (ArrayList<FiltersEntity>) intent.getSerializableExtra("LANGUAGE_FILTER");
        authorFilters = (ArrayList<FiltersEntity>) intent.getSerializableExtra("AUTHOR_FILTER");
        publisherFilters = (ArrayList<FiltersEntity>) intent.getSerializableExtra("PUBLISHER_FILTER");

        LinearLayout container = findViewById(R.id.filters_container);
        addSection(container, appLevel.getLocalizedString(R.string.filter_price, "filter_price"), priceFilters);
        addSection(container, appLevel.getLocalizedString(R.string.filter_language, "filter_language"), languageFilters);
        addSection(container, appLevel.getLocalizedString(R.string.filter_author, "filter_author"), authorFilters);
        addSection(container, appLevel.getLocalizedString(R.string.filter_publisher, "filter_publisher"), publisherFilters);

        TextView clear = findViewById(R.id.clear_filters);
        clear.setText(appLevel.getLocalizedString(R.string.clear_filters, "clear_filters"));
        clear.setOnClickListener(v -> {
            for (CheckBox box : checkBoxes) {
                box.setChecked(false);
            }
        });
        TextView apply = findViewById(R.id.apply_filters);
        apply.setText(appLevel.getLocalizedString(R.string.apply, "apply"));
        apply.setOnClickListener(v -> applyFilters());
    }

    /** A title and a check box per value; a list that is absent or empty shows nothing. */
    private void addSection(LinearLayout container, String title, ArrayList<FiltersEntity> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        TextView header = new TextView(this);
        header.setText(title);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        // setPadding takes pixels, not dp.
        header.setPadding(0, 24, 0, 8);
        container.addView(header);
        for (FiltersEntity filter : filters) {
            CheckBox box = new CheckBox(this);
            // For example, a label English with count 12 reads English (12).
            box.setText(filter.getLabel() + " (" + filter.getCount() + ")");
            box.setChecked(filter.isChecked());
            // The entity changes as soon as its box does, so Clear and Apply need no separate pass
            // over the boxes.
            box.setOnCheckedChangeListener((button, checked) -> filter.setChecked(checked));
            container.addView(box);
            checkBoxes.add(box);
        }
    }

    private void applyFilters() {
        JSONObject query;
        try {
            String queryData = getIntent().getStringExtra("QUERY_DATA");
            // A missing or empty QUERY_DATA starts from an empty object, and text that does not
            // parse is replaced by one too, so earlier query keys survive only when the text
            // parses.
            query = new JSONObject(queryData == null || queryData.isEmpty() ? "{}" : queryData);
        } catch (JSONException e) {
            query = new JSONObject();
        }
        // Each call both edits query and returns its tick count, so the sum is the number of
        // ticked values across all four lists; for example, one price and two languages give 3.
        int count = putChecked(query, PRICE_KEY, priceFilters, false)
                + putChecked(query, LANGUAGE_KEY, languageFilters, true)
                + putChecked(query, AUTHOR_KEY, authorFilters, false)
                + putChecked(query, PUBLISHER_KEY, publisherFilters, false);

        Intent data = new Intent();
        data.putExtra("FILTER_QUERY_DATA", query.toString());
        data.putExtra("PRICE_FILTER", priceFilters);
        data.putExtra("LANGUAGE_FILTER", languageFilters);
        data.putExtra("AUTHOR_FILTER", authorFilters);
        data.putExtra("PUBLISHER_FILTER", publisherFilters);
        // No ticks gives an empty label instead of a zero-count text.
        data.putExtra("FILTER_LABEL", count == 0 ? ""
                : appLevel.getFormattedString(R.string.filters_applied, "filters_applied", count));
        // The result code is 1, not RESULT_OK (-1).
        setResult(1, data);
        finish();
    }

    /**
     * Puts the ticked values of a list under its key (languages by code), or removes the key when
     * none is ticked; returns how many are ticked.
     */
    private static int putChecked(JSONObject query, String key, ArrayList<FiltersEntity> filters, boolean byLanguageKey) {
        JSONArray values = new JSONArray();
        if (filters != null) {
            for (FiltersEntity filter : filters) {
                if (filter.isChecked()) {
                    // Languages go in by their key, the other lists by their shown label.
                    values.put(byLanguageKey ? filter.getLanguageKey() : filter.getLabel());
                }
            }
        }
        if (values.length() == 0) {
            // Removing the key matters when QUERY_DATA already held values for it: unticking
            // everything clears that filter instead of keeping the old values.
            query.remove(key);
        } else {
            try {
                query.put(key, values);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values.length();
    }
}
