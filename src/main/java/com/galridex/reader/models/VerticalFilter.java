/*
 * Parses one filter from JSON into an immutable FilterId and title plus a mutable selected flag.
 * FilterId compares by its filter1 string alone, so filters read from different answers match when
 * their values do. Both classes are Serializable, so a filter can travel as an Intent or Bundle
 * extra.
 */
package com.galridex.reader.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One course filter of the organisation (a value of galridex:filter1), as the filter sheet lists
 * it. selected marks the filters the user picked; My Courses sends their ids as queryData.
 */
public class VerticalFilter implements Serializable {

    private final FilterId id;
    private final String title;
    /**
     * The only mutable state; it starts false for every parsed filter.
     */
    private boolean selected;

    /** Reads {id:{"galridex:resource":{"galridex:filter1":value}}, title}. */
    public VerticalFilter(JSONObject json) {
        // A missing id or resource gives filter1 "", and the title falls back to filter1:
        // {id:{"galridex:resource":{"galridex:filter1":"f7"}}} with no title yields the title
        // "f7".
        JSONObject resource = json.optJSONObject("id") == null ? null
                : json.optJSONObject("id").optJSONObject("galridex:resource");
        this.id = new FilterId(resource == null ? "" : resource.optString("galridex:filter1", ""));
        this.title = json.optString("title", id.getGalridexResourceGalridexFilter1());
    }

    public FilterId getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The filter's id object; two filters are the same filter when their filter1 values match. */
    public static class FilterId implements Serializable {

        private final String filter1;

        FilterId(String filter1) {
            this.filter1 = filter1;
        }

        public String getGalridexResourceGalridexFilter1() {
            return filter1;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof FilterId && filter1.equals(((FilterId) other).filter1);
        }

        @Override
        public int hashCode() {
            return filter1.hashCode();
        }
    }
}
