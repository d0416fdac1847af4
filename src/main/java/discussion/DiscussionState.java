/*
 * Holds one static flag: code that sends posts sets it, and a hashtag list reads it to decide
 * whether to reload.
 */
package discussion;

/**
 * Discussion state shared across screens. hashTagsChanged is raised when a post with hashtags
 * is sent, so a screen listing hashtags knows its list may be out of date.
 */
public final class DiscussionState {

    public static boolean hashTagsChanged = false;

    private DiscussionState() {
    }
}
