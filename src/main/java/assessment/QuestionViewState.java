/*
 * Static holder with no instances: two flags and a map from question position to scroll position,
 * all shared by every question page in the process.
 */
package assessment;

import java.util.HashMap;

/**
 * State shared by the question pages of the player. isActive is true while a player shows its
 * pages: a page's WebView thread that outlives the player then serves nothing. needsReset is set
 * when a player closes, so the next one forgets the scroll positions kept for the pages (a
 * refresh rebuilds the pages and puts each back where the learner was).
 */
public final class QuestionViewState {

    public static boolean needsReset;
    public static boolean isActive;
    /** Scroll position of each page by question position. */
    static final HashMap<Integer, Integer> scrollPositions = new HashMap<>();

    /**
     * Private constructor keeps the class a pure static holder.
     */
    private QuestionViewState() {
    }
}
