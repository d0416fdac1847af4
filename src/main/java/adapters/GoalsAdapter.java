/*
 * Binds each AssessmentGoalsEntity to a card with three TextViews that the Holder finds once. The
 * two number lines come from format strings that take values in a fixed order. The list is the
 * caller's and is read as it stands on each bind.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.swadcooking.android.R;

import java.util.ArrayList;

/**
 * Goal-wise report cards: the goal, its marks and its correct, incorrect and skipped counts.
 */
public class GoalsAdapter extends RecyclerView.Adapter<GoalsAdapter.Holder> {

    /**
     * Held as passed, not copied; a caller that changes it must notify the adapter.
     */
    private final ArrayList<AssessmentGoalsEntity> goals;

    public GoalsAdapter(ArrayList<AssessmentGoalsEntity> goals) {
        this.goals = goals;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goal, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        AssessmentGoalsEntity goal = goals.get(position);
        holder.title.setText(goal.getGoalTitle());
        // The format string takes marks obtained, total marks and total questions in that order;
        // for example, 7, 10 and 5 fill its three slots as given.
        holder.marks.setText(app.getFormattedString(R.string.assessment_goal_marks, "assessment_goal_marks",
                goal.getMarksObtained(), goal.getTotalMarks(), goal.getTotalQuestions()));
        // Correct, incorrect and skipped fill the counts string in that order, so reordering the
        // arguments mislabels the numbers.
        holder.counts.setText(app.getFormattedString(R.string.assessment_goal_counts, "assessment_goal_counts",
                goal.getCorrectQuestions(), goal.getIncorrectQuestions(), goal.getSkipped()));
    }

    @Override
    public int getItemCount() {
        return goals.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView marks;
        final TextView counts;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.goal_title);
            marks = view.findViewById(R.id.goal_marks);
            counts = view.findViewById(R.id.goal_counts);
        }
    }
}
