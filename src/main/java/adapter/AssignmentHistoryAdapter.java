/*
 * Turns a list of AssignmentHistoryEntity into rows, one HistoryHolder per submission. The holder
 * looks up its five views once; onBindViewHolder fills them on every bind. Optional texts go
 * through showIfPresent, and the file row gets a click handler that passes the entry's path and
 * name to the OnFileDownloadListener given at construction. The list is the caller's own, so a
 * caller that changes it must notify the adapter.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.AssignmentHistoryEntity;
import com.swadcooking.android.R;

import java.util.ArrayList;

/**
 * The submissions of an assignment, newest as the server sends them: date, status, the file sent
 * (tapping it downloads it through the listener), the learner's notes and the reviewer's message.
 */
public class AssignmentHistoryAdapter extends RecyclerView.Adapter<AssignmentHistoryAdapter.HistoryHolder> {

    /** Downloads a submitted file: url is its server path, name the file name to save. */
    public interface OnFileDownloadListener {
        void onFileDownload(String url, String name);
    }

    private final Context context;
    /**
     * The caller's list, not a copy; getItemCount and binding read it as it is at that moment.
     */
    private final ArrayList<AssignmentHistoryEntity> historyList;
    private final OnFileDownloadListener listener;

    public AssignmentHistoryAdapter(Context context, ArrayList<AssignmentHistoryEntity> historyList, OnFileDownloadListener listener) {
        this.context = context;
        this.historyList = historyList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HistoryHolder(LayoutInflater.from(context).inflate(R.layout.item_assignment_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
        AssignmentHistoryEntity entry = historyList.get(position);
        holder.date.setText(entry.getDate());
        holder.status.setText(entry.getStatus());
        // Notes and message must be non-null, since showIfPresent calls isEmpty on them; an empty
        // string hides the view.
        showIfPresent(holder.notes, entry.getNotes());
        showIfPresent(holder.message, entry.getMessage());
        // The click listener is set only when a file exists; a recycled holder may keep an older
        // listener, but its view is GONE then, so it cannot be tapped.
        if (entry.getFileName().isEmpty()) {
            holder.file.setVisibility(View.GONE);
        } else {
            holder.file.setVisibility(View.VISIBLE);
            // The size is appended as the entity gives it: name "report.pdf" and size "1.2 MB"
            // show as "report.pdf (1.2 MB)".
            holder.file.setText(entry.getFileName() + " (" + entry.getFileSize() + ")");
            // The lambda captures this bind's entry, and the next bind of the holder replaces it.
            holder.file.setOnClickListener(v -> listener.onFileDownload(entry.getFilePath(), entry.getFileName()));
        }
    }

    /**
     * Both text and visibility are set on every bind because holders are recycled; a view hidden
     * for one entry must be shown again for the next.
     */
    private static void showIfPresent(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    static class HistoryHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView status;
        final TextView file;
        final TextView notes;
        final TextView message;

        HistoryHolder(View view) {
            super(view);
            date = view.findViewById(R.id.history_date);
            status = view.findViewById(R.id.history_status);
            file = view.findViewById(R.id.history_file);
            notes = view.findViewById(R.id.history_notes);
            message = view.findViewById(R.id.history_message);
        }
    }
}
