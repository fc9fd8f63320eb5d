/*
 * Robolectric test of RaltaniaRazorpayActivity, launched with a key and an options JSON string as
 * extras, whose outcomes arrive through PaymentResultBridge.onResult. Three launches report in
 * order: one paid, one failed, and one whose options are not valid JSON.
 */
package co.raltania.sdk.payments

import android.content.Intent
import android.os.Looper.getMainLooper
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RaltaniaRazorpayActivityTest {

    private fun start(options: String): RaltaniaRazorpayActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), RaltaniaRazorpayActivity::class.java)
            .putExtra("key", "rzp_test_standin").putExtra("options", options)
        val activity = Robolectric.buildActivity(RaltaniaRazorpayActivity::class.java, intent).setup().get()
        // Idling the main looper for 500 ms lets work that the activity posted during setup run
        // before the test looks at what it started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
        return activity
    }

    @Test
    fun razorpayActivityOpensCheckoutAndReportsItsResults() {
        val results = mutableListOf<Triple<Boolean, Int, String?>>()
        // onResult is set once, before any launch, so all three activities append to the same list
        // and results 0 to 2 follow launch order.
        PaymentResultBridge.onResult = { success, code, message -> results += Triple(success, code, message) }

        val paid = start("""{"order_id":"order_1","amount":11800}""")
        val checkout = shadowOf(paid).nextStartedActivity
        assertEquals("com.razorpay.CheckoutActivity", checkout.component!!.className)
        assertEquals("order_1", JSONObject(checkout.getStringExtra("OPTIONS")!!).getString("order_id"))
        paid.onPaymentSuccess("pay_1")
        assertTrue(paid.isFinishing)

        start("""{"order_id":"order_2"}""").onPaymentError(2, "Payment failed")
        // A lone brace is not valid JSON, so this launch is already finishing after setup and
        // reports failure with code -1; its message is not checked.
        start("{").let { assertTrue(it.isFinishing) }
        assertEquals(Triple(true, 0, "pay_1"), results[0])
        assertEquals(Triple(false, 2, "Payment failed"), results[1])
        assertEquals(false to -1, results[2].first to results[2].second)
    }
}
