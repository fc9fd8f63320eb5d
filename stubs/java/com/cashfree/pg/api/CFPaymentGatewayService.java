// Stand-in for the Cashfree payment SDK (com.cashfree.pg), which Maven Central does not serve. It is
// billing: no checkout can run here, so every payment answers as cancelled unless a test has marked
// its payment session paid.
package com.cashfree.pg.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.webcheckout.CFWebCheckoutPayment;

import java.util.HashSet;
import java.util.Set;

public class CFPaymentGatewayService {

    private static final CFPaymentGatewayService INSTANCE = new CFPaymentGatewayService();
    private static final Set<String> PAID_SESSIONS = new HashSet<>();

    private CFCheckoutResponseCallback callback;

    public static CFPaymentGatewayService getInstance() {
        return INSTANCE;
    }

    /** Test hook, never called by the SDK: the checkout of this payment session answers paid. */
    public static synchronized void markPaid(String paymentSessionID) {
        PAID_SESSIONS.add(paymentSessionID);
    }

    public void setCheckoutCallback(CFCheckoutResponseCallback callback) {
        this.callback = callback;
    }

    /** Answers the checkout callback later on the main thread, as a finished checkout would. */
    public void doPayment(Context context, CFWebCheckoutPayment payment) {
        CFCheckoutResponseCallback target = callback;
        CFSession session = payment.getSession();
        boolean paid;
        synchronized (CFPaymentGatewayService.class) {
            paid = PAID_SESSIONS.contains(session.getPaymentSessionID());
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                target.onPaymentVerify(session.getOrderId());
            } else {
                target.onPaymentFailure(new CFErrorResponse("Payment cancelled by the user"), session.getOrderId());
            }
        });
    }
}
