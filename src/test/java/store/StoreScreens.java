/*
 * Base class for the store screen tests. open() sets up each activity, records its controller and
 * settles it, and closeScreens closes them all after every test; it also empties the cart
 * singleton and turns the payment flag off, so no cart item or payment outcome carries into the
 * next test. Helpers read the next started intent, pick drawer or toolbar items, and wait for a
 * toast. Two more walk a view tree depth first to collect, or find by text, the TextViews that are
 * shown.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.home.activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.swadcooking.android.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import fragments.CartDialog;
import payments.PaymentGateway;
import testsupport.ScreenTest;

/** Base of the store and affiliate screen tests: opening screens, and reading what they show. */
public abstract class StoreScreens extends ScreenTest {

    /**
     * Every controller open() built in this test, in opening order; JUnit makes a new instance per
     * test, so the list starts empty each time.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void closeScreens() {
        // The cart is a singleton that outlives the test, so its items are cleared here along with
        // the payment flag.
        CartDialog.getInstance().clear();
        PaymentGateway.setPaying(false);
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // Callers pass null as the intent for a plain start, as openHome(null) does; the
        // controller is recorded before settling so it is closed even if a later step fails.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    protected HomeActivity openHome(Intent intent) {
        return open(HomeActivity.class, intent);
    }

    /** Picks an item of the home screen's drawer. */
    protected static void openDrawerItem(HomeActivity home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    protected static Menu actionBar(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The next screen the activity started, which must be of the expected class. */
    protected static Intent next(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // read successive starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void waitForToast(String text) {
        // Polls until the latest toast's text equals the given text exactly; an older toast with
        // that text does not count.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The texts of the shown TextViews under the view, in order. */
    protected static List<String> texts(View view) {
        // Pre-order walk: a view's own text comes before its children's. isShown requires every
        // ancestor to be visible, so text under a hidden group is skipped. Buttons and edit texts
        // are TextViews too, so labels such as Remove are included.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The shown view with this text under the root; null when none. */
    protected static View withText(View root, String text) {
        // Returns the first match in pre-order, so with several equal texts the earliest wins, as
        // with the cart's first Remove.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
