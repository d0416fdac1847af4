/*
 * Shows the question-number grid of the assessment player's drawer. The status list and the live
 * adapter are static, so outside code fills questionList and calls refreshList to redraw.
 * onDestroyView clears the adapter, so refreshList does nothing while no grid exists. Each cell
 * reads both questionList and the AssessmentManager singleton, so the two must list the same
 * questions in the same order.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.QuestionStatusEntity;
import com.swadcooking.android.R;

import java.util.ArrayList;

import common.AssessmentManager;
import utils.AppUtils;

/**
 * The player's drawer: a grid of the question numbers, each coloured by its state (answered
 * green, skipped red, not visited grey, faded until viewed) or, in revise mode, by its solution.
 * A tap goes to that question through the player's goToPage, so its skipped-count bookkeeping
 * holds, and closes the drawer.
 */
public class AssessmentLeftFragment2 extends Fragment {

    /** One status per question in pager order; AssessmentManager.load fills it. */
    public static ArrayList<QuestionStatusEntity> questionList = new ArrayList<>();
    /** The grid on screen, if any. */
    private static RecyclerView.Adapter<?> gridAdapter;

    /**
     * Redraws every cell, since any status may have changed, and does nothing while the drawer has
     * no view.
     */
    public static void refreshList() {
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(requireContext());
        grid.setBackgroundColor(getResources().getColor(R.color.white));
        // Five cells per row, so question 12 (position 11) sits in row 3, column 2.
        grid.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        gridAdapter = new GridAdapter();
        grid.setAdapter(gridAdapter);
        return grid;
    }

    @Override
    public void onDestroyView() {
        gridAdapter = null;
        super.onDestroyView();
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            // Cells are 40 dp squares, while the margins below are 8 raw pixels rather than dp.
            int size = AppUtils.dpToPx(parent.getContext(), 40);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
            params.setMargins(8, 8, 8, 8);
            cell.setLayoutParams(params);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(getResources().getColor(R.color.white));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AssessmentManager manager = AssessmentManager.getInstance();
            TextView cell = (TextView) holder.itemView;
            String status = questionList.get(position).getQuestionStatus();
            // Any status other than answered or skipped, including not_visited, gets the neutral
            // colour.
            int color = status.equals("answered") ? R.color.green_button
                    : status.equals("skipped") ? R.color.red : R.color.colorNeutral50;
            // Revise colours apply only to positions the manager has a question for; any later row
            // falls back to its status colour.
            boolean revise = manager.isReviseMode() && position < manager.getQuestionCount();
            cell.setText(String.valueOf(position + 1));
            // In revise mode the stored int is used directly as a colour value, while status
            // colours are resource ids resolved through getResources().
            cell.setBackgroundColor(revise ? manager.getQuestion(position).getReviseListColor() : getResources().getColor(color));
            // Only an unvisited, unviewed cell outside revise mode is faded to 60% opacity.
            // Because of short-circuiting, the isViewed lookup runs only when the first two tests
            // pass.
            cell.setAlpha(status.equals("not_visited") && !revise && !manager.getQuestion(position).isViewed() ? 0.6f : 1f);
            cell.setOnClickListener(v -> {
                AssessmentPlayerActivity2 player = (AssessmentPlayerActivity2) requireActivity();
                // Uses the holder's current position rather than the bound position, which can go
                // stale after the list changes.
                player.goToPage(holder.getAdapterPosition());
                // The drawer closes after the jump, so the chosen question is visible straight
                // away.
                player.toggleDrawer();
            });
        }

        @Override
        public int getItemCount() {
            return questionList.size();
        }
    }
}
