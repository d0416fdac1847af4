/*
 * Single-method contract that gives callers the top view of an inflated layout.
 */
package binding;

import android.view.View;

/**
 * A view binding: the object that holds a layout's views, with the layout's root view.
 */
public interface RootBinding {
    View getRoot();
}
