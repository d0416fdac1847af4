/*
 * Holds static view helpers; the one shown resolves a color resource against the view's own
 * context and applies it to the text view's compound drawables as a single-color tint list.
 */
package views;

import android.content.res.ColorStateList;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

/**
 * View helpers shared by the screens.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Tints the text view's compound drawables (e.g. a date field's calendar icon) with a color resource. */
    public static void tintCompoundDrawables(TextView view, int colorRes) {
        TextViewCompat.setCompoundDrawableTintList(view,
                ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), colorRes)));
    }
}
