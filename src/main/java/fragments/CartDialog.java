/*
 * Keeps cart items in one process-wide instance that outlives each showing of the dialog, so items
 * added while it is closed appear when it next opens. Other screens use addItem, getItems, isEmpty
 * and clear. onCreateView builds the title and checkout button, and showItems rebuilds the rows
 * and total from items whenever the list changes. Removing the last item dismisses the dialog, and
 * checkout routes by login state and dismisses on both paths.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import java.util.ArrayList;

import utils.AppUtils;
import utils.PreferenceHelper;

/**
 * The cart: one shared instance holding the store items the user picked, shown as a dialog with
 * each item's price and a remove button, and the total. Checkout opens the billing screen, or
 * the login screen first when the user is logged out (IS_CART_READY "true" brings the user to
 * billing after login).
 */
public class CartDialog extends DialogFragment {

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each create a
     * cart.
     */
    private static CartDialog instance;

    /**
     * Held by the instance rather than by its views, so the items survive dismiss and re-show.
     */
    private final ArrayList<BookEntity> items = new ArrayList<>();
    private LinearLayout itemsView;
    private TextView totalView;

    public static synchronized CartDialog getInstance() {
        if (instance == null) {
            instance = new CartDialog();
        }
        return instance;
    }

    public ArrayList<BookEntity> getItems() {
        // Returns the live list, so a change the caller makes to it changes the cart.
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        // Open rows are not updated here; they change only when showItems runs.
        items.clear();
    }

    /** Adds the item unless it is in the cart already; returns whether it was added. */
    public boolean addItem(BookEntity item) {
        for (BookEntity inCart : items) {
            // Duplicates are judged by getBookId: adding the same book again returns false and
            // leaves the cart unchanged.
            if (inCart.getBookId().equals(item.getBookId())) {
                return false;
            }
        }
        items.add(item);
        return true;
    }

    /** The sum of the items' prices. */
    public double getTotal() {
        // An empty cart totals 0. Each price goes through AppUtils.parsePrice before it is added.
        double total = 0;
        for (BookEntity item : items) {
            total += AppUtils.parsePrice(item.getPrice());
        }
        return total;
    }

    /** The currency of the items' prices: the first item's, else the organisation's. */
    public String getCurrency() {
        // The first item's currency is used when it is not empty. An empty cart or a blank first
        // currency falls back to the currency stored in preferences.
        if (!items.isEmpty() && !items.get(0).getCurrency().isEmpty()) {
            return items.get(0).getCurrency();
        }
        return PreferenceHelper.getInstance(ApplicationLevel.getInstance()).getCurrency();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cart, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        ((TextView) view.findViewById(R.id.cart_title)).setText(app.getLocalizedString(R.string.your_cart, "your_cart"));
        itemsView = view.findViewById(R.id.cart_items);
        totalView = view.findViewById(R.id.cart_total);
        TextView checkout = view.findViewById(R.id.checkout_button);
        checkout.setText(app.getLocalizedString(R.string.checkout, "checkout"));
        checkout.setOnClickListener(v -> checkout());
        showItems();
        return view;
    }

    private void showItems() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Removes the old rows first so that repeated calls do not stack duplicates.
        itemsView.removeAllViews();
        for (BookEntity item : items) {
            View row = getLayoutInflater().inflate(R.layout.item_cart, itemsView, false);
            ((TextView) row.findViewById(R.id.cart_item_title)).setText(item.getTitle());
            ((TextView) row.findViewById(R.id.cart_item_price))
                    .setText(AppUtils.formatPrice(item.getCurrency(), AppUtils.parsePrice(item.getPrice())));
            TextView remove = row.findViewById(R.id.cart_item_remove);
            remove.setText(app.getLocalizedString(R.string.remove, "remove"));
            // Each remove button captures its own item.
            remove.setOnClickListener(v -> removeItem(item));
            itemsView.addView(row);
        }
        // The total is formatted once, with getCurrency, after all rows are added.
        totalView.setText(app.getFormattedString(R.string.cart_total, "cart_total",
                AppUtils.formatPrice(getCurrency(), getTotal())));
    }

    /** Takes the item out; the badge follows, and an empty cart closes. */
    private void removeItem(BookEntity item) {
        items.remove(item);
        requireActivity().invalidateOptionsMenu();
        if (items.isEmpty()) {
            dismiss();
        } else {
            // showItems rebuilds every row, so the remaining rows and the total match the list.
            showItems();
        }
    }

    private void checkout() {
        Intent intent;
        if (PreferenceHelper.getInstance(requireContext()).isLoggedIn()) {
            intent = new Intent(getActivity(), BillingDetailsActivity.class);
        } else {
            intent = new Intent(getActivity(), LoginActivity.class);
            // The flag is passed as the string "true" rather than as a boolean extra.
            intent.putExtra("IS_CART_READY", "true");
        }
        startActivity(intent);
        // Closes the cart on both paths; its items stay in the shared instance for the next
        // screen.
        dismiss();
    }
}
