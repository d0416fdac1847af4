/*
 * Lets the user tick course filters in a bottom sheet without touching them until Apply. The
 * filter list arrives in the arguments, and its selected flags are copied into a parallel checked
 * array that the checkbox adapter edits. Apply writes the ticks back in index order and calls
 * showSelectedFilters on the parent fragment, so the sheet must be shown from MyCoursesFragment's
 * child fragment manager. Cancel only dismisses, leaving every filter's selected flag unchanged.
 */
package app.discussion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.models.VerticalFilter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.swadcooking.android.R;

import java.util.ArrayList;

/**
 * The bottom sheet of course filters opened from My Courses: one checkbox per filter. Apply
 * marks the checked filters selected and lets My Courses show them and reload; Cancel leaves the
 * selection as it was.
 */
public class FilterSheetFragment extends BottomSheetDialogFragment {

    /**
     * Argument key for the filter list.
     */
    private static final String FILTERS = "FILTERS";

    private ArrayList<VerticalFilter> filters;
    /** The ticks shown, applied to the filters only on Apply. */
    private boolean[] checked;

    /** The filters are My Courses' own objects, so Apply changes its selection. */
    public static FilterSheetFragment newInstance(ArrayList<VerticalFilter> filters) {
        FilterSheetFragment sheet = new FilterSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable(FILTERS, filters);
        sheet.setArguments(args);
        return sheet;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_sheet, container, false);
        filters = (ArrayList<VerticalFilter>) requireArguments().getSerializable(FILTERS);
        // Indexed like filters: checked[i] is the tick of filters.get(i).
        checked = new boolean[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            checked[i] = filters.get(i).isSelected();
        }
        RecyclerView list = view.findViewById(R.id.rv_filters);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new CheckAdapter());
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btn_apply).setOnClickListener(v -> apply());
        return view;
    }

    private void apply() {
        // Copies every tick back, including unticked ones, so a filter ticked earlier can be
        // cleared here.
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).setSelected(checked[i]);
        }
        ((MyCoursesFragment) getParentFragment()).showSelectedFilters();
        dismiss();
    }

    /** One checkbox per filter. */
    private class CheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass; the row's root view is
            // the CheckBox itself.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_filter_check, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CheckBox box = (CheckBox) holder.itemView;
            // Cleared first so setChecked on a recycled box does not fire the listener of the
            // position it showed before.
            box.setOnCheckedChangeListener(null);
            box.setText(filters.get(position).getTitle());
            box.setChecked(checked[position]);
            // The position is read when the tick changes rather than captured at bind time, so it
            // follows the holder's current place in the adapter.
            box.setOnCheckedChangeListener((b, isChecked) -> checked[holder.getBindingAdapterPosition()] = isChecked);
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }
    }
}
