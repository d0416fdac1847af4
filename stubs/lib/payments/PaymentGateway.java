package payments;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the payment SDKs (Razorpay, Paytm), which are not served here. It takes no money:
 * every payment answers UNPAID, unless a test's own call to {@link #setPaying(boolean)} makes it
 * pay. A paid answer carries a payment id, which the app sends to the server to confirm the
 * order. The answer comes on the main thread, as the SDKs' callbacks do.
 */
public final class PaymentGateway {

    /** The reason given for every payment that is not made. */
    public static final String UNPAID = "UNPAID";

    private static boolean paying = false;
    private static int paymentCount = 0;

    private PaymentGateway() {
    }

    /** The outcome of one payment. */
    public interface PaymentListener {
        void onPaymentSuccess(String paymentId);

        void onPaymentError(String reason);
    }

    /** For tests: whether payments are made from now on. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** Asks for payment of the server's order. */
    public static void pay(String orderId, PaymentListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paying) {
                paymentCount++;
                listener.onPaymentSuccess("pay_" + orderId + "_" + paymentCount);
            } else {
                listener.onPaymentError(UNPAID);
            }
        });
    }
}
