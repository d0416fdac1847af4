/*
 * Places MyCoursesFragment beneath a title bar and a search bar, and passes the search field's
 * queries on to it. The bars are public fields so the child can switch which one shows. Searches
 * go through search, which looks the child up in tabs_content on every call.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.swadcooking.android.R;

import app.discussion.MyCoursesFragment;

/**
 * Hosts My Courses under a title bar. When the first load brings many courses, My Courses
 * swaps the title bar for the filter bar, a search field whose query narrows the list.
 */
public class TabsFragment extends Fragment {

    /** The search field's bar; hidden until My Courses shows it. */
    public View filterBar;
    /** The title shown above a short list. */
    public View titleBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabs_fragment, container, false);
        titleBar = view.findViewById(R.id.title_bar);
        filterBar = view.findViewById(R.id.filter_bar);
        // After recreation the child fragment manager restores MyCoursesFragment on its own, so
        // adding it again would stack a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.tabs_content) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.tabs_content, new MyCoursesFragment()).commit();
        }
        SearchView search = view.findViewById(R.id.course_search);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView takes no default
                // action.
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Typing alone does not filter; only clearing the field does, and it calls
                // searchCourses with "" to undo an earlier search.
                if (text.isEmpty()) {
                    search("");
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Expects the child in tabs_content to be a MyCoursesFragment; it is looked up anew on each
     * call rather than kept in a field.
     */
    private void search(String query) {
        ((MyCoursesFragment) getChildFragmentManager().findFragmentById(R.id.tabs_content)).searchCourses(query);
    }
}
