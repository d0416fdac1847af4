/*
 * Binds a tab's books into a RecyclerView grid and runs each book's download or removal from the
 * button in its cell. The adapter keeps its own copy of the books: setBooks, addBooks and
 * clearBooks replace, extend or empty that copy, and removeBook edits it without redrawing.
 * Downloaded state is a comma-separated id string in PreferenceHelper. It is read into
 * downloadedIds when the adapter is built and on each setBooks, and written back after every
 * download or removal. The fragment must forward onFragmentStart and onFragmentStop, because a
 * download that finishes while the tab is stopped only sets refreshPending and waits for the next
 * start to redraw.
 */
package eh;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.discussion.BookLibraryFragment;
import app.discussion.LibraryFlags;
import jh.BookCacheUtils;
import network.ApiClient;
import utils.PreferenceHelper;

/**
 * The book grid of one library tab: cover, title and a Download/Remove button per book. A
 * download is saved to BookCacheUtils.getBookFile, its id added to the downloaded ids and the
 * book to the downloaded cache that the Downloaded tab reads. On All eBooks, showing the last
 * cell of a full page asks the fragment for the next page.
 */
public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {

    /**
     * Set when a download finished while its tab was stopped; the adapter then re-reads the
     * downloaded ids when its tab starts again. The library clears it after each load.
     */
    public static boolean refreshPending = false;

    /** Told when a book cell is tapped. */
    public interface OnBookClickListener {
        void onBookClick(BookEntity book);
    }

    /**
     * Page length of the All eBooks listing. A list exactly skip + 12 long means the last page
     * came back full, so more may follow.
     */
    private static final int PAGE_SIZE = 12;

    private final FragmentActivity activity;
    /** The adapter's own copy: the fragment refills its list in the background. */
    private final ArrayList<BookEntity> books = new ArrayList<>();
    private final OnBookClickListener listener;
    private final BookLibraryFragment fragment;
    /**
     * Loaded from preferences, not from the files on disk. Both isDownloaded and the action a
     * button tap takes go by this list.
     */
    private List<String> downloadedIds;
    /** Ids being downloaded now; their button is disabled. */
    private final Set<String> downloading = new HashSet<>();
    /** The list size at which the next page was asked for, so it is asked for once. */
    private int pageRequestedAt = -1;
    /**
     * True between onFragmentStart and onFragmentStop. It decides whether a finished download
     * redraws now or sets refreshPending.
     */
    private boolean started = false;

    public BookListAdapter(FragmentActivity activity, ArrayList<BookEntity> books,
                           OnBookClickListener listener, BookLibraryFragment fragment) {
        this.activity = activity;
        this.books.addAll(books);
        this.listener = listener;
        this.fragment = fragment;
        this.downloadedIds = readDownloadedIds();
    }

    private List<String> readDownloadedIds() {
        String raw = PreferenceHelper.getInstance(activity).getDownloadedIdsString();
        // Splits on commas and trims the spaces around them. An empty stored string gives a single
        // empty id, which saveDownloadedIds drops before writing. The copy into a new ArrayList
        // keeps the list growable, since Arrays.asList is fixed-size.
        return new ArrayList<>(Arrays.asList(raw.split("\\s*,\\s*")));
    }

    /** Drops a book from the list without redrawing; the caller sets the list afterwards. */
    public void removeBook(String bookId) {
        // Walks backwards so that removing an entry does not shift the next one past the index.
        // Every book with this id is removed.
        for (int i = books.size() - 1; i >= 0; i--) {
            if (books.get(i).getBookIdExist().equals(bookId)) {
                books.remove(i);
            }
        }
    }

    public boolean isDownloaded(String bookId) {
        return downloadedIds.contains(bookId);
    }

    public void clearBooks() {
        books.clear();
        // Resets the page guard so that the first full page of the next list can ask for more.
        pageRequestedAt = -1;
        notifyDataSetChanged();
    }

    /** Shows a freshly loaded list; the downloaded ids are re-read with it, as the fragment does. */
    public void setBooks(ArrayList<BookEntity> list) {
        downloadedIds = readDownloadedIds();
        books.clear();
        books.addAll(list);
        pageRequestedAt = -1;
        notifyDataSetChanged();
    }

    public void addBooks(ArrayList<BookEntity> list) {
        int start = books.size();
        // pageRequestedAt is left alone: the list grows past the recorded size, so the last cell
        // of the next full page passes the check again.
        books.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /** Relabels every book from the downloaded ids and redraws the grid. */
    public void refresh() {
        for (BookEntity book : books) {
            // Overwrites each book's stored label from downloadedIds, so call this after those ids
            // change.
            book.setDownloadStatus(isDownloaded(book.getBookIdExist()) ? "Remove" : "Download");
        }
        notifyDataSetChanged();
    }

    public void setDownloadedIds(List<String> ids) {
        // Keeps a copy, so later edits by the adapter do not reach the caller's list.
        downloadedIds = new ArrayList<>(ids);
    }

    public void onFragmentStart() {
        started = true;
        // refreshPending is not cleared here. Because the flag is static, every adapter that
        // starts while it is set re-reads the ids.
        if (refreshPending) {
            downloadedIds = readDownloadedIds();
            refresh();
        }
    }

    public void onFragmentStop() {
        started = false;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_book, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        final BookEntity book = books.get(position);
        holder.title.setText(book.getTitle());
        Glide.with(activity).load(book.getThumbnailUrl()).placeholder(R.drawable.bg_course_cover).into(holder.cover);
        // A book that is downloading shows the downloading text on a disabled button instead of
        // its stored label, so the same download cannot be started twice.
        boolean busy = downloading.contains(book.getBookIdExist());
        holder.downloadButton.setEnabled(!busy);
        holder.downloadButton.setText(busy ? activity.getString(R.string.book_downloading) : book.getDownloadStatus());
        holder.downloadButton.setOnClickListener(v -> {
            // The choice uses downloadedIds at tap time, not the label drawn, so the action
            // follows the saved ids even when the label is stale.
            if (isDownloaded(book.getBookIdExist())) {
                removeDownload(book);
            } else {
                downloading.add(book.getBookIdExist());
                // Redraws so the tapped cell rebinds with its button disabled before the task
                // starts.
                notifyDataSetChanged();
                // The thread pool executor lets several books download at once instead of queueing
                // on AsyncTask's serial executor.
                new DownloadTask(book).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        holder.itemView.setOnClickListener(v -> listener.onBookClick(book));
        // The last cell of a full All eBooks page asks for the next page, once per page.
        if (position == books.size() - 1 && "All eBooks".equals(fragment.tabTitle)
                && books.size() == fragment.getSkip() + PAGE_SIZE && pageRequestedAt != books.size()) {
            // Example: with skip 24, binding position 35 sees 36 == 24 + 12, records 36 and posts
            // one request. Rebinding that cell while the size is still 36 asks for nothing more.
            pageRequestedAt = books.size();
            // Posted so that the fragment's load runs after this bind pass rather than changing
            // the adapter inside it.
            holder.itemView.post(() -> fragment.loadBooks(true));
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    private void saveDownloadedIds() {
        List<String> ids = new ArrayList<>(downloadedIds);
        ids.remove("");
        // The ids are written joined by plain commas, the form readDownloadedIds splits.
        PreferenceHelper.getInstance(activity).setDownloadedIdsString(TextUtils.join(",", ids));
        LibraryFlags.downloadsChanged = true;
        LibraryFlags.refreshList = true;
    }

    /** Deletes the book's file; on the Downloaded tab the cell goes too. */
    private void removeDownload(BookEntity book) {
        // The id is dropped whatever delete returns, and from then on the id list, not the file,
        // decides what the button does.
        BookCacheUtils.getBookFile(activity, book.getBookIdExist()).delete();
        downloadedIds.remove(book.getBookIdExist());
        saveDownloadedIds();
        book.setDownloadStatus("Download");
        // Only the Downloaded tab loses the cell. Other tabs keep the book and relabel it
        // Download.
        if ("Downloaded".equals(fragment.tabTitle)) {
            books.remove(book);
            if (books.isEmpty()) {
                // When the last downloaded book is removed, the fragment swaps the grid for its
                // empty state.
                fragment.showEmptyState();
            }
        }
        notifyDataSetChanged();
    }

    /** Adds the book's JSON to the downloaded cache ({"data":[...]}) unless it is there. */
    private void addToDownloadedCache(BookEntity book) throws JSONException {
        String userKey = ApplicationLevel.getInstance().getUserKey();
        String cached = BookCacheUtils.readDownloadedCache(userKey, activity).trim();
        // An empty cache, or one that is not a JSON object, starts a fresh array, so the first
        // download creates the {"data":[...]} wrapper.
        JSONArray data = cached.startsWith("{") ? new JSONObject(cached).getJSONArray("data") : new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            // Entries are matched on the id inside their galridex:resource object, so a book
            // already cached is not added twice.
            if (data.getJSONObject(i).getJSONObject("galridex:resource").optString("id").equals(book.getBookIdExist())) {
                return;
            }
        }
        // The book's JSON string is parsed here so that it nests as an object rather than as a
        // quoted string.
        data.put(new JSONObject(book.getBookJsonObject()));
        BookCacheUtils.writeDownloadedCache(userKey, activity, new JSONObject().put("data", data).toString());
    }

    /** Fetches books/{id}/download into the book's file, through a .part file. */
    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private final BookEntity book;

        DownloadTask(BookEntity book) {
            this.book = book;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File file = BookCacheUtils.getBookFile(activity, book.getBookIdExist());
            // Bytes go to a .part file first, and the book's path receives the file only after the
            // whole stream has been read.
            File part = new File(file.getPath() + ".part");
            // Creates the cache directory on the first download, because FileOutputStream fails
            // when the parent directory is missing.
            file.getParentFile().mkdirs();
            try (InputStream in = ApiClient.openStream(new URL(
                    ApiClient.getAuthUrl("books/" + book.getBookIdExist() + "/download")));
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any failure to open, read or write deletes the partial file and reports failure
                // to onPostExecute.
                part.delete();
                return false;
            }
            // Success is the result of the rename, so a failed rename also brings up the failure
            // toast.
            return part.renameTo(file);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Runs on the main thread. The id leaves downloading first, so the cell rebinds with
            // its button enabled.
            downloading.remove(book.getBookIdExist());
            if (ok) {
                downloadedIds.add(book.getBookIdExist());
                // The id is saved before the cache is written, so a JSON failure still leaves the
                // book marked downloaded.
                saveDownloadedIds();
                book.setDownloadStatus("Remove");
                try {
                    addToDownloadedCache(book);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(activity, ApplicationLevel.getInstance().getLocalizedString(
                        R.string.book_download_failed, "book_download_failed"), Toast.LENGTH_SHORT).show();
            }
            if (started) {
                notifyDataSetChanged();
            } else {
                // A stopped tab is not redrawn now. Its next onFragmentStart sees the flag,
                // re-reads the ids and refreshes.
                refreshPending = true;
            }
        }
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final Button downloadButton;

        BookViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.book_cover);
            title = view.findViewById(R.id.book_title);
            downloadButton = view.findViewById(R.id.book_download_button);
        }
    }
}
