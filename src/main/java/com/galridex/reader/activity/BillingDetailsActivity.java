/*
 * Checkout screen driven by one kind of request: a POST shown behind a progress overlay. Apply and
 * Proceed both create an order from every cart item id plus the coupon code. Apply only shows the
 * priced order and remembers the coupon. Proceed goes on to pay the returned orderId through the
 * gateway. A successful payment posts the gateway's payment id to the confirm endpoint. Only a 200
 * from that endpoint empties the cart, flags My Courses and restarts the home task on the library
 * tab. Until the first order answers, the screen shows the cart's own total as both total and
 * payable.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.discussion.MyCoursesFragment;
import fragments.CartDialog;
import network.ApiClient;
import network.HttpResponse;
import payments.PaymentGateway;
import utils.AppUtils;

/**
 * Checkout of the cart: its total, a coupon code, and payment. The server prices an order
 * (orders/create, with the coupon's discount); the payment gateway takes the payable amount;
 * a paid order is confirmed at the server (orders/{id}/confirm), which gives the user the
 * items. The cart is then emptied and the home screen opens the user's library.
 */
public class BillingDetailsActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;
    private TextView totalText, discountText, payableText;
    private View discountLayout, progress;
    /** The coupon the server accepted last; "" for none. */
    private String appliedCoupon = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_details);
        appLevel = ApplicationLevel.getInstance();

        findViewById(R.id.ib_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.txt_title)).setText(appLevel.getLocalizedString(R.string.checkout, "checkout"));
        ((TextView) findViewById(R.id.total_amount_label)).setText(appLevel.getLocalizedString(R.string.total_amount, "total_amount"));
        ((TextView) findViewById(R.id.offer_discount_label)).setText(appLevel.getLocalizedString(R.string.coupon_discount, "coupon_discount"));
        ((TextView) findViewById(R.id.payable_amount)).setText(appLevel.getLocalizedString(R.string.payable_amount, "payable_amount"));
        totalText = findViewById(R.id.total_amount_text);
        discountLayout = findViewById(R.id.offer_amount_layout);
        discountText = findViewById(R.id.offer_amount_text);
        payableText = findViewById(R.id.total_payable_amount_text);
        progress = findViewById(R.id.rl_progress);
        EditText couponEdit = findViewById(R.id.et_coupon_code);
        couponEdit.setHint(appLevel.getLocalizedString(R.string.coupon_code_hint, "coupon_code_hint"));

        TextView applyCode = findViewById(R.id.txt_apply_code_label);
        applyCode.setText(appLevel.getLocalizedString(R.string.apply, "apply"));
        // Apply sends the trimmed text as typed; an empty field sends an empty coupon code.
        applyCode.setOnClickListener(v -> createOrder(couponEdit.getText().toString().trim(), false));
        TextView proceed = findViewById(R.id.btn_proceed_to_payment);
        proceed.setText(appLevel.getLocalizedString(R.string.proceed_to_payment, "proceed_to_payment"));
        // Proceed sends the last accepted coupon, not the field's current text, so an edit that
        // was never applied is ignored.
        proceed.setOnClickListener(v -> createOrder(appliedCoupon, true));

        CartDialog cart = CartDialog.getInstance();
        // Before the server prices anything, total and payable both show the cart total with no
        // discount.
        totalText.setText(AppUtils.formatPrice(cart.getCurrency(), cart.getTotal()));
        payableText.setText(AppUtils.formatPrice(cart.getCurrency(), cart.getTotal()));
    }

    /** Shows the server's prices of an order. */
    private void showOrder(JSONObject order) {
        // Falls back to the cart's currency, and to zero for any missing amount.
        String currency = order.optString("currency", CartDialog.getInstance().getCurrency());
        double discount = order.optDouble("couponDiscount", 0);
        totalText.setText(AppUtils.formatPrice(currency, order.optDouble("amount", 0)));
        // The discount row shows only for a positive discount; for example, couponDiscount 50 on
        // amount 500 with payable 450 shows all three values, while 0 hides the row.
        discountLayout.setVisibility(discount > 0 ? View.VISIBLE : View.GONE);
        // The discount uses formatAmount, unlike the other prices, which use formatPrice.
        discountText.setText("- " + AppUtils.formatAmount(currency, discount));
        payableText.setText(AppUtils.formatPrice(currency, order.optDouble("payable", 0)));
    }

    private void toast(int resId, String key) {
        Toast.makeText(this, appLevel.getLocalizedString(resId, key), Toast.LENGTH_LONG).show();
    }

    /** The server's message of a refusal, else the generic one. */
    private void showError(HttpResponse response) {
        try {
            // Needs a JSON body with a message field; the empty body built after a connection
            // failure throws JSONException and gets the generic toast.
            Toast.makeText(this, new JSONObject(response.getBody()).getString("message"), Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            toast(R.string.somethingwentwrong, "somethingwentwrong");
        }
    }

    /**
     * Creates the order of the cart's items at the server, with the coupon code if any. With pay,
     * the payment of the order follows; else the coupon is being tried and is kept when accepted.
     */
    private void createOrder(String couponCode, boolean pay) {
        JSONArray ids = new JSONArray();
        // Every cart item is sent; the prices shown afterwards come from the server's answer, not
        // from the cart.
        for (BookEntity item : CartDialog.getInstance().getItems()) {
            ids.put(item.getBookId());
        }
        Map<String, String> params = new HashMap<>();
        // Items go as a JSON array string, for example ["b1","b2"], in a form parameter.
        params.put("items", ids.toString());
        params.put("couponCode", couponCode);
        new PostTask("orders/create", params, response -> {
            try {
                JSONObject order = new JSONObject(response.getBody());
                showOrder(order);
                if (pay) {
                    // A body with no orderId throws here and shows the generic error instead of
                    // paying.
                    pay(order.getString("orderId"));
                } else {
                    // The coupon is remembered only after a 200 and a body that parses.
                    appliedCoupon = couponCode;
                    toast(R.string.coupon_applied, "coupon_applied");
                }
            } catch (JSONException e) {
                toast(R.string.somethingwentwrong, "somethingwentwrong");
            }
        }).execute();
    }

    /** Pays the order through the payment gateway; a paid order is confirmed at the server. */
    private void pay(String orderId) {
        PaymentGateway.pay(orderId, new PaymentGateway.PaymentListener() {
            @Override
            public void onPaymentSuccess(String paymentId) {
                Map<String, String> params = new HashMap<>();
                params.put("paymentId", paymentId);
                // The confirm response body is not read: any 200 counts as paid.
                new PostTask("orders/" + orderId + "/confirm", params, response -> onOrderPaid()).execute();
            }

            @Override
            public void onPaymentError(String reason) {
                // The gateway's reason is not shown; the user sees a generic message.
                toast(R.string.payment_not_completed, "payment_not_completed");
            }
        });
    }

    /** The items are now the user's: the cart empties and the library opens. */
    private void onOrderPaid() {
        CartDialog.getInstance().clear();
        MyCoursesFragment.needsCourseRefresh = true;
        toast(R.string.payment_successful, "payment_successful");
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("GO_TO_TAB", AppUtils.getDefaultLibraryTab(this));
        // CLEAR_TASK with NEW_TASK drops the checkout screens from the back stack, so Back can't
        // return to a paid cart.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /** A POST behind the progress overlay; a 200 answer goes to onSuccess, any other is shown. */
    private class PostTask extends AsyncTask<Void, Void, HttpResponse> {
        private final String path;
        private final Map<String, String> params;
        /**
         * Called from onPostExecute on the main thread, so callbacks may touch views.
         */
        private final Consumer<HttpResponse> onSuccess;

        PostTask(String path, Map<String, String> params, Consumer<HttpResponse> onSuccess) {
            this.path = path;
            this.params = params;
            this.onSuccess = onSuccess;
        }

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            try {
                // The request runs here on a background thread; its result is handled on the main
                // thread in onPostExecute.
                return ApiClient.post(path, params);
            } catch (IOException e) {
                e.printStackTrace();
                // A connection failure becomes a response with an empty body and the default
                // status, so onPostExecute handles it like any other response.
                return new HttpResponse("", AppUtils.DEFAULT_STATUS);
            }
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            progress.setVisibility(View.GONE);
            // Only exactly 200 counts as success; for example, a 201 also goes to showError.
            if (response.getStatusCode() == 200) {
                onSuccess.accept(response);
            } else {
                showError(response);
            }
        }
    }
}
