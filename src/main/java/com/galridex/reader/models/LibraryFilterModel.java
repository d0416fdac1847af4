/*
 * Turns the library/filters JSON into a list of VerticalFilter objects, one per array entry and in
 * the same order.
 */
package com.galridex.reader.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of library/filters: the organisation's course filters ({verticalFilters:[…]}).
 */
public class LibraryFilterModel {

    /** An ArrayList, as My Courses keeps the list it gets as one. */
    private final ArrayList<VerticalFilter> verticalFilters = new ArrayList<>();

    public LibraryFilterModel(JSONObject json) {
        JSONArray filters = json.optJSONArray("verticalFilters");
        // A missing or non-array verticalFilters leaves the list empty; the null check sits in the
        // loop condition, so no separate guard is needed.
        for (int i = 0; filters != null && i < filters.length(); i++) {
            verticalFilters.add(new VerticalFilter(filters.optJSONObject(i)));
        }
    }

    public List<VerticalFilter> getVerticalFilters() {
        return verticalFilters;
    }
}
