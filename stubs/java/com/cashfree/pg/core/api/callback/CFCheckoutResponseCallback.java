// Stand-in for the Cashfree payment SDK's checkout callback (the SDK is not served from Maven Central).
package com.cashfree.pg.core.api.callback;

import com.cashfree.pg.core.api.utils.CFErrorResponse;

/** Told how a checkout ended: paid (to be verified with the backend) or failed. */
public interface CFCheckoutResponseCallback {

    void onPaymentVerify(String orderID);

    void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderID);
}
