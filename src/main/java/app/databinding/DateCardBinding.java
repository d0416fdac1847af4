/*
 * Binds the date card layout. The constructor maps the root and four views (a title text, a card,
 * a date text and an error text) into a five-slot array, hands the four views to the superclass,
 * then requests a first rebind. dirtyFlags, guarded by this object's lock, is set by
 * invalidateAll, read by hasPendingBindings and cleared by executeBindings, which sets no view
 * values.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.swadcooking.android.R;

public class DateCardBinding extends BaseDateCardBinding {

    private static final SparseIntArray viewIds = new SparseIntArray();
    // Maps each view id to its slot in the bindings array.
    static {
        viewIds.put(R.id.txt_title_date, 1);
        viewIds.put(R.id.card_date, 2);
        viewIds.put(R.id.txt_date, 3);
        viewIds.put(R.id.txt_error, 4);
    }
    private final LinearLayoutCompat rootLayout;

    /**
     * Any nonzero value makes hasPendingBindings() report pending work; invalidateAll sets 1 and
     * executeBindings() clears it to 0.
     */
    private long dirtyFlags = -1;
    public DateCardBinding(DataBindingComponent bindingComponent, View root) {
        // Size 5 covers the root at index 0 plus slots 1 to 4 from viewIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, viewIds));
    }
    private DateCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the superclass order, so slot 2, the MaterialCardView for
        // R.id.card_date, comes first.
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            );
        this.rootLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Called last so the binding starts dirty once every view is assigned.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x1l;
        }
        requestRebind();
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
