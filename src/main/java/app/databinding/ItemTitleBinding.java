/*
 * Wraps a LinearLayoutCompat root and three required child views, two image views and one text
 * view. bind looks each one up by id in a fixed order, then either returns the binding or throws a
 * NullPointerException naming the first view it could not find.
 */
package app.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.swadcooking.android.R;

import binding.RootBinding;
import binding.ViewLookup;

public final class ItemTitleBinding implements RootBinding {
    private final LinearLayoutCompat root;
    public final AppCompatImageView titleIcon;
    public final AppCompatTextView txtTitle;
    public final AppCompatImageView viewMore;

    private ItemTitleBinding(LinearLayoutCompat root, AppCompatImageView titleIcon,
        AppCompatTextView txtTitle, AppCompatImageView viewMore) {
        this.root = root;
        this.titleIcon = titleIcon;
        this.txtTitle = txtTitle;
        this.viewMore = viewMore;
    }

    @Override
    public LinearLayoutCompat getRoot() {
        return root;
    }

    public static ItemTitleBinding bind(View rootView) {
        // Holds the id currently being looked up, so after a break it still names the view that
        // failed.
        int id;
        // Leaves the block with the id of the first view that is missing.
        missingId: {
            id = R.id.title_icon;
            AppCompatImageView titleIcon = (AppCompatImageView) ViewLookup.findChildById(rootView, id);
            if (titleIcon == null) {
                break missingId;
            }
            id = R.id.txt_title;
            AppCompatTextView txtTitle = (AppCompatTextView) ViewLookup.findChildById(rootView, id);
            if (txtTitle == null) {
                break missingId;
            }
            id = R.id.view_more;
            AppCompatImageView viewMore = (AppCompatImageView) ViewLookup.findChildById(rootView, id);
            if (viewMore == null) {
                break missingId;
            }
            // Reached only when all three lookups succeeded; the root cast throws
            // ClassCastException for any other root type.
            return new ItemTitleBinding((LinearLayoutCompat) rootView, titleIcon, txtTitle,
                viewMore);
        }
        // For example, if R.id.title_icon is found but R.id.txt_title is not, id still holds
        // R.id.txt_title here and R.id.view_more is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
