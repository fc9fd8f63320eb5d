// Stand-in for the Cashfree payment SDK's checkout session (the SDK is not served from Maven Central).
package com.cashfree.pg.core.api;

/** A checkout session: the payment session id and order id that the backend made. */
public class CFSession {

    public enum Environment { SANDBOX, PRODUCTION }

    private final String paymentSessionID;
    private final String orderId;

    private CFSession(String paymentSessionID, String orderId) {
        this.paymentSessionID = paymentSessionID;
        this.orderId = orderId;
    }

    public String getPaymentSessionID() {
        return paymentSessionID;
    }

    public String getOrderId() {
        return orderId;
    }

    public static class CFSessionBuilder {
        private String paymentSessionID;
        private String orderId;

        /** The stand-in has no servers, so the environment changes nothing. */
        public CFSessionBuilder setEnvironment(Environment environment) {
            return this;
        }

        public CFSessionBuilder setPaymentSessionID(String paymentSessionID) {
            this.paymentSessionID = paymentSessionID;
            return this;
        }

        public CFSessionBuilder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        /** Throws IllegalStateException when the payment session id or the order id is missing. */
        public CFSession build() {
            if (paymentSessionID == null || orderId == null) {
                throw new IllegalStateException("payment session id and order id are required");
            }
            return new CFSession(paymentSessionID, orderId);
        }
    }
}
