/*
 * Shows store items as cells and pages the item list screen through a static flag shared with that
 * screen. The constructor and updateItems keep a private copy of the list and decide from its size
 * whether another page may follow. Binding the last cell starts the screen's LoadItemsTask once,
 * guarded by loadingMore, and the screen passes the grown list back through updateItems. A tap
 * opens a dialog that adds the item to the CartDialog cart and refreshes the action bar menu.
 */
package adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.entities.BookEntity;
import com.swadcooking.android.R;

import java.util.ArrayList;

import fragments.CartDialog;
import utils.AppUtils;

/**
 * Store items as cells (cover, title, price): the rows of the store tab, the grid of a type's
 * item list and the store search results. A tap offers to put the item in the cart. In the item
 * list screen, showing the last cell loads the next page, as long as the last load brought a
 * full page.
 * <p>
 * The adapter keeps its own copy of the items: the list screen adds each loaded page to its list
 * and hands it over with updateItems when the load is done.
 */
public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemHolder> {

    /** Set while a next page loads; the list screen clears it when the page has come. */
    public static boolean loadingMore = false;

    /** Items per page, the "limit" of the list screen's requests. */
    private static final int PAGE_SIZE = 12;

    /**
     * Used to inflate cells, load covers, build the cart dialog and show toasts, and checked with
     * instanceof to decide whether paging applies.
     */
    private final Activity activity;
    private ArrayList<BookEntity> items;
    /** Whether the last update ended on a full page, so a next page may follow. */
    private boolean hasMore;

    /**
     * itemsType is the store type of the list; the cells need only each item's own fields, so
     * it is not kept.
     */
    public ItemsAdapter(Activity activity, ArrayList<BookEntity> items, String itemsType) {
        this.activity = activity;
        // A copy, so pages the list screen appends to its own list stay out of view until
        // updateItems hands them over.
        this.items = new ArrayList<>(items);
        // A full last page means more may follow: 12 items give 12 % 12 == 0, so true; 15 give
        // false; an empty list never pages.
        this.hasMore = !items.isEmpty() && items.size() % PAGE_SIZE == 0;
    }

    /** Shows these items in place of the old ones. */
    public void updateItems(ArrayList<BookEntity> newItems) {
        // The list must both grow and end on a full page: 12 to 24 keeps paging, 24 to 30 stops,
        // and 24 to 24 (an empty page) stops too.
        hasMore = newItems.size() > items.size() && newItems.size() % PAGE_SIZE == 0;
        items = new ArrayList<>(newItems);
        // The whole copy was replaced, so every cell is rebound rather than notifying single
        // ranges.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_store, parent, false);
        // A row of the store tab scrolls sideways, so its cells get a width of their own.
        if (!(((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager)) {
            // Grid cells keep their layout width; only the sideways row gets the width from
            // AppUtils.dpToPx(activity, 160).
            view.getLayoutParams().width = AppUtils.dpToPx(activity, 160);
        }
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        BookEntity item = items.get(position);
        holder.title.setText(item.getTitle());
        // The price string is parsed and then formatted with the item's currency, the same way the
        // cart dialog's message is built.
        holder.price.setText(AppUtils.formatPrice(item.getCurrency(), AppUtils.parsePrice(item.getPrice())));
        Glide.with(activity).load(item.getThumbnailUrl()).placeholder(R.drawable.bg_course_cover).into(holder.cover);
        // Set on every bind because holders are recycled, so the listener always captures the item
        // now at this position.
        holder.itemView.setOnClickListener(v -> offerToCart(item));

        // Only the last cell, only while a full page last came, only when no load is running and
        // only on the list screen; store rows and search results never page.
        if (position == items.size() - 1 && hasMore && !loadingMore
                && activity instanceof StoreEndLevelItemListActivity) {
            // Raised before the post, so rebinding the last cell before the task starts cannot
            // queue a second load.
            loadingMore = true;
            StoreEndLevelItemListActivity listScreen = (StoreEndLevelItemListActivity) activity;
            // Started after this layout pass, since the task shows the footer progress bar.
            holder.itemView.post(() -> {
                // Kept in the screen's loadTask field so the screen holds the running task; a new
                // task is made for each page.
                listScreen.loadTask = listScreen.new LoadItemsTask(false);
                listScreen.loadTask.execute("");
            });
        }
    }

    /** Asks whether to add the item to the cart; the cart badge of the action bar follows. */
    private void offerToCart(BookEntity item) {
        // CartDialog.addItem reports whether the item was new, which picks the toast;
        // invalidateOptionsMenu then makes the activity rebuild its menu so the cart badge
        // follows.
        ApplicationLevel app = ApplicationLevel.getInstance();
        new AlertDialog.Builder(activity)
                .setTitle(item.getTitle())
                .setMessage(AppUtils.formatPrice(item.getCurrency(), AppUtils.parsePrice(item.getPrice())))
                .setPositiveButton(app.getLocalizedString(R.string.add_to_cart, "add_to_cart"), (dialog, which) -> {
                    boolean added = CartDialog.getInstance().addItem(item);
                    Toast.makeText(activity, added ? app.getLocalizedString(R.string.added_to_cart, "added_to_cart")
                            : app.getLocalizedString(R.string.already_in_cart, "already_in_cart"), Toast.LENGTH_SHORT).show();
                    activity.invalidateOptionsMenu();
                })
                .setNegativeButton(app.getLocalizedString(R.string.cancel, "cancel"), null)
                .show();
    }

    /** One cell. */
    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView price;

        ItemHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.item_cover);
            title = view.findViewById(R.id.item_title);
            price = view.findViewById(R.id.item_price);
        }
    }
}
