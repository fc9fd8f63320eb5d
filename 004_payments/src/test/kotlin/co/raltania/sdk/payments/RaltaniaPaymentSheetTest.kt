/*
 * Tests RaltaniaPaymentSheet, the fragment that RaltaniaPayments.pay adds to a host under the tag
 * "RaltaniaPayment", against RaltaniaStubServer. pay shows the sheet and waits for four gateway
 * rows. payWith clicks a row and Pay and returns the checkout intent the host started. The tests
 * check per-gateway and global GST, which activity each gateway opens and with what extras, and
 * how cancelled and paid checkouts return to the sheet and to paymentCallback. They also check
 * backend and network errors. withSettings runs a test against a server started from an edited
 * copy of stubs/server/settings.json.
 */
package co.raltania.sdk.payments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.raltania.sdk.RaltaniaBase
import co.raltania.sdk.RaltaniaStubServer
import com.cashfree.pg.api.CFPaymentGatewayService
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen, so that the sheet lays out all four gateways
@Config(qualifiers = "w411dp-h891dp")
class RaltaniaPaymentSheetTest {

    private val server = RaltaniaStubServer()
    private lateinit var host: AppCompatActivity
    /**
     * Replaced on each pay call, because every call builds a new host and sheet.
     */
    private lateinit var sheet: RaltaniaPaymentSheet

    @Before
    fun setUp() = RaltaniaBase.init("demo", server.baseUrl, server.baseUrl)

    @After
    fun tearDown() = server.close()

    /** Shows the sheet through RaltaniaPayments.pay and waits for its gateways. */
    private fun pay(amount: Double) {
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        RaltaniaPayments.pay(host, amount, "INR", "user1", email = "a@example.com", phone = "9999999999")
        // The fragment is polled for until the transaction that adds it has run.
        sheet = awaitMain { host.supportFragmentManager.findFragmentByTag("RaltaniaPayment") as RaltaniaPaymentSheet? }
        // Row 3 appearing means all four gateways are bound before any row is clicked.
        awaitMain { sheet.rvGateways.getChildAt(3) }
    }

    private fun view(id: Int): View = sheet.requireView().findViewById(id)!!

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /** Picks gateway [index] and presses Pay; returns the checkout activity it starts. */
    private fun payWith(index: Int): Intent {
        sheet.rvGateways.getChildAt(index).performClick()
        view(R.id.btn_pay).performClick()
        // nextStartedActivity consumes the intent, so each call returns only the checkout started
        // by this press of Pay.
        return awaitMain { shadowOf(host).nextStartedActivity }
    }

    @Test
    fun sheetAppliesEachGatewaysGstAndStartsItsCheckout() {
        var initiated: Double? = null
        // Records the amount given when checkout starts; it must be the base 100.0, not the total
        // with GST.
        RaltaniaPayments.onInitiateCheckout = { amount, _, _ -> initiated = amount }
        pay(100.0)
        // razorpay, first, charges 18 % GST; cashfree none
        assertEquals("razorpay", sheet.selectedGatewayId)
        assertEquals(listOf("Subtotal", "₹18.00", "₹118.00"), listOf(text(R.id.tv_base_label), text(R.id.tv_gst), text(R.id.tv_total_payable)))
        val razorpay = payWith(0)
        assertEquals(100.0, initiated)
        assertEquals(RaltaniaRazorpayActivity::class.java.name, razorpay.component!!.className)
        assertEquals("rzp_test_standin", razorpay.getStringExtra("key"))
        val options = JSONObject(razorpay.getStringExtra("options")!!)
        // 11800 is the total with GST, ₹118.00, in the smallest unit.
        assertEquals(11800, options.getInt("amount"))
        assertTrue(options.getString("order_id").startsWith("order_"))
        assertEquals("9999999999", options.getJSONObject("prefill").getString("contact"))

        val cashfree = payWith(1)
        // Cashfree charges no GST here, so the GST row is hidden and the total is the base
        // ₹100.00.
        assertEquals(View.GONE, view(R.id.layout_gst).visibility)
        assertEquals("₹100.00", text(R.id.tv_total_payable))
        assertEquals(RaltaniaCashfreeActivity::class.java.name, cashfree.component!!.className)
        assertEquals("SANDBOX", cashfree.getStringExtra("mode"))

        val web = payWith(2)
        assertEquals(PaymentWebviewActivity::class.java.name, web.component!!.className)
        assertTrue(web.getStringExtra("url")!!.startsWith(server.baseUrl + "checkout/"))

        // google_play checks out on the web page too, which nobody has paid
        var succeeded = false
        // succeeded stays true once any callback reports success, so a later failure cannot hide
        // an earlier success.
        RaltaniaPayments.paymentCallback = { success, _, _, _, _, _ -> succeeded = succeeded || success }
        val play = payWith(3)
        assertEquals(PaymentWebviewActivity::class.java.name, play.component!!.className)
        assertTrue(play.getStringExtra("url")!!.startsWith(server.baseUrl + "checkout/"))
        // runWebCheckout follows the unpaid page to its return address, so the activity finishes
        // with RESULT_CANCELED; passing that to the host must show Payment Cancelled.
        val checkout = shadowOf(runWebCheckout(play))
        shadowOf(host).receiveResult(play, checkout.resultCode, checkout.resultIntent)
        assertEquals("Payment Cancelled", text(R.id.tv_error_title))
        assertFalse(succeeded)
    }

    /** Runs [block] against a stand-in server whose settings [edit] has changed. */
    private fun withSettings(edit: JSONObject.() -> Unit, block: () -> Unit) {
        // An edited temporary copy, so the shared settings file is never changed.
        val file = File.createTempFile("settings", ".json").apply { deleteOnExit() }
        file.writeText(JSONObject(File("stubs/server/settings.json").readText()).apply(edit).toString())
        // The edited server replaces the default one in RaltaniaBase while block runs, and use
        // closes it afterwards.
        RaltaniaStubServer(file).use { RaltaniaBase.init("demo", it.baseUrl, it.baseUrl); block() }
    }

    @Test
    fun sheetChargesTheGlobalGstForAGatewayWithoutItsOwn() = withSettings({ put("gst_enabled", true).put("gst_rate", 12) }) {
        pay(100.0)
        sheet.rvGateways.getChildAt(2).performClick()
        assertEquals(View.VISIBLE, view(R.id.layout_gst).visibility)
        assertEquals(listOf("₹12.00", "₹112.00"), listOf(text(R.id.tv_gst), text(R.id.tv_total_payable)))
    }

    @Test
    fun sheetShowsAnErrorForAnOrderWithoutAPaymentPage() = withSettings({ getJSONObject("gateways").getJSONObject("phonepe").put("checkout_page", false) }) {
        var succeeded = false
        RaltaniaPayments.paymentCallback = { success, _, _, _, _, _ -> succeeded = succeeded || success }
        pay(100.0)
        sheet.rvGateways.getChildAt(2).performClick()
        view(R.id.btn_pay).performClick()
        awaitMain { text(R.id.tv_error_title).takeIf { it == "Order Error" } }
        assertFalse(succeeded)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun sheetShowsCancelAndSuccessFromTheCheckouts() {
        val paid = mutableListOf<String?>()
        RaltaniaPayments.paymentCallback = { success, id, _, _, _, _ -> if (success) paid += id }
        pay(100.0)
        // The Cashfree checkout answers cancelled unless paid
        Robolectric.buildActivity(RaltaniaCashfreeActivity::class.java, payWith(1)).setup()
        awaitMain { text(R.id.tv_error_title).takeIf { it == "Payment Cancelled" } }

        view(R.id.btn_retry).performClick()
        val intent = payWith(1)
        // markPaid makes this session's checkout report the order for verification, so the sheet
        // must show success with that order id.
        CFPaymentGatewayService.markPaid(intent.getStringExtra("payment_session_id"))
        Robolectric.buildActivity(RaltaniaCashfreeActivity::class.java, intent).setup()
        val orderId = intent.getStringExtra("order_id")!!
        awaitMain { text(R.id.tv_success_msg).takeIf { it.startsWith("Order ID: $orderId") } }
        assertEquals(listOf(orderId), paid)
        // The backend's test endpoint counts verify calls; a count of exactly 1 shows that the
        // sheet verified the order once and did not repeat it.
        awaitMain { backend(server.baseUrl + "test/orders/$orderId").getInt("verify_calls").takeIf { it == 1 } }

        // The web checkout's result comes back to the sheet as an activity result
        view(R.id.btn_success_done).performClick()
        // A new sheet after Done; the web gateway's result reaches the sheet through the host's
        // activity result.
        pay(100.0)
        payWith(2)
        // nextStartedActivityForResult keeps the request code the sheet used, which receiveResult
        // needs to route the result back to the sheet.
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("transaction_id", "txn_web"))
        assertTrue(text(R.id.tv_success_msg).startsWith("Order ID: txn_web"))
    }

    @Test
    fun sheetReportsAWebPaymentAfterACancelledCashfreeOnce() {
        val paid = mutableListOf<String?>()
        RaltaniaPayments.paymentCallback = { success, id, _, _, _, _ -> if (success) paid += id }
        pay(100.0)
        Robolectric.buildActivity(RaltaniaCashfreeActivity::class.java, payWith(1)).setup()
        awaitMain { text(R.id.tv_error_title).takeIf { it == "Payment Cancelled" } }
        view(R.id.btn_retry).performClick()
        val web = payWith(2)
        // Marks the web order paid through the backend's test endpoint, whose URL is made by
        // swapping checkout/ for test/orders/ in the page URL, before the page is loaded.
        val order = backend(web.getStringExtra("url")!!.replace("checkout/", "test/orders/") + "/pay", "POST")
        val checkout = shadowOf(runWebCheckout(web))
        shadowOf(host).receiveResult(web, checkout.resultCode, checkout.resultIntent)
        // Exactly one success despite the earlier Cashfree cancel: the transaction id that the
        // backend assigned.
        assertEquals(listOf(order.getString("transaction_id")), paid)
    }

    @Test
    fun sheetShowsTheBackendsMessageAndNetworkErrors() {
        // An amount of 0 makes the backend reject the order with its own message, which the sheet
        // shows under Order Failed.
        pay(0.0)
        view(R.id.btn_pay).performClick()
        awaitMain { text(R.id.tv_error_msg).takeIf { it == "Amount must be greater than zero" } }
        assertEquals("Order Failed", text(R.id.tv_error_title))

        view(R.id.btn_retry).performClick()
        // The server is closed before the retry, so the next order request fails to connect.
        server.close()
        view(R.id.btn_pay).performClick()
        awaitMain { text(R.id.tv_error_title).takeIf { it == "Network Error" } }
    }
}
