/*
 * Title plus selection flag for one subject chip. Both are set through setters and start as "" and
 * false, so one entry has to be marked selected explicitly.
 */
package com.galridex.reader.entities;

/**
 * One subject chip of the library ("All eBooks" or a subject name) and whether it is the
 * selected one.
 */
public class SubjectCategoryEntity {
    private String title = "";
    private boolean selected;

    public SubjectCategoryEntity() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
