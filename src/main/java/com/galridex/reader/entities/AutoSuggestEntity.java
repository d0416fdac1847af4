/*
 * Pairs a user's id with the first name shown in a suggestion list. Being Serializable, it can be
 * put into an Intent or Bundle.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A user offered for an @mention while writing a post. The dropdown's ArrayAdapter shows
 * toString(), the first name; the id is what the post's tagged-users carries.
 */
public class AutoSuggestEntity implements Serializable {

    private String fname = "";
    private String id = "";

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // A name that was never set yields an empty row rather than the default object text.
        return fname;
    }
}
