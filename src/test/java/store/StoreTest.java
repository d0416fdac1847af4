/*
 * Exercises the store against the test server's JSON: the store tab's sections, a type's paged
 * list with filters and sorting, the cart dialog and its badge, checkout through login and
 * billing, access codes, and search from the store and from other tabs. Screens are opened through
 * StoreScreens.open from intents the previous screen started, so each flow is followed one hop at
 * a time with next(). Tests change server.data to shape what is sold or owned, then check both the
 * screens and the server's orders, grants and accessCodes afterwards.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import fragments.CartDialog;
import payments.PaymentGateway;

/**
 * The store: the store tab, a type's item list, the cart and checkout, access codes and
 * search, against the stand-in server.
 */
public class StoreTest extends StoreScreens {

    /** The cart badge of the screen's action bar; null when hidden. */
    private static String cartBadge(Activity activity) {
        // The cart item's action view holds the txtCount badge; any visibility other than VISIBLE
        // counts as no badge, and then null is returned.
        TextView count = actionBar(activity).findItem(R.id.store_cart_item).getActionView().findViewById(R.id.txtCount);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /** Taps the store cell with this title and adds it to the cart; returns the toast. */
    private static String addToCart(View root, String title) {
        ((View) withText(root, title).getParent()).performClick();
        // The click on the title's parent cell opens the offer dialog, and its positive button
        // adds the item. The toast returned tells whether the item was added or was already in the
        // cart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The list screen a store section's "view more" opens. */
    private static Intent viewMore(HomeActivity home, String section) {
        ((ViewGroup) withText(home.findViewById(R.id.store_sections), section).getParent()).findViewById(R.id.view_more).performClick();
        // The section header's parent holds its view_more button, which must start the end-level
        // list screen.
        return next(home, StoreEndLevelItemListActivity.class);
    }

    @Test
    public void theStoreTabShowsASectionPerTypeAndViewMoreOpensItsList() throws Exception {
        // No login first, so the store tab is checked as a logged-out user sees it.
        HomeActivity home = openHome(null);
        View sections = home.findViewById(R.id.store_sections);
        List<String> shown = texts(sections);
        // Headers are found by position in the flattened texts, so these indexes depend on how
        // many texts each section shows: Courses at 0, eBooks at 5, Assessments at 10, Packages at
        // 13. The first package's title and price follow at 14 and 15.
        assertEquals(List.of("Courses", "eBooks", "Assessments", "Packages"), List.of(shown.get(0), shown.get(5), shown.get(10), shown.get(13)));
        assertEquals(List.of("Festive Cooking Bundle", "INR 1499"), shown.subList(14, 16));

        Intent list = viewMore(home, "eBooks");
        assertEquals("books", list.getStringExtra("ITEMS_TYPE"));
        StoreEndLevelItemListActivity screen = open(StoreEndLevelItemListActivity.class, list);
        assertEquals("eBooks", screen.getSupportActionBar().getTitle());
        assertEquals(List.of("Curry Every Day", "INR 149", "Breads of India", "INR 249", "The Spice Box", "INR 199"),
                texts(screen.findViewById(R.id.items_recycler_view)));

        // Turning storePackages off in the organization's features and refreshing the config
        // removes the Packages section from a newly opened home screen.
        server.data.getJSONArray("organizations").getJSONObject(0).getJSONObject("features").put("storePackages", false);
        ApplicationLevel.getInstance().refreshOrgConfig();
        assertFalse(texts(openHome(null).findViewById(R.id.store_sections)).contains("Packages"));
    }

    @Test
    public void theListPagesFiltersAndSorts() throws Exception {
        JSONArray books = server.data.getJSONArray("books");
        // Copies the second book twelve times as b-bread10 to b-bread21, titled Bread 10 to Bread
        // 21, replacing the quoted price "249" with "650". The store then has 15 books: 12 on the
        // first page and 3 more after scrolling.
        for (int i = 10; i < 22; i++) {
            books.put(new JSONObject(books.getJSONObject(1).toString().replace("b-bread", "b-bread" + i)
                    .replace("Breads of India", "Bread " + i).replace("\"249\"", "\"650\"")));
        }
        HomeActivity home = openHome(null);
        StoreEndLevelItemListActivity screen = open(StoreEndLevelItemListActivity.class, viewMore(home, "eBooks"));
        RecyclerView grid = screen.findViewById(R.id.items_recycler_view);
        assertEquals(12, grid.getAdapter().getItemCount());
        grid.scrollToPosition(11);
        waitUntil(() -> grid.getAdapter().getItemCount() == 15);

        screen.findViewById(R.id.filter_btn).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(screen).getNextStartedActivityForResult();
        // The filters screen is started for a result with request code 1. Its result is handed
        // back to the list screen by hand through receiveResult, since the two activities are
        // built separately.
        assertEquals(1, forResult.requestCode);
        StoreFiltersActivity filters = open(StoreFiltersActivity.class, forResult.intent);
        // "Under 500 (3)" counts the three original books at 149, 199 and 249; the twelve copies
        // at 650 fall outside it, so 3 remain.
        withText(filters.findViewById(R.id.filters_container), "Under 500 (3)").performClick();
        filters.findViewById(R.id.apply_filters).performClick();
        assertTrue(filters.isFinishing());
        shadowOf(screen).receiveResult(forResult.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals("Filters applied: 1", text(screen, R.id.filter_label));

        screen.findViewById(R.id.sort_by_btn).performClick();
        // A RoboMenuItem with only the id picks the sort as the popup choice would.
        screen.onMenuItemClick(new RoboMenuItem(R.id.price_lth));
        assertEquals("Price: low to high", text(screen, R.id.sort_by_label));
        waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        settle();
        // Low to high over the three filtered books gives 149, 199, 249.
        assertEquals(List.of("Curry Every Day", "INR 149", "The Spice Box", "INR 199", "Breads of India", "INR 249"), texts(grid));
    }

    @Test
    public void aSecondSortReplacesAnUnfinishedOneAndAFailedLoadSaysSo() {
        StoreEndLevelItemListActivity screen = open(StoreEndLevelItemListActivity.class, viewMore(openHome(null), "eBooks"));
        RecyclerView grid = screen.findViewById(R.id.items_recycler_view);
        // The second sort is chosen before the first has come.
        screen.onMenuItemClick(new RoboMenuItem(R.id.price_lth));
        screen.onMenuItemClick(new RoboMenuItem(R.id.sort_by_title));
        waitUntil(() -> grid.getAdapter().getItemCount() > 0);
        settle();
        // Title order (Breads, Curry, Spice) proves the title sort replaced the price sort, which
        // would have given Curry, Spice, Breads.
        assertEquals(List.of("Breads of India", "INR 249", "Curry Every Day", "INR 149", "The Spice Box", "INR 199"), texts(grid));

        // With the server stopped, the next sort's load fails; the error toast shows and the
        // no-items text stays hidden, so a failed load is not presented as an empty result.
        server.stop();
        screen.onMenuItemClick(new RoboMenuItem(R.id.new_added));
        waitForToast("Something went wrong. Please try again.");
        assertFalse(isShown(screen.findViewById(R.id.no_item_text)));
    }

    @Test
    public void theListScreenCartBadgeDialogSearchAndBack() {
        HomeActivity home = openHome(null);
        StoreEndLevelItemListActivity screen = open(StoreEndLevelItemListActivity.class, viewMore(home, "Courses"));
        assertNull(cartBadge(screen));
        actionBar(screen).findItem(R.id.store_cart_item).getActionView().performClick();
        // A click on the empty cart's action view only shows a toast and opens no dialog.
        assertEquals("Your cart is empty", ShadowToast.getTextOfLatestToast());

        View grid = screen.findViewById(R.id.items_recycler_view);
        ((View) withText(grid, "Festive Sweets").getParent()).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer dialog's message is the item's price.
        assertEquals("INR 799", shadowOf(offer).getMessage().toString());
        assertEquals("Added to your cart", addToCart(grid, "Festive Sweets"));
        // Adding the same course again leaves one entry and says so.
        assertEquals("This item is already in your cart", addToCart(grid, "Festive Sweets"));
        addToCart(grid, "Baking Basics");
        assertEquals("2", cartBadge(screen));

        actionBar(screen).findItem(R.id.store_cart_item).getActionView().performClick();
        settle();
        View cart = CartDialog.getInstance().requireView();
        // Each cart row shows title, price and Remove, and the total is 799 + 499 = 1298.
        assertEquals(List.of("Your cart", "Festive Sweets", "INR 799", "Remove", "Baking Basics", "INR 499", "Remove", "Total: INR 1298", "Checkout"), texts(cart));
        // withText takes the first shown Remove, the Festive Sweets row, so 499 remains and the
        // badge drops to 1.
        withText(cart, "Remove").performClick();
        settle();
        assertEquals("Total: INR 499", ((TextView) cart.findViewById(R.id.cart_total)).getText().toString());
        assertEquals("1", cartBadge(screen));

        actionBar(screen).performIdentifierAction(R.id.store_search, 0);
        // Searching from a list screen passes no FROM_TAB, so the search is not tied to a tab.
        assertNull(next(screen, SearchActivity.class).getStringExtra("FROM_TAB"));
        // Back from the list screen starts HomeActivity and finishes the list screen.
        screen.onBackPressed();
        next(screen, HomeActivity.class);
        assertTrue(screen.isFinishing());
    }

    /** Whether the server gives asha the course c-sweets. */
    private boolean ashaOwnsSweets() throws Exception {
        // Checks the grants as serialized text, so it relies on the grant being written with
        // userId before itemId.
        return server.data.getJSONArray("grants").toString().contains("{\"userId\":\"u-asha\",\"itemId\":\"c-sweets\"}");
    }

    /** Types the text in the field, presses the button and waits for the toast. */
    private static void submit(Activity screen, int field, String text, int button, String toast) {
        ((EditText) screen.findViewById(field)).setText(text);
        // The toast is awaited because the button's request answers asynchronously.
        screen.findViewById(button).performClick();
        waitForToast(toast);
    }

    /** Opens the cart from the action bar and checks out. */
    private static void checkout(Activity activity) {
        // The cart dialog's view exists only after the cart action view is clicked and the step
        // settles, so checkout_button is looked up afterwards.
        actionBar(activity).findItem(R.id.store_cart_item).getActionView().performClick();
        settle();
        CartDialog.getInstance().requireView().findViewById(R.id.checkout_button).performClick();
    }

    @Test
    public void aLoggedOutCheckoutLogsInFirstThenBills() {
        // The cart works while logged out. Checkout then starts LoginActivity with IS_CART_READY
        // as the string "true", and after the login that screen finishes and starts billing
        // directly.
        HomeActivity home = openHome(null);
        assertEquals("Added to your cart", addToCart(home.findViewById(R.id.store_sections), "Festive Sweets"));
        assertEquals("1", cartBadge(home));
        checkout(home);
        Intent login = next(home, LoginActivity.class);
        assertEquals("true", login.getStringExtra("IS_CART_READY"));

        LoginActivity screen = open(LoginActivity.class, login);
        ((EditText) screen.findViewById(R.id.login_email)).setText("asha@example.com");
        ((EditText) screen.findViewById(R.id.login_password)).setText("curry123");
        screen.findViewById(R.id.login_button).performClick();
        waitUntil(screen::isFinishing);
        next(screen, BillingDetailsActivity.class);
    }

    @Test
    public void aPaidCheckoutWithACouponPutsTheCourseInMyCourses() throws Exception {
        login("asha@example.com", "curry123");
        HomeActivity home = openHome(null);
        addToCart(home.findViewById(R.id.store_sections), "Festive Sweets");
        checkout(home);
        BillingDetailsActivity billing = open(BillingDetailsActivity.class, next(home, BillingDetailsActivity.class));
        assertEquals("INR 799", text(billing, R.id.total_amount_text));

        // The bad code is refused, then the valid one takes 159.80 off 799, which is 20%, leaving
        // 639.20 to pay.
        submit(billing, R.id.et_coupon_code, "NOPE", R.id.txt_apply_code_label, "This coupon code is not valid.");
        submit(billing, R.id.et_coupon_code, "festive20", R.id.txt_apply_code_label, "Coupon applied");
        assertEquals("- INR 159.80", text(billing, R.id.offer_amount_text));
        assertEquals("INR 639.20", text(billing, R.id.total_payable_amount_text));

        // The payment flag is off at this point, since closeScreens resets it after every test.
        // The first attempt fails: billing stays open, the last order stays created, and no grant
        // is added.
        billing.findViewById(R.id.btn_proceed_to_payment).performClick();
        waitForToast("The payment was not completed. Nothing was charged.");
        assertFalse(billing.isFinishing());
        JSONArray orders = server.data.getJSONArray("orders");
        assertEquals("created", orders.getJSONObject(orders.length() - 1).getString("status"));
        assertFalse(ashaOwnsSweets());

        // With paying on, the last order becomes paid with payable 639.2, the grant appears, the
        // cart empties, and billing starts home on My Courses.
        PaymentGateway.setPaying(true);
        billing.findViewById(R.id.btn_proceed_to_payment).performClick();
        waitUntil(billing::isFinishing);
        assertEquals("Payment successful. Your purchase is in your library.", ShadowToast.getTextOfLatestToast());
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals("paid", order.getString("status"));
        assertEquals(639.2, order.getDouble("payable"), 0.001);
        assertTrue(ashaOwnsSweets());
        assertTrue(CartDialog.getInstance().isEmpty());

        Intent library = next(billing, HomeActivity.class);
        assertEquals("My Courses", library.getStringExtra("GO_TO_TAB"));
        HomeActivity myCourses = openHome(library);
        RecyclerView list = myCourses.findViewById(R.id.course_items_list);
        // Three courses are expected; scrolling to row 2 lays out the new course so texts can read
        // it.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        list.scrollToPosition(2);
        settle();
        assertTrue(texts(list).contains("Festive Sweets"));
    }

    @Test
    public void anAccessCodeIsCheckedAndGrantedOnce() throws Exception {
        HomeActivity home = openHome(null);
        // While logged out, the access code item shows a dialog asking to log in rather than
        // starting a screen.
        actionBar(home).performIdentifierAction(R.id.library_coupon_item, 0);
        assertEquals("Log in to apply an access code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        login("asha@example.com", "curry123");
        // Home is reopened after login on the LIBRARY tab, where the access code item starts
        // RedeemCouponActivity.
        home = openHome(new Intent().putExtra("GO_TO_TAB", "LIBRARY"));
        actionBar(home).performIdentifierAction(R.id.library_coupon_item, 0);
        RedeemCouponActivity redeem = open(RedeemCouponActivity.class, next(home, RedeemCouponActivity.class));
        // An unknown code and an already used one are refused, and the redeem screen stays open.
        submit(redeem, R.id.access_code_edit, "NOPE-1", R.id.redeem_button, "This access code is not valid.");
        submit(redeem, R.id.access_code_edit, "BAKE-2023", R.id.redeem_button, "This access code has been used already.");
        assertFalse(redeem.isFinishing());

        // A valid code finishes the screen, adds the course to the library and records the user on
        // the access code.
        submit(redeem, R.id.access_code_edit, "sweet-gift", R.id.redeem_button, "Access code applied. Now in your library: Festive Sweets");
        assertTrue(redeem.isFinishing());
        assertTrue(ashaOwnsSweets());
        assertEquals("u-asha", server.data.getJSONArray("accessCodes").getJSONObject(0).getString("usedBy"));
    }

    /** Types the query in the search screen and submits it from the keyboard. */
    private static void search(SearchActivity screen, String query) {
        EditText field = screen.findViewById(R.id.search_edit);
        field.setText(query);
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key, which submits
        // the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theStoreSearchFindsItemsOfEveryType() {
        HomeActivity home = openHome(null);
        actionBar(home).performIdentifierAction(R.id.store_search, 0);
        SearchActivity screen = open(SearchActivity.class, next(home, SearchActivity.class));
        search(screen, "basics");
        // The lowercase query matches "Masala Basics", "Baking Basics" and "Kitchen basics" alike,
        // so matching ignores case, and the results mix item types, each with its price or Free.
        waitUntil(() -> !texts(screen.findViewById(R.id.search_results)).isEmpty());
        assertEquals(List.of("Masala Basics", "Free", "Baking Basics", "INR 499", "Kitchen basics", "Free"),
                texts(screen.findViewById(R.id.search_results)));

        search(screen, "pakora");
        // A query with no match shows the no-result text naming the query.
        waitUntil(() -> isShown(screen.findViewById(R.id.no_result_text)));
        assertEquals("No results found for \"pakora\"", text(screen, R.id.no_result_text));
    }

    /** Logs in, opens the home screen's tab and its search, and searches; returns what is shown. */
    private View searchFromTab(String email, String password, int tab, String fromTab, String query, String expected) {
        // Logs in, opens the drawer tab, and checks that the search intent's FROM_TAB names that
        // tab. It then waits until the expected text is shown, rather than for a count, and
        // returns the result container for further checks.
        login(email, password);
        HomeActivity home = openHome(null);
        openDrawerItem(home, tab);
        actionBar(home).performIdentifierAction(R.id.store_search, 0);
        Intent intent = next(home, SearchActivity.class);
        assertEquals(fromTab, intent.getStringExtra("FROM_TAB"));
        SearchActivity screen = open(SearchActivity.class, intent);
        search(screen, query);
        View results = screen.findViewById(R.id.search_container);
        waitUntil(() -> texts(results).contains(expected));
        return results;
    }

    @Test
    public void searchFromTheForumAndAffiliateTabsFiltersTheirLists() {
        // The forum search must show the naan question and leave out the welcome post.
        View posts = searchFromTab("asha@example.com", "curry123", R.id.nav_discussion, "Public Forum", "naan",
                "How long do you rest naan dough? Mine tears when I roll it.");
        assertFalse(texts(posts).toString().contains("Welcome to the Swad forum"));
        // The second call logs in the other account within the same test; the screens from the
        // first call stay open until closeScreens.
        View links = searchFromTab("vikram@example.com", "tandoor9", R.id.nav_affiliate_links, "Affiliate Links", "bundle",
                "Festive Cooking Bundle");
        assertFalse(texts(links).contains("Festive Sweets"));
    }
}
