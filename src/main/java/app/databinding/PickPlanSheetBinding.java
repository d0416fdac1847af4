/*
 * Abstract data binding base for the pick-plan bottom sheet layout. It holds six views as public
 * final fields, which the constructor sets once from arguments a subclass supplies. The inflate
 * methods inflate R.layout.bottomsheet_pick_plan through ViewDataBinding.inflateInternal and cast
 * the returned binding to this type. The three-argument form forwards to the four-argument one
 * with the default component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.swadcooking.android.R;

public abstract class PickPlanSheetBinding extends ViewDataBinding {
    public final MaterialButton confirmButton;

    public final FrameLayout container;

    public final AppCompatImageButton closeButton;

    public final AppCompatTextView titleText;

    public final RelativeLayout planLayout;

    public final RecyclerView planList;

    /**
     * Stores the views exactly as passed, with no null or type checks, so the subclass decides
     * which view fills each field.
     */
    protected PickPlanSheetBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
        MaterialButton confirmButton, FrameLayout container, AppCompatImageButton closeButton,
        AppCompatTextView titleText, RelativeLayout planLayout, RecyclerView planList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.confirmButton = confirmButton;
        this.container = container;
        this.closeButton = closeButton;
        this.titleText = titleText;
        this.planLayout = planLayout;
        this.planList = planList;
    }

    /**
     * Uses DataBindingUtil.getDefaultComponent() as the component so callers need not pass one.
     */
    public static PickPlanSheetBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PickPlanSheetBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot, DataBindingComponent component) {
        // attachToRoot follows LayoutInflater: when it is true, the inflated view is added to
        // root.
        return (PickPlanSheetBinding)inflateInternal(inflater, R.layout.bottomsheet_pick_plan, root, attachToRoot, component);
    }
}
