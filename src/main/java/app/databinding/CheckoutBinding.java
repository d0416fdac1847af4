/*
 * Binds the checkout screen's layout. The constructor has the data binding library collect the
 * root and 27 views by id into a 28-slot array, hands the 27 views to the superclass in its own
 * parameter order, then marks the binding dirty. One long, dirtyFlags, guarded by this object's
 * monitor, links the three overrides: invalidateAll sets it, hasPendingBindings reads it and
 * executeBindings clears it without setting any view values.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.swadcooking.android.R;

public class CheckoutBinding extends BaseCheckoutBinding {

    /**
     * Keys are view resource ids and values are array indices; slot 0 is not in this map because
     * it is kept for the root view, so the indices run from 1 to 27.
     */
    private static final SparseIntArray viewIds = new SparseIntArray();
    // Maps each view id to its slot in the bindings array.
    static {
        viewIds.put(R.id.ib_back, 1);
        viewIds.put(R.id.txt_title, 2);
        viewIds.put(R.id.total_amount_layout, 3);
        viewIds.put(R.id.total_amount_label, 4);
        viewIds.put(R.id.total_amount_text, 5);
        viewIds.put(R.id.offer_amount_layout, 6);
        viewIds.put(R.id.offer_discount_label, 7);
        viewIds.put(R.id.offer_amount_text, 8);
        viewIds.put(R.id.rl_coupons, 9);
        viewIds.put(R.id.txt_coupon_code_label, 10);
        viewIds.put(R.id.ll_applied_coupon, 11);
        viewIds.put(R.id.txt_applied_coupon, 12);
        viewIds.put(R.id.txt_coupon_discount, 13);
        viewIds.put(R.id.txt_apply_code_label, 14);
        viewIds.put(R.id.ll_wallet_coins, 15);
        viewIds.put(R.id.credits_checkbox, 16);
        viewIds.put(R.id.credits_amount, 17);
        viewIds.put(R.id.credits_remarks, 18);
        viewIds.put(R.id.ll_internet_handling_fee, 19);
        viewIds.put(R.id.tv_internet_handling_fee_label, 20);
        viewIds.put(R.id.tv_internet_handling_fee, 21);
        viewIds.put(R.id.total_payable_amount_layout, 22);
        viewIds.put(R.id.payable_amount, 23);
        viewIds.put(R.id.total_payable_amount_text, 24);
        viewIds.put(R.id.btn_proceed_to_payment, 25);
        viewIds.put(R.id.rl_progress, 26);
        viewIds.put(R.id.progress_bar, 27);
    }
    /**
     * Taken from slot 0 of the bindings array and used only in the constructor, where its tag is
     * cleared.
     */
    private final RelativeLayout rootLayout;

    /**
     * Any nonzero value makes hasPendingBindings() return true; invalidateAll sets 1 and
     * executeBindings() clears it to 0.
     */
    private long dirtyFlags = -1;
    /**
     * 28 is the size of the bindings array: the root at index 0 plus the 27 mapped views, each
     * placed by mapBindings at the slot its id maps to.
     */
    public CheckoutBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 28, null, viewIds));
    }
    private CheckoutBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passing 0 local fields means no observable fields are tracked. The arguments follow the
        // superclass parameter order, not slot order: for example, R.id.ib_back maps to slot 1,
        // and bindings[1] goes in fifth after the count as the AppCompatImageButton. Each cast
        // throws ClassCastException if the inflated view has another type.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[25]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[17]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[16]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[18]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[1]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[11]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[19]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[15]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[23]
            , (android.widget.ProgressBar) bindings[27]
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[26]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (android.widget.LinearLayout) bindings[22]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[24]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[20]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        // Sets the root view's own tag to null before setRootTag links this binding to root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs last so the binding starts dirty and a rebind is requested only after every view
        // field is assigned.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock that invalidateAll and executeBindings use for their writes,
        // so the latest value is seen.
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sets the flag under the lock and calls requestRebind() after releasing it, so
     * requestRebind() never runs while this object's lock is held.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x1l;
        }
        requestRebind();
    }


    @Override
    protected void executeBindings() {
        // Only resets the flag and sets no view values; after this, hasPendingBindings returns
        // false until invalidateAll runs again.
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
