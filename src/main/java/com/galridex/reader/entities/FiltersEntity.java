/*
 * Mutable holder for one filter value. checked is the state a user changes, and it starts false.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One value of a store filter (an author, publisher, language or price bucket) with the number
 * of items that have it, and whether the user ticked it. languageKey keeps a language's code
 * while label shows its name.
 */
public class FiltersEntity implements Serializable {

    private String label = "";
    /**
     * A string rather than a number, so it is shown exactly as received; comparing counts needs
     * parsing first.
     */
    private String count = "";
    private boolean checked;
    private String languageKey = "";

    /**
     * Fields start empty and unchecked until the setters run.
     */
    public FiltersEntity() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }
}
