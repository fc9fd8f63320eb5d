// Stand-in for the Cashfree payment SDK's web checkout payment (the SDK is not served from Maven Central).
package com.cashfree.pg.core.api.webcheckout;

import com.cashfree.pg.core.api.CFSession;

/** A payment through Cashfree's hosted checkout page for one session. */
public class CFWebCheckoutPayment {

    private final CFSession session;

    private CFWebCheckoutPayment(CFSession session) {
        this.session = session;
    }

    public CFSession getSession() {
        return session;
    }

    public static class CFWebCheckoutPaymentBuilder {
        private CFSession session;

        public CFWebCheckoutPaymentBuilder setSession(CFSession session) {
            this.session = session;
            return this;
        }

        public CFWebCheckoutPayment build() {
            return new CFWebCheckoutPayment(session);
        }
    }
}
