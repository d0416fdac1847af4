/*
 * Binds a list of leaderboard entries into rows of rank, name, marks and a round avatar; the list
 * is held as passed, so the caller changes it and notifies the adapter.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.swadcooking.android.R;

import java.util.ArrayList;

/**
 * Leaderboard rows: rank, avatar, name and marks.
 */
public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.Holder> {

    private final Context context;
    private final ArrayList<LeaderBoardEntity> entries;

    public LeaderBoardAdapter(Context context, ArrayList<LeaderBoardEntity> entries) {
        this.context = context;
        // Not copied: whoever owns this list must call the notify methods after changing it.
        this.entries = entries;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_leader_board, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        LeaderBoardEntity entry = entries.get(position);
        // The rank is turned into text first, since an int passed to setText would be read as a
        // string resource id.
        holder.rank.setText(String.valueOf(entry.getRank()));
        holder.name.setText(entry.getName());
        holder.marks.setText(entry.getMarksObtained());
        // The avatar is cropped to a circle and shows the avatar drawable while the image loads.
        Glide.with(context).load(entry.getProfileImageUrl()).apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.avatar).into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so it must match the list at the time of the last
        // notify.
        return entries.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView rank;
        final TextView name;
        final TextView marks;
        final ImageView avatar;

        Holder(View view) {
            super(view);
            rank = view.findViewById(R.id.leader_rank);
            name = view.findViewById(R.id.leader_name);
            marks = view.findViewById(R.id.leader_marks);
            avatar = view.findViewById(R.id.leader_avatar);
        }
    }
}
