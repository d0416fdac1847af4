/*
 * Recursive helper that searches a view tree; it has only static methods, and the private
 * constructor blocks instances.
 */
package binding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the views of a binding below its root.
 */
public final class ViewLookup {

    private ViewLookup() {
    }

    /**
     * Depth-first search of the children of root (root itself excluded) for a view with the id;
     * null when none has it.
     */
    public static View findChildById(View root, int id) {
        // Leaf views have no children to search, so the recursion stops here.
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A direct child is checked before its own subtree, so when several views match, the
            // first one in pre-order wins.
            if (child.getId() == id) {
                return child;
            }
            View found = findChildById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
