/*
 * Binds the filter sheet layout. The root and four views (a list, a progress bar and two buttons)
 * are mapped by id into a five-slot array and passed to the superclass, and the binding is then
 * marked dirty. invalidateAll, hasPendingBindings and executeBindings share dirtyFlags under this
 * object's lock, and executeBindings only clears it.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.swadcooking.android.R;

public class FilterSheetBinding extends BaseFilterSheetBinding {

    private static final SparseIntArray viewIds = new SparseIntArray();
    // Maps each view id to its slot in the bindings array.
    static {
        viewIds.put(R.id.rv_filters, 1);
        viewIds.put(R.id.progress_bar, 2);
        viewIds.put(R.id.btn_cancel, 3);
        viewIds.put(R.id.btn_apply, 4);
    }
    private final LinearLayoutCompat rootLayout;

    /**
     * Nonzero means pending for hasPendingBindings(); invalidateAll sets 1 and executeBindings()
     * resets it to 0.
     */
    private long dirtyFlags = -1;
    public FilterSheetBinding(DataBindingComponent bindingComponent, View root) {
        // Five slots: the root at index 0 and the mapped ids at 1 to 4.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, viewIds));
    }
    private FilterSheetBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments run in reverse slot order, 4 down to 1, so btn_apply comes first and
        // rv_filters last.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (android.widget.ProgressBar) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            );
        this.rootLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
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
            // The flag is set under the lock, while requestRebind below runs after the lock is
            // released.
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
