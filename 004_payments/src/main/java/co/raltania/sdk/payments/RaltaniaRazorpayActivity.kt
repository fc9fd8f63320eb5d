/*
 * Hosts Razorpay's Checkout. It reads the key and the options JSON from intent extras and opens
 * checkout 500 ms later on the main thread. Every outcome goes to PaymentResultBridge.onResult as
 * (success, code, message): launch errors use -1, success uses 0, and gateway errors pass
 * Razorpay's code through. The activity then finishes itself.
 */
package co.raltania.sdk.payments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import org.json.JSONObject

class RaltaniaRazorpayActivity : AppCompatActivity(), PaymentResultListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val key = intent.getStringExtra("key")
        val optionsJson = intent.getStringExtra("options")
        
        try {
            Log.d("RaltaniaPay", "Launching Razorpay with Key: $key")
            Log.d("RaltaniaPay", "Options: $optionsJson")
            
            val checkout = Checkout()
            checkout.setKeyID(key)
            
            // Open the checkout after a short delay on the main thread
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // A null or malformed options string throws here inside the delayed block, so
                    // it is reported through the inner catch instead of the outer one.
                    checkout.open(this, JSONObject(optionsJson))
                } catch (e: Exception) {
                    Log.e("RaltaniaPay", "Checkout Open Error: ${e.message}")
                    PaymentResultBridge.onResult?.invoke(false, -1, e.message)
                    finish()
                }
            }, 500)
            
        } catch (e: Exception) {
            Log.e("RaltaniaPay", "Razorpay Launch Error: ${e.message}")
            PaymentResultBridge.onResult?.invoke(false, -1, e.message)
            finish()
        }
    }

    override fun onPaymentSuccess(razorpayPaymentID: String?) {
        Toast.makeText(this, "Payment Successful: $razorpayPaymentID", Toast.LENGTH_LONG).show()
        // Success is reported with code 0 and the payment id as the message.
        PaymentResultBridge.onResult?.invoke(true, 0, razorpayPaymentID)
        finish()
    }

    override fun onPaymentError(code: Int, response: String?) {
        // Code 0 skips the toast but is still reported to the bridge as a failure.
        if (code != 0) {
            Toast.makeText(this, "Payment Failed: $response", Toast.LENGTH_LONG).show()
        }
        PaymentResultBridge.onResult?.invoke(false, code, response)
        finish()
    }
}
