/*
 * Shows the selected course filters as chips from a list it shares with My Courses. A chip's close
 * icon calls removeFilter. That method first tells the fragment, then takes the filter out of the
 * shared list and animates the row away.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.models.VerticalFilter;
import com.google.android.material.chip.Chip;
import com.swadcooking.android.R;

import java.util.ArrayList;

import app.discussion.MyCoursesFragment;

/**
 * The chips of the selected course filters above My Courses; a chip's close icon removes that
 * filter, and My Courses reloads without it.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ChipHolder> {

    private final MyCoursesFragment fragment;
    /**
     * The caller's list itself, so a removal here also changes the list My Courses holds.
     */
    private final ArrayList<VerticalFilter> filters;

    public FilterAdapter(MyCoursesFragment fragment, ArrayList<VerticalFilter> filters) {
        this.fragment = fragment;
        this.filters = filters;
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChipHolder((Chip) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter_chip, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        VerticalFilter filter = filters.get(position);
        holder.chip.setText(filter.getTitle());
        // The lambda closes over the filter, not the position, because earlier removals shift the
        // positions of the chips after them.
        holder.chip.setOnCloseIconClickListener(v -> removeFilter(filter));
    }

    /** My Courses is told first, while the list still holds the filter (it hides the row at one). */
    private void removeFilter(VerticalFilter filter) {
        fragment.onFilterRemoved(filter, filters);
        // The index is looked up at click time with equals, so the first equal filter is the one
        // removed and its row is the one notified.
        int index = filters.indexOf(filter);
        filters.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class ChipHolder extends RecyclerView.ViewHolder {
        final Chip chip;

        ChipHolder(View view) {
            super(view);
            chip = (Chip) view;
        }
    }
}
