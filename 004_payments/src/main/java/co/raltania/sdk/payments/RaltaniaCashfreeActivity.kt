/*
 * Launches a web checkout from the intent extras and ends in one of three ways, each making
 * exactly one PaymentResultBridge.onResult call and then finishing: code -1 when the launch
 * throws, code 0 with the order id when the checkout asks for verification, and code 1 with the
 * message when it fails.
 */
package co.raltania.sdk.payments

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.cashfree.pg.api.CFPaymentGatewayService
import com.cashfree.pg.core.api.CFSession
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback
import com.cashfree.pg.core.api.utils.CFErrorResponse
import com.cashfree.pg.core.api.webcheckout.CFWebCheckoutPayment

private const val TAG = "RaltaniaCashfree"

/**
 * Runs Cashfree's web checkout for the "payment_session_id" and "order_id" extras in the "mode"
 * environment ("SANDBOX" or "PRODUCTION"), reports the outcome through PaymentResultBridge.onResult
 * and then finishes.
 */
class RaltaniaCashfreeActivity : AppCompatActivity(), CFCheckoutResponseCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enum valueOf throws IllegalArgumentException for any mode that isn't an Environment
        // constant, so a wrong "mode" extra lands in the catch.
        try {
            val session = CFSession.CFSessionBuilder()
                .setEnvironment(CFSession.Environment.valueOf(intent.getStringExtra("mode") ?: "PRODUCTION"))
                .setPaymentSessionID(intent.getStringExtra("payment_session_id"))
                .setOrderId(intent.getStringExtra("order_id"))
                .build()
            val payment = CFWebCheckoutPayment.CFWebCheckoutPaymentBuilder().setSession(session).build()
            val service = CFPaymentGatewayService.getInstance()
            // Register before doPayment, since the service answers the callback it holds when
            // doPayment is called.
            service.setCheckoutCallback(this)
            service.doPayment(this, payment)
        } catch (e: Exception) {
            Log.e(TAG, "Cashfree Launch Error: ${e.message}")
            PaymentResultBridge.onResult?.invoke(false, -1, e.message)
            finish()
        }
    }

    override fun onPaymentVerify(orderID: String) {
        Log.d(TAG, "Payment to verify: $orderID")
        // Code 0 with the order id as the description, the shape PaymentWebviewActivity uses for a
        // paid checkout.
        PaymentResultBridge.onResult?.invoke(true, 0, orderID)
        finish()
    }

    override fun onPaymentFailure(cfErrorResponse: CFErrorResponse, orderID: String) {
        Log.e(TAG, "Payment failed for $orderID: ${cfErrorResponse.message}")
        // Cashfree's error codes are words, so its failures go out with code 1 and its message.
        PaymentResultBridge.onResult?.invoke(false, 1, cfErrorResponse.message)
        finish()
    }
}
