/*
 * Mutable post record filled by setters. Every string starts empty, likes starts at 0 and comments
 * starts as an empty list, so a post with missing fields still has a value for each. The like
 * state lives in two fields, likes and liked, which a caller must change together when toggling.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One post of the discussion feed, as AppUtils.parseDiscussion reads it. Serializable because
 * the feed keeps its page in the fragment's saved state. imageUrl is "" for a post without an
 * image; liked tells whether the current user likes the post.
 */
public class DiscussionEntity implements Serializable {

    private String feedId = "";
    private String authorId = "";
    private String authorName = "";
    private String postHtml = "";
    private String imageUrl = "";
    private int likes;
    /**
     * Holds the loading viewer's like state on the post object itself, separate from the shared
     * likes count.
     */
    private boolean liked;
    /**
     * Empty by default. Because CommentsEntity is Serializable too, the post and its comments
     * serialize together.
     */
    private ArrayList<CommentsEntity> comments = new ArrayList<>();

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getPostHtml() {
        return postHtml;
    }

    public void setPostHtml(String postHtml) {
        this.postHtml = postHtml;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public ArrayList<CommentsEntity> getComments() {
        return comments;
    }

    /**
     * Keeps the caller's list by reference rather than copying it.
     */
    public void setComments(ArrayList<CommentsEntity> comments) {
        this.comments = comments;
    }
}
