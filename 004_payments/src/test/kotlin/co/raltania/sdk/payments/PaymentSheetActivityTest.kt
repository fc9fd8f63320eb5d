/*
 * Tests PaymentSheetActivity against RaltaniaStubServer, which RaltaniaBase.init points the SDK at
 * before each test. start opens the sheet for 118.0 INR, and awaitMain pumps the main looper until
 * the gateway list and the backend replies arrive. The tests cover the price breakdown and the
 * Google Play path, which finishes with status pending_gp; the Razorpay path, which opens checkout
 * with the order and returns the payment id; a gateway the activity cannot check out; and paying
 * when the gateway list failed to load.
 */
package co.raltania.sdk.payments

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import co.raltania.sdk.RaltaniaBase
import co.raltania.sdk.RaltaniaStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen, so that all four gateways are laid out
@Config(qualifiers = "w411dp-h891dp")
class PaymentSheetActivityTest {

    private val server = RaltaniaStubServer()

    @Before
    fun setUp() = RaltaniaBase.init("demo", server.baseUrl, server.baseUrl)

    @After
    fun tearDown() = server.close()

    private fun start(): PaymentSheetActivity {
        // 118.0 is the amount with GST, which the screen splits into ₹100.00 and ₹18.00 GST, since
        // 118 / 1.18 = 100.
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentSheetActivity::class.java)
            .putExtra("amount", 118.0).putExtra("currency", "INR").putExtra("userId", "user1")
        return Robolectric.buildActivity(PaymentSheetActivity::class.java, intent).setup().get()
    }

    @Test
    fun activityShowsThePriceAndFinishesPendingForGooglePlay() {
        val activity = start()
        val texts = listOf(R.id.tv_coin_amount, R.id.tv_base_price, R.id.tv_gst, R.id.tv_total_payable)
            .map { activity.findViewById<TextView>(it)!!.text.toString() }
        assertEquals(listOf("472 Coins", "₹100.00", "₹18.00", "₹118.00"), texts)
        // Row 3 is google_play; awaitMain waits until the list has laid out its fourth child.
        awaitMain { activity.rvGateways.getChildAt(3) }.performClick()
        assertEquals("google_play", activity.selectedGatewayId)
        activity.btnPay.performClick()
        // takeIf turns false into null, so awaitMain keeps pumping until finish has been called.
        awaitMain { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("pending_gp", shadowOf(activity).resultIntent.getStringExtra("status"))
    }

    @Test
    fun activityOpensRazorpayWithTheOrderAndReturnsItsPayment() {
        val activity = start()
        // Once the list loads, a gateway is selected without a click, and Pay goes to it.
        awaitMain { activity.selectedGatewayId }
        activity.btnPay.performClick()
        val checkout = awaitMain { shadowOf(activity).nextStartedActivity }
        assertEquals("com.razorpay.CheckoutActivity", checkout.component!!.className)
        val options = JSONObject(checkout.getStringExtra("OPTIONS")!!)
        // The amount is in the smallest unit: 118.0 × 100 = 11800.
        assertEquals(11800, options.getInt("amount"))
        assertTrue(options.getString("order_id").startsWith("order_"))
        // Calls the success callback directly, in place of the checkout activity's reply.
        activity.onPaymentSuccess("pay_1")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("pay_1", shadowOf(activity).resultIntent.getStringExtra("transaction_id"))
    }

    @Test
    fun activityGivesThePayButtonBackForAGatewayItCannotCheckOut() {
        val activity = start()
        // Row 2 is a gateway that this activity cannot check out. Pay must give a toast, re-enable
        // the button with its label and leave the activity open.
        awaitMain { activity.rvGateways.getChildAt(2) }.performClick()
        activity.btnPay.performClick()
        awaitMain { activity.btnPay.isEnabled.takeIf { it } }
        assertEquals("Pay Securely", activity.btnPay.text.toString())
        assertEquals("This payment method is not available here", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun payWithoutAGatewayAsksForOne() {
        // The server is closed first, so the gateway request fails and no gateway is ever
        // selected.
        server.close()
        val activity = start()
        awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Error loading gateways" } }
        activity.btnPay.performClick()
        assertEquals("Please select a payment method", ShadowToast.getTextOfLatestToast())
    }
}
