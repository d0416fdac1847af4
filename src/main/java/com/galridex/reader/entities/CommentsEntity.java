/*
 * Immutable pair of author name and comment text whose toString builds the displayed line.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One comment on a discussion post. Serializable as part of DiscussionEntity, which the feed
 * saves in its instance state.
 */
public class CommentsEntity implements Serializable {

    private final String authorName;
    private final String text;

    public CommentsEntity(String authorName, String text) {
        this.authorName = authorName;
        this.text = text;
    }

    /** The line the comments dialog lists: "name: text". */
    @Override
    public String toString() {
        // For author "A" and text "hi", this yields "A: hi".
        return authorName + ": " + text;
    }
}
